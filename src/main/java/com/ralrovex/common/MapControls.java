/*
 * Builds and drives a RelativeLayout of map buttons, info panels and a full-size track overlay for
 * a DialogHost controller. Button clicks call into the controller, which reports state back
 * through the setState, setGPS and show methods; these swap shared icon drawables and change
 * visibilities. While a fix is awaited, a Handler reposts a BlinkTask every 500 ms to flash the
 * GPS icon. Enlarged touch targets come from a TouchAreaDelegate whose areas are rebuilt on every
 * layout. At most one search or tools dialog is tracked at a time, through a weak reference, and
 * release() tears everything down and must be the last call.
 */
package com.ralrovex.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * On-map controls and overlay panels.
 */
public class MapControls extends RelativeLayout implements DialogInterface.OnDismissListener
{
    /**
     * Last value passed to setStateDrawing. While it is true, a plain click on the draw button
     * does nothing and only a long click toggles drawing.
     */
    private boolean drawing;
    /**
     * Last fix state stored by setGPSFixState. refreshGPSButton re-applies it after changing the
     * icon, and applyGPSTint reads it to keep the icon opaque once a fix exists.
     */
    private DialogHost.GpsFixState gpsFixState = DialogHost.GpsFixState.NoFix;

    /**
     * Off shows the tools, while On and Keys hide them through setStateLock. A click on the lock
     * button moves between Off and On via the controller; a click in Keys does nothing.
     */
    public enum LockState
    {Off, On, Keys}
    // the tool handed to the host's onToolEvent hook; no tool is defined yet
    public enum Tool
    {}
    /**
     * Selects the ortho button's icon in setStateOrtho.
     */
    public enum OrthoState
    {
        Off(0), Hybrid(1), Solo(2);

        private final int code;

        OrthoState(int code)
        {
            this.code = code;
        }
    }

    public enum RecordingState
    {
        Off(0), Pause(1), On(2);

        /**
         * Inverse of getCode: 0, 1 and 2 map to Off, Pause and On, and any other value yields
         * null. setStateRecording cannot take that null, because switching on a null enum throws
         * NullPointerException.
         */
        public static RecordingState fromCode(int recording)
        {
            switch (recording)
            {
                case 0:
                    return Off;
                case 1:
                    return Pause;
                case 2:
                    return On;
                default:
                    return null;
            }
        }

        private final int code;

        RecordingState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }
    /**
     * Starts Off and changes only through setStateLock. It is read by the lock button's click
     * handlers and by updateOrthoVisibility.
     */
    private LockState lockState = LockState.Off;
    /**
     * Null until the first setStateRecording call.
     */
    private RecordingState recordingState;
    /**
     * Target of every callback and source of the Context. release() sets it to null, which is why
     * the dismiss listeners check it before use.
     */
    DialogHost controller;

    private TrackOverlay trackOverlay;
    // the currently shown dialog, if any
    private WeakReference<Dialog> dialogRef = new WeakReference<>(null);

    private ImageButton settingsButton;
    private Drawable settingsIcon;

    private ImageButton gpsButton;
    private Drawable gpsIcon;
    private Drawable gpsInactiveIcon;
    private Drawable gpsConnectedIcon;
    private Drawable gpsDisconnectedIcon;
    private Drawable gpsTrackingIcon;
    private Drawable gpsTrackingConnectedIcon;
    private Drawable gpsTrackingDisconnectedIcon;

    private ImageButton orthoButton;
    private Drawable orthoOffIcon;
    private Drawable orthoHybridIcon;
    private Drawable orthoSoloIcon;

    private ImageButton layersButton;
    private Drawable layersIcon;
    private ImageButton toolsButton;
    private Drawable toolsIcon;
    private ImageButton drawButton;
    private Drawable drawOffIcon;
    private Drawable drawOnIcon;

    private ImageButton lockButton;
    private Drawable lockOffIcon;
    private Drawable lockOnIcon;
    private Drawable lockKeysIcon;
    private ImageButton recordButton;
    private Drawable recordOffIcon;
    private Drawable recordOnIcon;
    private Drawable recordPauseIcon;

    /**
     * initViews replaces both defaults with 5 dp and 15 dp converted to pixels. largePadding sets
     * the gaps between the right-hand buttons and the extra touch margins.
     */
    private int smallPadding = 5;
    private int largePadding = 20;
    private TextView emergencyText;
    private SpeedHeadingView speedView;

    private LockPanel lockPanel;
    private OrthoDownloadView orthoPanel;
    /**
     * False while setToolsVisible has hidden the tools; updateOrthoVisibility combines it with
     * lockState.
     */
    private boolean toolsVisible = true;

    /**
     * Chooses between the connected, disconnected and plain GPS icons in refreshGPSButton. It
     * starts Inactive, which falls through to the plain icons.
     */
    DialogHost.NetState netState = DialogHost.NetState.Inactive;

    /**
     * Created without arguments, so it is bound to the Looper of the thread that constructs this
     * view, and BlinkTask runs there.
     */
    private Handler handler = new Handler();
    private BlinkTask blinkTask = new BlinkTask();

    /**
     * Set by setGPSButtonState or by the value the controller returns on a click. It starts NoGPS,
     * which shows the plain GPS icon.
     */
    private DialogHost.GpsButtonState gpsButtonState = DialogHost.GpsButtonState.NoGPS;
    /**
     * Visibility requested through setOrthoButtonVisible, kept apart from the button's actual
     * visibility so updateOrthoVisibility can restore it once the keys lock or the hidden tools no
     * longer apply.
     */
    private int orthoVisibility = View.GONE;

    public MapControls(DialogHost controller)
    {
        // All children are created during construction, so the controller must already supply a
        // Context and a metres-per-pixel scale. The GPS button starts hidden and unclickable until
        // enableControls.
        super(controller.getContext());

        this.controller = controller;
        initViews();
    }


    /**
     * Shows the icon for gpsButtonState; in the Inactive and Tracking cases netState picks the
     * connected or disconnected variant. The filter is cleared on the current drawable before the
     * swap because icons are shared fields, and a transparent filter left from a blink phase would
     * hide that icon when it returns. For example, Tracking with netState Connected shows
     * gpsTrackingConnectedIcon and then re-applies the stored fix state, so WaitingForFix resumes
     * blinking on the new icon.
     */
    private void refreshGPSButton()
    {
        switch (gpsButtonState)
        {
            case NoGPS:
                // NoGPS overwrites the stored fix state with NoFix, so a later switch to Inactive
                // or Tracking does not blink until a new fix state arrives.
                setGPSFixState(DialogHost.GpsFixState.NoFix); //this will clear blinking
                stopBlinking();
                gpsButton.getDrawable().clearColorFilter();
                gpsButton.setImageDrawable(gpsIcon);
                break;

            case Inactive:
                gpsButton.getDrawable().clearColorFilter();
                switch (netState)
                {
                    case Connected:
                        gpsButton.setImageDrawable(gpsConnectedIcon);
                        break;

                    case Disconnected:
                        gpsButton.setImageDrawable(gpsDisconnectedIcon);
                        break;

                    default:
                        gpsButton.setImageDrawable(gpsInactiveIcon);
                }
                setGPSFixState(gpsFixState);
                break;

            case Tracking:
                gpsButton.getDrawable().clearColorFilter();
                switch (netState)
                {
                    case Connected:
                        gpsButton.setImageDrawable(gpsTrackingConnectedIcon);
                        break;

                    case Disconnected:
                        gpsButton.setImageDrawable(gpsTrackingDisconnectedIcon);
                        break;

                    default:
                        gpsButton.setImageDrawable(gpsTrackingIcon);
                }
                setGPSFixState(gpsFixState);
                break;
        }
    }

    /**
     * Applies one blink phase to the current drawable. The on phase clears the filter; the off
     * phase sets a SRC filter with color 0, which replaces every pixel with transparent and hides
     * the icon. With a Fix the on look is forced whatever the argument.
     */
    private void applyGPSTint(boolean on)
    {
        // fully opaque if we have a fix, skip the blinking
        if (gpsFixState == DialogHost.GpsFixState.Fix)
        {
            gpsButton.getDrawable().clearColorFilter();
        }
        else if (on)
            gpsButton.getDrawable().clearColorFilter();
        else
            gpsButton.getDrawable().setColorFilter(0, PorterDuff.Mode.SRC);

        gpsButton.invalidate();
    }


    /**
     * For example, in the Keys lock with the tools hidden the button is GONE even if
     * orthoVisibility is VISIBLE. In the On lock the tools are hidden too, but the requested
     * visibility still applies.
     */
    private void updateOrthoVisibility()
    {
        // with the tools hidden by the keys lock the ortho button stays hidden
        if (!toolsVisible && lockState == LockState.Keys)
            orthoButton.setVisibility(View.GONE);
        else
            orthoButton.setVisibility(orthoVisibility);
    }

    // places the child above the GPS button, initially hidden
    @Override
    public void addView(View child)
    {
        // Same placement as the lock and ortho panels, spanning from the settings button's left
        // edge to the GPS button's right edge. alignWithParent makes the parent edges stand in
        // when an anchor is gone. The method reads both buttons' ids, so it works only after
        // initViews and before release. The two-argument addView below is a different overload and
        // does not come back here.
        LayoutParams lpCenter = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpCenter.addRule(RelativeLayout.ABOVE, gpsButton.getId());
        lpCenter.addRule(RelativeLayout.ALIGN_RIGHT, gpsButton.getId());
        lpCenter.addRule(RelativeLayout.ALIGN_LEFT, settingsButton.getId());
        lpCenter.alignWithParent = true;
        lpCenter.setMargins(0, 0, 0, GeoUtils.dpToPx(controller.getContext(), 9f));
        addView(child, lpCenter);

        // The child is hidden after adding, so callers must make it visible themselves.
        child.setVisibility(GONE);
    }

    /**
     * Hides and disables the GPS button and hides the record button, leaving the other buttons as
     * they are. initViews ends with this call, and enableControls reverses it.
     */
    public void disableControls()
    {
        gpsButton.setClickable(false);
        setGPSButtonVisible(false);
        recordButton.setVisibility(View.GONE);
    }

    public void enableControls()
    {
        gpsButton.setClickable(true);
        setGPSButtonVisible(true);
        recordButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing after the dismiss keeps the next layers or tools click from finding the old dialog
     * and closing it instead of opening a new one.
     */
    public void dismissDialog()
    {
        // weak reference may have been GCed
        if (dialogRef.get() != null)
        {
            dialogRef.get().dismiss();
            dialogRef.clear();
        }
    }

    /**
     * The lock button becomes INVISIBLE rather than GONE, so it keeps its place in the layout: the
     * speed view sits to its right and the emergency text below it. showSpeed makes both visible
     * again.
     */
    void hideSpeedViews()
    {
        speedView.setVisibility(View.GONE);
        lockButton.setVisibility(View.INVISIBLE);
    }


    /**
     * Listener for dialogs opened from the layers button; the tools dialog's own listener also
     * calls it last. The null check covers a dismissal that arrives after release has dropped the
     * controller.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (controller != null)
            controller.onDialogDismissed(true);
        dialogRef.clear();
    }

    /**
     * Hit rectangles depend on the buttons' final positions, so the enlarged touch areas are
     * recomputed after every layout pass. Before the first layout they were built from zero-sized
     * bounds.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        touchDelegate.updateAreas();
    }

    /**
     * Holds every enlarged touch area. It is installed on this layout at the end of initViews and
     * nulled by release.
     */
    TouchAreaDelegate touchDelegate;

    /**
     * Loads every icon, then creates the children so that each layout rule refers only to views
     * already made. The order is settings, lock and speed view, GPS, then the right column of
     * layers, tools, draw, record and ortho (each below the previous), then the overlay, the
     * emergency text and the two panels. Children are drawn in the order they are added, so the
     * overlay covers the buttons, and the text and panels cover the overlay. The fixed ids 1 to 9
     * are what the rules refer to.
     */
    void initViews()
    {
        // drawables first, then buttons and views
        gpsIcon = getResources().getDrawable(R.drawable.ic_gps);
        gpsInactiveIcon = getResources().getDrawable(R.drawable.ic_gps_inactive);
        gpsTrackingIcon = getResources().getDrawable(R.drawable.ic_gps_tracking);
        gpsConnectedIcon = getResources().getDrawable(R.drawable.ic_gps_connected);
        gpsDisconnectedIcon = getResources().getDrawable(R.drawable.ic_gps_disconnected);
        gpsTrackingConnectedIcon = getResources().getDrawable(R.drawable.ic_gps_tracking_connected);
        gpsTrackingDisconnectedIcon = getResources().getDrawable(R.drawable.ic_gps_tracking_disconnected);

        layersIcon = getResources().getDrawable(R.drawable.ic_search);
        toolsIcon = getResources().getDrawable(R.drawable.ic_tools);
        settingsIcon = getResources().getDrawable(R.drawable.ic_settings);

        drawOffIcon = getResources().getDrawable(R.drawable.ic_draw_off);
        drawOnIcon = getResources().getDrawable(R.drawable.ic_draw_on);

        lockOffIcon = getResources().getDrawable(R.drawable.ic_lock_off);
        lockOnIcon = getResources().getDrawable(R.drawable.ic_lock_on);
        lockKeysIcon = getResources().getDrawable(R.drawable.ic_lock_keys);

        recordOffIcon = getResources().getDrawable(R.drawable.ic_video_off);
        recordOnIcon = getResources().getDrawable(R.drawable.ic_video_on);
        recordPauseIcon = getResources().getDrawable(R.drawable.ic_video_pause);

        orthoOffIcon = getResources().getDrawable(R.drawable.ic_ortho_off);
        orthoHybridIcon = getResources().getDrawable(R.drawable.ic_ortho_hybrid);
        orthoSoloIcon = getResources().getDrawable(R.drawable.ic_ortho_solo);

        // Every touch margin and the right column's spacing below use largePadding, so these
        // values must be set before any button is built.
        smallPadding = GeoUtils.dpToPx(controller.getContext(), 5f);
        largePadding = GeoUtils.dpToPx(controller.getContext(), 15f);

        // Created before the buttons so each can register its area as soon as it is placed.
        touchDelegate = new TouchAreaDelegate(this);

        //====================================================================
        settingsButton = new ImageButton(controller.getContext());
        settingsButton.setImageDrawable(settingsIcon);
        settingsButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        settingsButton.setPadding(5, 5, 5, 5);
        settingsButton.setId(1);

        LayoutParams lpSetupButton = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpSetupButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpSetupButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(settingsButton, lpSetupButton);
        // The slop Rect holds margins, not coordinates: each side widens the hit rect by that many
        // pixels. For example, largePadding 30 and a hit rect of (0, 600, 48, 648) give a touch
        // area of (-30, 570, 78, 678).
        TouchArea touchArea = new TouchArea(settingsButton, new Rect(largePadding, largePadding, largePadding, largePadding));
        touchDelegate.addArea(touchArea);


        //====================================================================
        lockButton = new ImageButton(controller.getContext());
        lockButton.setImageDrawable(lockOffIcon);
        lockButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        lockButton.setPadding(0, 0, 0, 0);
        lockButton.setId(2);

        LayoutParams lpLockButton = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpLockButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpLockButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(lockButton, lpLockButton);
        // Appears with the first speed reading in showSpeed.
        lockButton.setVisibility(View.INVISIBLE);

        touchArea = new TouchArea(lockButton, new Rect(largePadding, largePadding, largePadding, largePadding));
        touchDelegate.addArea(touchArea);

        speedView = new SpeedHeadingView(controller);
        LayoutParams lpSpeedView = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Left margin of 15 dp computed directly from display density; for example, density 2.0
        // gives 30 px.
        lpSpeedView.setMargins(Math.round(controller.getContext().getResources().getDisplayMetrics().density * 15.0f), 0, 0, 0);
        lpSpeedView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpSpeedView.addRule(RelativeLayout.RIGHT_OF, lockButton.getId());
        addView(speedView, lpSpeedView);
        // Hidden until showSpeed supplies a first reading.
        speedView.setVisibility(View.GONE);

        //====================================================================
        gpsButton = new ImageButton(controller.getContext());
        gpsButton.setImageDrawable(gpsIcon);
        gpsButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        gpsButton.setPadding(5, 5, 5, 5);
        gpsButton.setId(3);

        LayoutParams lpGpsButton = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpGpsButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lpGpsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(gpsButton, lpGpsButton);

        touchArea = new TouchArea(gpsButton, new Rect(largePadding, largePadding, largePadding, largePadding));
        touchDelegate.addArea(touchArea);

//      ===================
        layersButton = new ImageButton(controller.getContext());
        layersButton.setImageDrawable(layersIcon);
        layersButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        layersButton.setPadding(5, 5, 5, 5);
        layersButton.setId(4);

        LayoutParams lpLayerButton = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpLayerButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpLayerButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // no margins on the top of the collection
        addView(layersButton, lpLayerButton);

        // enlarge the touch area around the top button, less so below it
        touchArea = new TouchArea(layersButton, new Rect(largePadding, largePadding, largePadding, largePadding / 2));
        touchDelegate.addArea(touchArea);

//      ===================
        toolsButton = new ImageButton(controller.getContext());
        toolsButton.setImageDrawable(toolsIcon);
        toolsButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        toolsButton.setPadding(5, 5, 5, 5);
        toolsButton.setId(5);

        LayoutParams lpToolButton = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpToolButton.addRule(RelativeLayout.BELOW, layersButton.getId());
        lpToolButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Each lower button sits largePadding below the previous one. From layers down to record,
        // the touch areas between neighbours extend by half that gap on each side, so adjacent
        // areas meet without overlapping.
        lpToolButton.topMargin = largePadding;
        addView(toolsButton, lpToolButton);

        // enlarge the touch area around the button
        touchArea = new TouchArea(toolsButton, new Rect(largePadding, largePadding / 2, largePadding, largePadding / 2));
        touchDelegate.addArea(touchArea);

//      ===================
        drawButton = new ImageButton(controller.getContext());
        drawButton.setImageDrawable(drawOffIcon);
        drawButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        drawButton.setPadding(0, 0, 0, 0);
        drawButton.setId(6);

        LayoutParams lpDrawButton = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpDrawButton.addRule(RelativeLayout.BELOW, toolsButton.getId());
        lpDrawButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpDrawButton.topMargin = largePadding;
        addView(drawButton, lpDrawButton);

        // enlarge the touch area around the button
        touchArea = new TouchArea(drawButton, new Rect(largePadding, largePadding / 2, largePadding, largePadding / 2));
        touchDelegate.addArea(touchArea);

//      ===================
        recordButton = new ImageButton(controller.getContext());
        recordButton.setImageDrawable(recordOffIcon);
        recordButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        recordButton.setPadding(5, 5, 5, 5);
        recordButton.setId(7);


        LayoutParams lpRecordButton = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpRecordButton.addRule(RelativeLayout.BELOW, drawButton.getId());
        lpRecordButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpRecordButton.topMargin = largePadding;

        addView(recordButton, lpRecordButton);

        // enlarge the touch area around the button
        touchArea = new TouchArea(recordButton, new Rect(largePadding, largePadding / 2, largePadding, largePadding));
        touchDelegate.addArea(touchArea);
//      ===================
        orthoButton = new ImageButton(controller.getContext());
        orthoButton.setImageDrawable(orthoOffIcon);
        orthoButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        orthoButton.setPadding(5, 5, 5, 5);
        orthoButton.setId(8);
        // Starts GONE, matching the initial orthoVisibility, until setOrthoButtonVisible asks for
        // it.
        orthoButton.setVisibility(View.GONE);

        LayoutParams lpOrthoButton = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpOrthoButton.addRule(RelativeLayout.BELOW, recordButton.getId());
        lpOrthoButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpOrthoButton.topMargin = largePadding;

        addView(orthoButton, lpOrthoButton);

        // enlarge the touch area around the button
        touchArea = new TouchArea(orthoButton, new Rect(largePadding, largePadding / 2, largePadding, largePadding));
        touchDelegate.addArea(touchArea);
        //====================================================================
        // full-size overlay drawn over the map
        trackOverlay = new TrackOverlay(controller);
        // Initial scale comes from the controller; setMapScale updates it later.
        trackOverlay.setMapScale(controller.getMetresPerPixel());

        trackOverlay.setId(9);
        LayoutParams lpTrackOverlay = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        lpTrackOverlay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lpTrackOverlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(trackOverlay, lpTrackOverlay);

        //====================================================================
        // emergency message below the lock button, left of the right-hand buttons

        emergencyText = new TextView(controller.getContext());
        LayoutParams lpEmergencyText = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpEmergencyText.addRule(RelativeLayout.BELOW, lockButton.getId());
        // These rules keep the message clear of both the lock button and the right-hand column.
        lpEmergencyText.addRule(RelativeLayout.LEFT_OF, layersButton.getId());

        addView(emergencyText, lpEmergencyText);
        emergencyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        emergencyText.setPadding(10, 10, 10, 10);
        emergencyText.setTextColor(Color.RED);
        // Black at alpha 0x99, which is 153 of 255, behind the red text.
        emergencyText.setBackgroundColor(0x99000000);
        emergencyText.setVisibility(View.GONE);


        //====================================================================
        lockPanel = new LockPanel(controller);
        LayoutParams lpLockPanel = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpLockPanel.addRule(RelativeLayout.ABOVE, gpsButton.getId());
        lpLockPanel.addRule(RelativeLayout.ALIGN_RIGHT, gpsButton.getId());
        lpLockPanel.addRule(RelativeLayout.ALIGN_LEFT, settingsButton.getId());
        // If the GPS or settings button is gone, as when setToolsVisible hides them while this
        // panel shows, the panel falls back to the parent's bottom and side edges.
        lpLockPanel.alignWithParent = true;
        lpLockPanel.setMargins(0, 0, 0, GeoUtils.dpToPx(controller.getContext(), 9f));
        addView(lockPanel, lpLockPanel);

        // showRouteInfo shows it for non-null info and hides it again for null.
        lockPanel.setVisibility(View.GONE);
        //====================================================================
        orthoPanel = new OrthoDownloadView(controller);
        LayoutParams lpOrthoPanel = new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lpOrthoPanel.addRule(RelativeLayout.ABOVE, gpsButton.getId());
        lpOrthoPanel.addRule(RelativeLayout.ALIGN_RIGHT, gpsButton.getId());
        lpOrthoPanel.addRule(RelativeLayout.ALIGN_LEFT, settingsButton.getId());
        lpOrthoPanel.alignWithParent = true;
        lpOrthoPanel.setMargins(0, 0, 0, GeoUtils.dpToPx(controller.getContext(), 9f));
        addView(orthoPanel, lpOrthoPanel);
        // isOrthoDownloading reports this panel's visibility.
        orthoPanel.setVisibility(View.GONE);

        //====================================================================
        setPadding(smallPadding, smallPadding, smallPadding, smallPadding);


        //====================================================================

        speedView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each click advances the mode All, SpeedKMH, SpeedKNOT, Heading and back to All.
                // Any other mode, including None, goes to All.
                if (speedView.mode == SpeedHeadingView.SpeedMode.All)
                    speedView.setMode(SpeedHeadingView.SpeedMode.SpeedKMH);
                else if (speedView.mode == SpeedHeadingView.SpeedMode.SpeedKMH)
                    speedView.setMode(SpeedHeadingView.SpeedMode.SpeedKNOT);
                else if (speedView.mode == SpeedHeadingView.SpeedMode.SpeedKNOT)
                    speedView.setMode(SpeedHeadingView.SpeedMode.Heading);
                else
                    speedView.setMode(SpeedHeadingView.SpeedMode.All);
            }
        });

        layersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Other dialogs are hidden first, then the click toggles: an open tracked dialog
                // is dismissed, otherwise a new SearchDialog is shown. The reference is shared
                // with the tools button, so a click here while the tools dialog is open only
                // closes that dialog.
                controller.hideDialogs();
                if (dialogRef.get() != null)
                {
                    dialogRef.get().dismiss();
                    dialogRef.clear();
                }
                else
                {
                    dialogRef = new WeakReference<Dialog>(new SearchDialog(controller));
                    // Dismissal goes to onDismiss, which notifies the controller and clears the
                    // reference.
                    dialogRef.get().setOnDismissListener(MapControls.this);
                    dialogRef.get().show();
                }
            }
        });

        lockButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click only asks the controller; the icon does not change here but follows
                // setStateLock. In Keys the click is ignored.
                if (LockState.Off == lockState)
                {
                    controller.setLockOn();
                }
                else if (LockState.On == lockState)
                {
                    controller.setLockOff();
                }
            }
        });

        lockButton.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // In Off or On a long click asks the controller to lock and consumes the event. In
                // Keys it returns false and the press is left unconsumed.
                if (LockState.Keys != lockState)
                {
                    controller.setLockOn();
                    return true;
                }
                return false;
            }
        });


        toolsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same toggle as the layers button but with PoiSearchDialog. The controller hears
                // onToolsOpened on every click, including one that only closes an open dialog.
                controller.onToolsOpened();
                if (dialogRef.get() != null)
                {
                    dialogRef.get().dismiss();
                    dialogRef.clear();
                }
                else
                {
                    dialogRef = new WeakReference<Dialog>(new PoiSearchDialog(controller));
                    // Wraps onDismiss so the controller first hears onToolsClosed, then the shared
                    // handling runs.
                    dialogRef.get().setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            if (controller != null)
                                controller.onToolsClosed();
                            MapControls.this.onDismiss(dialog);
                        }
                    });
                    dialogRef.get().show();
                }
            }
        });


        drawButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A plain click only starts drawing. Ending it needs a long click, which toggles
                // in both directions.
                if (!drawing)
                    controller.toggleDrawing();
            }
        });
        if (null != settingsButton)
            settingsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    controller.showOptionsMenu();
                }
            });

        drawButton.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                controller.toggleDrawing();
                return true;
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click passes false and a long click passes true. The icon follows later
                // setStateRecording calls, not the click.
                controller.applyRecordingState(false);
            }
        });

        recordButton.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                controller.applyRecordingState(true);
                return true;
            }
        });

        orthoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The controller picks the next ortho state; the icon follows setStateOrtho.
                controller.toggleOrtho();
            }
        });

        gpsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A click lets the controller move on to the next state and shows the one it
                // returns.
                gpsButtonState = controller.cycleTrackingState();
                refreshGPSButton();
            }
        });

        // Controls start disabled: the GPS button is hidden and unclickable and the record button
        // is hidden until enableControls.
        disableControls();

        // With the delegate installed on this layout, touches it receives outside a button's
        // bounds but inside its enlarged area reach that button.
        setTouchDelegate(touchDelegate);
    }


    /**
     * Teardown in this order: stop blinking, destroy the overlay, detach the children, dismiss any
     * dialog, drop the touch areas, then null the controller and most view and icon fields. The
     * setters and click paths use those fields, so this must be the last call on the object.
     */
    public void release()
    {
        stopBlinking();
        trackOverlay.destroy();
        removeAllViews();
        dismissDialog();
        touchDelegate.releaseAreas();
        controller = null;

        layersButton = null;
        layersIcon = null;
        toolsButton = null;
        toolsIcon = null;
        drawButton = null;
        drawOffIcon = null;
        drawOnIcon = null;
        settingsButton = null;
        settingsIcon = null;
        lockButton = null;
        lockOffIcon = null;
        lockOnIcon = null;
        lockKeysIcon = null;
        recordButton = null;
        recordOffIcon = null;
        recordOnIcon = null;
        recordPauseIcon = null;
        emergencyText = null;
        speedView = null;
        trackOverlay = null;
        touchDelegate = null;

        while(getChildCount() > 0)
            removeViewAt(0);
    }

    public void setEmergencyText(String text)
    {
        // Null or empty text empties and hides the banner; any other text shows it.
        if (text == null || text.isEmpty())
        {
            emergencyText.setText("");
            emergencyText.setVisibility(View.GONE);
        }
        else
        {
            emergencyText.setText(text);
            emergencyText.setVisibility(View.VISIBLE);
        }
    }

    public void setGPSButtonState(DialogHost.GpsButtonState gpsButtonState)
    {
        // Refreshing also re-applies the stored fix state, which can start or stop blinking.
        this.gpsButtonState = gpsButtonState;
        refreshGPSButton();
    }

    public void setGPSButtonVisible(boolean visible)
    {
        // Changes visibility only; clickability is left to disableControls and enableControls.
        if (!visible)
            gpsButton.setVisibility(View.GONE);
        else
            gpsButton.setVisibility(View.VISIBLE);
    }

    public void setGPSFixState(DialogHost.GpsFixState gpsFixState)
    {
        // Stored first because applyGPSTint reads it on every blink. Only WaitingForFix blinks;
        // NoFix and Fix stop it, which leaves the icon opaque after the last scheduled run.
        this.gpsFixState = gpsFixState;

        switch (gpsFixState)
        {
            case NoFix:
                stopBlinking();
                break;

            case WaitingForFix:
                startBlinking();
                break;

            case Fix:
                stopBlinking();
                break;
        }

    }

    public void setNetState(DialogHost.NetState netState)
    {
        // Applied at once. The icon differs by net state only in the Inactive and Tracking button
        // states.
        this.netState = netState;
        refreshGPSButton();
    }

    public void setOrthoButtonVisible(boolean visible)
    {
        // Only records the request; updateOrthoVisibility decides whether the keys lock overrides
        // it.
        if (!visible)
            orthoVisibility = View.GONE;
        else
            orthoVisibility = View.VISIBLE;

        updateOrthoVisibility();
    }

    public void setStateDrawing(boolean drawing)
    {
        // Drawing and recording share the overlay track: both call showLength with the same
        // arguments when they start, and both call stopTracking when they end, so ending either
        // one stops the overlay track.
        this.drawing = drawing;
        if (drawing)
        {
            drawButton.setImageDrawable(drawOnIcon);
            trackOverlay.showLength(0.0, -1.0);
            drawButton.invalidate();
        }
        else
        {
            drawButton.setImageDrawable(drawOffIcon);
            trackOverlay.stopTracking();
            drawButton.invalidate();
        }
    }

    public void setStateLock(LockState lockState)
    {
        // lockState is stored before setToolsVisible runs, so updateOrthoVisibility already sees
        // the new state. Tools are shown only for Off; On and Keys hide the right column, settings
        // and GPS buttons.
        this.lockState = lockState;

        setToolsVisible(LockState.Off == lockState);

        switch (this.lockState)
        {
            case Off:
                //changing the state to off - restore the buttons
                lockButton.setImageDrawable(lockOffIcon);
                lockPanel.setLocked(false);
                break;

            case On:
                //locking closes any open dialog
                dismissDialog();
                lockButton.setImageDrawable(lockOnIcon);
                lockPanel.setLocked(false);
                break;

            case Keys:
                // the dialog is left open here
                lockButton.setImageDrawable(lockKeysIcon);
                lockPanel.setLocked(true);
                break;
        }
        lockButton.invalidate();
    }

    public void setStateOrtho(OrthoState state)
    {
        // Only the icon changes here; the button's visibility comes from setOrthoButtonVisible and
        // the lock rules.
        switch (state)
        {
            case Off:
                orthoButton.setImageDrawable(orthoOffIcon);
                recordButton.invalidate();
                break;
            case Hybrid:
                orthoButton.setImageDrawable(orthoHybridIcon);
                recordButton.invalidate();
                break;
            case Solo:
                orthoButton.setImageDrawable(orthoSoloIcon);
                recordButton.invalidate();
                break;
        }
    }

    public void setStateRecording(RecordingState state)
    {
        // state must not be null. Off stops the overlay track and On starts it, while Pause only
        // swaps the icon and leaves the overlay track as it was.
        this.recordingState = state;

        switch (recordingState)
        {
            case Off:
                recordButton.setImageDrawable(recordOffIcon);
                trackOverlay.stopTracking();
                recordButton.invalidate();
                break;

            case Pause:
                recordButton.setImageDrawable(recordPauseIcon);
                recordButton.invalidate();
                break;

            case On:
                recordButton.setImageDrawable(recordOnIcon);
                trackOverlay.showLength(0.0, -1.0);
                recordButton.invalidate();
                break;
        }

    }

    public void setToolsVisible(boolean visible)
    {
        // Shows or hides the GPS, settings and right-hand buttons together, then re-evaluates the
        // ortho button under its own rule. The lock button and the panels are not touched.
        toolsVisible = visible;
        setGPSButtonVisible(visible);

        if (!visible)
        {
            layersButton.setVisibility(View.GONE);
            toolsButton.setVisibility(View.GONE);
            drawButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.GONE);
            if (null != settingsButton)
                settingsButton.setVisibility(View.GONE);
        }
        else
        {
            layersButton.setVisibility(View.VISIBLE);
            toolsButton.setVisibility(View.VISIBLE);
            drawButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.VISIBLE);
            if (null != settingsButton)
                settingsButton.setVisibility(View.VISIBLE);
        }
        updateOrthoVisibility();
    }

    public void showRouteInfo(String info, String extra, boolean recording)
    {
        // A null info hides the lock panel and ignores the other arguments. Any non-null info,
        // even an empty one, is passed on and shown.
        if (info != null)
        {
            lockPanel.showInfo(info, extra, recording);
            lockPanel.setVisibility(View.VISIBLE);
        }
        else
        {
            lockPanel.setVisibility(View.GONE);
        }
    }

    public void setOrthoDownloadVisible(boolean visible, String choice)
    {
        // Opening shows the panel and hides the tools, then hides the ortho and lock buttons
        // explicitly, because setToolsVisible(false) leaves the ortho button at its requested
        // visibility unless the keys lock is on. Closing clears the panel's downloading text,
        // restores the tools whatever the lock state, and shows the lock button.
        if (visible)
        {
            //forward local state
            setOrthoDownloading(choice);

            orthoPanel.setVisibility(View.VISIBLE);
            setToolsVisible(false);
            // hide everything for the ortho mode
            orthoButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
        }
        else
        {
            //forward local state
            setOrthoDownloading(null);

            orthoPanel.setVisibility(View.GONE);
            setToolsVisible(true);
            lockButton.setVisibility(View.VISIBLE);
        }
    }


    void showSpeed(float headingDegrees, float speedKph)
    {
        // A view still in mode None is switched to All so the first reading is displayed; a mode
        // chosen by clicking is kept.
        speedView.setVisibility(View.VISIBLE);
        speedView.updateSpeed(headingDegrees, speedKph);

        if (speedView.mode == SpeedHeadingView.SpeedMode.None)
            speedView.setMode(SpeedHeadingView.SpeedMode.All);
        // show the lock button
        lockButton.setVisibility(View.VISIBLE);
    }


    public void startBlinking()
    {
        // Removing before posting keeps one pending run, so repeated calls restart the 500 ms
        // delay instead of making the icon blink faster.
        blinkTask.paused = false;
        handler.removeCallbacks(blinkTask);
        handler.postDelayed(blinkTask, 500);
    }

    public void stopBlinking()
    {
        // One run is still posted. With paused set, that run clears the tint after 500 ms and does
        // not repost, so the icon ends visible even if blinking stopped in the hidden phase.
        blinkTask.paused = true;
        handler.removeCallbacks(blinkTask);
        handler.postDelayed(blinkTask, 500);
        blinkTask.paused = true;
    }

    public void setRouteStatus(String status, boolean recording)
    {
        lockPanel.setStatus(status, recording);
    }

    public void setOrthoDescription(DialogHost.DownloadChoice choice, String description)
    {
        orthoPanel.setDescription(choice, description);
    }


    public ImageButton getSettingsButton()
    {
        return settingsButton;
    }

    public boolean isOrthoDownloading()
    {
        // Derived from the panel's visibility rather than a separate flag, so it follows
        // setOrthoDownloadVisible.
        return orthoPanel.getVisibility() == View.VISIBLE;
    }

    public void pause()
    {
        // Nothing here restarts the loop; blinking resumes only when a WaitingForFix state is
        // applied again.
        stopBlinking();
    }

    public void setMapScale(double scale)
    {
        // Forwarded to the overlay, replacing the scale set in initViews.
        trackOverlay.setMapScale(scale);
    }

    public void setOrthoDownloading(String description)
    {
        orthoPanel.setOrthoDownloading(description);
    }

    public void setOrthoOption(DialogHost.DownloadChoice choice, String title, String description)
    {
        orthoPanel.setOption(choice, title, description);
    }

    public void showLength(double distance, double area)
    {
        trackOverlay.showLength(distance, area);
    }

    /**
     * Each run flips the phase, applies it and reposts itself 500 ms later, so the icon spends
     * half a second hidden and half a second shown. For example, after a stop the phase is true;
     * startBlinking then hides the icon at 500 ms and shows it at 1000 ms.
     */
    class BlinkTask implements Runnable
    {
        private boolean blinkPhase = false;
        /**
         * Written by startBlinking and stopBlinking and read in run; volatile makes each write
         * visible to the thread running the task.
         */
        public volatile boolean paused = false;

        @Override
        public void run()
        {
            if (paused)
            {
                // we want to leave with a stable tint
                blinkPhase = true;
                applyGPSTint(true);

                // No repost, so the loop ends until startBlinking posts again.
                handler.removeCallbacks(blinkTask);
                return;
            }

            blinkPhase = !blinkPhase;
            applyGPSTint(blinkPhase);
            handler.removeCallbacks(blinkTask);
            handler.postDelayed(blinkTask, 500);
        }
    }

    /**
     * Pairs a button with margins that widen its hit rect, plus the framework TouchDelegate built
     * from the widened rectangle. updateHitRect builds a new delegate rather than changing the old
     * one.
     */
    public static class TouchArea
    {
        public ImageButton button;
        public Rect slop;
        public TouchDelegate delegate;

        public TouchArea(ImageButton button, Rect slop)
        {
            this.button = button;
            this.slop = slop;
            updateHitRect();
        }

        public void release()
        {
            button = null;
            delegate = null;
        }

        public void updateHitRect()
        {
            Rect hit = new Rect();
            button.getHitRect(hit);
            hit.right = hit.right + slop.right;
            hit.bottom = hit.bottom + slop.bottom;
            hit.left = hit.left - slop.left;
            hit.top = hit.top - slop.top;

            delegate = new TouchDelegate(hit, button);
        }
    }

    /**
     * A View holds only one TouchDelegate, so this one fans each event out to the delegates of
     * every shown button. Its own bounds are an empty Rect and onTouchEvent is overridden, so the
     * base class's area check is not used.
     */
    public static class TouchAreaDelegate extends TouchDelegate
    {
        private final static Rect emptyRect = new Rect();

        public TouchAreaDelegate(View forward)
        {
            super(emptyRect, forward);
        }

        /**
         * Filled by addArea during initViews; events are offered to the areas in the order they
         * were added.
         */
        private final List<TouchArea> areas = new ArrayList<>();

        /**
         * Drops each area's references to its button and delegate, then empties the list; release
         * calls it.
         */
        public void releaseAreas()
        {
            for (TouchArea area : areas)
                area.release();
            areas.clear();
        }

        public void updateAreas()
        {
            for (TouchArea area : areas)
                area.updateHitRect();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            boolean retVal = false;

            float sourceX = event.getX();
            float sourceY = event.getY();

            // Every shown area sees the event. The non-short-circuit OR keeps calling later areas
            // after one has handled it, so each framework delegate sees the full down, move and up
            // sequence it tracks. Areas of hidden buttons are skipped and cannot take touches.
            for (TouchArea area : areas)
                if (area.button.isShown())
                {
                    // restore the original coordinates, a previous delegate may have moved them
                    event.setLocation(sourceX, sourceY);

                    retVal = retVal | area.delegate.onTouchEvent(event);
                }
            // True if any area handled the event.
            return retVal;
        }

        public void addArea(TouchArea area)
        {
            areas.add(area);
        }
    }
}
