/*
 * Builds the top-level long-press popup for one row and shows it anchored to that row's view;
 * LongClickListener posts it to the UI thread. The row, anchor and start color are kept here
 * because LongClickMenuListener reads them back when an entry is chosen, and its switch cases must
 * match the ids added below.
 */
package com.ralrovex.common;

import android.view.View;
import android.widget.PopupMenu;

class LongClickMenuRunnable implements Runnable {
    final LongClickListener listener;
    final View anchor;
    final PoiSearchDialog.SearchItem item;
    final int color;

    LongClickMenuRunnable(LongClickListener listener, View anchor, PoiSearchDialog.SearchItem item, int itemColor) {
        this.listener = listener;
        this.anchor = anchor;
        this.item = item;
        this.color = itemColor;
    }

    @Override
    public void run() {
        PopupMenu menu = new PopupMenu(listener.dialog.host.getContext(), anchor);

        menu.getMenu().add(0, 9, 0, listener.dialog.host.getContext().getString(R.string.showOnMap));
        menu.getMenu().add(0, 10, 0, listener.dialog.host.getContext().getString(R.string.editItem));

        // Add to collection is offered only for feature rows, because that action adds the row's
        // single feature.
        if (PoiSearchDialog.SearchItem.ItemKind.Poi == item.kind) {
            menu.getMenu().add(0, 14, 0, listener.dialog.host.getContext().getString(R.string.addToCollection));
        }

        menu.getMenu().add(0, 1, 0, listener.dialog.host.getContext().getString(R.string.export));
        menu.getMenu().add(0, 2, 0, listener.dialog.host.getContext().getString(R.string.delete));

        menu.setOnMenuItemClickListener(new LongClickMenuListener(this));

        menu.show();
    }
}
