package com.ralrovex.common;

import com.ralrovex.common.GeoUtils.Bounds;
import com.ralrovex.common.GeoUtils.ViewPort;

import java.util.ArrayList;
import java.util.List;

public class TileGrid {
	public final int tileSize;
	public final int originX;
	public final int originY;
	public final int baseX;
	public final int baseY;
	public final int gridWidth;
	public final int gridHeight;
	
	/**
	 * Grid size rounds up to a multiple of maxLevel tiles. For example, width 1000, tileSize 256
	 * and maxLevel 2 give (1 + 1000/512) * 2 = 4 columns. originY lies gridHeight tiles below
	 * centerY.
	 */
	public TileGrid(int tileSize, int centerX, int centerY, int width, int height, int maxLevel) {
		gridWidth = (1+width / (tileSize*maxLevel)) * maxLevel;
		gridHeight = (1+height / (tileSize*maxLevel)) * maxLevel;
		baseX = centerX;
		baseY = centerY;
		originX = centerX;
		originY = centerY - gridHeight*tileSize;
		this.tileSize = tileSize;
	}
	
	/**
	 * For levels above 1, tilePixelSize is rounded down to a multiple of tileSize, so 1000 becomes
	 * 768 with 256. Index 6 at level 2 with gridWidth 8 falls in 4 columns: column 2, row 1.
	 * gridWidth must be at least level, or the division is by zero.
	 */
	public Bounds tileRect(long tileKey, int tilePixelSize) {
		int level = keyLevel(tileKey);
		int index = keyIndex(tileKey);
		if (level > 1) tilePixelSize -= tilePixelSize % tileSize;
		int gx = index % (gridWidth/level);
		int gy = index / (gridWidth/level);
		int px = originX + (gx*tileSize*level);
		int py = originY + (gy*tileSize*level);
		return new Bounds(px, py, px+tilePixelSize*level, py+tilePixelSize*level);
	}
	
	// The key holds the tile index (row * columns + column) and the level
	public long tileKeyAt(int level, int x, int y) {
		// For example, level 1, tileSize 256 and gridWidth 4, with x 600 and y 300 past the
		// origin, give row 1, column 2, index 6.
		return packKey((y - originY)/(tileSize*level) * (gridWidth/level) + (x - originX)/(tileSize*level), level);
	}
	
	/**
	 * Scans from the top-left tile of the view, left to right and then downward, and stops at 64
	 * tiles. With rotation, only tiles meeting the rotated corners are kept.
	 */
	public List<TileKey> tilesCovering(int level, ViewPort viewPort) {
		ArrayList<TileKey> tiles = new ArrayList<TileKey>(64);
		Bounds bounds = viewPort.bounds;
		Bounds minRect = tileRect(tileKeyAt(level, bounds.getMinX(), bounds.getMaxY()), 1000);
		Bounds maxRect = tileRect(tileKeyAt(level, bounds.getMaxX(), bounds.getMinY()), 1000);
		int y = minRect.getMaxY();
		do {
			int x = minRect.getMinX();
			do {
				boolean add = true;
				if (viewPort.rotation != 0) {
					Bounds tilePlace = new Bounds(x, y - tileSize*level, x + tileSize*level, y);
					add = tilePlace.intersectsQuad(viewPort.cornerA, viewPort.cornerB, viewPort.cornerD, viewPort.cornerC);
				}
				if (add) {
					long key = tileKeyAt(level, x, y - tileSize*level);
					Bounds rect = tileRect(key, 1024);
					tiles.add(new TileKey(key, rect));
				}
				x += tileSize * level;
			} while (x < bounds.getMaxX() && tiles.size() < 64);
			y -= tileSize * level;
		} while (y > bounds.getMinY() && tiles.size() < 64);
		return tiles;
	}
	
	// Level in the upper 32 bits, tile index in the lower
	public static long packKey(int index, int level) {
		// packKey(6, 2) = 2 * 2^32 + 6. A negative index is sign-extended and lowers the level read
		// back by one.
		return ((long)level << 32) + index;
	}
	
	public static int keyIndex(long key) {
		return (int)key;
	}
	
	public static int keyLevel(long key) {
		return (int)(key >> 32l);
	}
	
	public static class TileKey implements Comparable<TileKey> {
		public final Bounds bounds;
		public long sortKey;
		public final long key;
		
		public TileKey(long key, Bounds bounds) {
			this.bounds = bounds;
			this.key = key;
			// Ordering uses the tile index, then the key; equality needs both key and index to match.
			sortKey = (int)key;
		}

		@Override
		public int compareTo(TileKey other) {
		
			if (key == other.key && sortKey == other.sortKey) return 0;
			if (sortKey > other.sortKey) return 1;
			if (sortKey < other.sortKey) return -1;
			return key > other.key ? 1 : -1;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof TileKey)) return false;
			TileKey k = (TileKey)o;
			return key == k.key && sortKey == k.sortKey;
		}
		@Override
		public int hashCode() {
			return (int)(key+sortKey);
		}
	}
}
