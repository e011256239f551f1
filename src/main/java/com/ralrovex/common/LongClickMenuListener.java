/*
 * Carries out the choice made in the top-level long-press popup built by LongClickMenuRunnable,
 * matching on the ids that runnable adds. Depending on the id, it shows the row on the map, opens
 * or edits it, adds a feature to a user collection, exports, or deletes, working through the
 * dialog and its host's FeatureStore. The row, the anchor and the color picked when the press
 * began all come from the runnable.
 */
package com.ralrovex.common;

import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;

class LongClickMenuListener implements PopupMenu.OnMenuItemClickListener {
    final LongClickMenuRunnable runnable;

    LongClickMenuListener(LongClickMenuRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 9: {
                runnable.listener.dialog.selectItem(runnable.item);
                break;
            }
            case 10: {
                // Edit on a user collection opens that collection instead of editing it.
                // collectionId is set before refresh so that buildItems loads only the members.
                // Clearing the field first fires the search watcher on the old list, and refresh
                // then rebuilds it.
                PoiSearchDialog.SearchItem.ItemKind kind = PoiSearchDialog.SearchItem.ItemKind.Collection;

                if (kind == runnable.item.kind && runnable.item.collection.type == FeatureStore.GroupType.User) {
                    runnable.listener.dialog.collectionId = runnable.item.itemId;
                    runnable.listener.dialog.searchTerm = "";
                    runnable.listener.dialog.searchField.setText("");
                    runnable.listener.dialog.updateButtonText();
                    runnable.listener.dialog.refresh();
                } else {
                    // Every other row opens the edit dialog. For a non-user collection with
                    // members, the start color is the first member's color; otherwise it is the
                    // color chosen at long press. The kind test comes first, so collection is only
                    // read on collection rows.
                    int startColor = runnable.color;

                    if (kind == runnable.item.kind) {
                        ArrayList<FeatureStore.Feature> members = runnable.listener.dialog.host.getFeatureStore().getGroupMembers(runnable.item.collection.id);

                        if (members.size() > 0) {
                            startColor = members.get(0).color;
                        }
                    }

                    runnable.listener.dialog.showEditDialog(runnable.item, runnable.item.name, startColor);
                }

                break;
            }
            case 14: {
                ArrayList<FeatureStore.Feature> features = new ArrayList<FeatureStore.Feature>();
                features.add(runnable.item.poi);

                runnable.listener.dialog.showAddToCollectionDialog(features);

                break;
            }
            case 3: {
                break;
            }
            case 5: {
                if (runnable.item.kind == PoiSearchDialog.SearchItem.ItemKind.Poi) {
                    FeatureStore.Feature f = runnable.item.poi;
                    GeoUtils.Point2 pt = GeoUtils.projectToUtm(f.latitude, f.longitude);

                    runnable.listener.dialog.host.showMarker(pt, runnable.item.name, Navigation.RouteType.Fastest);
                }

                runnable.listener.dialog.saveSettings();
                runnable.listener.dialog.dismiss();

                break;
            }
            case 1: {
                // A collection exports all of its current members, while a feature exports on its
                // own.
                ArrayList<FeatureStore.Feature> features = new ArrayList<FeatureStore.Feature>();

                if (runnable.item.kind == PoiSearchDialog.SearchItem.ItemKind.Collection) {
                    ArrayList<FeatureStore.Feature> members = runnable.listener.dialog.host.getFeatureStore().getGroupMembers(runnable.item.itemId);

                    for (FeatureStore.Feature p : members) {
                        features.add(p);
                    }
                } else {
                    features.add(runnable.item.poi);
                }

                new ExportTask(runnable.listener.dialog.host).execute(features);
                break;
            }
            case 2: {
                // Deletion goes straight to the store with no confirmation, and refresh rebuilds
                // the list so the deleted row disappears.
                if (runnable.item.kind == PoiSearchDialog.SearchItem.ItemKind.Collection) {
                    runnable.listener.dialog.host.getFeatureStore().deleteGroup(runnable.item.itemId);
                } else {
                    runnable.listener.dialog.host.getFeatureStore().deleteFeature(runnable.item.poi.id);
                }

                runnable.listener.dialog.refresh();
                break;
            }
            default: {
                return false;
            }
        }

        return true;
    }
}
