/*
 * Plain JVM tests, without the Robolectric runner, of TileGrid. They cover its long keys carrying
 * a level and an index, the row-major index a point falls in, the rectangle a key covers for a
 * given base tile size, and the tiles a view port needs, unrotated and rotated. They also try
 * Bounds.intersectsQuad on two small quads.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrovex.common.GeoUtils.Bounds;
import com.ralrovex.common.GeoUtils.Point2;
import com.ralrovex.common.GeoUtils.ViewPort;
import java.util.List;
import org.junit.Test;

public class TileGridTest {
    /**
     * One grid shared by all tests; its arguments are used as they stand, and the tests depend on
     * the grid having gridWidth 4.
     */
    private final TileGrid grid = new TileGrid(256, 0, 2048, 1000, 1000, 2);

    @Test
    public void keyPacksLevelAndIndex() {
        long key = TileGrid.packKey(6, 2);
        assertEquals(2, TileGrid.keyLevel(key));
        assertEquals(6, TileGrid.keyIndex(key));
        assertEquals(4, grid.gridWidth);
        // x 600, y 300 past the origin: row 1, column 2 of four columns
        assertEquals(TileGrid.packKey(6, 1), grid.tileKeyAt(1, grid.originX + 600, grid.originY + 300));
    }

    @Test
    public void keysOfOneIndexAtTwoLevelsOrderOneWay() {
        // The second argument is null because these keys are only compared.
        TileGrid.TileKey fine = new TileGrid.TileKey(TileGrid.packKey(6, 1), null);
        TileGrid.TileKey coarse = new TileGrid.TileKey(TileGrid.packKey(6, 2), null);
        // With the same index, the level decides, and the level-1 key sorts before the level-2 key
        // in both directions.
        assertEquals(-1, fine.compareTo(coarse));
        assertEquals(1, coarse.compareTo(fine));
    }

    @Test
    public void rectOfAKeyAtLevelsOneAndTwo() {
        Bounds rect = grid.tileRect(TileGrid.packKey(6, 1), 256);
        // Key (6, 1) with tile size 256 is column 2, row 1 of four columns, so x starts at 2 × 256
        // = 512 and y at 1 × 256 = 256.
        assertEquals(grid.originX + 512, rect.getMinX());
        assertEquals(grid.originY + 256, rect.getMinY());
        assertEquals(grid.originX + 768, rect.getMaxX());
        // level 2 rounds 1000 down to 768 and doubles it; index 3 of two columns is column 1, row 1
        Bounds big = grid.tileRect(TileGrid.packKey(3, 2), 1000);
        assertEquals(grid.originX + 512, big.getMinX());
        assertEquals(grid.originY + 512 + 1536, big.getMaxY());
    }

    @Test
    public void rotatedViewKeepsOnlyTilesMeetingItsCorners() {
        ViewPort view = new ViewPort();
        view.bounds = new Bounds(0, 1024, 512, 2048);
        // The unrotated 512 by 1024 bounds reach more than one tile.
        assertTrue(grid.tilesCovering(1, view).size() > 1);
        // With a rotation set, the corners decide: they span a 10 by 10 square at the bounds'
        // corner (0, 2048), which lies in a single tile.
        view.rotation = 45;
        view.cornerA = new Point2(0, 2048);
        view.cornerB = new Point2(10, 2048);
        view.cornerD = new Point2(10, 2038);
        view.cornerC = new Point2(0, 2038);
        List<TileGrid.TileKey> tiles = grid.tilesCovering(1, view);
        assertEquals(1, tiles.size());
        // A quad overlapping the box from (5, 5) meets it; one starting at x 11, past the box's
        // maxX of 10, does not.
        assertTrue(new Bounds(0, 0, 10, 10).intersectsQuad(new Point2(5, 5), new Point2(20, 5), new Point2(20, 20), new Point2(5, 20)));
        assertFalse(new Bounds(0, 0, 10, 10).intersectsQuad(new Point2(11, 5), new Point2(20, 5), new Point2(20, 20), new Point2(11, 20)));
    }
}
