/*
 * Shows a titled dialog of radio buttons built from two parallel string-array resources, one for
 * labels and one for stored values, with the button matching the current value pre-checked.
 * newInstance packs the resource ids and the current value into the fragment arguments, and
 * onCreateView reads them back to build the list. Picking a button passes its label and value to
 * the SettingsFragment shown in R.id.content, logs the change and closes the dialog. Cancel closes
 * the dialog without reporting anything.
 */
package com.wellelor;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

public class SettingsListFragment extends DialogFragment {
    /**
     * Argument bundle keys; newInstance writes them and onCreateView reads them, so both must use
     * the same constants.
     */
    private static final String PREFERENCE = "preference";
    private static final String TITLE = "title";
    private static final String ENTRIES = "entries";
    private static final String ENTRY_VALUES = "entryValues";
    private static final String CURRENT_VALUE = "currentValue";

    public static SettingsListFragment newInstance(int preference, int title, int entries, int entryValues, String currentValue) {
        SettingsListFragment fragment = new SettingsListFragment();
        // A retained instance keeps its fragment object across configuration changes instead of
        // being recreated.
        fragment.setRetainInstance(true);
        Bundle bundle = new Bundle();
        bundle.putInt(PREFERENCE, preference);
        bundle.putInt(TITLE, title);
        bundle.putInt(ENTRIES, entries);
        bundle.putInt(ENTRY_VALUES, entryValues);
        bundle.putString(CURRENT_VALUE, currentValue);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No dialog title bar, because the layout's own title TextView shows the title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_settings_list_preference, container, false);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        final RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        final int preference = getArguments().getInt(PREFERENCE);
        final int title = getArguments().getInt(TITLE);
        ((TextView)view.findViewById(R.id.title)).setText(getString(title));
        ((TextView)view.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(getActivity(), R.color.darkgrey));
        final int entries = getArguments().getInt(ENTRIES);
        final int entryValues = getArguments().getInt(ENTRY_VALUES);
        String currentValue = getArguments().getString(CURRENT_VALUE);
        // A missing current value is treated as "0", so the entry whose stored value is "0" gets
        // pre-checked if there is one.
        if (currentValue == null) {
            currentValue = "0";
        }
        // The label and value arrays are matched by index, so the values array needs at least as
        // many items as the label array or values[i] goes out of bounds.
        final String[] list = getResources().getStringArray(entries);
        final String[] values = getResources().getStringArray(entryValues);
        int padding = (int) getResources().getDimension(R.dimen.text_margin);
        for (int i = 0; i < list.length; i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setText(list[i]);
            // The tag holds the stored value and the text holds the label; the change listener
            // reads both back from the checked button.
            radioButton.setTag(values[i]);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.medium_font_size_sp));
            radioButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkgrey));
            // Buttons are checked before the listener below is attached, so pre-selecting one does
            // not report a change or close the dialog.
            if (currentValue.equals(values[i])) {
                radioButton.setChecked(true);
            }
            radioButton.setPadding(padding, padding, padding, padding);
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = group.findViewById(checkedId);
                String listItem = checkedRadioButton.getText().toString();
                String listValue = checkedRadioButton.getTag().toString();
                // The cast requires the fragment in R.id.content to be a SettingsFragment; any
                // other fragment there throws ClassCastException on selection.
                SettingsFragment settingsFragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.content);
                settingsFragment.setListPreferenceChanged(preference, listItem, listValue);
                // The log names the preference by its resource entry name, resolved from the int
                // id passed in.
                ParseUtils.log(getActivity(), "settings list preference changed: {" + getResources().getResourceName(preference) + ": " + listItem + "}",
                            ParseUtils.ActionType.update, SyncEntity.Type.OTHER, -1, "", "success", ParseUtils.Level.information);
                dismiss();
            }
        });
        View cancelButton = view.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

}
