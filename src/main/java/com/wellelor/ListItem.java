/*
 * Base class for list rows. A subclass sets context and convertView, then calls setHolder to
 * inflate or reuse a row and bind its views into a ListViewAdapter.ViewHolder stored as the view's
 * tag. Touching the row tints it and its images with list_highlight until the touch ends. getView,
 * getViewType and onClick do nothing here. finish() drops the references, and recycleThumbnail
 * frees a bitmap background.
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

class ListItem implements Item, View.OnClickListener {

    protected Activity context;
    protected ListViewAdapter.ViewHolder holder;
    protected View convertView;

    /**
     * ACTION_UP and ACTION_CANCEL replace the color with transparent, which removes the tint.
     * SRC_ATOP tints only the opaque pixels of each image. A null event applies the given color.
     */
    protected void highlightSelected(MotionEvent event, int color) {

        if (event != null && (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP))
            color = Color.TRANSPARENT;

        holder.layout.setBackgroundColor(color);
        holder.thumbnailImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (holder.extraImage != null)
            holder.extraImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (holder.extraImage1 != null)
            holder.extraImage1.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        for (int imageResource : new int[] {R.id.list_image, R.id.list_image1, R.id.list_image2, R.id.list_image3}) {
            ImageView image = (ImageView) holder.layout.findViewById(imageResource);
            if (image != null)
                image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) { return null; }

    @Override
    public int getViewType(int position) { return 0; }

    protected ListViewAdapter.ViewHolder setHolder() {
        return setHolder(R.layout.list_item);
    }

    /**
     * A null convertView is inflated with no parent and gets a new holder. A reused view must
     * already carry a ViewHolder tag set by this method. Every field is looked up again on each
     * call, even for reused views.
     */
    protected ListViewAdapter.ViewHolder setHolder(int layout) {

        holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, null);
            holder = new ListViewAdapter.ViewHolder();
        }
        else
            holder = (ListViewAdapter.ViewHolder) convertView.getTag();

        holder.date = (TextView) convertView.findViewById(R.id.list_date);
        holder.name = (TextView) convertView.findViewById(R.id.list_name);
        holder.subtitle = (TextView) convertView.findViewById(R.id.list_subtitle);
        holder.thumbnailImage = (ImageView) convertView.findViewById(R.id.list_thumbnail);
        holder.layout = (RelativeLayout) convertView.findViewById(R.id.list_item);
        holder.layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // context is null after finish(), so late touches are ignored; returning false
                // lets the click still reach the row.
                if (context != null)
                    highlightSelected(event, ContextCompat.getColor(context, R.color.list_highlight));
                return false;
            }
        });

        holder.extraImage = (ImageView) convertView.findViewById(R.id.list_image);
        holder.extraImage1 = (ImageView) convertView.findViewById(R.id.list_image1);
        holder.smallIcon = (ImageView) convertView.findViewById(R.id.list_smallIcon);
        holder.deleteButton = convertView.findViewById(R.id.list_buttonDelete);
        holder.spotLocation = (TextView) convertView.findViewById(R.id.smart_snap_list_location);
        holder.statusDescription = (TextView) convertView.findViewById(R.id.status_text);

        convertView.setTag(holder);

        return holder;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Releases the activity and view references so a discarded row holds nothing.
     */
    public void finish() {
        context = null;
        convertView = null;
        holder = null;
    }

    protected void recycleThumbnail(ImageView view) {

        // Recycles only a BitmapDrawable background, then swaps in a transparent color so the view
        // never draws the recycled bitmap.
        if (view != null && view.getBackground() != null && view.getBackground() instanceof  BitmapDrawable && ((BitmapDrawable) view.getBackground()).getBitmap() != null) {
            ((BitmapDrawable) view.getBackground()).getBitmap().recycle();
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
