/*
 * Lets the user pick a profile picture during onboarding or skip to the phone number step. The
 * choose button opens ProfilePictureHelper's option dialog, and the results come back through
 * onActivityResult: a gallery pick is sent on for cropping, while a picture path or a cropped
 * result goes to setProfilePicture. That method records the image in OnboardingSettings and queues
 * a SaveProfilePictureTask. The "user_image_saved" broadcast then reloads the image by the user's
 * uid and advances to the phone number step. The back button returns to name entry.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.onboarding;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.profile.ProfilePictureHelper;
import com.obtenor.online.apps.inc.vobeapp.service.Settings;
import com.obtenor.online.apps.inc.vobeapp.service.TaskQueueManager;
import com.obtenor.online.apps.inc.vobeapp.service.tasks.SaveProfilePictureTask;
import com.obtenor.online.apps.inc.vobeapp.util.GoogleAnalytics;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;

import java.io.File;

public class OnboardingProfilePictureFragment extends OnboardingFragment {

    private static final Logger LOGGER = Logger.getLogger(OnboardingProfilePictureFragment.class);
    private ImageView profilePicture;
    private ProgressBar progressBar;
    /**
     * Shown until an image exists or a save begins.
     */
    private View cameraIconOverlay;

    public OnboardingProfilePictureFragment() {
    }

    @Override public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.onboarding_profile_picture_fragment, container, false);
        progressBar = (ProgressBar) ViewUtils.findViewById(contentView, R.id.progress_bar);
        profilePicture = (ImageView) ViewUtils.findViewById(contentView, R.id.profile_picture);
        ViewUtils.findViewById(contentView, R.id.choose_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalytics.trackButtonPress("onboarding_profile_picture_choose");
                ProfilePictureHelper.showPictureOptionDialog(OnboardingProfilePictureFragment.this);
            }
        });

        ViewUtils.findViewById(contentView, R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // go back to name selection
                GoogleAnalytics.trackButtonPress("onboarding_profile_picture_back");
                show(OnboardingNameFragment.class);
            }
        });

        ViewUtils.findViewById(contentView, R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // skip add profile picture for now
                GoogleAnalytics.trackButtonPress("onboarding_profile_picture_skip");
                show(OnboardingPhoneNumberFragment.class);
            }
        });
        // The name entered earlier is shown only when onboarding settings exist.
        if (getSettings() != null) {
            TextView userName = (TextView) ViewUtils.findViewById(contentView, R.id.user_name);
            userName.setText(getSettings().getName());
        }
        cameraIconOverlay = ViewUtils.findViewById(contentView, R.id.camera_icon_overlay);
        // An image already saved for this user hides the overlay and the progress bar without
        // advancing, and is then loaded into the view by uid.
        if (ImageUtils.selfImageExists(getActivity())) {
            selfImageAvailable(false);
        }
        // refresh image
        if (ImageUtils.selfImageExists(getActivity())) {
            ImageUtils.loadUserImageByUidInto(getActivity(), Settings.getInstance().getUid(), profilePicture);
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case acts only when data is non-null; request codes without a case are ignored.
        switch(requestCode) {
            case 1:
                // image picked from the gallery, crop it
                if (data != null) {
                    Uri selectedImage = data.getData();
                    ProfilePictureHelper.cropSelectedGalleryImage(this, selectedImage);
                }
                break;
            case 2:
                // This code returns a file path in the "imagepath" extra, which is used uncropped
                // with a null crop rect.
                if (data != null) {
                    String picturePath = data.getStringExtra("imagepath");
                    setProfilePicture(Uri.fromFile(new File(picturePath)), null);
                }
                break;
            case 3:
                // cropped image
                if (data != null) {
                    // The relative crop rect is passed on unchanged, together with the image URI.
                    Uri imageUri = data.getParcelableExtra("imageUri");
                    RectF cropRectRelative = data.getParcelableExtra("cropRectRelative");
                    setProfilePicture(imageUri, cropRectRelative);
                }
                break;
            case 4:
                // This code needs no data and goes straight on to the phone number step.
                show(OnboardingPhoneNumberFragment.class);
                break;
        }
    }

    /**
     * Onboarding settings, when present, keep the path and crop rect. Progress stays visible until the "user_image_saved"
     * broadcast; the picture is saved at size 512 by the queued task.
     */
    private void setProfilePicture(Uri localImagePath, RectF cropRect) {
        cameraIconOverlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (getSettings() != null) {
            getSettings().setProfilePicturePath(localImagePath);
            getSettings().setProfilePictureCropRect(cropRect);
        }
        TaskQueueManager.getInstance().addToQueue(new SaveProfilePictureTask(getActivity(), localImagePath, 512, cropRect));
    }

    /**
     * Hides the progress bar and the overlay. Only with saveImage true does it also track the
     * finish and advance, so the call from onCreateView with false only updates the view.
     */
    private void selfImageAvailable(boolean saveImage) {
        progressBar.setVisibility(View.GONE);
        cameraIconOverlay.setVisibility(View.GONE);
        if (saveImage) {
            // image has been saved, continue with the phone number
            GoogleAnalytics.trackButtonPress("onboarding_profile_picture_finish");
            show(OnboardingPhoneNumberFragment.class);
        }
    }

    @Override
    protected void onLocalBroadcastReceived(Context context, String action, Intent intent) {
        // Any other action is ignored.
        if ("user_image_saved".equals(action)) {
            // image saved, reload it
            ImageUtils.loadUserImageByUidInto(getActivity(), Settings.getInstance().getUid(), profilePicture);
            selfImageAvailable(true);
        }
    }


}
