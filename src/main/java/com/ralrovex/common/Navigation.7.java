package com.ralrovex.common;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.hardware.GeomagneticField;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.Html;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Base activity of the map screen.
 */
public abstract class Navigation extends Activity
    implements GpsListener, DialogHost, RalrovexDownloadService.DownloadListener {
    protected RouteEngine gpsLocator;
    RouteEditor idleTimer;
    GeomagneticField geomagneticField;
    protected SplashDialog gpsDialog;
    protected String label = "";
    protected int appVersion = 0;
    /**
     * Volatile so that a write from one thread is visible to readers on other threads.
     */
    protected volatile double altitude = 1150.0;
    protected GlSurface.MapState mapPosition = new GlSurface.MapState(998848.0, 6980270.0, 1150.0, 0.0F);
    protected MultisampleMode multisample = MultisampleMode.MultisampleOff;
    protected MapFontSize fontSize = MapFontSize.MapFontSizeNormal;
    /**
     * What kind of map should we display?
     */
    protected MapMode foo = mapMode = MapMode.MapModeNormal;
    protected float offsetX = 0.0F;
    protected float offsetY = 0.0F;
    protected boolean autoCenter = true;
    /**
     * true if snowmobile routes are on for this build.
     */
    protected boolean snowmobileRoutes = false;
    protected boolean loading = false;
    protected boolean dirty = false;
    protected boolean canLot = false;
    protected boolean canLotFields = false;
    protected boolean showPropertyData = false;
    protected boolean showFieldData = false;
    protected boolean canGame = false;
    protected int zoomLevel = 0;
    protected String feedbackName = "";
    protected String feedbackEmail = "";
    /**
     * Volatile because gesture handlers read it and it may be written from another thread.
     */
    protected volatile MapControls.LockState trackingMode = MapControls.LockState.Off;
    boolean busy = false;
    /**
     * whether the user has agreed to the terms
     */
    protected boolean hasAgreed = false;
    protected ActivityStates dialogManager = new ActivityStates();
    /**
     * Both callbacks only forward to the activity's handle methods, which do the real work.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Navigation.this.handleServiceConnected(className, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Navigation.this.handleServiceDisconnected(className);
        }
    };
    /**
     * Created with no looper argument, it binds to the looper of the thread that constructs the
     * activity.
     */
    private Handler handler = new Handler();
    int dialogCounter = 0;
    private boolean destroyed = false;

    /**
     * Creates the map data manager in the background while a loading dialog is shown.
     */
    private class LoadMapTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception while building the store is printed and reported as failure, so
                // onPostExecute still runs.
                Navigation.this.mapDataManager = new FeatureStore(Navigation.this);
                return Boolean.TRUE;
            } catch (Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is released on success, failure and cancel alike. Only success continues
            // to onTrackLoaded().
            Navigation.this.releaseDialog();
            if (success) {
                Navigation.this.onTrackLoaded();
            }
        }

        @Override
        protected void onCancelled(Boolean success) {
            Navigation.this.releaseDialog();
        }

        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before doInBackground, so the loading state is set before
            // work starts.
            Navigation.this.onStartLoading();
        }
    }

    /**
     * Runs menu actions on the UI thread while the activity is still alive.
     */
    protected class MenuActionHandler extends ActionHandler {
        @Override
        public void onAction(int code) {
            Navigation.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later on the UI thread. By then the activity may be
                    // finishing or destroyed, and in that case the action is dropped.
                    if (!Navigation.this.isDestroyed() && !Navigation.this.isFinishing()) {
                        Navigation.this.runMenuAction(code);
                    }
                }
            });
        }
    }

    /**
     * Imports a GPX track either from a given stream or from a download url.
     */
    private static class GpxImportTask extends AsyncTask<InputStream, Void, GpxImporter.ImportResult.Status> {
        InputStream stream = null;
        Navigation activity;
        String name;
        String url;

        public GpxImportTask(Navigation activity, String name) {
            this.activity = activity;
            this.name = name;
        }

        @Override
        protected GpxImporter.ImportResult.Status doInBackground(InputStream... streams) {
            try {
                if (streams.length > 0) {
                    stream = streams[0];
                } else {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url)
                                .openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoOutput(true);
                        connection.connect();
                        // Any failure to open the connection leaves stream null, and the task then
                        // reports ParseError.
                        stream = connection.getInputStream();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    return new GpxImporter(activity).importStream(stream, name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every failure path, including network errors and exceptions thrown by the importer,
            // ends up as ParseError.
            return GpxImporter.ImportResult.Status.ParseError;
        }

        @Override
        protected void onCancelled(GpxImporter.ImportResult.Status status) {
            activity.releaseDialog();
            activity = null;
        }

        @Override
        protected void onPostExecute(GpxImporter.ImportResult.Status status) {
            activity.releaseDialog();
            // The stream is closed here whether it was downloaded or supplied by the caller.
            InputStream input = stream;
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Success shows nothing. NotGPX_1_1 gets its own message; every other status gets the
            // generic import-failed toast.
            if (status != GpxImporter.ImportResult.Status.Success) {
                if (status == GpxImporter.ImportResult.Status.NotGPX_1_1) {
                    Context context = activity;
                    Toast.makeText(context, context.getString(StringIds.gpx_not_1_1), Toast.LENGTH_SHORT).show();
                } else {
                    Context context = activity;
                    Toast.makeText(context, context.getString(StringIds.gpx_import_failed), Toast.LENGTH_SHORT).show();
                }
            }
            activity = null;
        }

        public GpxImportTask(Navigation activity, String name, String url) {
            this.activity = activity;
            this.name = name;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            activity.onStartLoading();
        }
    }

    class FlagHolder {
        public boolean enabled = false;
    }

    /**
     * Start-up dialog that shows the terms; it fades out by itself once they were accepted.
     */
    class SplashDialog extends Dialog {
        AlphaAnimation fadeAnimation;
        DialogHost host;
        boolean touched;
        boolean needsAgreement;
        View panel;
        TextView termsText;
        Button agreeButton;
        Button declineButton;

        public SplashDialog(DialogHost host, boolean agreed) {
            super(host.asContext(), StyleIds.splash_theme);
            this.host = host;
            this.touched = false;
            // Without prior agreement, the terms and buttons stay visible and the dialog waits for
            // a choice. With agreement, they are hidden and the dialog fades out and closes
            // itself.
            needsAgreement = !agreed;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(LayoutIds.splash);
            panel = findViewById(ViewIds.splash_panel);
            termsText = (TextView) findViewById(ViewIds.splash_terms_text);
            termsText.setText(Html.fromHtml(Navigation.this.getString(StringIds.splash_terms)));
            ((TextView) findViewById(ViewIds.splash_info_text)).setText(Html.fromHtml(Navigation.this.getString(StringIds.splash_info)));
            agreeButton = (Button) findViewById(ViewIds.splash_agree);
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is set before close(), so dismissGpsDialog already sees the
                    // agreement.
                    Navigation.this.hasAgreed = true;
                    close();
                }
            });
            declineButton = (Button) findViewById(ViewIds.splash_decline);
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Navigation activity = Navigation.this;
                    activity.hasAgreed = false;
                    // Settings are saved with the refusal before back is pressed and the activity
                    // is left.
                    activity.saveSettings();
                    Navigation.this.onBackPressed();
                }
            });
            if (agreed) {
                termsText.setVisibility(View.GONE);
                agreeButton.setVisibility(View.GONE);
                declineButton.setVisibility(View.GONE);
                startFadeOut();
            }
        }

        void close() {
            cancel();
            Navigation.this.dismissGpsDialog(true);
        }

        public void startFadeOut() {
            // Fades from full opacity to 2% over 2000 ms. The dialog closes only at the end of the
            // fade.
            fadeAnimation = new AlphaAnimation(1.0F, 0.02F);
            fadeAnimation.setDuration(2000L);
            panel.setAnimation(fadeAnimation);
            panel.startAnimation(fadeAnimation);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // a touch during the fade keeps the dialog open
                    if (!touched) {
                        close();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Any touch stops the fade and shows the terms and both buttons again. From then on,
            // only the buttons close the dialog.
            touched = true;
            panel.clearAnimation();
            View agree = agreeButton;
            if (agree != null) {
                agree.setVisibility(View.VISIBLE);
            }
            View decline = declineButton;
            if (decline != null) {
                decline.setVisibility(View.VISIBLE);
            }
            View terms = termsText;
            if (terms != null) {
                terms.setVisibility(View.VISIBLE);
            }
            return super.dispatchTouchEvent(event);
        }
    }

    public enum MapFontSize {
        MapFontSizeNotDefined(-1),
        MapFontSizeNormal(0),
        MapFontSizeLarge(1),
        MapFontSizeHuge(2);

        private final int value;

        MapFontSize(int value) {
            this.value = value;
        }

        /**
         * Values outside -1..2 give null, so callers must handle a missing result.
         */
        public static MapFontSize fromValue(int value) {
            switch (value) {
                case -1:
                    return MapFontSizeNotDefined;
                case 0:
                    return MapFontSizeNotDefined;
                case 1:
                    return MapFontSizeLarge;
                case 2:
                    return MapFontSizeHuge;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }

    public enum MapMode {
        MapModeNotDefined(-1),
        MapModeNormal(0),
        MapModeNight(1),
        MapModeCity(2),
        MapModeSea(3),
        MapModeTerrain(4);

        private final int value;

        MapMode(int value) {
            this.value = value;
        }

        /**
         * Values outside -1..4 give null, so callers must handle a missing result.
         */
        public static MapMode fromValue(int value) {
            switch (value) {
                case -1:
                    return MapModeNotDefined;
                case 0:
                    return MapModeNotDefined;
                case 1:
                    return MapModeNight;
                case 2:
                    return MapModeCity;
                case 3:
                    return MapModeSea;
                case 4:
                    return MapModeTerrain;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Interval in seconds.
     */
    public enum CogInterval {
        NotDefined(-1),
        Zero(0),
        Half(30),
        One(60),
        Two(120),
        Three(180),
        Six(360),
        Fiftheen(900),
        Thirty(1800);

        private final int value;

        CogInterval(int value) {
            this.value = value;
        }

        public static CogInterval fromValue(int value) {
            switch (value) {
                case -1:
                    return NotDefined;
                case 0:
                    return Zero;
                case 30:
                    return Half;
                case 60:
                    return One;
                case 120:
                    return Two;
                case 180:
                    return Three;
                case 360:
                    return Six;
                case 900:
                    return Fiftheen;
                case 1800:
                    return Thirty;
                // Unlike the other enums, an unknown value falls back to Zero instead of null.
                default:
                    return Zero;
            }
        }

        public int getValue() {
            return value;
        }
    }

    public enum MultisampleMode {
        MultisampleNotDefined(-1),
        MultisampleOff(0),
        MultisampleOn(1);

        private final int value;

        MultisampleMode(int value) {
            this.value = value;
        }

        /**
         * Values outside -1..1 give null.
         */
        public static MultisampleMode fromValue(int value) {
            switch (value) {
                case -1:
                    return MultisampleNotDefined;
                case 0:
                    return MultisampleOff;
                case 1:
                    return MultisampleOn;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Gestures while the map is only viewed.
     */
    class NormalGestureHandler extends GestureHandler {
        NormalGestureHandler() {
            super();
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Navigation activity = Navigation.this;
            activity.showTouchMenu(event, activity.trackingMode);
        }

        @Override
        public void onRelease(MotionEvent event) {
            Navigation activity = Navigation.this;
            activity.onTouchRelease(event, activity.trackingMode);
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            // A null start event is consumed here instead of being passed to onFling.
            if (event == null) {
                return true;
            }
            return Navigation.this.onFling(event, event1, distanceX, distanceY);
        }
    }

    /**
     * Gestures while a route is edited: long press adds or selects a point, dragging moves it.
     */
    class EditGestureHandler extends GestureHandler {
        GeoUtils.Point2 anchor = new GeoUtils.Point2();
        float touchSlop = 0.0F;
        int selectedPoint = -1;
        boolean dragging = false;

        EditGestureHandler() {
            super();
            anchor.x = -1.0;
            anchor.y = -1.0;
            touchSlop = GeoUtils.dpToPx(Navigation.this, 10.0F);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Each long press clears the previous selection and drag state. A stale point index is
            // never reused by onRelease or onScroll.
            selectedPoint = -1;
            dragging = false;
            ((Vibrator) Navigation.this.getSystemService("vibrator")).vibrate(50L);
            GeoUtils.Vector2f pixel = Navigation.this.eventToPixel(event);
            // A negative index means no existing point was hit; the route nodes are checked next.
            // A hit point is only selected here, and its menu appears on release.
            int index = Navigation.this.idleTimer.findPointAt(pixel.x, pixel.y);
            if (index < 0) {
                RouteEditor.NodeHit hit = Navigation.this.idleTimer.findNodeAt(pixel.x, pixel.y);
                if (hit.nodeIndex > -1) {
                    ArrayList<Pair<Integer, String>> items = new ArrayList<>();
                    items.add(new Pair<>(Integer.valueOf(MenuOption.MENU_ADD_POINT.code), Navigation.this.getString(StringIds.menu_add_point)));
                    // When either routing feature is off, checkFeatures() runs first. The flags
                    // are then read again below, so they reflect that call.
                    if (!AddressIndex.isEnabled(AddressIndex.ROAD_ROUTING) || !AddressIndex.isEnabled(AddressIndex.SEA_ROUTING)) {
                        Navigation.this.checkFeatures();
                    }
                    if (AddressIndex.isEnabled(AddressIndex.ROAD_ROUTING)) {
                        items.add(new Pair<>(Integer.valueOf(MenuOption.MENU_CALC_ROAD_SHORTEST.code), Navigation.this.getString(StringIds.menu_calc_road_shortest)));
                        items.add(new Pair<>(Integer.valueOf(MenuOption.MENU_CALC_ROAD_FASTEST.code), Navigation.this.getString(StringIds.menu_calc_road_fastest)));
                    }
                    if (AddressIndex.isEnabled(AddressIndex.SEA_ROUTING)) {
                        items.add(new Pair<>(Integer.valueOf(MenuOption.MENU_CALC_SEA.code), Navigation.this.getString(StringIds.menu_calc_sea)));
                    }
                    // Snowmobile routing needs both the build switch and the feature flag.
                    if (Navigation.this.snowmobileRoutes && AddressIndex.isEnabled(AddressIndex.SNOWMOBILE_ROUTING)) {
                        items.add(new Pair<>(Integer.valueOf(MenuOption.MENU_CALC_SNOWMOBILE.code), Navigation.this.getString(StringIds.menu_calc_snowmobile)));
                    }
                    // The straight-line option is offered only when at least one of road or sea
                    // routing is enabled.
                    if (AddressIndex.isEnabled(AddressIndex.ROAD_ROUTING) || AddressIndex.isEnabled(AddressIndex.SEA_ROUTING)) {
                        items.add(new Pair<>(Integer.valueOf(MenuOption.MENU_CALC_LINE.code), Navigation.this.getString(StringIds.menu_calc_line)));
                    }
                    // Labels are built in the same order as items. The click index "which" is used
                    // to look up items, so both lists must stay aligned.
                    String[] labels = new String[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        labels[i] = items.get(i).second;
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(Navigation.this, LayoutIds.menu_item, labels);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Navigation.this);
                    builder.setTitle(StringIds.menu_title);
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            MenuOption option = MenuOption.fromCode(items.get(which).first);
                            switch (option) {
                                case MENU_ADD_POINT:
                                    Navigation.this.idleTimer.addPoint(hit);
                                    break;
                                case MENU_CALC_SEA:
                                    {
                                        Navigation activity = Navigation.this;
                                        activity.idleTimer.calcSeaRoute(hit.nodeIndex, activity.offsetX, activity.offsetY);
                                        break;
                                    }
                                case MENU_CALC_ROAD_SHORTEST:
                                    Navigation.this.idleTimer.calcShortestRoadRoute(hit.nodeIndex, -600.0F);
                                    break;
                                case MENU_CALC_ROAD_FASTEST:
                                    Navigation.this.idleTimer.calcFastestRoadRoute(hit.nodeIndex, -600.0F);
                                    break;
                                case MENU_CALC_LINE:
                                    Navigation.this.idleTimer.calcLineRoute(hit.nodeIndex);
                                    break;
                                case MENU_CALC_SNOWMOBILE:
                                    Navigation.this.idleTimer.calcSnowmobileRoute(hit.nodeIndex, -600.0F);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    Navigation.this.dialogManager.showDialog(dialog);
                } else {
                    // A long press on empty map space, away from any point or node, appends a
                    // point there directly without a menu.
                    Navigation.this.idleTimer.addPointAt(pixel.x, pixel.y);
                }
            } else {
                selectedPoint = index;
            }
        }

        @Override
        public void onRelease(MotionEvent event) {
            int point = selectedPoint;
            // The point menu opens only after a long press that selected a point and was not
            // turned into a drag.
            if (point > -1 && !dragging) {
                ArrayList<Pair<Integer, String>> items = new ArrayList<>();
                items.add(new Pair<>(Integer.valueOf(MenuOption.MENU_REMOVE_POINT.code), Navigation.this.getString(StringIds.menu_remove_point)));
                // Completing as an area is offered only on the first point, and only if the editor
                // allows it.
                if (point == 0 && Navigation.this.idleTimer.canCompleteAsArea()) {
                    items.add(new Pair<>(Integer.valueOf(MenuOption.MENU_COMPLETE_AS_AREA.code), Navigation.this.getString(StringIds.menu_complete_as_area)));
                }
                String[] labels = new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    labels[i] = items.get(i).second;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(Navigation.this, LayoutIds.menu_item, labels);
                AlertDialog.Builder builder = new AlertDialog.Builder(Navigation.this);
                builder.setTitle(StringIds.menu_title);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        MenuOption option = MenuOption.fromCode(items.get(which).first);
                        switch (option) {
                            case MENU_REMOVE_POINT:
                                // "point" was captured when the menu was built. The point removed
                                // is the one the menu was opened for, even if selectedPoint
                                // changes before the click.
                                Navigation.this.idleTimer.removePoint(point);
                                break;
                            case MENU_COMPLETE_AS_AREA:
                                Navigation.this.idleTimer.completeAsArea();
                                break;
                            default:
                                break;
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                Navigation.this.dialogManager.showDialog(dialog);
            }
        }

        @Override
        public boolean onSingleTap(MotionEvent event) {
            GeoUtils.Vector2f pixel = Navigation.this.eventToPixel(event);
            Navigation.this.gpsLocator.handleTap(pixel.x, pixel.y);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
            // A null start event is consumed and nothing moves.
            if (event == null) {
                return true;
            }
            if (!dragging) {
                float startX = event.getX();
                float startY = event.getY();
                float currentX = event1.getX();
                float currentY = event1.getY();
                // dragging starts once the finger leaves the touch slop
                if (!GeoUtils.isWithinDistance(startX, startY, currentX, currentY, touchSlop)) {
                    dragging = true;
                    // When the finger first crosses the slop, the scroll increment is replaced by
                    // the whole offset from the press point. This keeps the movement made inside
                    // the slop from being lost. The sign matches the scroll convention of previous
                    // minus current.
                    distanceX = startX - currentX;
                    distanceY = startY - currentY;
                }
            }
            // Dragging moves a point only if the preceding long press selected one; otherwise the
            // scroll is swallowed.
            if (dragging && selectedPoint > -1) {
                // rotate the screen movement into map coordinates
                double rotation = Math.toRadians(Navigation.this.mapPosition.rotation);
                double dx = distanceX;
                double dy = distanceY;
                // The screen drag is rotated by the map rotation and scaled by getCenterX(). At
                // rotation 0 the move is (-dx, dy) times getCenterX(); at 90 degrees cos is 0 and
                // sin is 1, so the axes swap to (dy, dx) times getCenterX().
                double moveX = -((Math.cos(rotation) * dx - Math.sin(rotation) * dy) * Navigation.this.getCenterX());
                double moveY = (dy * Math.cos(rotation) + dx * Math.sin(rotation)) * Navigation.this.getCenterX();
                Navigation.this.idleTimer.movePoint(selectedPoint, moveX, moveY);
            }
            return true;
        }
    }
}
