/*
 * Hosts a picture-crop fragment and sets it up from the launch intent as the fragment attaches. A
 * true bubble_image extra switches it to bubble mode, and a selectedImage Uri extra is loaded into
 * the crop view.
 */
package com.obtenor.online.apps.inc.vobeapp.activities;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;

import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.PictureCropFragment;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.CameraFragment;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;

public class CropActivity extends BaseActivity {

    private static final Logger LOGGER = Logger.getLogger(CropActivity.class);

    private PictureCropFragment pictureCropFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof PictureCropFragment) {
            // Setup runs on attach, so each crop fragment instance attached to this activity gets
            // the intent's settings.
            pictureCropFragment = (PictureCropFragment) fragment;

            //check the mode in the extra of the intent
            if (getIntent() != null && getIntent().getExtras() != null
                    && getIntent().getExtras().getBoolean("bubble_image")) {
                // Without the extra, the fragment keeps whatever mode it starts with.
                pictureCropFragment.setMode(CameraFragment.Mode.BUBBLE);
            }
            //check for a new image that was picked
            Uri selectedImage = (Uri) getIntent().getParcelableExtra("selectedImage");

            //set image in crop view
            if (selectedImage != null) {
                LOGGER.i("selectedImage=" + selectedImage.toString());
                pictureCropFragment.setImageToCrop(selectedImage);
            }

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
