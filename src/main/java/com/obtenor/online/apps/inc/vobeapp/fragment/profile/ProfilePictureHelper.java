package com.obtenor.online.apps.inc.vobeapp.fragment.profile;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.cocosw.bottomsheet.BottomSheet;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.BaseActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.CameraActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.CropActivity;
import com.obtenor.online.apps.inc.vobeapp.util.CameraHelper;

/**for selecting a profile picture*/
public class ProfilePictureHelper {

    /**
     * Request codes used here: 1 gallery pick, 2 camera, 3 crop. The fragment's result handling
     * must use the same numbers.
     */
    public static void showPictureOptionDialog(final Fragment fragment){
        //sets a listener for the bottom sheet menu for select profile picture
        BottomSheet bottomSheet = new BottomSheet.Builder(fragment.getActivity()).sheet(R.menu.select_profile_picture_menu).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case R.id.action_take_picture: //if the 'take picture' option is clicked
                        // The camera is opened only when a front camera id exists. Otherwise a
                        // toast is shown, and only if the host is a BaseActivity.
                        if(CameraHelper.getFrontCameraId()!=null) {
                            //opens the camera activity for a result to set picture to be composited for profile picture
                            Intent i = new Intent(fragment.getActivity(), CameraActivity.class);
                            // Started through the fragment, so the result comes back to the
                            // fragment rather than to its activity.
                            fragment.startActivityForResult(i, 2);
                            // Called right after the start, so the new screen slides up while the
                            // current one stays in place.
                            fragment.getActivity().overridePendingTransition(R.anim.push_up_activity, R.anim.stay_in_place);
                        }
                        else{
                            //show toast message
                            if(fragment.getActivity() instanceof BaseActivity){
                                String msg = fragment.getResources().getString(R.string.no_front_camera_msg);
                                ((BaseActivity) fragment.getActivity()).showToast(msg, true);
                            }
                        }
                        break;

                    case R.id.action_choose_picture: //if the 'choose picture' option is clicked
                        //opens the gallery activity for a result to set picture to be composited for profile picture
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        fragment.startActivityForResult(i, 1);
                        fragment.getActivity().overridePendingTransition(R.anim.push_up_activity, R.anim.stay_in_place);
                        break;
                }
            }

        }).build();

        // A touch outside the sheet dismisses it without a choice, so no activity is started.
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.show();
    }


    //opens the cropper activity to select crop from the selected gallery picture
    public static void cropSelectedGalleryImage(Fragment fragment, Uri selectedImage) {
        Intent i = new Intent(fragment.getActivity(), CropActivity.class);
        // The crop screen reads the image Uri under this exact key.
        i.putExtra("selectedImage", selectedImage);
        fragment.startActivityForResult(i, 3);
        fragment.getActivity().overridePendingTransition(R.anim.push_up_activity, R.anim.stay_in_place);
    }
}
