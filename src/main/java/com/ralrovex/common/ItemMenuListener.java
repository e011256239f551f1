/*
 * Handles a choice from the popup that ItemMenuRunnable shows for a row long-pressed while
 * PoiSearchDialog lists one collection's members. Each case matches an id added there: show on
 * map, edit, export, or remove from the open collection. The dialog, the pressed row and the host
 * are all reached through the runnable this listener was built with, so every action applies to
 * exactly the row that was pressed.
 */
package com.ralrovex.common;

import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;

class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    final ItemMenuRunnable runnable;

    ItemMenuListener(ItemMenuRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 9: {
                runnable.dialog.selectItem(runnable.item);
                break;
            }
            case 10: {
                runnable.dialog.showEditDialog(runnable.item, runnable.item.name, runnable.item.poi.color);
                break;
            }
            case 1: {
                ArrayList<FeatureStore.Feature> features = new ArrayList<FeatureStore.Feature>();
                features.add(runnable.item.poi);

                new ExportTask(runnable.dialog.host).execute(features);
                break;
            }
            case 2: {
                FeatureStore store = runnable.dialog.host.getFeatureStore();

                // The feature is removed only if the store still finds it. After a successful
                // removal from the open collection, the first row with the same kind and feature
                // id is dropped from both items and the adapter, so the view updates without a
                // rebuild. In collection view every row is a feature row, so row.poi is set.
                if (-1 < store.indexOfFeature(runnable.item.itemId, false)) {
                    if (runnable.dialog.host.getFeatureStore().removeFeatureFromGroup(runnable.dialog.collectionId, runnable.item.itemId)) {
                        for (int i = 0; i < runnable.dialog.items.size(); i++) {
                            PoiSearchDialog.SearchItem row = runnable.dialog.items.get(i);

                            if (runnable.item.kind == row.kind && runnable.item.poi.id == row.poi.id) {
                                runnable.dialog.items.remove(i);
                                runnable.dialog.adapter.removeItem(row.kind, row.itemId);
                                break;
                            }
                        }
                    }
                }

                break;
            }
            default: {
                return false;
            }
        }

        return true;
    }
}
