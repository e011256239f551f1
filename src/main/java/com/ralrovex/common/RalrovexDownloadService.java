/*
 * Runs map downloads one at a time inside a bound Android service. Callers add items through the
 * binder, and startNextDownload moves the head of the queue into a DownloadTask. On a worker
 * thread the task fetches the item block by block into a cache file, unpacks each block into the
 * target directory, and asks DownloadRepository where to resume. Progress and cancel events go to
 * registered listeners, and each event also refreshes the foreground notification, which stays up
 * while work is queued or running. When a task ends, its callback clears currentTask and starts
 * the next request.
 */
package com.ralrovex.common;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ralrovex.common.DownloadRepository.DownloadItem;
import com.ralrovex.common.MapDatabaseHelper.DownloadStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RalrovexDownloadService extends Service {
    private static String CHANNEL_ID = "CHANNEL_ID_DOWNLOAD";
    /**
     * The same id is used by startForeground and by the fallback notify, so either path replaces
     * the one notification instead of stacking several.
     */
    private int notificationId = 343223415;
    private final IBinder binder = new LocalBinder();
    private List<DownloadListener> listeners = new ArrayList<>();
    /**
     * Requests wait here in FIFO order: enqueue adds at the tail and startNextDownload pops the
     * head.
     */
    LinkedList<DownloadRequest> queue = new LinkedList<>();
    /**
     * A single worker thread means at most one DownloadTask body runs at a time, even though
     * currentTask is also checked before starting.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null means idle; hasWork, getProgress and the cancel methods all read it, and only the task
     * callbacks or a failed space check reset it.
     */
    DownloadTask currentTask = null;


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * One queued download: the item, the directory it unpacks into (always ending with the file
     * separator), and, for a replacement, the old file and its record to drop once the new
     * download succeeds.
     */
    private static class DownloadRequest {
        public final DownloadItem download;
        public final String directory;
        public final String filePath;
        public final DownloadItem original;

        /**
         * Plain download: filePath and original stay null, so removeDownloadFile does nothing for
         * this request.
         */
        DownloadRequest(DownloadItem download, String directory) {
            this.download = download;
            String separator = File.separator;
            if (!directory.endsWith(separator)) {
                directory = directory + separator;
            }
            this.directory = directory;

            filePath = null;
            original = null;
        }

        /**
         * Replacement download: after success, filePath is deleted and the database entry of
         * original is removed.
         */
        DownloadRequest(DownloadItem download, String directory, DownloadItem original, String filePath) {
            this.download = download;
            String separator = File.separator;
            if (!directory.endsWith(separator)) {
                directory = directory + separator;
            }
            this.directory = directory;

            this.filePath = filePath;
            this.original = original;
        }
    }

    /**
     * Callbacks are invoked from notifyListeners, which both the task's main-thread callbacks and
     * the cancel methods call. downloadId is -1 for a progress event that has no request.
     */
    public interface DownloadListener {
        enum DownloadEvent {
            Progress,
            OrthoProgress,
            ServiceConnect,
            DownloadRemoved,
        }

        void onStateChanged(DownloadEvent event, int downloadId);
    }


    /**
     * Holds a partial wake lock from onPreExecute until onPostExecute or onCancelled. Its integer
     * result is 0 for success, -1 for a generic failure or an unfinished cancel, and -2 for a lost
     * connection.
     */
    private class DownloadTask extends AsyncTask<Void, Double, Integer> {

        public double progress = 0;
        /**
         * Volatile because the worker thread writes it while getRemainingBytes reads it from
         * another thread. It holds the byte position of the first block not yet stored.
         */
        public volatile long offset = 0;
        public DownloadRequest request;
        /**
         * Counts ConnectExceptions across calls for this task and resets to zero after any
         * successful block.
         */
        private int retryCount = 0;

        private PowerManager.WakeLock wakeLock;
        private Context context;

        public DownloadTask(Context context, DownloadRequest request) {
            this.context = context;
            this.request = request;
        }

        /**
         * Extracts each entry of the zip under path, which ends with a separator, so path + name
         * addresses the same file as new File(path, name). Returns false on the first entry whose
         * canonical path leaves path, and entries written before it stay on disk.
         */
        private boolean unzipTo(String path, String zipFilePath) {
            try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)))) {
                ZipEntry zipEntry = null;
                byte[] buffer = new byte[1024];
                int count;

                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    String name = zipEntry.getName();
                    String canonicalPath = new File(path, name).getCanonicalPath();
                    if (!canonicalPath.startsWith(path)) {
                        return false;
                    }
                    if (zipEntry.isDirectory()) {
                        new File(path + name).mkdirs();
                    } else {
                        // The stream opens in append mode, so an existing file with the same name
                        // grows instead of being overwritten.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(path + name, true)) {
                            while ((count = zipInputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, count);
                            }
                        }
                        zipInputStream.closeEntry();
                    }
                }

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            DownloadItem download = request.download;

            int downloadResult = 0;

            // DownloadRepository reports the resume point as a block number. -3 makes the old file
            // be deleted and the number fetched again. -1 starts a new download at block 0. -2
            // skips the loop and ends with result 0 and the status marked Complete. Any value
            // below -2 returns 0 at once.
            int blockNumber = DownloadRepository.getResumeOffset(download, request.directory);
            if (blockNumber == -3) {
                //delete old file
                File oldFile = new File(request.directory + download.getFileName());
                oldFile.delete();

                //get offset again
                blockNumber = DownloadRepository.getResumeOffset(download, request.directory);
            }
            //new download
            if (blockNumber == -1) {
                if (download.getUrl() != null) {
                    //insert need only once
                    RalrovexApplication.getDataManager().insertDownloadedMap(download, request.directory);
                }

                //and set block number = 0 to start at the first block
                blockNumber = 0;
            }
            if (blockNumber < -2) {
                // For example, a second -3 after the old file is deleted lands here and returns 0
                // without updating the status.
                return 0;
            }
            offset = blockNumber * DownloadRepository.BLOCK_SIZE;
            publishProgress((double) offset * 100.0 / download.getSize());
            // Every block goes through the same cache file, which is deleted after each attempt,
            // so two blocks never share leftover bytes.
            String partPath = context.getCacheDir() + "/map.part";
            boolean mirror = false;
            // Repeats until the repository reports no block left (a value below 0 after -1 is
            // mapped to 0) or the task is cancelled. The next block is always taken from the
            // repository rather than by adding one, so a block that fails is simply requested
            // again.
            while (blockNumber > -1 && !isCancelled()) {
                try {
                    downloadResult = downloadToFile(download, blockNumber, partPath, mirror);
                    if (downloadResult == 0) {
                        //unzip file here
                        unzipTo(request.directory, partPath);
                    } else if (-2 == downloadResult) {
                        Log.d("RalrovexDownloadService", "RET_INTERNET_CONNECTION_ERROR");
                    } else {
                        if (!isCancelled()) {
                            Log.d("RalrovexDownloadService", "SOME ERROR IN DOWNLOAD, wait 5 sec and try again ret:" + downloadResult);
                            // Alternates between the primary and the second URL, and sleeps only
                            // after the second one fails. For example, failures on primary,
                            // mirror, primary, mirror give one pause after the second attempt and
                            // another after the fourth.
                            if (mirror) {
                                Thread.sleep(5 * 1000);
                            }
                            mirror = !mirror;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                new File(partPath).delete();

                // A lost connection ends the whole task. onPostExecute then clears the rest of the
                // queue.
                if (-2 == downloadResult) {
                    break;
                }
                //get download offset
                blockNumber = DownloadRepository.getResumeOffset(download, request.directory);
                // The record may have been inserted at the start, so -1 here also means restart at
                // block 0.
                if (blockNumber == -1) {
                    blockNumber = 0;
                }
                if (blockNumber > -1) {
                    offset = blockNumber * DownloadRepository.BLOCK_SIZE;
                    publishProgress((double) offset * 100.0 / download.getSize());
                }
            }

            // A cancel ends the loop with blocks still to fetch, so the download is not finished.
            if (blockNumber > -1 && isCancelled()) {
                downloadResult = -1;
            }

            //update status
            if (downloadResult == 0) {
                if (download.getUrl() != null) {
                    RalrovexApplication.getDataManager().updateStatus(download.getId(), download.getVersion(), DownloadStatus.Complete);
                }
            }
            return downloadResult;
        }

        /**
         * Downloads one block from urls[0], or from urls[1] when mirror is set, into
         * targetFilePath. Returns 0 only when the server answered HTTP 200 and the body was fully
         * copied. Any other status code leaves the result at -1.
         */
        int downloadToFile(DownloadItem download, int blockNumber, String targetFilePath, boolean mirror) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            HttpURLConnection connection = null;
            int fileLength = 0;
            int RET_NO_ERROR = 0;
            int RET_GENERIC_ERROR = -1;
            int RET_INTERNET_CONNECTION_ERROR = -2;
            int ret = RET_GENERIC_ERROR;
            try {
                List<String> urls = DownloadRepository.getDownloadUrls(download, blockNumber);
                String blockUrl = urls.get(0);

                if (mirror) {
                    //try second site
                    blockUrl = urls.get(1);
                }

                URL url = new URL(blockUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                } else {
                    fileLength = connection.getContentLength();
                    inputStream = connection.getInputStream();
                    outputStream = new FileOutputStream(targetFilePath);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count = 0;

                    long updateTime = System.currentTimeMillis();
                    while ((count = inputStream.read(data)) != -1) {
                        total += count;
                        outputStream.write(data, 0, count);
                        // Progress is published at most once a second while reading, and it is
                        // capped at 100 percent.
                        if (1000 < System.currentTimeMillis() - updateTime) {
                            updateTime = System.currentTimeMillis();
                            publishProgress(Math.min(100.0, ((double) total / 1.35E07 * 1.6777216E07 + (double) (blockNumber * DownloadRepository.BLOCK_SIZE)) * 100.0 / download.getSize()));
                        }
                    }
                    ret = RET_NO_ERROR;
                }
            } catch (UnknownHostException e) {
                Log.d("RalrovexDownloadService", "e:" + e.toString());
                // An unresolved host counts as a lost connection only when the mirror also fails.
                // A failure on the primary returns -1, which flips the caller to the mirror.
                if (mirror) {
                    ret = RET_INTERNET_CONNECTION_ERROR;
                } else {
                    ret = RET_GENERIC_ERROR;
                }
            } catch (ConnectException e) {
                Log.d("RalrovexDownloadService", "e:" + e.toString());
                // Turns into a lost-connection result on the 61st ConnectException since the last
                // successful block.
                if (++retryCount > 60) {
                    ret = RET_INTERNET_CONNECTION_ERROR;
                } else {
                    ret = RET_GENERIC_ERROR;
                }
            } catch (Exception e) {
                Log.d("RalrovexDownloadService", "e:" + e.toString());
                ret = RET_GENERIC_ERROR;
            } finally {
                // Closes output, input and connection in that order. A failure while closing is
                // only logged and does not change ret.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (Exception ignored) {
                    Log.d("RalrovexDownloadService", "ignored:" + ignored.toString());
                }
            }
            if (ret == RET_NO_ERROR)
                retryCount = 0;
            return ret;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            wakeLock.release();
            notifyProgress();
            currentTask = null;
            // A lost connection drops every queued request and shows a message instead of starting
            // the next download.
            if (-2 == ret) {
                queue.clear();
                Toast.makeText(getApplicationContext(), getString(R.string.b0), Toast.LENGTH_LONG).show();
                notifyProgress();

            } else {
                if (ret == 0) {
                    // Only a successful replacement removes the old file and its record.
                    removeDownloadFile(request);
                }
                startNextDownload();
                notifyProgress();
                DownloadNotifier.notifyFinished(RalrovexDownloadService.this, request.download.getId(), request.download.getType().getValue());
            }
        }


        @Override
        protected void onCancelled(Integer ret) {
            wakeLock.release();
            notifyProgress();
            if (ret == 0) {
                removeDownloadFile(currentTask.request);
            }
            currentTask = null;
            startNextDownload();
            notifyProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial lock keeps the CPU running with the screen off, so the download loop
            // continues. Both completion callbacks release it.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            this.wakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            progress = values[0];
            notifyProgress();

        }

        /**
         * Ortho downloads report OrthoProgress and all others report Progress, so listeners can
         * handle the two kinds separately.
         */
        void notifyProgress() {
            int id = -1;
            if (request != null) {
                DownloadItem download = request.download;
                id = download.getId();
                if (download.getType() == DownloadItem.DownloadType.Ortho) {
                    dispatchEvent(DownloadListener.DownloadEvent.OrthoProgress, download.getId());
                    return;
                }
            }
            dispatchEvent(DownloadListener.DownloadEvent.Progress, id);
        }


        private void dispatchEvent(DownloadListener.DownloadEvent event, int id) {
            notifyListeners(event, id);
        }

    }

    public class LocalBinder extends Binder {
        public RalrovexDownloadService getService() {
            // Return this instance so clients can call public methods
            return RalrovexDownloadService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        createNotificationChannel();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        stopIfIdle();
        return false;
    }

    @Override
    public void onDestroy() {
        updateForeground();
    }

    /**
     * Stops the service only when nothing is queued or running and no listener is registered, then
     * syncs the notification with the current state.
     */
    private void stopIfIdle() {
        if (!hasWork() && listeners.size() == 0) {
            this.stopSelf();
        }
        updateForeground();
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.L);
            String description = getString(R.string.K);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Acts only on replacement requests. The database entry is deleted only if the file is
     * actually gone, so a failed delete keeps the entry.
     */
    private void removeDownloadFile(DownloadRequest request) {
        if (request.filePath != null) {
            File file = new File(request.filePath);
            file.delete();
            if (!file.exists()) {
                DownloadItem downloadItem = request.original;
                RalrovexApplication.getDataManager().deleteDownloadedMap(downloadItem.getId(), downloadItem.getVersion());
            }
        }
    }

    /**
     * Scans every running service for one whose package matches the caller's and whose class name
     * matches this class.
     */
    public static boolean isServiceRunning(Context context) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        boolean dlServiceRunning = false;
        for (int i = 0; i < runningServices.size(); i++) {
            if (context.getPackageName().equals(runningServices.get(i).service.getPackageName())) {
                if (RalrovexDownloadService.class.getCanonicalName().equals(runningServices.get(i).service.getClassName())) {
                    dlServiceRunning = true;
                }
            }
        }
        return dlServiceRunning;
    }

    /**
     * Every event also refreshes the foreground notification, so it follows queue changes without
     * separate calls.
     */
    private void notifyListeners(DownloadListener.DownloadEvent event, int downloadId) {
        for (DownloadListener listener : listeners) {
            listener.onStateChanged(event, downloadId);
        }

        updateForeground();

    }

    private void showForegroundNotification(CharSequence contentTitle, CharSequence contentText) {

        // The activity is addressed by class name inside this package.
        Intent notificationIntent = new Intent().setClassName(getPackageName(), getPackageName() + ".RalrovexActivity");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // The current time serves as the request code, so each call makes a distinct
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.download_notification_icon)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setLights(Color.RED, 500, 500)
                        .setWhen(0)
                        .setAutoCancel(false)
                        .setSound(null);

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // If startForeground throws, the same notification is posted as a plain notification with
        // the same id. A second failure is ignored.
        try {
            this.startForeground(notificationId, builder.build());
        } catch (Exception ex) {
            try {
                final NotificationManagerCompat notificationManager =
                        NotificationManagerCompat.from(this);
                notificationManager.notify(notificationId, builder.build());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts the head of the queue when no task runs. Returns false only when space runs out, and
     * true otherwise, even if nothing was started.
     */
    private boolean startNextDownload() {

        if (currentTask == null && queue.size() > 0) {
            currentTask = new DownloadTask(getBaseContext(), queue.pop());

            // keep room for two extra blocks besides the download itself
            if (GeoUtils.getAvailableSpaceForPath(currentTask.request.directory) < currentTask.request.download.getSize() + 33554432L) {
                removeDownloadFile(currentTask.request);
            }

            if (GeoUtils.getAvailableSpaceForPath(currentTask.request.directory) < currentTask.request.download.getSize() + 33554432L) {
                // Too little space cancels the whole queue, not just this request.
                currentTask = null;
                queue.clear();
                //Not enough space available
                Toast.makeText(getApplicationContext(), getString(R.string.C0), Toast.LENGTH_LONG).show();
                return false;
            }
            currentTask.executeOnExecutor(executor);
        } else {
            // Nothing could be started, so the service may stop if it is also unused.
            stopIfIdle();
        }
        updateForeground();

        return true;
    }

    private void updateForeground() {
        if (hasWork()) {
            showForegroundNotification(getText(R.string.d), getText(R.string.V));

        } else {
            stopForegroundNotification();
        }
    }

    private void stopForegroundNotification() {
        // Passing true also removes the notification.
        this.stopForeground(true);
    }

    /**
     * Cancelling the running task only requests the stop. Its onCancelled later clears currentTask
     * and starts the next request. Queued requests of the type are dropped without listener
     * events.
     */
    public void cancelDownloadsOfType(DownloadItem.DownloadType type) {
        if (currentTask != null) {
            if (currentTask.request.download.getType() == type) {
                int downloadId = currentTask.request.download.getId();
                currentTask.cancel(true);
                notifyListeners(DownloadListener.DownloadEvent.DownloadRemoved, downloadId);
            }
        }
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).download.getType() == type) {
                queue.remove(i);
                // Stepping back after remove keeps the element that shifted into index i from
                // being skipped.
                i--;
            }
        }
    }

    /**
     * Same pattern as cancelDownloadsOfType, matched by id instead of type.
     */
    public void cancelDownloadById(int downloadId) {
        if (currentTask != null) {
            if (currentTask.request.download.getId() == downloadId) {
                currentTask.cancel(true);
                notifyListeners(DownloadListener.DownloadEvent.DownloadRemoved, downloadId);
            }
        }
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).download.getId() == downloadId) {
                queue.remove(i);
                i--;
            }
        }
    }

    public void cancelDownload(DownloadItem download) {
        cancelDownloadById(download.getId());
    }

    public boolean hasWork() {
        if (queue.size() > 0 || currentTask != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when idle, otherwise the last percentage published by the running task.
     */
    public double getProgress() {
        if (currentTask != null) {
            return currentTask.progress;
        }
        return -1;
    }

    public boolean isDownloading(DownloadItem download) {
        return isDownloadingId(download.getId());
    }

    public boolean isDownloadingId(int id) {
        if (currentTask != null) {
            if (currentTask.request.download.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public boolean isQueued(DownloadItem download) {
        return isQueuedId(download.getId());
    }

    public boolean isQueuedId(int id) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).download.getId() == id) {
                return true;
            }
        }
        return false;

    }

    public boolean enqueue(DownloadItem download, String directory) {
        queue.add(new DownloadRequest(download, directory));
        return startNextDownload();
    }

    /**
     * The download unpacks into the parent directory of filePath's canonical form, next to the
     * file it replaces. On an exception, the stack trace is printed and the call returns false.
     */
    public boolean enqueueWithFile(DownloadItem download, DownloadItem original, String filePath) {
        try {
            String canonicalPath = new File(filePath).getCanonicalPath();
            String canonicalDirectory = new File(canonicalPath).getParent();
            queue.add(new DownloadRequest(download, canonicalDirectory, original, filePath));
            return startNextDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts the running task's size minus the bytes of already stored blocks, unless that task is
     * cancelled, plus the full size of each queued item of the type.
     */
    public long getRemainingBytes(DownloadItem.DownloadType type) {
        long remaining = 0;
        if (currentTask != null) {
            if ((!currentTask.isCancelled()) && (currentTask.request.download.getType() == type)) {
                remaining = currentTask.request.download.getSize() - currentTask.offset;
            }
        }
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).download.getType() == type) {
                remaining += queue.get(i).download.getSize();
            }
        }
        return remaining;
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }


}
