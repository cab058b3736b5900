/*
 * Draws each choice of a fixed list, optionally with a tick beside the selected row and an
 * editable field on the last row for a custom answer. In tick mode position 0 is a blank
 * placeholder row. The selected position and the custom text live in the adapter: the two setters
 * assign them, the text watcher updates the text as the user types, and getView reads both on
 * every bind.
 */
package com.wellelor;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drmolescope.R;

public class TickSpinnerAdapter extends ArrayAdapter<CharSequence> {
    private final LayoutInflater inflater;

    private final CharSequence[] items;
    private int selectedPosition;
    private final boolean withTicks;

    private String selectedOtherText;
    /**
     * Only afterTextChanged acts; it copies the whole field into selectedOtherText so the typed
     * value survives rebinding.
     */
    private TextWatcher otherTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            selectedOtherText = s.toString();
        }
    };

    public TickSpinnerAdapter(Activity activity, int resource, int textViewResourceId, CharSequence[] objects, boolean withTicks, int selectedPosition) {
        super(activity, resource, textViewResourceId, objects);
        this.inflater = activity.getLayoutInflater();
        this.items = objects;
        this.withTicks = withTicks;
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedWithOtherText(int position, String otherText) {
        this.selectedPosition = position;
        this.selectedOtherText = otherText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View view = convertView;

        // A row is inflated only when no view is recycled; the holder is then always read back
        // from the tag.
        if(view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.simple_spinner_item_selected_tick, parent, false);
            holder.label = (TextView) view.findViewById(R.id.text_value);
            holder.tickIcon = (ImageView) view.findViewById(R.id.tick_icon);
            holder.otherTextField = view.findViewById(R.id.ethnicity_other_text);
            view.setTag(holder);
        }

        holder = (ViewHolder) view.getTag();
        // Hidden first because a recycled row may have shown the field.
        holder.otherTextField.setVisibility(View.GONE);

        // In tick mode row 0 shows neither label nor tick, but its view is still returned.
        if(withTicks && position == 0) {
            holder.tickIcon.setVisibility(View.GONE);
            holder.label.setVisibility(View.GONE);
            return view;
        }

        holder.label.setVisibility(View.VISIBLE);
        holder.label.setText(items[position]);

        final boolean isSelected = selectedPosition == position;
        if (isSelected && withTicks) {
            holder.tickIcon.setVisibility(View.VISIBLE);
        } else {
            holder.tickIcon.setVisibility(View.GONE);
        }
        holder.tickIcon.setColorFilter(ThemeHelper.getAppColor(getContext()));

        // The last item acts as the custom-answer row: with five items and selectedPosition 4, row
        // 4 gets this handling.
        final boolean isOtherSelected = (position == (items.length - 1)) && isSelected;

        // Tick mode shows the editable field filled with the stored text; otherwise the label
        // shows that text, or the form_other string when it is blank.
        if (isOtherSelected && withTicks) {
            holder.otherTextField.setVisibility(View.VISIBLE);
            holder.otherTextField.setText(selectedOtherText);
            holder.otherTextField.addTextChangedListener(otherTextWatcher);
            holder.otherTextField.requestFocus();
        } else if (isOtherSelected) {
            holder.label.setText(!StringUtils.isBlank(selectedOtherText) ? selectedOtherText : getContext().getString(R.string.form_other));
            holder.label.requestFocus();
        } else {
            holder.label.requestFocus();
        }

        return view;
    }

    private class ViewHolder {
        TextView label;
        ImageView tickIcon;
        EditText otherTextField;
    }
}
