/*
 * Shows one row per download group and lets the user queue, resume, update, cancel or delete map
 * files through a bound RalrovexDownloadService. onCreate picks the groups from the "maps" intent
 * extra, builds one row view per group and binds the service. Once connected, the activity
 * registers as a listener, and each service event, resume or delete redraws all rows through
 * refreshStatuses. A row tap opens a popup whose entries carry numeric action codes that
 * performAction carries out, and the download-all dialog applies the same codes to every row.
 * mapGroups, titleViews and progressBars are parallel lists indexed by row.
 */
package com.ralrovex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends Activity implements RalrovexDownloadService.DownloadListener {
    /**
     * Builds the action popup for the tapped row. While the group's head item is queued or
     * downloading, cancel (code 4) is the only entry. Otherwise the status decides: -1 offers
     * download (1) and, when secondary storage exists, download there (6); -2 offers update (7)
     * for a non-head copy, plus delete (2); -3 offers delete; any other value offers resume (5)
     * for the head item or update for an older copy, plus delete.
     */
    class ItemMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (DownloadActivity.this.service == null)
                return;

            final int position = v.getId();
            PopupMenu popup = new PopupMenu(DownloadActivity.this, DownloadActivity.this.titleViews.get(position));
            ArrayList<DownloadRepository.DownloadItem> itemSet = DownloadActivity.this.mapGroups.get(position);
            if (DownloadActivity.this.service.isQueued(itemSet.get(0))) {
                popup.getMenu().add(0, 4, 0, DownloadActivity.this.getString(R.string.cancel));
            }
            else if (DownloadActivity.this.service.isDownloading(itemSet.get(0))) {
                popup.getMenu().add(0, 4, 0, DownloadActivity.this.getString(R.string.cancel));
            }
            else {
                DownloadRepository.FileResult fileResult = DownloadRepository.resolveFile(itemSet, DownloadActivity.this);
                // Unlike refreshStatuses, this does not test the index or whether the file exists:
                // status is -1 only when resolveFile reports Error.
                int status = (fileResult.status != DownloadRepository.FileResult.FileStatus.Error) ? DownloadRepository.checkDownloadStatus(fileResult.item, fileResult.path) : -1;
                if (status == -1) {
                    popup.getMenu().add(0, 1, 0, DownloadActivity.this.getString(R.string.download));
                    String path = GeoUtils.getSecondaryStoragePath(DownloadActivity.this);
                    if (path != null) {
                        popup.getMenu().add(0, 6, 0, DownloadActivity.this.getString(R.string.downloadToSecondaryStorage));
                    }
                }
                else if (status == -2) {
                    if (fileResult.index != 0) {
                        popup.getMenu().add(0, 7, 0, DownloadActivity.this.getString(R.string.update));
                    }

                    popup.getMenu().add(0, 2, 0, DownloadActivity.this.getString(R.string.delete));
                }
                else if (status == -3) {
                    popup.getMenu().add(0, 2, 0, DownloadActivity.this.getString(R.string.delete));
                }
                else {
                    // Index 0 offers resume; any other index offers update instead.
                    if (fileResult.index == 0) {
                        popup.getMenu().add(0, 5, 0, DownloadActivity.this.getString(R.string.resumeDownload));
                    }
                    else {
                        popup.getMenu().add(0, 7, 0, DownloadActivity.this.getString(R.string.update));
                    }
                    popup.getMenu().add(0, 2, 0, DownloadActivity.this.getString(R.string.delete));
                }
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    DownloadActivity.this.performAction(position, item.getItemId());
                    return false;
                }
            });

            popup.show();
        }
    }

    /**
     * Null until onServiceConnected, and null again after a disconnect or onDestroy. The menu,
     * download-all and refresh paths return early while it is null.
     */
    private RalrovexDownloadService service;
    LinearLayout container;
    /**
     * Set from bindService's result, so unbindDownloadService unbinds only a connection that was
     * accepted, and only once.
     */
    boolean bound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the service's LocalBinder, which hands back the service instance
            // itself.
            DownloadActivity.this.service = ((RalrovexDownloadService.LocalBinder)binder).getService();
            DownloadActivity.this.service.addListener(DownloadActivity.this);
            // Draws the live state; until now, rows show only their item ids.
            DownloadActivity.this.refreshStatuses();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DownloadActivity.this.service = null;
        }
    };

    /**
     * bindService is called with flags 0, which does not create the service, so the service is
     * started first when it is not running. A started service also keeps running after this
     * activity unbinds.
     */
    void bindDownloadService() {
        Intent intent = new Intent(this, RalrovexDownloadService.class);
        if (!RalrovexDownloadService.isServiceRunning(this)) {
            startService(intent);
        }

        this.bound = bindService(intent, this.serviceConnection, 0);
    }

    void unbindDownloadService() {
        if (this.bound) {
            // The listener is removed first so the service stops calling back into this activity.
            // The service may already be null after a disconnect.
            if (this.service != null) this.service.removeListener(this);
            unbindService(this.serviceConnection);
            this.bound = false;
        }
    }

    ArrayList<TextView> titleViews = new ArrayList<>();
    ArrayList<Button> downloadButtons = new ArrayList<>();
    ArrayList<ProgressBar> progressBars = new ArrayList<>();
    ItemMenuClickListener itemMenuListener = new ItemMenuClickListener();
    ArrayList<ArrayList<DownloadRepository.DownloadItem>> mapGroups = null;
    String mapType = "";
    boolean fromMmlApp = false;

    /**
     * Builds one row's group for a map number. It takes the first local record that is Complete or
     * Started, then puts the map info at index 0 when there is no such record or the info has a
     * higher version. Example: local version 3 and info version 5 give [info v5, local v3]; info
     * version 3 gives [local v3] alone. Both items get the label.
     */
    static ArrayList<DownloadRepository.DownloadItem> collectDownloads(int mapNumber, String label) {
        ArrayList<DownloadRepository.DownloadItem> list = new ArrayList<>(2);
        ArrayList<MapDatabaseHelper.DownloadedMapRecord> records = RalrovexApplication.getDataManager().getDownloadedMaps(mapNumber);
        for (MapDatabaseHelper.DownloadedMapRecord record : records) {
            if(record.status == MapDatabaseHelper.DownloadStatus.Complete || record.status == MapDatabaseHelper.DownloadStatus.Started) {
                record.map.setLabel(label);
                list.add(record.map);
                break;
            }
        }

        DownloadRepository.DownloadItem mapInfo = RalrovexApplication.getDataManager().getMapInfo(mapNumber);
        if (mapInfo != null && (list.size() == 0 || (mapInfo.getVersion() > list.get(0).getVersion()))) {
            mapInfo.setLabel(label);
            list.add(0, mapInfo);
        }

        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up front, so the caller receives RESULT_OK however the activity is left.
        setResult(RESULT_OK, new Intent());

        this.setContentView(R.layout.download_activity);
        container = findViewById(R.id.downloadList);
        setTitle(R.string.downloadMapsTitle);

        TextView title = findViewById(R.id.downloadTitle);

        Button downloadAllButton = findViewById(R.id.downloadAllButton);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = GeoUtils.getSecondaryStoragePath(DownloadActivity.this);
                    // The second choice exists only when a secondary storage path is found, so
                    // choice index 1 always means secondary storage.
                    String[] names = (path != null)
                            ? new String[] { DownloadActivity.this.getString(R.string.downloadToStorage),
                                    DownloadActivity.this.getString(R.string.downloadToSecondaryStorage) }
                            : new String[] { DownloadActivity.this.getString(R.string.downloadToStorage) };

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(DownloadActivity.this,
                            android.R.layout.select_dialog_item, names);

                    AlertDialog.Builder builder = new AlertDialog.Builder(DownloadActivity.this);
                    builder.setTitle(DownloadActivity.this.getString(R.string.downloadAllTitle));
                    builder.setCancelable(true);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (DownloadActivity.this.service == null)
                                return;

                            // Gives every row the action its own menu would offer. Invalid rows
                            // and complete rows with index 0 are left alone.
                            for (int row = 0; row < mapGroups.size(); row++) {
                                DownloadRepository.FileResult fileResult = DownloadRepository.resolveFile(mapGroups.get(row), DownloadActivity.this);
                                // Same rule as refreshStatuses: a negative index, an unresolved
                                // path or a missing file counts as -1.
                                int status = (fileResult.index > -1 && fileResult.status != DownloadRepository.FileResult.FileStatus.Error) ?
                                        (new File(fileResult.path)).exists() ? DownloadRepository.checkDownloadStatus(fileResult.item, fileResult.path)
                                                : -1 : -1;

                                if (status == -1) {
                                    // Choice 1 sends the row to secondary storage (action 6), and
                                    // choice 0 to primary storage (action 1).
                                    if (item > 0)
                                        performAction(row, 6);
                                    else
                                        performAction(row, 1);
                                }
                                else if (status == -2) {
                                    // A complete head copy needs nothing; only an older complete
                                    // copy is updated.
                                    if (fileResult.index != 0)
                                        performAction(row, 7);
                                }
                                else if (status == -3) {
                                }
                                else {
                                    if (fileResult.index == 0)
                                        performAction(row, 5);
                                    else
                                        performAction(row, 7);
                                }
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        );

        mapType = getIntent().getStringExtra("maps");
        fromMmlApp = (getIntent().getStringExtra("mmlapp") != null);

        if ("property".equals(mapType)) {
            // Copying the group list lets the header group go in at index 0 without changing the
            // list the repository returned.
            mapGroups = new ArrayList<>(DownloadRepository.propertyGroups());
            mapGroups.add(0, DownloadRepository.propertyHeaders().get(0));
            title.setText(R.string.propertyMaps);
        }
        else if ("field".equals(mapType)) {
            mapGroups = new ArrayList<>(DownloadRepository.fieldGroups());
            mapGroups.add(0, DownloadRepository.fieldHeaders().get(0));
            title.setText(R.string.fieldMaps);
        }
        else if ("sea".equals(mapType)) {
            // Used as returned, with no header row.
            mapGroups = DownloadRepository.seaGroups();
            title.setText(R.string.seaMaps);
        }
        else if ("terrain".equals(mapType)) {
            mapGroups = new ArrayList<>(DownloadRepository.terrainGroups());
            mapGroups.add(0, DownloadRepository.terrainHeaders().get(0));
            title.setText(R.string.terrainMaps);
        }
        else if ("roadgraph".equals(mapType)) {
            mapGroups = DownloadRepository.roadGraphGroups();
            title.setText(R.string.roadGraph);
        }
        else if ("sea_se".equals(mapType)) {
            mapGroups = DownloadRepository.seaSeGroups();
            title.setText(R.string.seaMapsSweden);
            // Replaces the default "FI" in labels of unnamed items.
            regionPrefix = "SE";
        }
        else if ("sea_no".equals(mapType)) {
            mapGroups = DownloadRepository.seaNoGroups();
            title.setText(R.string.seaMapsNorway);
            regionPrefix = "NO";
        }
        else if ("terrain_se".equals(mapType)) {
            mapGroups = new ArrayList<>(DownloadRepository.terrainSeGroups());
            mapGroups.add(0, DownloadRepository.terrainSeHeaders().get(0));
            title.setText(R.string.terrainMapsSweden);
            regionPrefix = "SE";
        }
        else if ("terrain_no".equals(mapType)) {
            mapGroups = new ArrayList<>(DownloadRepository.terrainNoGroups());
            mapGroups.add(0, DownloadRepository.terrainNoHeaders().get(0));
            title.setText(R.string.terrainMapsNorway);
            regionPrefix = "NO";
        }
        else if ("mgrs".equals(mapType)) {
            mapGroups = new ArrayList<>(DownloadRepository.mgrsGroups());
            title.setText("MGRS");
        }
        else if ("snowmobile".equals(mapType)) {
            // Builds the rows from local records and map info rather than from repository groups.
            ArrayList<DownloadRepository.DownloadItem> routeList = collectDownloads(1400, getString(R.string.snowmobileRoutes));
            ArrayList<DownloadRepository.DownloadItem> terrainSet = collectDownloads(203, getString(R.string.roadGraph));
            mapGroups = new ArrayList<>();
            // A map number with neither a local record nor map info has no row.
            if (!routeList.isEmpty())
                mapGroups.add(routeList);
            if (!terrainSet.isEmpty())
                mapGroups.add(terrainSet);
            title.setText(R.string.snowmobileMaps);
        }

        // The connection callback is delivered on the main thread after onCreate returns, so the
        // row lists below are filled before the first refresh.
        bindDownloadService();

        for (int row = 0; row < mapGroups.size(); row++) {
            DownloadRepository.DownloadItem item = mapGroups.get(row).get(0);
            LayoutInflater inflater = LayoutInflater.from(this);
            View itemView = inflater.inflate(R.layout.download_item, container, false);
            // Each row gets its own listener instance. The listener depends only on the view id.
            itemView.setOnClickListener(new ItemMenuClickListener());
            // The id is the row index the menu listener reads back. titleViews and progressBars
            // are appended in the same order, so index row addresses one row in both lists and in
            // mapGroups.
            itemView.setId(row);

            TextView tv = itemView.findViewById(R.id.itemTitle);
            titleViews.add(tv);
            titleViews.get(row).setText(Integer.toString(item.getId()));

            ProgressBar pb = itemView.findViewById(R.id.itemProgress);
            progressBars.add(pb);

            progressBars.get(row).setProgress(0);
            // A maximum of 100 lets refreshStatuses pass percentages straight in.
            progressBars.get(row).setMax(100);

            container.addView(itemView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding here stops service callbacks into the destroyed activity.
        unbindDownloadService();
        this.service = null;
    }

    /**
     * Prefix for the labels of unnamed items. onCreate overrides it for the SE and NO map types.
     */
    String regionPrefix = "FI";

    /**
     * Carries out one popup action code for a row: 1 and 6 download to primary or secondary
     * storage, 2 deletes, 7 updates an older copy, 5 resumes the head download and 4 cancels. Each
     * space check requires a 32 MiB (33554432-byte) margin above the bytes still to fetch, and
     * shows the storage alert when it fails.
     */
    private void performAction(int position, int action) {
        switch (action) {
            case 6:
            case 1: {
                int status;

                String path;

                if (action == 6)
                    path = GeoUtils.getSecondaryStoragePath(this);
                else
                    path = GeoUtils.getStoragePath(this);

                DownloadRepository.DownloadItem item = mapGroups.get(position).get(0);
                // Example: a 100 MiB item needs more than 33554432 + 104857600 = 138412032 free
                // bytes, or status becomes -4 and the alert is shown.
                status = (GeoUtils.getAvailableSpaceForPath(path) > (33554432L + item.getSize()))
                    ? 0 : -4;

                if (status == -4)
                    showStorageError();
                else {
                    // Only the head item is queued, which collectDownloads makes the newest
                    // version known.
                    this.service.enqueue(mapGroups.get(position).get(0), path);
                    setItemStatus(position, getString(R.string.queued));
                }
            }
            break;
            case 2: { // Delete
                DownloadRepository.FileResult fileResult = DownloadRepository.resolveFile(mapGroups.get(position), this);
                // An index of -1 means nothing resolved, so nothing is deleted, but the rows are
                // still redrawn.
                if (fileResult.index > -1) {
                    boolean dropRecord = true;
                    // With an Error status there is no path, so only the record is dropped.
                    // Otherwise the record goes only if the file is really gone, so the record
                    // stays when the delete fails.
                    if (fileResult.status != DownloadRepository.FileResult.FileStatus.Error) {
                        File file = new File(fileResult.path);
                        file.delete();
                        dropRecord = !file.exists();
                    }

                    if (dropRecord) {
                        RalrovexApplication.getDataManager().deleteDownloadedMap(fileResult.item.getId(), fileResult.item.getVersion());
                    }
                }
                refreshStatuses();
            }
            break;
            case 7: {
                ArrayList<DownloadRepository.DownloadItem> itemSet = mapGroups.get(position);
                DownloadRepository.FileResult fileResult = DownloadRepository.resolveFile(itemSet, this);

                // Only groups whose resolved file has an index above 0 can be updated.
                if (fileResult.index > 0) {
                    // Free space is measured on the storage that holds the old copy.
                    long available = GeoUtils.getAvailableSpaceForPath(fileResult.getDirectory());
                    // The old file is replaced, so only the size difference counts. Example: a new
                    // 120 MiB version over a 100 MiB copy needs more than 33554432 + 20971520 =
                    // 54525952 bytes.
                    long need = 33554432L + itemSet.get(0).getSize() - fileResult.item.getSize();
                    if (available > need) {
                        this.service.enqueueWithFile(itemSet.get(0), fileResult.item, fileResult.path);
                        // If the old file is gone once the update is queued, its record is dropped
                        // too.
                        if (! new File(fileResult.path).exists())
                            RalrovexApplication.getDataManager().deleteDownloadedMap(fileResult.item.getId(), fileResult.item.getVersion());
                        setItemStatus(position, getString(R.string.queued));
                    }
                    else
                        showStorageError();
                }
            }
            break;
            case 5: {
                DownloadRepository.DownloadItem item = mapGroups.get(position).get(0);
                // Resolves the head item's own file at index 0, the one partly fetched.
                DownloadRepository.FileResult fileResult = DownloadRepository.resolveItemFile(0, item, this);
                if (fileResult.status != DownloadRepository.FileResult.FileStatus.Error) {
                    long downloadedBytes = new File(fileResult.path).length();
                    String path = fileResult.getDirectory();
                    long available = GeoUtils.getAvailableSpaceForPath(path);
                    // Bytes already on disk are not fetched again. Example: a 100 MiB item with 48
                    // MiB present needs more than 33554432 + 104857600 - 50331648 = 88080384
                    // bytes.
                    long need = 33554432L+item.getSize()-downloadedBytes;
                    if (available > need) {
                        // Queues the head item into the directory that already holds its partial
                        // file.
                        this.service.enqueue(mapGroups.get(position).get(0), path);
                    }
                    else
                        showStorageError();
                }
            }
            break;
            case 4: {
                DownloadRepository.DownloadItem item = mapGroups.get(position).get(0);
                this.service.cancelDownload(item);
            }
            break;
        }
    }

    /**
     * Labels a row by the name of its head item, or by regionPrefix and the last two digits of the
     * id when the name is empty. Example: id 1234 with prefix SE gives "SE-34: " followed by the
     * status.
     */
    private void setItemStatus(int id, String status) {
        DownloadRepository.DownloadItem item = mapGroups.get(id).get(0);

        if (item.getName().isEmpty())
            titleViews.get(id).setText(regionPrefix + "-" + (item.getId() % 100) + ": " + status);
        else
            titleViews.get(id).setText(item.getName() + ": " + status);
    }

    /**
     * Redraws each row's label and progress from the service and from the files on disk. Queued
     * takes precedence over downloading, and downloading over the file check. Each bar is reset to
     * 0 first, so it never keeps a value from an earlier state.
     */
    private void refreshStatuses() {
        if (this.service == null)
            return;

        for (int row = 0; row < mapGroups.size(); row++) {
            int status;
            ArrayList<DownloadRepository.DownloadItem> itemSet = mapGroups.get(row);
            progressBars.get(row).setProgress(0);
            if (this.service != null && this.service.isQueued(itemSet.get(0))) {
                setItemStatus(row, getString(R.string.queued));
            }
            else if (this.service != null && this.service.isDownloading(itemSet.get(0))) {
                // getProgress takes no item, so the service reports one progress value, and it is
                // shown on this row.
                setItemStatus(row, getString(R.string.downloading) + " " + ((int)this.service.getProgress()) + "%");
                progressBars.get(row).setProgress((int)this.service.getProgress());
            }
            else {
                DownloadRepository.FileResult fileResult = DownloadRepository.resolveFile(itemSet, this);
                // Only an existing file with index above -1 and a resolved path is checked.
                // Everything else shows as not downloaded, with the size to fetch.
                status = (fileResult.index > -1 && fileResult.status != DownloadRepository.FileResult.FileStatus.Error) ?
                        (new File(fileResult.path)).exists() ? DownloadRepository.checkDownloadStatus(fileResult.item, fileResult.path)
                                : -1 : -1;

                if (status == -1) {
                    setItemStatus(row, getString(R.string.download) + " (" + GeoUtils.formatMegabytes(mapGroups.get(row).get(0).getSize()) + ")");
                }
                else if (status == -2) {
                    // A complete copy that is not the head item means a newer version exists.
                    if (fileResult.index != 0) {
                        setItemStatus(row, getString(R.string.updateAvailable));
                        progressBars.get(row).setProgress(100);
                    }
                    else {
                        // A complete copy with index 0 reports which storage it is on, at full
                        // progress.
                        if (fileResult.status == DownloadRepository.FileResult.FileStatus.InternalMassStorage) {
                            progressBars.get(row).setProgress(100);
                            setItemStatus(row, getString(R.string.downloadedInternal));
                        }
                        else if (fileResult.status == DownloadRepository.FileResult.FileStatus.SDCardMassStorage) {
                            progressBars.get(row).setProgress(100);
                            setItemStatus(row, getString(R.string.downloadedSdCard));
                        }
                    }
                }
                else if (status == -3) {
                    setItemStatus(row, getString(R.string.invalidFile));
                }
                else {
                    // This checks the resolved item, which may be an older copy rather than the
                    // head item checked above.
                    if (this.service != null && this.service.isDownloading(fileResult.item)) {
                        setItemStatus(row, getString(R.string.downloading) + " " + ((int)this.service.getProgress()) + "%");
                        progressBars.get(row).setProgress((int)this.service.getProgress());
                    }
                    else {
                        // Here status counts downloaded 16 MiB (16777216-byte) blocks, and the
                        // percent is those bytes over the item size. Example: 3 blocks of a 100
                        // MiB item give 50331648 * 100.0 / 104857600 = 48%.
                        setItemStatus(row, getString(R.string.partlyDownloaded) + " " + ((int)((status * DownloadRepository.BLOCK_SIZE) * 100.0 / fileResult.item.getSize())) + "%");
                        progressBars.get(row).setProgress((int)((status * DownloadRepository.BLOCK_SIZE) * 100.0 / fileResult.item.getSize()));
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshStatuses();
    }

    @Override
    public void onStateChanged(RalrovexDownloadService.DownloadListener.DownloadEvent event, int downloadId) {
        // Event type and id are ignored; every row is redrawn.
        this.refreshStatuses();
    }

    void showStorageError() {
        RalrovexApplication.showAlert(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download_menu, menu);

        // Returning true lets the inflated menu be shown.
        return true;
    }
}
