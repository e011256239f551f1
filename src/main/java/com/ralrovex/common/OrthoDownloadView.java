/*
 * Shows a panel for downloading ortho pictures at a map point: a radio group of three options, a
 * download button labelled after the checked option, an optional SD card button and a close icon.
 * The view only reports choices to its DialogHost through onChoice; the static applyChoice carries
 * them out against the download service and the picture index. The host fills option labels and
 * descriptions through setOption and setDescription. setOrthoDownloading locks the controls and
 * shows a progress dialog while a download runs.
 */
package com.ralrovex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class OrthoDownloadView extends RelativeLayout {

    private TextView titleText;
    private TextView descriptionText;
    private ImageView closeButton;
    private RadioGroup optionGroup;
    private Button downloadButton;
    private Button sdCardButton;
    /**
     * Starts as Download to match the first option, and changes only through the radio listener.
     */
    private DialogHost.DownloadChoice selected = DialogHost.DownloadChoice.Download;
    /**
     * Indexed by a choice's getIndex, which the listener also treats as the radio button position
     * 0 to 2.
     */
    String[] descriptions = new String[3];
    /**
     * Non-null only while the progress dialog is showing; each dismissal clears it.
     */
    AlertDialog progressDialog  = null;
    DialogHost screen;
    public OrthoDownloadView(DialogHost screen) {
        super(screen.getContext());
        this.screen = screen;
        initViews();
    }


    private void initViews() {
        inflate(getContext(), R.layout.ortho_download_view, this);
        // init views
        titleText = (TextView) findViewById(R.id.title_text);
        descriptionText = (TextView) findViewById(R.id.description_text);
        closeButton = (ImageView) findViewById(R.id.close_button);
        optionGroup = (RadioGroup) findViewById(R.id.option_group);
        downloadButton = (Button) findViewById(R.id.download_button);
        // Without a second storage path the button is never looked up and sdCardButton stays null,
        // which is why later code checks it.
        if(GeoUtils.getSecondaryStoragePath(screen.getContext()) != null) {
            sdCardButton = (Button) findViewById(R.id.sd_card_button);
            sdCardButton.setVisibility(VISIBLE);
            sdCardButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts an SD card download directly, whatever option is checked.
                    screen.onChoice(DialogHost.DownloadChoice.DownloadSDCard);
                }
            });

        }
        titleText.setText(screen.getContext().getString(R.string.ortho_download_title));
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                screen.onChoice(selected);
            }
        });
        optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any other id leaves the selection, description and button text as they were.
                int optionNum = -1;
                if (checkedId == R.id.option_download) {
                    optionNum = 0;
                    if (sdCardButton != null) {
                        // The SD card button is shown for the first option only.
                        sdCardButton.setVisibility(VISIBLE);
                    }
                } else if (checkedId == R.id.option_middle) {
                    optionNum = 1;
                    if (sdCardButton != null) {
                        sdCardButton.setVisibility(GONE);
                    }
                } else if (checkedId == R.id.option_last) {
                    optionNum = 2;
                    if (sdCardButton != null) {
                        sdCardButton.setVisibility(GONE);
                    }
                }
                if (optionNum > -1) {
                    // Example: checking option_middle gives index 1, so selected becomes
                    // fromIndex(1), the text shows descriptions[1] and the button copies the label
                    // of the group's second child.
                    selected = DialogHost.DownloadChoice.fromIndex(optionNum);
                    descriptionText.setText(descriptions[optionNum]);
                    RadioButton selectedButton = (RadioButton) radioGroup.getChildAt(optionNum);
                    downloadButton.setText(selectedButton.getText());
                }
            }
        });
        closeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The frame is in parent coordinates while the event is view-relative, so the
                    // touch point is shifted by left and top before the test; a finger lifted
                    // outside the icon does not close.
                    Rect frame= new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    if (frame.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                        screen.onChoice(DialogHost.DownloadChoice.Close);
                    }
                }
                // Returning true for ACTION_DOWN keeps the following events, including ACTION_UP,
                // coming to this listener.
                return true;
            }
        });
    }

    /**
     * Carries out a choice for the sheets at map point (x, y), in the index's map metres, as the
     * host's onChoice hands it on. Download and DownloadSDCard queue the newest sheet of each group
     * there into the ortho folder of the main or the second storage. Update queues the newest sheet
     * where an older one is installed; the service deletes the older file once it is done. Delete
     * removes the installed sheets there. Close and CancelDownload are left to the host.
     */
    public static void applyChoice(Context context, RalrovexDownloadService service, OrthoPictureFileIndex index,
                                   DialogHost.DownloadChoice choice, double x, double y) {
        // The int cast cuts fractions toward zero, so 385432.7 becomes 385432, and the point is a
        // zero-size Bounds.
        GeoUtils.Bounds point = new GeoUtils.Bounds((int) x, (int) y, (int) x, (int) y);
        if (choice == DialogHost.DownloadChoice.Download || choice == DialogHost.DownloadChoice.DownloadSDCard) {
            File dir = new File(choice == DialogHost.DownloadChoice.Download ? GeoUtils.getStoragePath(context)
                    : GeoUtils.getSecondaryStoragePath(context), "ortho");
            // Creates the ortho folder if it is missing, so the service has a folder to write to.
            dir.mkdirs();
            // Every ortho whose rawBounds pass boundsContain with the point is queued, so one tap
            // can queue several sheets.
            for (OrthoImage ortho : OrthoImage.getOrthos(context)) {
                if (GeoUtils.boundsContain(point, ortho.rawBounds)) {
                    service.enqueue(ortho, dir.getPath());
                }
            }
        } else if (choice == DialogHost.DownloadChoice.Update || choice == DialogHost.DownloadChoice.Delete) {
            for (MapFile file : index.getPictures()) {
                if (!GeoUtils.boundsContain(point, file.bounds)) {
                    continue;
                }
                // secondaryOrtho is the newest sheet of the file's group
                if (choice == DialogHost.DownloadChoice.Delete) {
                    index.removeEntry(file.primaryOrtho);
                } else if (file.secondaryOrtho != file.primaryOrtho) {
                    service.enqueueWithFile(file.secondaryOrtho, file.primaryOrtho, file.path);
                }
            }
        }
    }

    public void setOption(DialogHost.DownloadChoice choice, String title, String description){
        // The choice's index picks the radio child, so the layout order must follow the
        // DownloadChoice indexes.
        RadioButton selectedButton = (RadioButton) optionGroup.getChildAt(choice.getIndex());
        selectedButton.setText(title);
        if(selected == choice) {
            downloadButton.setText(title);
        }
        setDescription(choice, description);
    }

    /**
     * Stored so the text appears when the choice is selected later; it is shown now only for the
     * current choice.
     */
    public void setDescription(DialogHost.DownloadChoice choice, String description) {
        descriptions[choice.getIndex()] = description;
        if(selected == choice) {
            descriptionText.setText(description);
        }
    }

/**
 * A null title ends the download state. Any other title disables the options and shows the dialog,
 * or replaces its message if the dialog is already up.
 */
public void setOrthoDownloading(String title){
    if(title == null) {
        downloadButton.setEnabled(true);
        optionGroup.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }else {
        optionGroup.setEnabled(false);
        downloadButton.setEnabled(false);
        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(screen.getActivity());
            builder.setMessage(title);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (progressDialog != null) {
                        // Dismissing here also fires onDismiss, which clears the field as well.
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    screen.onChoice(DialogHost.DownloadChoice.Close);
                }
            });
            builder.setNegativeButton(R.string.cancel_download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // AlertDialog buttons dismiss the dialog after the click, so onDismiss clears
                    // the reference.
                    screen.onChoice(DialogHost.DownloadChoice.CancelDownload);
                }
            });
            // Not cancelable, so the back key and outside touches leave it open; only its buttons
            // close it.
            builder.setCancelable(false);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    progressDialog = null;
                }
            });
            progressDialog = builder.create();
            progressDialog.show();
        }else{
            progressDialog.setMessage(title);
        }
    }
}

}
