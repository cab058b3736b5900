/*
 * Fills one row of the SmartSnap mole list with the mole's photo or a placeholder, its title, body
 * site, date and a body-map thumbnail. The row's assign button passes the mole, together with the
 * item and image positions given to the constructor, to SmartSnapMoleListActivity.setMole.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.drmolescope.R;

class SmartSnapMoleListItem extends ListItem {
    private static boolean clickable;
    private Wound mole;
    private byte[] imageData;
    private int itemOrder;
    private int imageOrder;

    SmartSnapMoleListItem(Activity context, Wound mole, byte[] imageData, int itemOrder, int imageOrder) {
        this.mole = mole;
        this.context = context;
        this.imageData = imageData;
        this.itemOrder = itemOrder;
        this.imageOrder = imageOrder;
    }

    @Override
    public int getViewType(int position) {
        // Uses the same adapter row type as wound list items.
        return ListViewAdapter.RowType.WOUND_LIST_ITEM.ordinal();
    }

    @Override
    protected ListViewAdapter.ViewHolder setHolder(int id) {
        // Ignores the id argument and always inflates the SmartSnap mole layout.
        holder = super.setHolder(R.layout.list_item_smart_snap_mole);
        return holder;
    }
    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        this.convertView = convertView;
        ListViewAdapter.ViewHolder holder = setHolder();
        String title = mole.getTag();
        // With a spot order above 0, the title comes from the spot_list_order format string;
        // otherwise it is the tag alone.
        if (mole.getSpot_order() > 0) {
            title = String.format(context.getString(R.string.spot_list_order), mole.getSpot_order(), mole.getTag());
        }

        // When the tag is null, empty or the text "null", hyphens are removed from the title.
        if (title != null && (mole.getTag() == null || mole.getTag().equals("") || mole.getTag().equals("null"))) {
            title = title.replace("-","");
        }

        final String date = DateUtil.getDate(mole);

        // Use the placeholder thumbnail when there is no image data
        Bitmap minImg = null;
        // imageData must not be null; an empty array selects the placeholder.
        if (imageData.length == 0) {
            minImg = ((BitmapDrawable) ResourcesCompat.getDrawable(
                context.getResources(), R.drawable.smart_snap_thumbnail_placeholder, null))
                .getBitmap();
        } else {
            minImg = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }

        int thumbnailDimension = (int) context.getResources().getDimension(R.dimen.smart_snap_list_bodymap_thumbnail);
        // The body-map thumbnail is square, with both sides set from the same dimension resource.
        final Bitmap bitmap = BodyMapUtils.getBodymapThumbnail(context, mole, thumbnailDimension, thumbnailDimension, 1f);

        holder.thumbnailImage.setVisibility(View.VISIBLE);
        holder.thumbnailImage.setImageBitmap(minImg);
        // The grey disabled background marks the thumbnail as a placeholder.
        if (imageData.length == 0) {
            holder.thumbnailImage.setBackgroundColor(ContextCompat.getColor(context, R.color.iconColorDisabled));
        }

        holder.name.setVisibility(View.VISIBLE);
        holder.name.setText(title);
        holder.spotLocation.setVisibility(View.VISIBLE);
        holder.spotLocation.setText(mole.getBody_site(context));
        holder.subtitle.setVisibility(View.VISIBLE);
        holder.subtitle.setText(date);
        holder.extraImage.setVisibility(View.VISIBLE);
        holder.extraImage.setImageBitmap(bitmap);

        View button = holder.layout.findViewById(R.id.smart_snap_assign_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // The click only has an effect when the list is hosted by
                // SmartSnapMoleListActivity.
                if (context instanceof SmartSnapMoleListActivity) {
                    ((SmartSnapMoleListActivity)context).setMole(mole, itemOrder, imageOrder);
                }
            }
        });

        return this.convertView;
    }

    public static void setClickable(boolean clickable) {
        SmartSnapMoleListItem.clickable = clickable;
    }
}
