/*
 * Shows a searchable, sorted list of the host's stored features and groups. Tapping a row toggles
 * its visibility in the FeatureStore, and menus create, fill, export, edit or delete collections.
 * The dialog has two modes keyed on collectionId: -1 lists every feature and group, while a group
 * id lists only that group's members and changes the action button, the header menu and long-press
 * handling. items holds the full list from buildItems and the adapter holds the subset chosen by
 * applyFilter, so store changes are followed by refresh. The search term and scroll position
 * persist in SharedPreferences between openings.
 */
package com.ralrovex.common;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PoiSearchDialog extends Dialog {
    DialogHost host;
    EditText searchField;
    ListView listView;
    Button actionButton;
    /**
     * Last search text seen by the watcher; refresh reapplies it and saveSettings stores it.
     */
    String searchTerm = "";
    ItemListAdapter adapter;
    /**
     * Full sorted result of buildItems for the current mode. applyFilter adds these same objects
     * to the adapter, and selection flags live on them.
     */
    ArrayList<SearchItem> items;
    /**
     * Row to scroll to once after opening. restoreSettings sets it only when a saved term exists,
     * and it is reset to 0 after use.
     */
    int savedPosition = 0;
    /**
     * -1 means the top-level list; any other value is the id of the group whose members are
     * listed.
     */
    long collectionId = -1;

    public PoiSearchDialog(DialogHost dialogHost) {
        super(dialogHost.getContext());
        host = dialogHost;
        // Field initializers have already run before this line, so collectionId is -1 and
        // buildItems loads the top-level list.
        items = buildItems();

        // Asks for the soft keyboard to be shown when the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.TOP);
        // With cancel turned off, the dialog closes only through this class's own paths, and each
        // of them calls saveSettings before dismiss.
        setCancelable(false);
        setContentView(R.layout.poiSearchDialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageButton menuButton = findViewById(R.id.menuButton);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        actionButton = findViewById(R.id.actionButton);
        actionButton.setVisibility(View.VISIBLE);
        updateButtonText();
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inside a collection the button leaves the collection and returns to the top
                // level instead of closing.
                if (collectionId > -1) {
                    reset();
                    return;
                }

                saveSettings();
                dismiss();
            }
        });

        listView = (ListView)findViewById(R.id.itemList);

        searchField = (EditText)findViewById(R.id.searchField);
        searchField.setBackgroundColor(Color.WHITE);
        searchField.setBackgroundResource(android.R.drawable.edit_text);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        searchField.setImeOptions(searchField.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchField.setOnTouchListener(new View.OnTouchListener() {
            // Set when a press lands while the list is hidden, so that the matching release can
            // reveal the list.
            boolean touchHeld = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // While the list is hidden, the press is consumed; the release then rebuilds
                    // items from the store, reapplies the current term and shows the list. In
                    // every other case false lets the field handle the touch as usual.
                    if (listView.getVisibility() == View.GONE) {
                        touchHeld = true;
                        return true;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (touchHeld) {
                        touchHeld = false;
                        items = buildItems();
                        applyFilter(searchTerm);
                        listView.setVisibility(View.VISIBLE);
                        return true;
                    }
                }

                return false;
            }
        });

        // searchWatcher is a field initializer, so it is already set here even though it is
        // declared below the constructor.
        searchField.addTextChangedListener(searchWatcher);

        adapter = new ItemListAdapter(host.getContext(), R.layout.poiSearchItem );
        // Fills the adapter before the saved term is restored; restoring that term then runs
        // applyFilter through the watcher.
        adapter.setItems(items, collectionId);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new LongClickListener(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing inside a collection, where rows respond only to long press.
                if (collectionId > -1) {
                    return;
                }

                SearchItem item = adapter.getItem(position);
                // Toggles the flag in place and writes the visibility to the store at once (1
                // shown, 0 hidden). Features are addressed by poi.id, groups by itemId.
                item.selected = !item.selected;

                if (item.kind == SearchItem.ItemKind.Poi) {
                    host.getFeatureStore().setFeatureVisible(item.poi.id, item.selected ? 1 : 0);
                } else  if (item.kind == SearchItem.ItemKind.Collection) {
                    host.getFeatureStore().setGroupVisible(item.itemId, item.selected ? 1 : 0);
                }

                adapter.notifyDataSetChanged();
            }
        });

        // Must come after the adapter and watcher are in place, because putting the saved term
        // into the field runs applyFilter.
        restoreSettings();

        // The jump to the saved row runs 100 ms later and then clears savedPosition, so it happens
        // only once.
        if (savedPosition > 0) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(savedPosition);
                    savedPosition = 0;
                }
            }, 100);
        }
    }

    /**
     * Every change to the search field, typed or set in code, ends in onTermChanged, so
     * setText("") elsewhere also refilters the current items.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            onTermChanged(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    public void onAttachedToWindow() {
        // Releases the host's UI block once the dialog is attached.
        host.setUiBlocked(false);
    }

    /**
     * Leaves a collection. The cleared term and current scroll position are saved while still
     * inside it, then collectionId returns to -1 and refresh rebuilds the full list. Clearing the
     * field first refilters the old member list, which refresh then replaces.
     */
    public void reset() {
        searchTerm = "";
        searchField.setText("");

        saveSettings();

        collectionId = -1;
        updateButtonText();

        refresh();
    }

    @Override
    public void onBackPressed() {
        // Ignore default Back key
        if (collectionId > -1) {
            // Inside a collection, Back returns to the top level; at the top level it saves
            // settings and closes.
            reset();
            return;
        }

        saveSettings();

        dismiss();
    }

    void updateButtonText() {
        if (collectionId > -1) {
            actionButton.setText(R.string.leaveCollection);
        } else {
            actionButton.setText(R.string.close);
        }
    }

    /**
     * In collection mode only the group's members are listed and collections stays empty;
     * otherwise every feature and group from the store is listed. Each row's selected flag starts
     * from its stored visibility, where nonzero counts as selected, and itemId is the feature or
     * group id.
     */
    public ArrayList<SearchItem> buildItems() {
        ArrayList<SearchItem> res = new ArrayList<SearchItem>();
        ArrayList<FeatureStore.GpsGroup> collections = new ArrayList<>();

        ArrayList<FeatureStore.Feature> features;

        if (collectionId > -1) {
            features = host.getFeatureStore().getGroupMembers(collectionId);
        } else {
            features = host.getFeatureStore().getFeatures(false);
            collections = host.getFeatureStore().getGroups(false);
        }

        for (FeatureStore.Feature p : features) {
            res.add(new SearchItem(p.id, SearchItem.ItemKind.Poi, p.name, p.visibility != 0, p, null));
        }

        for (FeatureStore.GpsGroup c : collections) {
            res.add(new SearchItem(c.id, SearchItem.ItemKind.Collection, c.name, c.visible != 0, null, c));
        }

        // Compares upper-cased names with GeoUtils.compareNatural, so case does not affect order:
        // "apple" and "Apple" are both compared as "APPLE".
        Collections.sort(res, new Comparator<SearchItem>() {
            @Override
            public int compare(SearchItem o1, SearchItem o2) {
                return GeoUtils.compareNatural(o1.name.toUpperCase(), o2.name.toUpperCase());
            }
            });

        return res;
    }

    /**
     * Called by the watcher; it stores the term so that refresh and saveSettings use it.
     */
    public void onTermChanged(String term) {
        searchTerm = term;
        applyFilter(term);
    }

    /**
     * Rereads the store for the current mode and reapplies the stored term. Call it after any
     * change to features, groups or collectionId.
     */
    public void refresh() {
        items = buildItems();
        applyFilter(searchTerm);
    }

    /**
     * Refills the adapter from items. An empty term shows every row; otherwise the term is trimmed
     * and upper-cased, and a row matches when its upper-cased name starts with it.
     */
    public void applyFilter(final String term) {
        adapter.clear();

        // This test uses the raw term, so a term made only of spaces trims to "" below and then
        // every row matches.
        if (term.length() == 0) {
            adapter.setItems(items, collectionId);
        } else {
            String t = term.trim().toUpperCase();
            SearchItem.ItemKind kind = null;
            FeatureStore.FeatureType featureType = null;
            boolean selectedOnly = false;

            // This else-if chain reads only one leading marker. For example, "^p  lake" becomes
            // "^P  LAKE", then "  LAKE", then "LAKE" after the trim below, so only point features
            // whose names start with LAKE are kept. "^V" leaves the kind open but drops unselected
            // rows; in "^V^P" the second marker stays part of the name text.
            if (t.startsWith("^V")) {
                selectedOnly = true;
                t = t.substring(2);
            } else if (t.startsWith("^K")) {
                t = t.substring(2);
                kind = SearchItem.ItemKind.Collection;
            } else if (t.startsWith("^P")) {
                t = t.substring(2);
                kind = SearchItem.ItemKind.Poi;
                featureType = FeatureStore.FeatureType.Point;
            } else if (t.startsWith("^J")) {
                t = t.substring(2);
                kind = SearchItem.ItemKind.Poi;
                featureType = FeatureStore.FeatureType.Track;
            } else if (t.startsWith("^R")) {
                t = t.substring(2);
                kind = SearchItem.ItemKind.Poi;
                featureType = FeatureStore.FeatureType.Route;
            } else if (t.startsWith("^A")) {
                t = t.substring(2);
                kind = SearchItem.ItemKind.Poi;
                featureType = FeatureStore.FeatureType.Polygon;
            }

            t = t.trim();

            for (int i = 0; i < items.size(); i++) {
                SearchItem item = items.get(i);

                if (selectedOnly && !item.selected) {
                    continue;
                }

                String name = item.name.toUpperCase();

                // Group rows have no feature, so their type is null. That lets ^K (kind
                // Collection, featureType null) match groups, while the feature markers exclude
                // groups by kind.
                FeatureStore.FeatureType itemType = item.kind == SearchItem.ItemKind.Collection ? null : item.poi.type;

                if ((kind == null && name.startsWith(t)) ||
                    (kind != null && kind == item.kind && featureType == itemType && name.startsWith(t))) {
                    adapter.add(item);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the term and the first visible list position in a private preferences file; commit
     * writes synchronously, before any dismiss that follows.
     */
    protected void saveSettings() {
        SharedPreferences.Editor ed = host.getContext().getSharedPreferences("ralrovex_poi_search_dialog_settings", Context.MODE_PRIVATE).edit();
        ed.putString("term", searchTerm);
        ed.putInt("position", listView.getFirstVisiblePosition());
        ed.commit();
    }

    protected void restoreSettings() {
        // Any exception here is swallowed, and the dialog opens with whatever state was reached
        // before it.
        try {
            SharedPreferences sp = host.getContext().getSharedPreferences("ralrovex_poi_search_dialog_settings", Context.MODE_PRIVATE);
            final String term = sp.getString("term", "");
            final int position = sp.getInt("position", 0);

            // A saved position is used only when a saved term exists; with no term the list opens
            // at the top.
            if (term.length() > 0) { savedPosition = position; }

            searchTerm = term;

            // Clearing and then appending leaves the cursor after the text, and through the
            // watcher it filters the list by the restored term.
            searchField.setText("");
            searchField.append(term);
        } catch (Exception e) {
        }
    }

    /**
     * Selects only the rows the adapter currently shows, so while a filter is active just the
     * matches are marked and made visible in the store. Features are addressed by poi.id and
     * groups by collection.id.
     */
    void selectAll() {
        for (int i = 0; i < adapter.getCount(); i++) {
            SearchItem item = adapter.getItem(i);
            item.selected = true;

            if (SearchItem.ItemKind.Poi == item.kind && item.poi != null) {
                host.getFeatureStore().setFeatureVisible(item.poi.id, 1);
            } else if (item.collection != null) {
                host.getFeatureStore().setGroupVisible(item.collection.id, 1);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike selectAll, this clears every row in items, whether filtered out or not, and asks the
     * store to hide everything with one setAllVisible(0) call.
     */
    void clearSelection() {
        for (SearchItem item : items) {
            item.selected = false;
        }

        host.getFeatureStore().setAllVisible(0);

        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a row on the map: makes it visible if it is not already, drops a marker at its
     * position, then saves settings and closes.
     */
    void selectItem(SearchItem item) {
        if (!item.selected) {
            item.selected = true;

            if (item.kind == SearchItem.ItemKind.Poi) {
                host.getFeatureStore().setFeatureVisible(item.poi.id, item.selected ? 1 : 0);
            } else  if (item.kind == SearchItem.ItemKind.Collection) {
                host.getFeatureStore().setGroupVisible(item.itemId, item.selected ? 1 : 0);
            }
        }

        // A group with no members returns here after being made visible, with no marker and
        // without closing the dialog.
        if (item.kind == SearchItem.ItemKind.Collection) {
            ArrayList<FeatureStore.Feature> features = host.getFeatureStore().getGroupMembers(item.itemId);

            if (features.size() <= 0) {
                return;
            }

            FeatureStore.Feature f = features.get(0);

            // For OmaRiista groups the marker goes on the first polygon member if there is one,
            // otherwise on the first member.
            if (item.collection.type == FeatureStore.GroupType.OmaRiista) {
                for (FeatureStore.Feature member : features) {
                    if (member.type == FeatureStore.FeatureType.Polygon) {
                        f = member;
                        break;
                    }
                }
            }

            // Latitude and longitude are projected to UTM easting and northing, the coordinates
            // that addMarker takes.
            GeoUtils.Point2 pt = GeoUtils.projectToUtm(f.latitude, f.longitude);
            host.addMarker(-1, pt.easting, pt.northing, item.name, f.color, true);
        } else if (SearchItem.ItemKind.Poi == item.kind) {
            FeatureStore.Feature p = item.poi;
            GeoUtils.Point2 pt = GeoUtils.projectToUtm(p.latitude, p.longitude);
            host.addMarker(-1, pt.easting, pt.northing, item.name, item.poi.color, true);
        }

        saveSettings();
        dismiss();
    }

    /**
     * Called by LongClickListener inside a collection; ItemMenuRunnable builds the menu and shows
     * it on the UI thread.
     */
    void onItemLongPress(AdapterView<?> parent, View view, int position, long id) {
        SearchItem item = adapter.getItem(position);

        host.getActivity().runOnUiThread(new ItemMenuRunnable(this, view, item));
    }

    /**
     * Shows a dialog to rename and recolor a row, starting from the given name and color.
     */
    void showEditDialog(final SearchItem item, final String name, final int color) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host.getContext());
        View dialogView = getLayoutInflater().inflate(R.layout.editItemDialog, null);

        final EditText editText = dialogView.findViewById(R.id.itemName);
        final ColorPickerView colorPicker = dialogView.findViewById(R.id.itemColor);

        dialogBuilder.setView(dialogView);
        editText.setText(name);
        editText.setSelectAllOnFocus(true);

        dialogBuilder.setTitle(host.getContext().getString(R.string.editItemTitle));

        colorPicker.setColor(color);

        // Keeps the existing filters and appends two. With one existing filter, filters has three
        // slots, and slots 1 and 2 take the new ones.
        InputFilter[] existing = editText.getFilters();
        InputFilter[] filters = new InputFilter[existing.length + 2];
        for (int i = 0; i < existing.length; i++) {
            filters[i] = existing[i];
        }
        // Names are capped at 30 characters and also pass through GeoUtils.SafeTextFilter.
        filters[filters.length - 2] = new InputFilter.LengthFilter(30);
        filters[filters.length - 1] = new GeoUtils.SafeTextFilter();
        editText.setFilters(filters);

        dialogBuilder.setPositiveButton(host.getContext().getString(R.string.editItemConfirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface b,int id) {
                // A name of only spaces gets past the button check, which looks at raw length, but
                // trims to empty here and changes nothing.
                String newName = editText.getText().toString().trim();

                if (newName.isEmpty()) { return; }

                // For a group, the new name goes to the group itself. Every member keeps its own
                // name but takes the picked color, which is passed for both color arguments of
                // updateFeature.
                if (item.kind == SearchItem.ItemKind.Collection) {
                    host.getFeatureStore().renameGroup(item.itemId, newName);

                    ArrayList<FeatureStore.Feature> members = host.getFeatureStore().getGroupMembers(item.itemId);

                    for (FeatureStore.Feature member : members) {
                        host.getFeatureStore().updateFeature(member.id, member.name, colorPicker.getColor(), colorPicker.getColor());
                    }
                } else {
                    host.getFeatureStore().updateFeature(item.itemId, newName, colorPicker.getColor(), colorPicker.getColor());
                }

                // Updates the shown row in place instead of rebuilding it from the store.
                adapter.updateItem(item.kind, item.itemId, newName, colorPicker.getColor());
            }
        });

        dialogBuilder.setNegativeButton(host.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();

        // This watcher is added after setText, so the initial name does not trigger it; it
        // disables confirm whenever the field becomes empty.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() < 1) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        // The dialog's buttons can be reached once it is shown, so focus, the keyboard and the
        // first enabling of confirm happen here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                editText.requestFocus();
                InputMethodManager im = (InputMethodManager) getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                im.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        dialog.show();
    }

    /**
     * Asks for a name and creates a user group from every selected row in items, including rows
     * hidden by the filter.
     */
    void showCreateCollectionDialog() {
        Builder builder = new Builder(host.getContext());

        builder.setTitle(R.string.createCollectionTitle);

        final EditText editText = new EditText(host.getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSelectAllOnFocus(true);

        builder.setView(editText);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.createCollectionConfirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface b,int id) {
                String name = editText.getText().toString().trim();

                if (name.isEmpty()) {
                    return;
                }

                // Keyed by feature id, so a feature selected directly and also inside a selected
                // user group is added only once. Selected groups of other types add nothing.
                HashMap<Long, FeatureStore.Feature> selected = new HashMap<>();

                for (SearchItem item : items) {
                    if (!item.selected) {
                        continue;
                    }

                    if (SearchItem.ItemKind.Poi == item.kind && item.poi != null) {
                        selected.put(item.poi.id, item.poi);
                    }

                    if (SearchItem.ItemKind.Collection == item.kind && item.collection != null && item.collection.type == FeatureStore.GroupType.User) {
                        ArrayList<FeatureStore.Feature> members = host.getFeatureStore().getGroupMembers(item.collection.id);
                        for (FeatureStore.Feature f : members) {
                            selected.put(f.id, f);
                        }
                    }
                }

                // With nothing selected, no group is created, and the list is refreshed only when
                // the returned id is above -1.
                if (selected.size() > 0) {
                    long groupId = host.getFeatureStore().createGroup(name, selected.values());

                    if (groupId > -1) {
                        refresh();
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Only user groups are offered as targets; when there are none, the method returns without
     * showing anything.
     */
    void showAddToCollectionDialog(final Collection<FeatureStore.Feature> features) {
        final ArrayList<Pair<Long, String>> groups = new ArrayList<>();

        FeatureStore store = host.getFeatureStore();

        for (FeatureStore.GpsGroup g : store.getGroups(false)) {
            if (g.type == FeatureStore.GroupType.User) {
                groups.add(new Pair<>(g.id, g.name));
            }
        }

        if (groups.size() == 0) {
            return;
        }

        // names runs parallel to groups, so the tapped index maps straight back to a group id.
        String[] names = new String[groups.size()];

        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.get(i).second;
        }

        // This local adapter shadows the dialog's list adapter, which stays untouched.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(host.getActivity(), R.layout.collectionChoiceItem, names);

        Builder builder = new Builder(host.getActivity());
        builder.setTitle(R.string.addToCollection);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                long id = groups.get(which).first;
                FeatureStore store = host.getFeatureStore();

                // The list is refreshed only when the store reports success.
                if (store.addFeaturesToGroup(id, features)) {
                    refresh();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirms, then deletes every selected row in items. Rows are counted across the whole list,
     * not only the filtered rows; features are deleted by poi.id and groups by itemId.
     */
    void showDeleteDialog() {
        Builder builder = new Builder(host.getContext());
        builder.setTitle(R.string.deleteTitle);

        int count = 0;

        for (SearchItem item : items) {
            if (item.selected) {
                count++;
            }
        }

        builder.setMessage(host.getContext().getString(R.string.deleteMessage, count));

        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface b,int id){
                for (SearchItem item : items) {
                    if (!item.selected) {
                        continue;
                    }

                    if (SearchItem.ItemKind.Poi == item.kind) {
                        host.getFeatureStore().deleteFeature(item.poi.id);
                    } else if (SearchItem.ItemKind.Collection == item.kind) {
                        host.getFeatureStore().deleteGroup(item.itemId);
                    }
                }

                refresh();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    /**
     * Shows the header menu for the current mode: selection actions at the top level, or a single
     * delete entry inside a collection.
     */
    public void showMenu(final View v) {
        if (collectionId == -1) {
            host.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PopupMenu menu = new PopupMenu(host.getContext(), v);

                    menu.getMenu().add(0, 6, 0, host.getContext().getString(R.string.createCollection));
                    menu.getMenu().add(0, 14, 0, host.getContext().getString(R.string.addToCollection));
                    menu.getMenu().add(0, 7, 0, host.getContext().getString(R.string.clearSelection));
                    menu.getMenu().add(0, 15, 0, host.getContext().getString(R.string.selectAll));
                    menu.getMenu().add(0, 1, 0, host.getContext().getString(R.string.exportSelected));
                    menu.getMenu().add(0, 2, 0, host.getContext().getString(R.string.deleteSelected));

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case 6: {
                                    showCreateCollectionDialog();
                                    break;
                                }
                                case 14: {
                                    // Collects the selected features and the members of selected
                                    // user groups, keyed by feature id. For feature rows,
                                    // buildItems sets itemId to the feature id, so duplicates
                                    // collapse.
                                    HashMap<Long, FeatureStore.Feature> selected = new HashMap<Long, FeatureStore.Feature>();

                                    for (SearchItem item : items) {
                                        if (item.selected) {
                                            if (SearchItem.ItemKind.Poi == item.kind) {
                                                selected.put(item.itemId, item.poi);
                                            }

                                            if (SearchItem.ItemKind.Collection == item.kind && item.collection != null && item.collection.type == FeatureStore.GroupType.User) {
                                                ArrayList<FeatureStore.Feature> members = host.getFeatureStore().getGroupMembers(item.collection.id);

                                                for (FeatureStore.Feature member : members) {
                                                    selected.put(member.id, member);
                                                }
                                            }
                                        }
                                    }

                                    showAddToCollectionDialog(selected.values());
                                    break;
                                }
                                case 7: {
                                    clearSelection();
                                    break;
                                }
                                case 15: {
                                    selectAll();
                                    break;
                                }
                                case 1: {
                                    // Gathers the same set as for adding to a collection, here
                                    // handed to ExportTask.
                                    HashMap<Long, FeatureStore.Feature> selected = new HashMap<Long, FeatureStore.Feature>();

                                    for (SearchItem item : items) {
                                        if (!item.selected) {
                                            continue;
                                        }

                                        if (SearchItem.ItemKind.Poi == item.kind) {
                                            selected.put(item.poi.id, item.poi);
                                        } else if (SearchItem.ItemKind.Collection == item.kind && item.collection.type == FeatureStore.GroupType.User) {
                                            ArrayList<FeatureStore.Feature> members = host.getFeatureStore().getGroupMembers(item.itemId);

                                            for (FeatureStore.Feature f : members) {
                                                selected.put(f.id, f);
                                            }
                                        }
                                    }

                                    new ExportTask(host).execute(selected.values());
                                    break;
                                }
                                case 2: {
                                    showDeleteDialog();
                                    break;
                                }
                                default: {
                                    return false;
                                }
                            }

                            return true;
                        }
                    });

                    menu.show();
                }
            });
        } else {
            host.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PopupMenu menu = new PopupMenu(host.getContext(), v);

                    menu.getMenu().add(0, 16, 0, host.getContext().getString(R.string.deleteCollection));

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case 16: {
                                    // Delete the collection only if every member feature can be found
                                    boolean shouldDelete = true;

                                    ArrayList<FeatureStore.Feature> members = host.getFeatureStore().getGroupMembers(collectionId);

                                    for (FeatureStore.Feature f : members) {
                                        if (-1 == host.getFeatureStore().indexOfFeature(f.id, false)) {
                                            shouldDelete = false;
                                        }
                                    }

                                    // On success the dialog leaves the deleted collection:
                                    // collectionId goes back to -1, the term is cleared and the
                                    // list is rebuilt.
                                    if (shouldDelete) {
                                        host.getFeatureStore().deleteGroup(collectionId);
                                        collectionId = -1;
                                        updateButtonText();
                                        searchTerm = "";
                                        searchField.setText("");
                                        refresh();
                                    }
                                    break;
                                }
                                default: {
                                    return false;
                                }
                            }

                            return true;
                        }
                    });

                    menu.show();
                }
            });
        }
    }

    /**
     * One list row, built by buildItems either as a feature row (poi set, collection null) or a
     * group row (collection set, poi null). itemId is the feature or group id. selected starts
     * from stored visibility and changes with taps and menu actions.
     */
    public static class SearchItem {
        enum ItemKind {
            Poi,
            Collection
        }

        public SearchItem(long id, ItemKind kind, final String name, boolean selected, FeatureStore.Feature poi, FeatureStore.GpsGroup c) {
            this.itemId = id;
            this.kind = kind;
            this.name = name;
            this.selected = selected;
            this.poi = poi;
            this.collection = c;
        }

        public final long itemId;
        public final ItemKind kind;
        public final FeatureStore.Feature poi;
        public final FeatureStore.GpsGroup collection;
        public boolean selected;
        public String name;
    }
}
