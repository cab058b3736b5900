/*
 * Declares building an item view, reusing convertView, and reporting view types.
 */
package com.wellelor;

import android.view.LayoutInflater;
import android.view.View;

interface ItemViewFactory {
    View createView(LayoutInflater inflater, View convertView);
    int getViewType(int i);
}
