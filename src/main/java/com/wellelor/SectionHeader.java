package com.wellelor;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drmolescope.R;

/**
 * List row that only shows the title of the section below it.
 */
class SectionHeader implements ItemViewFactory {

    private final String title;

    SectionHeader(String title) {
        this.title = title;
    }

    @Override
    public View createView(LayoutInflater inflater, View convertView) {
        // Rows of the same view type are recycled, so a recycled header only gets its text again.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_text, null);
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        return view;
    }

    @Override
    public int getViewType(int i) {
        return ListItemAdapter.ListItemType.HEADER_ITEM.ordinal();
    }
}
