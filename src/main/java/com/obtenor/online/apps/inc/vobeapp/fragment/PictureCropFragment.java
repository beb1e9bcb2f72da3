/*
 * Lets the user pick a crop region of an image and returns it to the host activity as a result.
 * When the view is built, the overlay shape is picked from the mode. Glide loads the image at 512
 * by 512 into the crop view. The confirm button returns the image URI plus a relative crop
 * rectangle from getCropRect, while cancelling or dismissing a load error finishes with no result
 * data. setMode only has an effect if called before onCreateView, but setImageToCrop works before
 * or after the view exists.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.fragment.onboarding.CameraFragment;
import com.obtenor.online.apps.inc.vobeapp.util.Logger;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.profile.CropImageView;

import java.util.concurrent.atomic.AtomicReference;

public class PictureCropFragment extends BaseFragment
{
    private final static Logger LOGGER = Logger.getLogger(PictureCropFragment.class);

    private CropImageView imageToCrop;
    private Uri imageUri;

    /**
     * This field is separate from the base class's private progress reference. The base class
     * looks up the same id on its own in onViewCreated.
     */
    private View progressBar;
    private ImageButton cancelButton;
    private ImageButton finishedButton;

    private View overlay;
    /**
     * The default PROFILE selects the circle overlay.
     */
    private AtomicReference<CameraFragment.Mode> mode = new AtomicReference<>(CameraFragment.Mode.PROFILE);

    public void setMode(CameraFragment.Mode newMode)
    {
        mode.getAndSet(newMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_picture_crop, container, false);

        progressBar = ViewUtils.findViewById(contentView, R.id.progress);
        // The progress view stays hidden until a load starts.
        progressBar.setVisibility(View.INVISIBLE);

        imageToCrop = ViewUtils.findViewById(contentView, R.id.picture_to_crop);
        // This covers setImageToCrop called before the view existed. The URI was stored then and
        // is loaded now that the crop view is available.
        if (imageUri != null)
        {
            loadImageToCrop(imageUri);
        }
        imageToCrop.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The overlay is picked only once, here, so changing the mode later does not swap it. Any
        // mode other than BUBBLE gets the circle.
        switch (mode.get())
        {
            case BUBBLE:
                overlay = ViewUtils.findViewById(contentView, R.id.picture_overlay_bubble);
                break;
            case PROFILE:
            default:
                overlay = ViewUtils.findViewById(contentView, R.id.picture_overlay_circle);
        }
        // getCropRect reads this overlay's size and padding, so it must be the overlay that is
        // shown.
        overlay.setVisibility(View.VISIBLE);

        cancelButton = ViewUtils.findViewById(contentView, R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This finishes with RESULT_OK but no intent, so a cancel is marked only by the
                // absent result data.
                getActivity().setResult(Activity.RESULT_OK, null);
                getActivity().finish();
            }
        });

        finishedButton = ViewUtils.findViewById(contentView, R.id.confirm_button);
        finishedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.putExtra("imageUri", imageUri);
                // The rectangle is computed at click time, so it reflects the current zoom and pan
                // of the crop view.
                intent.putExtra("cropRectRelative", getCropRect());

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        return contentView;
    }

    public void setImageToCrop(Uri imageUri)
    {
        // The URI is stored so that onCreateView can load it if the view is not built yet.
        this.imageUri = imageUri;
        loadImageToCrop(imageUri);
    }

    private void loadImageToCrop(Uri imageUri)
    {
        // Before onCreateView this is null and nothing loads here; the stored URI is picked up
        // there instead.
        if (imageToCrop != null)
        {
            LOGGER.i("loadImageToCrop: uri=" + imageUri);
            progressBar.setVisibility(View.VISIBLE);
            Drawable background = progressBar.getBackground();
            // The progress background animation starts only if its drawable supports it.
            if (background instanceof Animatable) ((Animatable) background).start();

            // The bitmap is requested at 512 by 512 and handled entirely by the listener, which
            // puts it on the crop view itself.
            Glide
                .with(getActivity())
                .load(imageUri)
                .asBitmap()
                .listener(new RequestListener<Uri, Bitmap>()
                {
                    @Override
                    public boolean onException(Exception e, Uri uri, Target<Bitmap> target, boolean isFirstResource)
                    {
                        LOGGER.e("onException: uri=" + uri, e);
                        progressBar.setVisibility(View.INVISIBLE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.camera_load_image_failed);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                                // Acknowledging the error closes the screen the same way cancel
                                // does, with no result data.
                                getActivity().setResult(Activity.RESULT_OK, null);
                                getActivity().finish();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        // Returning true marks the failure as handled here, so Glide does not pass
                        // it on to the target.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Uri uri, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                        imageToCrop.setImageBitmap(bitmap);
                        // Returning true keeps Glide from giving the bitmap to the target, so
                        // setImageBitmap above is the only place it is shown.
                        return true;
                    }
                })
                .into(512, 512);
        }
    }

    public RectF getCropRect()
    {
        // The result starts from the crop view's zoomed rectangle and is trimmed by the overlay
        // padding, so only the area inside the visible frame is returned. The overlay must already
        // be laid out: a zero width or height would divide by zero and give infinite or NaN edges.
        RectF relativeRect = imageToCrop.getZoomedRect();

        // Shrink the zoomed rect by the overlay's padding, relative to the overlay's size
        float width = relativeRect.width();
        // Height is read before top changes, so bottom is trimmed by the same original height,
        // just as the sides are.
        float height = relativeRect.height();
        relativeRect.left += width * overlay.getPaddingLeft() / overlay.getWidth();
        // Uses the original width for both sides. Example: rect 0.1..0.9, overlay width 400,
        // padding 40 each side. Left becomes 0.1 + 0.8*40/400 = 0.18, and right becomes 0.9 -
        // 0.8*40/400 = 0.82.
        relativeRect.right -= width * overlay.getPaddingRight() / overlay.getWidth();
        relativeRect.top += height * overlay.getPaddingTop() / overlay.getHeight();
        relativeRect.bottom -= height * overlay.getPaddingBottom() / overlay.getHeight();

        return relativeRect;
    }
}
