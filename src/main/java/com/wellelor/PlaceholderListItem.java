/*
 * Builds a grey, disabled text row for ListViewAdapter lists, with the thumbnail hidden but still
 * taking its space, and with the extra image and every button removed from the layout.
 */
package com.wellelor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

class PlaceholderListItem extends ListItem {

    private String text;

    public PlaceholderListItem(Activity context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public int getViewType(int position) {
        return ListViewAdapter.RowType.PLACEHOLDER_LIST_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View view) {
        convertView = view;
        ListViewAdapter.ViewHolder holder = setHolder();
        holder.name.setText(text);
        holder.name.setTextColor(ContextCompat.getColor(context, R.color.grey));
        // INVISIBLE keeps the thumbnail's space so the text lines up with normal rows, while GONE
        // below removes the other views from the layout.
        if (holder.thumbnailImage != null)
            holder.thumbnailImage.setVisibility(View.INVISIBLE);
        if (holder.extraImage != null)
            holder.extraImage.setVisibility(View.GONE);
        if (holder.buttons != null) {
            for (Button button : holder.buttons)
                if (button != null)
                    button.setVisibility(View.GONE);
        }
        // Shows the row as disabled and stops its click handling.
        holder.layout.setEnabled(false);
        return convertView;
    }
}
