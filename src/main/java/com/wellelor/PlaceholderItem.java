/*
 * Builds a non-interactive list row that shows only a centred grey label. It fills the default
 * swipe-row holder, hides the check icon, thumbnail, action buttons and arrow, and disables the
 * content layout.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

class PlaceholderItem extends BaseListItem {

    private String label;

    public PlaceholderItem(Activity act, String label) {
        activity = act;
        this.label = label;
    }

    @Override
    public int getViewType(int position) {
        // The same placeholder type is reported for every position.
        return ListItemAdapter.ListItemType.PLACEHOLDER_LIST_ITEM.ordinal();
    }

    @Override
    public View createView(LayoutInflater inflater, View view) {
        rowView = view;
        ListItemAdapter.SwipeActionViews holder = createDefaultHolder();
        holder.secondaryText.setText(label);
        holder.secondaryText.setTextColor(ContextCompat.getColor(activity, R.color.dermtech_grey));
        holder.secondaryText.setTypeface(null, Typeface.NORMAL);
        holder.secondaryText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        ImageView checkIcon = holder.checkIcon;
        // The icon, thumbnail and button slots are hidden only when present, but the arrow lookup
        // below is not null-checked, so the content layout must contain an R.id.arrow view.
        if (checkIcon != null) {
            checkIcon.setVisibility(View.GONE);
        }
        ImageView thumbnailView = holder.thumbnailView;
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.GONE);
        }
        Button[] actionButtons = holder.actionButtons;
        if (actionButtons != null) {
            for (View b : actionButtons) {
                if (b != null) {
                    b.setVisibility(View.GONE);
                }
            }
        }
        holder.contentLayout.findViewById(R.id.arrow).setVisibility(View.GONE);
        holder.contentLayout.setEnabled(false);

        return rowView;
    }
}
