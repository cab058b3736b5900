/*
 * Builds list rows for a list adapter and tints a row while it is pressed. inflateHolder inflates
 * a row layout the first time, or reuses the holder stored in the row view's tag, then looks up
 * its child views and attaches a touch listener that calls applyHighlight. The activity, rowView
 * and holder fields are shared by these methods, so activity must be set before the first
 * inflateHolder call, and clear drops all three. createView, onClick and getViewType are defaults
 * that return null, do nothing and return 0.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

class BaseListItem implements ItemViewFactory, View.OnClickListener {

    protected Activity activity;

    /**
     * When this is already set, inflateHolder reuses it and takes its holder from the tag instead
     * of inflating a new row.
     */
    protected View rowView;

    /**
     * Set by inflateHolder; applyHighlight reads it without a null check, so a row must have been
     * inflated before any highlight is applied.
     */
    protected ListItemAdapter.SwipeActionViews holder;

    @Override
    public View createView(LayoutInflater inflater, View parent) {
        return null;
    }

    /**
     * After this the touch listener's activity check fails, so touches on a row that is still
     * shown no longer change its colour.
     */
    public void clear() {
        activity = null;
        rowView = null;
        holder = null;
    }
    @Override
    public void onClick(View rowView) {
    }

    /**
     * An UP or CANCEL event replaces the colour with transparent, so the tint lasts only while the
     * finger is down. For example, DOWN paints list_highlight and UP resets it. A null event
     * applies the colour as given.
     */
    protected void applyHighlight(MotionEvent event, int color) {
        if (event != null && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
            color = Color.TRANSPARENT;
        }
        holder.contentLayout.setBackgroundColor(color);
        // In skin mode only the row background changes, and the colour filters on the icons below
        // are skipped.
        if (WelleLorApplication.isSkinApp()) {
            return;
        }
        holder.checkIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (holder.thumbnailView != null) {
            holder.thumbnailView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if (holder.overlayIcon != null) {
            holder.overlayIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        // Each of the four image ids is looked up under contentLayout, and an id that is not in
        // the current layout is skipped.
        int[] mapIcons = {R.id.list_image, R.id.list_image1, R.id.list_image2, R.id.list_image3};
        for (int mapIconId : mapIcons) {
            ImageView mapIcon = (ImageView) holder.contentLayout.findViewById(mapIconId);
            if (mapIcon != null) {
                mapIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Only a BitmapDrawable background whose bitmap is not null is recycled. A null view and any
     * other drawable are left untouched.
     */
    protected void recycleBackground(ImageView imageView) {
        if (imageView != null && imageView.getBackground() != null && imageView.getBackground() instanceof BitmapDrawable) {
            if (((BitmapDrawable) imageView.getBackground()).getBitmap() != null) {
                ((BitmapDrawable) imageView.getBackground()).getBitmap().recycle();
                // The background is replaced so that the recycled bitmap is not drawn again.
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    protected ListItemAdapter.SwipeActionViews createDefaultHolder() {
        return inflateHolder(R.layout.list_item);
    }

    /**
     * Inflating needs activity to be set. When rowView already exists, layoutId is ignored and the
     * holder from its tag is reused. In both cases every child view is looked up again, and a new
     * touch listener replaces the previous one.
     */
    protected ListItemAdapter.SwipeActionViews inflateHolder(int layoutId) {
        holder = null;
        if (rowView == null) {
            rowView = LayoutInflater.from(activity).inflate(layoutId, null);
            holder = new ListItemAdapter.SwipeActionViews();
        } else {
            // Reuse assumes the tag was set by an earlier call to this method.
            holder = (ListItemAdapter.SwipeActionViews) rowView.getTag();
        }
        holder.primaryText = (TextView) rowView.findViewById(R.id.list_date);
        holder.secondaryText = (TextView) rowView.findViewById(R.id.list_name);
        holder.tertiaryText = (TextView) rowView.findViewById(R.id.list_subtitle);
        holder.checkIcon = (ImageView) rowView.findViewById(R.id.list_thumbnail);
        holder.contentLayout = (RelativeLayout) rowView.findViewById(R.id.list_item);
        holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (activity != null) {
                    applyHighlight(event, ContextCompat.getColor(activity, R.color.list_highlight));
                }
                // Returning false leaves the touch unconsumed, so the row's normal click handling
                // still runs after the tint.
                return false;
            }
        });
        holder.thumbnailView = (ImageView) rowView.findViewById(R.id.list_image);
        holder.overlayIcon = (ImageView) rowView.findViewById(R.id.list_image1);
        holder.iconView = (ImageView) rowView.findViewById(R.id.list_smallIcon);
        holder.overlayView = rowView.findViewById(R.id.list_buttonDelete);
        holder.dateText = (TextView) rowView.findViewById(R.id.smart_snap_list_location);
        holder.footerText = (TextView) rowView.findViewById(R.id.status_text);
        // Storing the holder in the tag is what lets a later call with the same rowView take the
        // reuse branch.
        rowView.setTag(holder);
        return holder;
    }

    @Override
    public int getViewType(int itemType) {
        return 0;
    }

}
