/*
 * Tests FeatureStore on a real database in the test application. It stores a point, an area and a
 * route, and reads back fields, parts, visibility and deletion. It also takes a user group through
 * creation, filling, renaming, hiding, emptying and deletion. The static path helper is shared
 * with ExportTaskTest to build PathBuffers from coordinate pairs. Each test closes the store
 * afterwards.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import com.ralrovex.common.FeatureStore.Feature;
import com.ralrovex.common.FeatureStore.FeatureType;
import com.ralrovex.common.FeatureStore.PathBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureStoreTest {
    private final FeatureStore store = new FeatureStore(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        store.close();
    }

    /**
     * Reads the arguments as latitude/longitude pairs; an odd count makes the last read run past
     * the array end.
     */
    static PathBuffer path(double... latLon) {
        PathBuffer p = new PathBuffer(latLon.length / 2);
        for (int i = 0; i < latLon.length; i += 2) p.add(latLon[i], latLon[i + 1]);
        return p;
    }

    @Test
    public void pointAreaAndRouteAreStoredAndReadBack() {
        Date date = new Date(1700000000000L);
        long point = store.addFeature("Cabin", 61.5, 23.75, FeatureType.Point, date, date, 0, "OTHER", 0xffff0000, 0xffff0000, "");
        // The closing point repeats the first, so the polygon's part holds 4 points; the false
        // argument stores the area hidden.
        long area = store.addFeature("Field", 61, 24, FeatureType.Polygon, date, date, 1234.5, "OTHER", 0xff00ff00, 0xff00ff00,
                path(61, 24, 61, 24.01, 61.01, 24, 61, 24), null, null, "", false);
        PathBuffer way = path(60, 25, 60.01, 25);
        // The route's size is its computed path length, not a fixed number.
        long route = store.addFeature("Road", 60, 25, FeatureType.Route, date, date, way.computeLength(), "OTHER", 0xff0000ff, 0xff0000ff,
                way, null, null, "", true);

        List<Feature> all = store.getFeatures(false);
        assertEquals(3, all.size());
        Feature p = store.getFeature(point);
        assertEquals("Cabin", p.name);
        assertEquals(FeatureType.Point, p.type);
        assertEquals(61.5, p.latitude, 0);
        assertEquals(23.75, p.longitude, 0);
        assertEquals(date, p.created);
        assertEquals(0xffff0000, p.color);
        assertEquals(FeatureType.Polygon, store.getFeature(area).type);
        // Coordinates are interleaved, so index 3 is the second point's longitude, 24.01.
        assertEquals(4, store.getParts(area).get(0).count);
        assertEquals(24.01, store.getParts(area).get(0).coords.get(3), 0);
        // 0.01 degrees of latitude is about 1112 m
        assertEquals(1112, store.getFeature(route).size, 1);
        // the area was stored hidden
        assertEquals(-1, store.indexOfFeature(area, true));
        // Only the point and the visible route count when hidden features are left out.
        assertEquals(2, store.getFeatures(true).size());
        store.deleteFeature(point);
        // A deleted feature reads back as null rather than throwing.
        assertEquals(null, store.getFeature(point));
    }

    @Test
    public void collectionIsMadeFilledRenamedEmptiedAndDeleted() {
        long a = store.addFeature("A", 60, 25, FeatureType.Point, new Date(), new Date(), 0, "OTHER", 0, 0, "");
        long b = store.addFeature("B", 60, 26, FeatureType.Point, new Date(), new Date(), 0, "OTHER", 0, 0, "");
        List<Feature> features = store.getFeatures(false);

        // The group starts with only the first feature; a result above -1 means it was created.
        long group = store.createGroup("Lakes", features.subList(0, 1));
        assertTrue(group > -1);
        // Adding both features counts a as one member, not two, so the group holds 2.
        assertTrue(store.addFeaturesToGroup(group, features));
        assertEquals(2, store.getGroupMembers(group).size());
        store.renameGroup(group, "Ponds");
        assertEquals("Ponds", store.getGroups(false).get(0).name);
        assertEquals(FeatureStore.GroupType.User, store.getGroups(false).get(0).type);

        // A visibility of 0 hides the group, so the visible-only query returns none.
        store.setGroupVisible(group, 0);
        assertEquals(0, store.getGroups(true).size());
        assertTrue(store.removeFeatureFromGroup(group, a));
        assertTrue(store.removeFeatureFromGroup(group, b));
        assertEquals(0, store.getGroupMembers(group).size());
        store.deleteGroup(group);
        assertEquals(0, store.getGroups(false).size());
        // the members stay in the store
        assertEquals(Arrays.asList(a, b), Arrays.asList(store.getFeatures(false).get(0).id, store.getFeatures(false).get(1).id));
    }
}
