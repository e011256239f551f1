/*
 * Builds and shows the four-entry popup for a row in the collection view, anchored to that row's
 * view. PoiSearchDialog.onItemLongPress posts it with runOnUiThread. Clicks go to an
 * ItemMenuListener, which reads this runnable's dialog and item back, so the ids 9, 10, 1 and 2
 * must match that listener's cases.
 */
package com.ralrovex.common;

import android.view.View;
import android.widget.PopupMenu;

class ItemMenuRunnable implements Runnable {
    final PoiSearchDialog dialog;
    final View anchor;
    final PoiSearchDialog.SearchItem item;

    ItemMenuRunnable(PoiSearchDialog dialog, View anchor, PoiSearchDialog.SearchItem item) {
        this.dialog = dialog;
        this.anchor = anchor;
        this.item = item;
    }

    @Override
    public void run() {
        PopupMenu menu = new PopupMenu(dialog.host.getContext(), anchor);

        menu.getMenu().add(0, 9, 0, dialog.host.getContext().getString(R.string.showOnMap));
        menu.getMenu().add(0, 10, 0, dialog.host.getContext().getString(R.string.editItem));
        menu.getMenu().add(0, 1, 0, dialog.host.getContext().getString(R.string.export));
        menu.getMenu().add(0, 2, 0, dialog.host.getContext().getString(R.string.removeFromCollection));

        menu.setOnMenuItemClickListener(new ItemMenuListener(this));

        menu.show();
    }
}
