/*
 * Routes a long press on a PoiSearchDialog row. Inside a collection it hands the press to the
 * dialog's own item menu. At the top level it picks a start color, a fixed value packed from 0, 0,
 * 255 for groups or the feature's own color otherwise, and posts a LongClickMenuRunnable to the UI
 * thread. Returning true consumes the press, so no tap follows it.
 */
package com.ralrovex.common;

import android.view.View;
import android.widget.AdapterView;

class LongClickListener implements AdapterView.OnItemLongClickListener {
    final PoiSearchDialog dialog;

    LongClickListener(PoiSearchDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (dialog.collectionId > -1) {
            dialog.onItemLongPress(parent, view, position, id);
            return true;
        }

        PoiSearchDialog.SearchItem item = dialog.adapter.getItem(position);
        int itemColor;

        if (item.kind == PoiSearchDialog.SearchItem.ItemKind.Collection) {
            itemColor = GeoUtils.packRgb(0, 0, 255);
        } else {
            itemColor = item.poi.color;
        }

        dialog.host.getActivity().runOnUiThread(new LongClickMenuRunnable(this, view, item, itemColor));

        return true;
    }
}
