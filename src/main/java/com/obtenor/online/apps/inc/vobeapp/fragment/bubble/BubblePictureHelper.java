/*
 * Static helpers that start getting a picture for a bubble on behalf of a fragment.
 * showPictureOptionDialog offers a bottom sheet with camera or gallery, and
 * cropSelectedGalleryImage sends a picked gallery image to cropping. Results return to the
 * fragment's onActivityResult with request codes 1 (gallery pick), 2 (camera) and 3 (crop), which
 * the fragment must match. Cancelling the sheet tells a hosting PollActivity to end new-bubble
 * creation with false.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.bubble;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.cocosw.bottomsheet.BottomSheet;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.activities.CameraActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.CropActivity;
import com.obtenor.online.apps.inc.vobeapp.activities.PollActivity;

public class BubblePictureHelper {
    public static void showPictureOptionDialog(final Fragment fragment) {
        final BottomSheet bottomSheet = new BottomSheet.Builder(fragment.getActivity())
            .title(R.string.bubble_picture_sheet_title)
            .sheet(R.menu.bubble_picture_menu)
            .listener(new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // which is the id of the menu item picked from bubble_picture_menu.
                    switch (which) {
                        case R.id.takePicture:
                            Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
                            intent.putExtra("bubble_image", true);
                            // Starting from the fragment rather than the activity routes the
                            // result to the fragment's onActivityResult.
                            fragment.startActivityForResult(intent, 2);
                            // overridePendingTransition must follow the start call directly to
                            // replace the default animation.
                            fragment.getActivity().overridePendingTransition(R.anim.picker_enter, R.anim.picker_exit);
                            break;

                        case R.id.pickPicture:
                            // ACTION_PICK on the external images collection returns the chosen
                            // image as a content Uri in the result.
                            Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            fragment.startActivityForResult(intent2, 1);
                            fragment.getActivity().overridePendingTransition(R.anim.picker_enter, R.anim.picker_exit);
                            break;
                    }
                }
            })
            .build();

        // Tapping outside counts as a cancel, so it also runs the cancel listener below.
        bottomSheet.setCanceledOnTouchOutside(true);
        bottomSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                // The instanceof check also returns false when the fragment is no longer attached
                // and getActivity is null.
                if (fragment.getActivity() instanceof PollActivity) {
                    ((PollActivity) fragment.getActivity()).finishNewBubble(false);
                }
            }
        });
        bottomSheet.show();
    }

    public static void cropSelectedGalleryImage(Fragment fragment, Uri selectedImage) {
        Intent intent = new Intent(fragment.getActivity(), CropActivity.class);
        // The gallery Uri is passed on as an extra together with the same "bubble_image" flag the
        // camera request uses.
        intent.putExtra("selectedImage", selectedImage);
        intent.putExtra("bubble_image", true);
        fragment.startActivityForResult(intent, 3);
        fragment.getActivity().overridePendingTransition(R.anim.picker_enter, R.anim.picker_exit);
    }
}
