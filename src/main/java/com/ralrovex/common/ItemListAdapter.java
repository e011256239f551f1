/*
 * Turns search results into list rows showing a name, a description and icon that depend on the
 * item's kind, and an optional selection checkbox. Items live in the ArrayAdapter's own list:
 * setItems appends, removeItem and updateItem act on the first entry whose kind and id match, and
 * getView rebinds a recycled row from the item's current fields. Collection rows get a fixed,
 * untinted icon, while feature rows choose icon and description by feature type and tint the icon
 * with the feature's color.
 */
package com.ralrovex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovex.common.FeatureStore.Feature;
import com.ralrovex.common.FeatureStore.FeatureType;
import com.ralrovex.common.PoiSearchDialog.SearchItem;
import com.ralrovex.common.PoiSearchDialog.SearchItem.ItemKind;

import java.util.List;

public class ItemListAdapter extends ArrayAdapter<SearchItem> {

    /**
     * -1 means no collection is set and makes getView show the selection checkboxes.
     */
    private long collectionId = -1;
    private Drawable collectionIcon;
    private Bitmap routeIcon;
    private Bitmap polygonIcon;
    private Context context;

    public ItemListAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.context = context;
        // Icons are loaded once here and shared by every row rather than reloaded in getView.
        collectionIcon = context.getResources().getDrawable(R.drawable.collection);
        routeIcon = RalrovexApplication.getInstance().loadBitmap(R.drawable.route);
        polygonIcon = RalrovexApplication.getInstance().loadBitmap(R.drawable.polygon);
    }

    /**
     * Appends to the existing items instead of replacing them. A collectionId of -1 shows the
     * selection checkboxes; any other value hides them.
     */
    public void setItems(List<SearchItem> items, long collectionId) {
        this.collectionId = collectionId;
        if(items != null)
            for(SearchItem item : items) add(item);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first match and stops there, since removal shifts the indices of later
     * items.
     */
    public void removeItem(ItemKind kind, long itemId) {
        for(int i=0; i < getCount(); i++) {
            SearchItem item = getItem(i);
            if(item.kind == kind && item.itemId == itemId) {
                remove(item);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Edits the matching item in place; the color is stored only when the item carries a feature.
     * The list is redrawn even when nothing matched.
     */
    public void updateItem(ItemKind kind, long itemId, String name, int color) {
        for(int i=0; i < getCount(); i++) {
            SearchItem item = getItem(i);
            if(item.kind == kind && item.itemId == itemId) {
                item.name = name;
                if(item.poi != null)
                    item.poi.color = color;
                break;
            }
        }
        notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as is, so every view field set below must be set on each call.
        if (v == null) {
            LayoutInflater inflater;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.itemListRow, null);
        }

        SearchItem item= getItem(position);
        if (item != null) {
            TextView nameView = (TextView) v.findViewById(R.id.itemName);
            nameView.setText(item.name);
            TextView descriptionView = (TextView) v.findViewById(R.id.itemDescription);
            ImageView iconView = (ImageView) v.findViewById(R.id.itemIcon);
            if(ItemKind.Collection == item.kind) {
                descriptionView.setText(context.getString(R.string.collection));
                // Clearing the filter matters because a recycled row may still carry the tint of a
                // feature it showed before.
                iconView.clearColorFilter();
                iconView.setImageDrawable(collectionIcon);
            } else {
                // Every non-collection item is expected to carry a Feature.
                Feature poi = item.poi;
                if (FeatureType.Point == poi.type) {
                    iconView.setImageBitmap(RalrovexApplication.getInstance().getBitmap(12));
                    // Point rows show latitude after N and longitude after E, both as decimal
                    // degrees.
                    descriptionView.setText(
                            context.getString(R.string.point) + " N " +
                                    GeoUtils
                                            .formatDecimalDegrees(poi.latitude)+ "  E " +
                                    GeoUtils.formatDecimalDegrees(poi.longitude));
                } else if (FeatureType.Route == poi.type) {
                    iconView.setImageBitmap(routeIcon);
                    descriptionView.setText(
                            context.getString(R.string.route) + " " +
                                    GeoUtils.formatLength(poi.size));
                } else if (FeatureType.Track == poi.type) {
                    iconView.setImageBitmap(routeIcon);
                    descriptionView.setText(
                            context.getString(R.string.track) + " " +
                                    GeoUtils.formatLength(poi.size));
                } else if (FeatureType.Polygon == poi.type) {
                    iconView.setImageBitmap(polygonIcon);
                    descriptionView.setText(
                            context.getString(R.string.polygon) + " " +
                                    GeoUtils
                                            .formatArea(poi.size));
                }
                // Every feature row gets this tint, including types that matched no branch above
                // and kept the recycled row's icon and text.
                iconView
                        .setColorFilter(GeoUtils.withAlpha(poi.color,100),
                                PorterDuff.Mode.MULTIPLY);
            }
            CheckBox selectBox = (CheckBox)v.findViewById(R.id.itemCheckBox);
            // The checkbox state mirrors item.selected only while collectionId is -1; otherwise
            // the box is hidden.
            if(collectionId == -1) {
                selectBox.setVisibility(View.VISIBLE);
                selectBox.setChecked(item.selected);
            } else {
                selectBox.setVisibility(View.GONE);
            }
        }
        return v;
    }
}
