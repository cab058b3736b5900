/*
 * Builds one list row for a spot, showing its photo or a placeholder, a label from its order and
 * tag, its body site, its date and a body-map marker thumbnail. The row's assign button hands the
 * spot, with the index and column given at construction, back to a SmartSnapMoleListActivity host.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

class SmartSnapMoleItem extends BaseListItem {
    private MoleBase mole;

    /**
     * An empty array means no photo; a placeholder drawable and a disabled background are shown
     * instead.
     */
    private byte[] imageBytes;

    private int spotIndex;

    private int spotColumn;

    /**
     * Static, so one value is shared by every item.
     */
    private static boolean sSelectionMode;

    
    /**
     * pos and column are not used for layout. They are handed back to finishWithSpot when the button
     * is pressed.
     */
    SmartSnapMoleItem(Activity act, MoleBase spot, byte[] moleImage, int pos, int column) {
        mole = spot;
        activity = act;
        imageBytes = moleImage;
        spotIndex = pos;
        spotColumn = column;
    }

    public static void setSelectionMode(boolean mode) {
        sSelectionMode = mode;
    }

    @Override
    public int getViewType(int position) {
        // Every row reports the same type whatever its position.
        return ListItemAdapter.ListItemType.WOUND_LIST_ITEM.ordinal();
    }

    @Override
    public View createView(LayoutInflater inflater, View convertView) {
        rowView = convertView;
        ListItemAdapter.SwipeActionViews holder = createDefaultHolder();
        String primaryText = mole.getTag();
        // When the list order is positive, the spot_list_order format combines the order number
        // with the tag.
        if (mole.getListOrder() > 0)
            primaryText = String.format(activity.getString(R.string.spot_list_order), mole.getListOrder(), mole.getTag());
        // For a tag that is null, empty or the text "null", dashes are stripped from the label,
        // and a null label becomes an empty string.
        if (mole.getTag() == null || mole.getTag().equals("") || mole.getTag().equals("null"))
            primaryText = (primaryText == null) ? "" : primaryText.replace("-", "");
        String dateText = DateFormatter.formatLocalDate(mole);
        // With no bytes, the bitmap is taken from a fixed drawable resource; otherwise the bytes
        // are decoded.
        Bitmap bitmap = (imageBytes.length == 0) ?
            ((BitmapDrawable) androidx.core.content.res.ResourcesCompat.getDrawable(activity.getResources(), 2131231476, null)).getBitmap()
            : BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        int size = (int) activity.getResources().getDimension(R.dimen.smart_snap_list_bodymap_thumbnail);
        // Square marker bitmap sized by the thumbnail dimension, at scale 1.0.
        Bitmap icon = BodyMapGeometry.buildMarkerBitmap(activity, mole, size, size, 1.0f);
        holder.checkIcon.setVisibility(View.VISIBLE);
        holder.checkIcon.setImageBitmap(bitmap);
        if (imageBytes.length == 0)
            holder.checkIcon.setBackgroundColor(ContextCompat.getColor(activity, R.color.iconColorDisabled));
        // The holder's slots are filled as follows: the label goes in secondaryText, the body site
        // in dateText and the date in tertiaryText.
        holder.secondaryText.setVisibility(View.VISIBLE);
        holder.secondaryText.setText(primaryText);
        holder.dateText.setVisibility(View.VISIBLE);
        String bodyPart = mole.buildBodySiteLabel(activity);
        holder.dateText.setText(bodyPart);
        holder.tertiaryText.setVisibility(View.VISIBLE);
        holder.tertiaryText.setText(dateText);
        holder.thumbnailView.setVisibility(View.VISIBLE);
        holder.thumbnailView.setImageBitmap(icon);
        holder.contentLayout.findViewById(R.id.smart_snap_assign_button)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only that host receives the selection; with any other host the click does
                    // nothing.
                    if (activity instanceof SmartSnapMoleListActivity)
                        ((SmartSnapMoleListActivity) activity).finishWithSpot(mole, spotIndex, spotColumn);
                }
            });
        return rowView;
    }

    @Override
    protected ListItemAdapter.SwipeActionViews inflateHolder(int layout) {
        // The layout argument is ignored; this row layout is always inflated and stored in holder.
        return holder = super.inflateHolder(R.layout.list_item_smart_snap_mole);
    }
}
