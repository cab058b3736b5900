/*
 * Contract for list rows: each item builds its view and reports a view type.
 */
package com.wellelor;

import android.view.LayoutInflater;
import android.view.View;

interface Item {

    View getView(LayoutInflater inflater, View convertView);
    int getViewType(int id);
}
