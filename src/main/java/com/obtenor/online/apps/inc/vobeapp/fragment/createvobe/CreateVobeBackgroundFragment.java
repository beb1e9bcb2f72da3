/*
 * Shows every background that BackgroundManager knows as a three-column image grid, loading each
 * image with Glide. A tap stores the background's name in the shared poll record and advances with
 * doContinue. The adapter reads the manager's name list on every bind and every count, so grid
 * position follows list order. A cell shows its border view when its name equals the record's
 * bgimage, and a rebind after each tap moves that border to the new choice.
 */
package com.obtenor.online.apps.inc.vobeapp.fragment.createvobe;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obtenor.online.apps.inc.vobeapp.R;
import com.obtenor.online.apps.inc.vobeapp.view.ViewUtils;
import com.obtenor.online.apps.inc.vobeapp.view.backgrounds.BackgroundManager;

public class CreateVobeBackgroundFragment extends CreateVobeFragment {
    /**
     * Holds the image and its selection border, so a bind does not have to search the item layout
     * for them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private View imageBorder;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = ViewUtils.findViewById(itemView, R.id.vobe_image_grid_view_image);
            imageBorder = ViewUtils.findViewById(itemView, R.id.create_vobe_vobe_view_image_border);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.s_create_vobe_create_vobe_background, container, false);

        // Configure RecyclerView as a grid
        RecyclerView imagesView = ViewUtils.findViewById(contentView, R.id.create_vobe_background_grid_view);
        // Lets RecyclerView skip resizing itself when items change, because its own size does not
        // depend on its content.
        imagesView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        // Every cell spans one of the three columns, so seven backgrounds fill rows of 3, 3 and 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        imagesView.setLayoutManager(gridLayoutManager);

        VobeImagesAdapter adapter = new VobeImagesAdapter();
        imagesView.setAdapter(adapter);

        // The back button does nothing on this screen
        View backButton = ViewUtils.findViewById(contentView, R.id.create_vobe_button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return contentView;
    }

    /**
     * Declared as an inner class so that it can call the fragment's getPollRecord and doContinue.
     */
    private class VobeImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.li_vobe_image, viewGroup, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder theViewHolder, int position) {
            ViewHolder viewHolder = (ViewHolder) theViewHolder;

            BackgroundManager backgroundManager = BackgroundManager.getInstance();
            // The name is looked up by position on each bind; the final local lets the click
            // listener below capture it.
            final String backgroundName = backgroundManager.getBackgroundNames().get(position);

            // Both callbacks return false, so Glide goes on with its normal handling and puts the
            // result or its error state into the target.
            final RequestListener<Integer, GlideDrawable> requestListener = new RequestListener<Integer, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }
            };

            // into(imageView) replaces any earlier request on that view, so a recycled cell does
            // not show its previous background.
            Glide.with(viewHolder.itemView.getContext())
                    .load(backgroundManager.getBgResourceIdWithFallback(backgroundName))
                    .listener(requestListener)
                    .into(viewHolder.imageView);

            // The listener is set again on each bind, so a recycled holder always reports the name
            // of its current position.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is written before doContinue so the next step sees it.
                    // notifyDataSetChanged rebinds every cell so the border follows the selection.
                    getPollRecord().setBgimage(backgroundName);
                    doContinue();
                    VobeImagesAdapter.this.notifyDataSetChanged();
                }
            });

            // Without a record, no cell has a border. With a record, getBgimage must be non-null
            // because equals is called on it.
            if(getPollRecord() != null && getPollRecord().getBgimage().equals(backgroundName)) {
                viewHolder.imageBorder.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageBorder.setVisibility(View.GONE);
            }
        }

        /**
         * Read fresh from the manager on every call, matching the lookup done in onBindViewHolder.
         */
        @Override
        public int getItemCount() {
            return BackgroundManager.getInstance().getBackgroundNames().size();
        }
    }
}
