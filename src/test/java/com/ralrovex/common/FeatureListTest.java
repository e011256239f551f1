/*
 * Exercises two dialogs opened from map-screen buttons. The tools list shows the stored features,
 * and its popup menu creates a named group from the selection. The address search lists matches,
 * and a result's popup menu centres the map on it and places a marker. AsyncTasks are made to run
 * inline, so each click's work is finished before the next assertion reads the dialogs or the
 * store.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import com.ralrovex.common.FeatureStore.FeatureType;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FeatureListTest {

    @Before
    public void tasksRunInTurn() {
        // Running each task's work on the calling thread removes background threads, so list loads
        // and group writes finish within the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void theToolsButtonListsTheFeaturesAndItsMenuGroupsTheSelectedOnes() {
        RalrovexActivity activity = MapScreen.start();
        FeatureStore store = activity.getFeatureStore();
        long cabin = store.addFeature("Cabin", 61.5, 23.75, FeatureType.Point, new Date(), new Date(), 0, "OTHER", 0, 0, "");
        // Button 5 opens the feature list, which is then read from the latest shown dialog.
        activity.findViewById(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PoiSearchDialog list = (PoiSearchDialog) ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.itemList);
        assertEquals(1, rows.getAdapter().getCount());
        list.findViewById(R.id.menuButton).performClick();
        // Menu item 6 opens a name prompt; the group is created only when the positive button is
        // pressed.
        click(ShadowPopupMenu.getLatestPopupMenu(), 6);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("Trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Trip", store.getGroups(false).get(0).name);
        // The one stored feature ends up as the only member of the new group.
        assertEquals(cabin, store.getGroupMembers(store.getGroups(false).get(0).id).get(0).id);
    }

    @Test
    public void theSearchButtonFindsAnAddressAndItsMenuShowsItOnTheMap() {
        RalrovexActivity activity = MapScreen.start();
        // the GL thread reports the map surface as a device does
        activity.glView.onSurfaceCreated(null, null);
        // Button 4 opens the address search dialog.
        activity.findViewById(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SearchDialog search = (SearchDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.searchInput)).setText("Kauppakatu");
        ListView results = search.findViewById(R.id.resultList);
        // Espoo's Kauppakatu before Tampere's
        assertEquals(2, results.getAdapter().getCount());
        // A long press on result 0 opens the popup menu, and item 1 shows that result on the map.
        results.getOnItemLongClickListener().onItemLongClick(results, results, 0, 0);
        click(ShadowPopupMenu.getLatestPopupMenu(), 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1040265, activity.mapPosition.centerX, 0);
        // The marker for the shown address is stored in AddressIndex.markers under the key -1.
        AddressIndex.Item marker = AddressIndex.markers.get(-1L);
        assertEquals("Kauppakatu, Espoo", marker.name);
        // Showing the result leaves the search dialog open.
        assertTrue(search.isShowing());
    }

    /**
     * Calls the popup's click listener with the item of the given id, as a tap on that menu entry
     * would.
     */
    private static void click(PopupMenu menu, int id) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }
}
