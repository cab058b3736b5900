/*
 * Binds one full-body image row in a list: createView re-reads the image from BodyPartDatabase
 * and, if it still exists, shows its date, its annotation bitmap and up to three mole thumbnails;
 * otherwise it hides the row content. inflateHolder is the layout hook that supplies the three
 * thumbnail slots that createView fills. The row registers itself as the click listener, and
 * onClick opens FullBodyImagingViewActivity for whichever image object createView last stored in
 * bodyImaging.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drmolescope.R;

import java.util.List;

class BodyImageListItem extends BaseListItem {

    /**
     * Image shown by this row; createView replaces it with the database copy, so onClick sends the
     * ids of that copy.
     */
    protected BodyPartImage bodyImaging;

    public BodyImageListItem(Activity activity, BodyPartImage fbImage) {
        this.activity = activity;
        this.bodyImaging = fbImage;
    }

    @Override
    public int getViewType(int position) {
        return ListItemAdapter.ListItemType.BODY_IMAGE_LIST_ITEM.ordinal();
    }

    @Override
    public View createView(LayoutInflater inflater, View cView) {
        // rowView is set before the holder is built because inflateHolder calls
        // rowView.findViewById.
        rowView = cView;
        ListItemAdapter.SwipeActionViews holder = createDefaultHolder();
        BodyPartDatabase bodyPartDatabase = BodyPartDatabase.getInstance(activity);
        BodyPartImage bodyImage = bodyPartDatabase.findExistingImage(this.bodyImaging);
        if (bodyImage != null) {
            // Later steps, and onClick, read the database copy rather than the object passed to
            // the constructor.
            bodyImaging = bodyImage;
            holder.contentLayout.setVisibility(View.VISIBLE);
            holder.secondaryText.setText(DateFormatter.formatLocalDate(this.bodyImaging));
            // BitmapFactory returns null for bytes it cannot decode, and setImageBitmap(null) then
            // leaves the icon empty.
            Bitmap bm = BitmapFactory.decodeByteArray(bodyImaging.getAnnotationData(), 0, bodyImaging.getAnnotationData().length);
            holder.checkIcon.setImageBitmap(bm);
            // The row height wraps its content, so it does not depend on whether the icon has
            // been laid out yet.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            holder.contentLayout.setLayoutParams(params);
            holder.contentLayout.setPadding(0, 0, 0, 0);

            List<BodypartMole> moles = bodyPartDatabase.getMolesForImage(bodyImaging);
            int numMoles = 0;
            for (BodypartMole mole : moles) {
                Bitmap moleIcon = ImageRepository.getInstance(activity).getImageBitmap(SyncedRecord.EntityType.MOLE, mole.getMoleId(), SnapItem.ImageType.MICROIMAGE.ordinal());
                // numMoles counts only slots actually filled, so filled slots stay contiguous from
                // index 0; for example, five moles of which two have no micro-image fill slots 0
                // to 2, and any further moles are skipped.
                if (numMoles < holder.indicatorIcons.length && moleIcon != null) {
                    holder.indicatorIcons[numMoles].setImageResource(R.drawable.circle_border);
                    holder.indicatorIcons[numMoles].setBackground(new BitmapDrawable(activity.getResources(), moleIcon));
                    numMoles++;
                }
            }
            int marginDimen = (int) activity.getResources().getDimension(R.dimen.text_margin);
            // Every slot gets the same side margins, and each slot past numMoles is cleared so
            // that no thumbnail from an earlier binding of these views stays visible.
            for (int i = 0; i < holder.indicatorIcons.length; i++) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.indicatorIcons[i].getLayoutParams();
                layoutParams.setMargins(marginDimen, 0, marginDimen, 0);
                if (i >= numMoles) {
                    holder.indicatorIcons[i].setImageBitmap(null);
                    holder.indicatorIcons[i].setBackgroundColor(Color.TRANSPARENT);
                }
            }
            holder.contentLayout.setOnClickListener(this);
        } else {
            // The image is no longer in the database, so the content is hidden and no click
            // listener is attached.
            holder.contentLayout.setVisibility(View.GONE);
        }
        return rowView;
    }

    @Override
    protected ListItemAdapter.SwipeActionViews inflateHolder(int viewType) {
        // The viewType argument is ignored; this row always uses the full-body layout with exactly
        // three thumbnail slots.
        holder = super.inflateHolder(R.layout.list_item_fbi);
        holder.indicatorIcons = new ImageView[3];
        holder.indicatorIcons[0] = ((ImageView) rowView.findViewById(R.id.list_image1));
        holder.indicatorIcons[1] = ((ImageView) rowView.findViewById(R.id.list_image2));
        holder.indicatorIcons[2] = ((ImageView) rowView.findViewById(R.id.list_image3));
        return holder;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, FullBodyImagingViewActivity.class);
        intent.putExtra(activity.getString(R.string.bodypart_image_id), bodyImaging.getSsid());
        intent.putExtra(activity.getString(R.string.uuid), bodyImaging.getUuid());
        activity.startActivity(intent);
    }

}
