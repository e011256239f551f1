/*
 * Holds process-wide state for the app: the static instance, the installed version code, the
 * database helper, the icon bitmaps and a reference-counted progress spinner. onCreate sets the
 * instance first, then reads the version code and loads settings. Next it compares the stored
 * version and calls onVersionUpgrade if they differ, then saves the current version. Last, it
 * creates MapDatabaseHelper, slices the icons and runs the startup tasks. Subclasses supply
 * loadSettings and onVersionUpgrade.
 */
package com.ralrovex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class RalrovexApplication extends Application {

    /**
     * Stays 0 if the package lookup fails; saveAppVersion would then store 0.
     */
    public static int appVersionCode = 0;
    private static RalrovexApplication instance;

    public static final TileGrid orthoTileGrid = new TileGrid(1000, 20000, 8016000, 1700000, 2000000, 32);

    private Bitmap[] bitmaps;
    
    private static MapDatabaseHelper dataManager;
    ProgressDialog progressDialog;
    /**
     * Counts showProgress calls not yet matched by endBusy. The spinner is created when the count
     * goes from 0 to 1 and dismissed when it drops back to 0.
     */
    private int busyCount = 0;
    
    // splits a vertical strip of square icons into separate bitmaps
    private void loadBitmaps() {
        
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
        options.inScaled=false;

        Bitmap src = BitmapFactory.decodeResource(getAppContext().getResources(), R.drawable.bitmap_strip, options);

        final int width = src.getWidth();
        final int height = src.getHeight();
        // The strip is cut into squares as wide as the image. For example, a 32x160 strip gives 5
        // icons starting at y = 0, 32, 64, 96 and 128. A height of 170 still gives 5, because the
        // leftover rows are ignored.
        int iconCount = height / width;
        bitmaps = new Bitmap[iconCount];
        for(int i=0; i < iconCount; i++)
            bitmaps[i] = Bitmap.createBitmap(src, 0, i*width, width,width);
    }
    

    public static void showAlert(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(StringResIds.ALERT_TITLE);
        alertDialogBuilder.setMessage(StringResIds.ALERT_MESSAGE);
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            @SuppressLint("NewApi")
                            public void onClick(DialogInterface dialog,int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    public Bitmap loadBitmap(int imageId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; 
        options.inScaled=false;
        return BitmapFactory.decodeResource(getAppContext().getResources(), imageId, options);       
    }
    
    /**
     * Resets the count, so a later endBusy goes to -1 and is clamped back to 0 instead of hiding
     * again.
     */
    public void hideProgress() {
        busyCount=0;
        progressDialog.dismiss();
        progressDialog = null;
    }
    
    /**
     * An index out of range returns icon 0; for example, -1 or 5 with five icons both give
     * bitmaps[0].
     */
    public Bitmap getBitmap(int index){
        if(index >= 0 && index < bitmaps.length)
            return bitmaps[index];
        return bitmaps[0];
    }    

    /**
     * Also calls loadSettings, so onCreate loads settings twice. Returns 0 when no version has
     * been saved yet.
     */
    public int loadStoredVersion() {
        SharedPreferences settings = getSharedPreferences("ralrovex_app_settings", 0);

        loadSettings(settings);

        return settings.getInt("appversion", 0);
    }

    protected abstract void loadSettings(SharedPreferences settings);
    
    void loadSettingsDefault() {
        SharedPreferences settings = getSharedPreferences("ralrovex_app_settings", 0);
        loadSettings(settings);
    }

    
    
    /**
     * Extra calls beyond the matching showProgress calls are clamped at 0.
     */
    public void endBusy()
    {
        busyCount--;
        if(busyCount == 0)
            hideProgress();
        else if(busyCount < 0)
            busyCount = 0;
    }
    
    public void showProgress(Activity activity) {
        if(busyCount == 0) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);  
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        busyCount++;
    }


  
    protected abstract void onVersionUpgrade(int oldVersion, int currentVersion);
    
    public void saveAppVersion() {
        SharedPreferences settings = getSharedPreferences("ralrovex_app_settings", 0);
        SharedPreferences.Editor e = settings.edit();
        e.putInt("appversion", appVersionCode);
        // commit writes synchronously, so the version is on disk before onCreate continues.
        e.commit();
    }
    
    
    
    @Override
    public void onCreate() 
    { 
        super.onCreate();
        
        instance = this;

        try {
            appVersionCode = getPackageManager().
            getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        loadSettingsDefault();
        
        int versionStored = loadStoredVersion();
        // A stored version of 0 (first start) skips the hook. A downgrade also calls it, because
        // only inequality is checked.
        if(versionStored > 0 && versionStored != appVersionCode) {
            onVersionUpgrade(versionStored, appVersionCode);      
        }
        // Saved after the hook, so the next start compares against this version and the hook runs
        // once per change.
        saveAppVersion();
        
        dataManager = new MapDatabaseHelper(this);

        loadBitmaps();
        // Runs last, so the startup tasks can use the database helper, the bitmaps and
        // getInstance.
        AppStartup.StartupTasks.run();
    }

    public static RalrovexApplication getInstance() {
        return instance;
    }
  
  /**
   * Works only after onCreate has set instance; loadBitmaps uses it and runs after that point.
   */
  public static Context getAppContext() {
    return getInstance().getApplicationContext();
  }
  
  public static MapDatabaseHelper getDataManager() {
    return dataManager;
  }  
    
  
}
