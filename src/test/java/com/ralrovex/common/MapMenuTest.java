/*
 * Opens the menu from the view with id 1, finds its ListView in the newest window, and taps items
 * by id to check two toggles. One flips a flag bit in AddressIndex and shows as checked the next
 * time the menu opens; the other saves the smoothing setting and closes the activity.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings button's menu (a context menu above Android 6) and its layer toggles. */
@RunWith(RobolectricTestRunner.class)
public class MapMenuTest {

    /** Taps the settings button and returns the list of the menu that pops up. */
    static ListView openMenu(Navigation activity) {
        activity.findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is the last window added, and the loop below walks its first-child chain down
        // to the ListView.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        View popup = windows.getRootView(names[names.length - 1]);
        while (!(popup instanceof ListView)) {
            popup = ((ViewGroup) popup).getChildAt(0);
        }
        return (ListView) popup;
    }

    private static int position(ListView menu, int id) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Matches on the menu item's id, because positions depend on which items the menu
            // holds.
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == id) {
                return i;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** Taps the item with the given id in an open menu. */
    static void tap(ListView menu, int id) {
        int i = position(menu, id);
        // performItemClick returns true only when a click listener handled the click, so an item
        // with no action fails here.
        assertTrue(menu.performItemClick(menu.getChildAt(i), i, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean isChecked(ListView menu, int id) {
        return ((MenuItem) menu.getItemAtPosition(position(menu, id))).isChecked();
    }

    @Test
    public void downloadAreaToggleSetsItsLayerAndIsCheckedNextTime() {
        RalrovexActivity activity = MapScreen.start();
        boolean shown = activity.showDownloadAreaData;
        ListView menu = openMenu(activity);
        assertEquals(shown, isChecked(menu, R.id.menuScale));

        tap(menu, R.id.menuScale);

        // Each tap flips FLAG_DOWNLOAD_AREAS in AddressIndex.flags, and a second tap brings it
        // back to where it began.
        assertEquals(!shown, (AddressIndex.flags & AddressIndex.FLAG_DOWNLOAD_AREAS) != 0);
        menu = openMenu(activity);
        assertEquals(!shown, isChecked(menu, R.id.menuScale));
        tap(menu, R.id.menuScale);
        assertEquals(shown, (AddressIndex.flags & AddressIndex.FLAG_DOWNLOAD_AREAS) != 0);
    }

    @Test
    public void smoothingToggleSavesItAndRestartsTheScreen() {
        RalrovexActivity activity = MapScreen.start();
        tap(openMenu(activity), R.id.menuMultisample);
        assertEquals(Navigation.MultisampleMode.MultisampleOn.getValue(),
                activity.getSharedPreferences("ralrovex_settings", 0).getInt("smoothing", -1));
        // The change restarts the screen, so the old activity must already be destroyed.
        assertTrue(activity.isDestroyed());
    }
}
