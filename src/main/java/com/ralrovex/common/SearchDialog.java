/*
 * A full-width dialog at the top of the screen for typing an address query and acting on the
 * results. On every text change the watcher splits the upper-cased query into search terms,
 * queries the native address index for several result types, and fills the ResultAdapter. A tap
 * fills in the chosen name, lists same-name entries in a county, or on a full match places a
 * marker and closes the dialog. A long press opens a menu to show the result on the map, export it
 * as a GPX point, or navigate to it. The term and the first visible position are saved to shared
 * preferences and restored in the constructor.
 */
package com.ralrovex.common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.ralrovex.jni.TVAddressItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class SearchDialog extends Dialog {
	DialogHost host;

	EditText searchInput;
	ListView resultList;
	ResultAdapter adapter;

	/**
	 * The last trimmed input in its typed case, saved under "term".
	 */
	String term = "";

	SearchTextWatcher watcher = new SearchTextWatcher();

	/**
	 * The list position restored from preferences. It is applied once, after a delay, and then
	 * reset to 0.
	 */
	int savedPosition = 0;

	/**
	 * The street and town are Cp1252 bytes for the address index. splitTerms always sets
	 * streetNumber to 0.
	 */
	public class SearchTerm {
		byte[] street;
		byte[] town;
		int streetNumber;
	}

	/**
	 * Always returns the whole trimmed query with an empty town. For two or more tokens it also
	 * returns a term that takes the last token as the town. For example, "MANNERHEIMINTIE 5,
	 * HELSINKI" adds street "MANNERHEIMINTIE 5" with town "HELSINKI"; the house number stays in
	 * the street text.
	 */
	public ArrayList<SearchTerm> splitTerms(String s) {
		ArrayList<SearchTerm> terms = new ArrayList<SearchTerm>();
		// Splits on runs of spaces, commas and '|' characters, so "A, B" gives the tokens A and B.
		String[] parts = s.split("[ |,]+");
		ArrayList<String> tokens = new ArrayList<String>(Arrays.asList(parts));
		SearchTerm whole = new SearchTerm();

		whole.street = GeoUtils.encodeCp1252Bytes(s.trim());
		whole.streetNumber = 0;
		whole.town = GeoUtils.encodeCp1252Bytes("");
		terms.add(whole);

		if (tokens.size() > 1) {
			SearchTerm withTown = new SearchTerm();
			withTown.town = GeoUtils.encodeCp1252Bytes("");
			withTown.streetNumber = 0;

			if (tokens.size() > 1) {
				withTown.town = GeoUtils.encodeCp1252Bytes(tokens.get(tokens.size() - 1).trim());
				tokens.remove(tokens.size() - 1);
			}

			String street = "";

			// Joins the remaining tokens with single spaces, so commas inside the street part are
			// dropped.
			for (int i = 0; i < tokens.size(); i++) {
				street += tokens.get(i).trim();
				if (i < tokens.size() - 1) {
					street += " ";
				}
			}

			withTown.street = GeoUtils.encodeCp1252Bytes(street);

			terms.add(withTown);
		}

		return terms;
	}

	class SearchTextWatcher implements TextWatcher {
		// Called after text has been modified
		public void afterTextChanged(Editable s) {
			// The list is cleared first, so old rows disappear even when the new query is too
			// short to search.
			adapter.clear();
			term = s.toString().trim();
			String query = s.toString().trim().toUpperCase();

			// The limit applies to the whole query. "AB" searches nothing, "ABC" searches
			// addresses, streets and places, and "ABCD" also searches roads and buildings.
			if (query.length() > 2) {
				ArrayList<SearchTerm> terms = splitTerms(query);
				ArrayList<TVAddressItem> results = new ArrayList<TVAddressItem>();

				for (SearchTerm t : terms) {
					ArrayList<TVAddressItem> found =
							AddressIndex.search(AddressIndex.TYPE_ADDRESS, t.street, t.streetNumber, t.town);
					// A null from the index means no hits for that type and is skipped.
					if (found != null) results.addAll(found);
					found =
							AddressIndex.search(AddressIndex.TYPE_STREET, t.street, t.streetNumber, t.town);
					if (found != null) results.addAll(found);
					found =
							AddressIndex.search(AddressIndex.TYPE_PLACE, t.street, t.streetNumber, t.town);
					if (found != null) results.addAll(found);

					if (query.length() > 3) {
						found =
							AddressIndex.search(AddressIndex.TYPE_ROAD, t.street, t.streetNumber, t.town);
						if (found != null) results.addAll(found);

						found =
							AddressIndex.search(AddressIndex.TYPE_BUILDING, t.street, t.streetNumber, t.town);
						if (found != null) results.addAll(found);
					}
				}

				// If the only result is a generic full match, we
				// list all items of that name in its county instead
				if (results.size() == 1 && results.get(0).fullMatch && results.get(0).extraInfo.size() == 1 && results.get(0).searchedStreetNumber == 0 && results.get(0).extraInfo.get(0).priority > 1) {
					TVAddressItem cur = results.get(0);
					results.clear();
					results.addAll(AddressIndex.searchByName(cur.type, cur.streetName, -1, cur.extraInfo.get(0).countyNumber));
				}

				// addItems expands and sorts the hits. Duplicates found by both search terms stay
				// as separate rows.
				adapter.addItems(results);
			}
		}

		// Called before text has been changed
		public void beforeTextChanged(CharSequence a, int b, int c, int d) {
		}

		// Called while text is being changed
		public void onTextChanged(CharSequence a, int b, int c, int d) {
		}

	};

	/**
	 * Long-press handler that builds a popup menu for the pressed row.
	 */
	class ResultLongClickListener implements AdapterView.OnItemLongClickListener {
		final SearchDialog dialog;

		ResultLongClickListener(SearchDialog dialog) {
			this.dialog = dialog;
		}

		class ResultMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
			final ResultMenuRunnable runnable;

			ResultMenuItemClickListener (ResultMenuRunnable runnable) {
				this.runnable = runnable;
			}

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The ids match those added in ResultMenuRunnable.run. Id 3 is never added.
				switch (menuItem.getItemId()) {
					case 1:
						runnable.listener.dialog.navigateTo(runnable.item, true);
						// This repeats navigateTo's bounds check, so the keyboard is hidden only
						// when a marker was placed.
						if (GeoUtils.isInFinlandBounds(runnable.item.coordX, runnable.item.coordY)) {
							InputMethodManager imm = (InputMethodManager)runnable.listener.dialog.host
									.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(runnable.listener.dialog.searchInput.getWindowToken(), 0);
						}
						break;

					case 2:
						// Builds one point feature named by describe, with coordinates projected
						// back to latitude and longitude and with the creation and change times
						// set to now.
						FeatureStore.Feature feature = new FeatureStore.Feature();
						feature.name = runnable.listener.dialog.describe(runnable.item);
						GeoUtils.LatLon pt = GeoUtils.inverseProjectToLatLon(runnable.item.coordX, runnable.item.coordY);
						feature.longitude = pt.longitude;
						feature.latitude = pt.latitude;
						feature.created = feature.modified = new Date(System.currentTimeMillis());
						feature.type = FeatureStore.FeatureType.Point;

						Collection<FeatureStore.Feature> points = new ArrayList<>();
						points.add(feature);
						// The collection is not empty, so ExportTask exports only this point.
						new ExportTask(runnable.listener.dialog.host).execute(points);
						break;

					case 4:
						// Shows the marker with the fastest route type, then cancels the dialog
						// without saving state.
						runnable.listener.dialog.host.showMarker(
								new GeoUtils.Point2(runnable.item.coordX, runnable.item.coordY),
								runnable.listener.dialog.describe(runnable.item),
								Navigation.RouteType.Fastest);
						runnable.listener.dialog.cancel();
						break;
				}

				return false;
			}
		};

		class ResultMenuRunnable implements Runnable {
			final ResultLongClickListener listener;
			final View anchor;
			final ResultItem item;

			ResultMenuRunnable(ResultLongClickListener listener, View anchor, ResultItem item) {
				this.listener = listener;
				this.anchor = anchor;
				this.item = item;
			}

			@Override
			public void run() {
				PopupMenu popupMenu = new PopupMenu(listener.dialog.host.getContext(), anchor);

				popupMenu.getMenu().add(Menu.NONE, 1, 0,
						listener.dialog.host.getContext().getString(R.string.menuShowOnMap));

				popupMenu.getMenu().add(Menu.NONE, 2, 0,
						listener.dialog.host.getContext().getString(R.string.menuAddToCollection));

				// Navigation is offered only when the host has a valid last fix.
				if (listener.dialog.host.getLastFix() != null && listener.dialog.host.getLastFix().valid) {
					// The route index is checked again after loadRoutingData; "Navigate" appears only if
					// it reports enabled then.
					if (!AddressIndex.isEnabled(AddressIndex.TYPE_ROUTE)) {
						listener.dialog.host.loadRoutingData();
					}

					if (AddressIndex.isEnabled(AddressIndex.TYPE_ROUTE)) {
						popupMenu.getMenu().add(Menu.NONE, 4, 0,
								listener.dialog.host.getContext().getString(R.string.menuNavigate));
					}
				}

				popupMenu.setOnMenuItemClickListener(new ResultMenuItemClickListener(this));
				popupMenu.show();
			}
		};

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
			final ResultItem item = adapter.getItem(i);
			// The menu is built on the host activity's UI thread. The row item is captured now, so
			// later changes to the list do not affect it.
			dialog.host.getActivity().runOnUiThread(new ResultMenuRunnable(this, view, item));

			// Returning true consumes the long press, so the item click handler does not also
			// fire.
			return true;
		}
	}

	/**
	 * Builds the marker and feature label. For example, "Mannerheimintie", house number 5 and city
	 * "HELSINKI" give "Mannerheimintie 5, Helsinki". A city name shorter than 2 characters is left
	 * out.
	 */
	protected String describe(ResultItem result) {
		String s = result.streetName;

		if (result.houseNumber > 0) s += " " + result.houseNumber;

		if (AddressIndex.TYPE_ADDRESS == result.type || AddressIndex.TYPE_STREET == result.type
		|| AddressIndex.TYPE_PLACE == result.type) {
			if (result.cityName != null && result.cityName.length() > 1) {
				String city = result.cityName.substring(0, 1) + result.cityName.toLowerCase().substring(1);
				s += ", " + city;
			}
		}

		return s;
	}

	/**
	 * Setting the text to empty and then appending puts the cursor at the end. Because the watcher
	 * is already attached, the append also runs the search. The saved position is kept only for
	 * terms longer than 2 characters, which are the ones that produce results. Any exception
	 * leaves the dialog empty.
	 */
	protected void restoreState() {
		try {
			SharedPreferences settings = host.getContext().getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
			String term = settings.getString("term", "");
			int pos = settings.getInt("position", 0);

			if (term.length() > 2) savedPosition = pos;

			this.term = term;

			searchInput.setText("");
			searchInput.append(term);
		} catch(Exception ex) {
		}
	}

	/**
	 * commit writes the values synchronously before the dialog is closed.
	 */
	protected void saveState() {
		SharedPreferences settings = host.getContext().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("term", term);
		editor.putInt("position", resultList.getFirstVisiblePosition());

		editor.commit();
	}

	/**
	 * Adds a marker only for coordinates inside the Finland bounds and returns whether it did so.
	 * addMarker is passed through to the host unchanged.
	 */
	boolean navigateTo(ResultItem result, boolean addMarker) {
		if (GeoUtils.isInFinlandBounds(result.coordX, result.coordY)) {
			host.addMarker(-1L, result.coordX, result.coordY,
					describe(result), GeoUtils.packArgb(0, 0, 228, 190), addMarker);
			return true;
		}

		return false;
	}

	private static final String PREFS_NAME = "ralrovex_search_dialog_settings";

	public SearchDialog(final DialogHost host) {
		super(host.getContext());
		this.host = host;
		// requestWindowFeature must come before setContentView, and the views below can only be
		// looked up after setContentView.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.TOP);
		setCancelable(false);
		setContentView(R.layout.dialog);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		resultList = (ListView)findViewById(R.id.resultList);
		searchInput = (EditText)findViewById(R.id.searchInput);
		searchInput.setBackgroundColor(Color.WHITE);
		searchInput.setBackgroundResource(android.R.drawable.edit_text);
		// The visible-password variation keeps plain text input, and keyboards usually offer no
		// suggestions for it.
		searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		searchInput.setImeOptions(searchInput.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// While the result list is hidden, a tap on the input only brings the list back
		searchInput.setOnTouchListener(new View.OnTouchListener() {
			// Links the swallowed down event to its up event, so one tap only shows the hidden
			// list again.
			boolean suppressed = false;
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN
				&& resultList.getVisibility() == View.GONE) {
					suppressed = true;
					return true;
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP && suppressed) {
					suppressed = false;
					resultList.setVisibility(View.VISIBLE);
					return true;
				}

				return false;
			}});

		// The watcher is attached before restoreState, so the restored text runs a search right
		// away.
		searchInput.addTextChangedListener(watcher);
		adapter = new ResultAdapter(host.getContext(), R.layout.resultItem);
		resultList.setAdapter(adapter);
		resultList.setOnItemLongClickListener(new ResultLongClickListener(this));
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				ResultItem result = adapter.getItem(i);
				// The watcher is detached so that filling in the chosen text does not start a new
				// search.
				searchInput.removeTextChangedListener(watcher);
				// Two spaces separate street and city, for example "Mannerheimintie  Helsinki".
				// The cursor is placed right after the first space, where a house number can be
				// typed.
				String suffix = " ";
				if (AddressIndex.TYPE_ADDRESS == result.type || AddressIndex.TYPE_STREET == result.type
				|| AddressIndex.TYPE_PLACE == result.type) {
					if (result.cityName != null && result.cityName.length() > 1) {
						String city = result.cityName.substring(0, 1) + result.cityName.toLowerCase().substring(1);
						suffix = "  " + city;
					}
				}

				searchInput.setText(result.streetName + suffix);

				searchInput.setSelection(result.streetName.length() + 1);
				searchInput.addTextChangedListener(watcher);

				if (AddressIndex.TYPE_ADDRESS == result.type || AddressIndex.TYPE_STREET == result.type
						|| AddressIndex.TYPE_PLACE == result.type) {
					// A tapped name with a county but no house number is replaced by all entries
					// of that name in that county, and the list scrolls to the top.
					if (result.countyNumber > 0 && result.houseNumber < 1) {
						adapter.clear();
						ArrayList<TVAddressItem> items = new ArrayList<TVAddressItem>();
						ArrayList<TVAddressItem> found =
							AddressIndex.searchByName(result.type, GeoUtils.encodeCp1252Bytes(result.streetName.toUpperCase()), -1, result.countyNumber);
						if (found != null) items.addAll(found);
						adapter.addItems(items);
						resultList.setSelection(0);
					}
				}

				// Only full matches inside the bounds save state and close the dialog. Any other
				// tap leaves the dialog open.
				if (result.fullMatch) {
					if (navigateTo(result, false)) {
						saveState();
						SearchDialog.this.dismiss();
					}
				}
			}
		});

		restoreState();

		if (savedPosition > 0) {
			// The delay lets the list lay out the rows from the restored search before the
			// selection is applied.
			resultList.postDelayed(new Runnable() {
				@Override
				public void run() {
					resultList.setSelection(savedPosition);
					savedPosition = 0;
				}
			}, 100L);
		}
	}

	@Override
	public void onBackPressed() {
		host.setToolsVisible(true);
		// The term is cleared before saving, so the next restoreState starts empty and ignores the
		// saved position.
		this.term = "";
		saveState();
		this.dismiss();
	}

	@Override
	public void onAttachedToWindow() {
		// The host tools are hidden while the dialog is attached and shown again in onBackPressed.
		host.setToolsVisible(false);
	}

}
