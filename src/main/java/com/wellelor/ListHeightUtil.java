package com.wellelor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

public class ListHeightUtil {
    /**
     * Sets the list height to the sum of its rows so it does not scroll on its own. No adapter or
     * context leaves it unchanged.
     */
    public static void setListViewHeightToContent(ListView list) {
        Context context = list.getContext();
        Adapter adapter = list.getAdapter();

        if (context == null || adapter == null) return;

        int parentWidth = context.getResources().getDisplayMetrics().widthPixels;
        int totalHeight = 0;

        for (int item = 0; item < adapter.getCount(); ++item) {
            View listItem = adapter.getView(item, null, list);
            // Width is capped at the screen width, and height is unconstrained so each row reports
            // its natural height.
            int widthMs = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
            int heightMs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            listItem.measure(widthMs, heightMs);
            totalHeight += listItem.getMeasuredHeight() + listItem.getPaddingTop() +
                    listItem.getPaddingBottom();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // For example, three 48 px rows with no padding and a 2 px divider give 3*48 + 2*2 = 148.
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
    }

    /**
     * Blank text hides the view. A null view is ignored.
     */
    static void setTextOrHide(TextView textView, String text) {
        if (textView == null) return;
        if (StringUtils.isBlank(text))
            textView.setVisibility(View.GONE);
        else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }
}
