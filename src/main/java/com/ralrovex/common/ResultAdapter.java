/*
 * A list adapter that turns native address search hits into display rows and renders them.
 * addItems expands each hit into one ResultItem per extra-info entry. Address, place and street
 * rows get a capitalised name, a town name looked up from their county number, and a house number.
 * All other types keep a lower-cased name with no town. After each batch the whole list is
 * re-sorted. getView shows the name with any house number, the town, and an icon chosen by
 * priority.
 */
package com.ralrovex.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovex.jni.TVAddressExtraInfoItem;
import com.ralrovex.jni.TVAddressItem;

import java.util.ArrayList;
import java.util.Comparator;

public class ResultAdapter extends ArrayAdapter<ResultItem>  {
	private Context context;

	private Drawable highIcon;
	private Drawable mediumIcon;

	/**
	 * Orders rows by natural comparison of street name, then by city name when the streets compare
	 * equal.
	 */
	Comparator<ResultItem> sorter = new Comparator<ResultItem>() {
		@Override
		public int compare(ResultItem lhs, ResultItem rhs) {
			int d = GeoUtils.compareNatural(lhs.streetName, rhs.streetName);
			if (d == 0) return lhs.cityName.compareTo(rhs.cityName);
			return d;
		}
	};

	public ResultAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		// The icons are loaded once and reused by every row in getView.
		this.highIcon = context.getResources().getDrawable(R.drawable.highIcon);
		this.mediumIcon = context.getResources().getDrawable(R.drawable.mediumIcon);
	}

	public void addItems(ArrayList<TVAddressItem> items) {
		if (items != null) {
			for (TVAddressItem item : items) {
				// A hit with several locations gives several rows with the same name. A hit with
				// an empty extraInfo gives none.
				for (TVAddressExtraInfoItem extra : item.extraInfo) {
					ResultItem row = new ResultItem();
					row.type = item.type;
					if (AddressIndex.TYPE_ADDRESS == row.type
					|| AddressIndex.TYPE_PLACE == row.type || AddressIndex.TYPE_STREET == row.type) {
						row.streetName = GeoUtils.decodeCp1252Text(item.streetName).toLowerCase();
						// Upper-cases only the first letter, so "HELSINGINKATU" becomes
						// "Helsinginkatu". The decoded name must not be empty.
						row.streetName = row.streetName.substring(0, 1).toUpperCase() + row.streetName.substring(1);

						row.countyNumber = extra.countyNumber;

						byte[] town = AddressIndex.getNameBytes(item.type, row.countyNumber);
						// An unknown county leaves cityName empty, so no subtitle is shown.
						if (town != null)
							row.cityName = GeoUtils.decodeCp1252Text(town);
						else row.cityName = "";
						row.coordX = extra.x;
						row.coordY = extra.y;
						row.fullMatch = item.fullMatch;
						row.priority = extra.priority;

						if (row.fullMatch) {
							// Full matches take the location's own number when it is positive.
							// Otherwise they take the searched number, so a search for number 5 at
							// a location numbered 0 shows 5. Non-full matches keep 0.
							if (extra.streetNumber < 1 && item.searchedStreetNumber > 0) {
								row.houseNumber = item.searchedStreetNumber;
							} else if (extra.streetNumber > 0) {
								row.houseNumber = extra.streetNumber;
							}
						}
					} else {
						// Other types are only lower-cased and get no town, county or house
						// number.
						row.streetName = GeoUtils.decodeCp1252Text(item.streetName).toLowerCase();
						row.coordX = extra.x;
						row.coordY = extra.y;
						row.fullMatch = item.fullMatch;
						row.priority = extra.priority;
						row.houseNumber = 0;
					}

					add(row);
				}
			}
		}

		// Sorts the whole adapter, including rows from earlier calls, and runs even when items is
		// null.
		sort(sorter);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v = convertView;

		if (v == null) {
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.resultItem, null);
		}

		ResultItem item = getItem(position);

		if (item != null) {
			TextView titleText = (TextView) v.findViewById(R.id.titleText);
			ImageView iconView = (ImageView) v.findViewById(R.id.iconView);

			// A house number of 0 or less gives no suffix, so the title is just the street name.
			String suffix = item.houseNumber > 0 ? (" " + String.valueOf(item.houseNumber)) : "";

			titleText.setText(item.streetName + suffix);
			((TextView) v.findViewById(R.id.subtitleText)).setText(item.cityName);

			if (AddressIndex.TYPE_ADDRESS == item.type || AddressIndex.TYPE_PLACE == item.type
					|| AddressIndex.TYPE_STREET == item.type) {
				// Priorities below 3 get the high icon and exactly 3 gets the medium one. Higher
				// values and non-address types get no icon.
				if (item.priority < 3) iconView.setImageDrawable(highIcon);
				else if (item.priority == 3) iconView.setImageDrawable(mediumIcon);
				else iconView.setImageDrawable(null);
			} else {
				iconView.setImageDrawable(null);
			}
		}

		return v;
	}
}
