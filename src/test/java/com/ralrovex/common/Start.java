/*
 * App.onCreate runs before the test method and keeps one StandInServer in a static field, and
 * start later reads its URL from there. awaitCatalogue polls the data manager and idles the main
 * looper between polls, so work the app posted there can run. start then draws the chosen
 * activity's window and every showing dialog onto one bitmap, the way the window manager would
 * stack them. print walks the same view trees for the text listing.
 */
package com.ralrovex.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrovex.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric, its host (not a test; `mvn -B test -Pstart` runs it): the
 * stand-in server serves src/test/start-maps on 127.0.0.1, the app starts with its URL settings
 * pointed at it and fetches the catalogue, then the launcher RalrovexActivity is shown with both
 * services bound, or with -Dmaps=KIND the download screen DownloadActivity for that kind. The
 * screen is written to target/start.png and its visible views and open dialogs are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Start.App.class, qualifiers = "w360dp-h640dp")
public class Start {

    /** RalrovexApp on a device whose settings point at the stand-in server before the app starts. */
    public static class App extends RalrovexApp {
        /**
         * Static, so it outlives the App instance and start can read its URL; it is created only
         * while still null, so a later App in the same JVM reuses it.
         */
        static StandInServer server;

        @Override
        public void onCreate() {
            try {
                if (server == null) server = new StandInServer(new File("src/test/start-maps"), 0);
            } catch (IOException e) {
                // onCreate cannot throw the checked IOException, so it is wrapped and the app
                // fails to start.
                throw new IllegalStateException(e);
            }
            // commit writes synchronously, so the URLs are in place before super.onCreate runs;
            // the feedback and emergency paths are appended straight to getUrl(), which therefore
            // has to end with a slash.
            getSharedPreferences("ralrovex_app_settings", 0).edit()
                    .putString("mapServerUrl", server.getUrl()).putString("mapBackupUrl", server.getUrl())
                    .putString("feedbackUrl", server.getUrl() + "api/v1/palaute")
                    .putString("emergencyUrl", server.getUrl() + "v1/positions/create_from/native_json").commit();
            super.onCreate();
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server for src/test/start-maps at " + App.server.getUrl());
        awaitCatalogue();
        // The empty default selects the launcher screen; any other value goes to DownloadActivity
        // as its "maps" extra.
        String maps = System.getProperty("maps", "");
        Activity activity;
        if (maps.isEmpty()) {
            activity = MapScreen.launch();
        } else {
            RalrovexApp app = (RalrovexApp) RuntimeEnvironment.getApplication();
            RalrovexDownloadService service = Robolectric.buildService(RalrovexDownloadService.class).create().get();
            // The service is created by hand and its binder registered for that component, so a
            // bindService from DownloadActivity is answered with this service's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RalrovexDownloadService.class), service.onBind(null));
            // setup runs create, start, post-create, resume and visible, so the window has a
            // laid-out decor to draw.
            activity = Robolectric.buildActivity(DownloadActivity.class,
                    new Intent(app, DownloadActivity.class).putExtra("maps", maps)).setup().get();
        }
        // Runs whatever the start posted to the main looper before anything is measured or drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size under the w360dp-h640dp qualifiers; a zero
        // width or height would make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(decor, "  ");
        // getShownDialogs also keeps dialogs that were dismissed later, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            // the window manager's part: dim what is behind, then the dialog's window in the middle
            WindowManager.LayoutParams window = dialog.getWindow().getAttributes();
            if ((window.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dimAmount runs from 0 to 1, so 0.6, for example, lays black at alpha 153 over
                // everything drawn so far.
                canvas.drawARGB((int) (window.dimAmount * 255), 0, 0, 0);
            }
            View dialogDecor = dialog.getWindow().getDecorView();
            // save and restore keep one dialog's translation from carrying over to the next.
            canvas.save();
            // Centres the dialog: a 300 by 200 dialog on a 720 by 1280 screen is drawn from (210,
            // 540).
            canvas.translate((screen.getWidth() - dialogDecor.getWidth()) / 2f, (screen.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
            System.out.println("Open dialog: " + dialog.getClass().getSimpleName());
            print(dialogDecor, "  ");
        }
        // The path is relative to the working directory, the module folder under Maven; target
        // must already exist, or FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for PNG, which is lossless.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    /** Waits (at most 30 s) until the app's start has stored each area the server serves. */
    private static void awaitCatalogue() throws InterruptedException {
        // Every subfolder name is taken as an area number, so it must parse as an int, and the
        // folder itself must exist.
        File[] areas = new File("src/test/start-maps").listFiles(File::isDirectory);
        for (File area : areas) {
            // 600 tries of 50 ms give the 30 s limit per area, not in total; an area still missing
            // after that is passed over without failing.
            for (int i = 0; i < 600 && RalrovexApplication.getDataManager().getMapInfo(Integer.parseInt(area.getName())) == null; i++) {
                Thread.sleep(50);
                // Robolectric runs the test on the main thread, so nothing posted there runs
                // unless it is idled here.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        System.out.println("Catalogue: " + areas.length + " areas from the stand-in server");
    }

    /** Each visible view with an id or a text, indented by depth. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            // ids the code sets itself (setId(3)) are plain numbers, not resources
            id = "#" + (view.getId() >>> 24 == 0 ? String.valueOf(view.getId()) : view.getResources().getResourceEntryName(view.getId()));
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A view with neither an id nor text is not printed, and its children keep the parent's
        // indent, so bare wrappers add no depth.
        boolean shown = !id.isEmpty() || (text != null && text.length() > 0);
        if (shown) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id)
                    + (text != null && text.length() > 0 ? " \"" + text.toString().replace("\n", "\\n") + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), shown ? indent + "  " : indent);
        }
    }
}
