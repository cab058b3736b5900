/*
 * A dialog that lists the choices of one list preference as radio buttons. newInstance packs
 * resource ids and the current value into the arguments, and onCreateView builds one button per
 * entry from two string arrays, checking the one whose value matches. Checking a button sends its
 * label and stored value to the SettingsFragment in R.id.content, logs the change and closes the
 * dialog. Cancel closes it without reporting anything.
 */
package com.wellelor;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

public class ListPreferenceFragment extends DialogFragment {

    /**
     * The label comes from the entries array and the tag comes from entryValues at the same index.
     */
    private void onRadioChecked(FragmentActivity activity, int preference, RadioGroup radioGroup, int checkedId) {

        RadioButton radioButton = radioGroup.findViewById(checkedId);

        String newValue = radioButton.getText().toString();
        String newPreferenceValue = radioButton.getTag().toString();

        // The change is forwarded only when the fragment in R.id.content is a SettingsFragment;
        // otherwise it is just logged and the dialog dismissed.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof SettingsFragment) {
            ((SettingsFragment) fragment).onPreferenceValueChanged(preference, newValue, newPreferenceValue);
        }

        // getResourceName turns the preference id into its full resource name for the log line.
        AppLogger.logResult(activity, "settings list preference changed: {" + getResources().getResourceName(preference) +
                        ": " + newValue + "}", AppLogger.ActionType.update,
                SyncedRecord.EntityType.OTHER, -1, "", "success", AppLogger.Severity.information);

        dismiss();
    }

    /**
     * preference, title, entries and entryValues are resource ids; currentValue is compared
     * against the entryValues strings.
     */
    public static ListPreferenceFragment newInstance(int preference, int title, int entries, int entryValues, String currentValue) {

        ListPreferenceFragment f = new ListPreferenceFragment();
        // The fragment instance is kept across configuration changes instead of being recreated.
        f.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putInt("preference", preference);
        args.putInt("title", title);
        args.putInt("entries", entries);
        args.putInt("entryValues", entryValues);
        args.putString("currentValue", currentValue);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform dialog title is hidden because the layout has its own title view.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.activity_settings_list_preference, container, false);
        final FragmentActivity activity = getActivity();

        // Without an activity or arguments, the bare layout is returned with no buttons or
        // listeners.
        if (activity != null && getArguments() != null) {

            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            RadioGroup radioGroup = root.findViewById(R.id.radioGroup);
            final int preference = getArguments().getInt("preference");
            int title = getArguments().getInt("title");

            ((TextView) root.findViewById(R.id.title)).setText(getString(title));
            ((TextView)root.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(activity, R.color.darkgrey));

            int entries = getArguments().getInt("entries");
            int entryValues = getArguments().getInt("entryValues");
            String currentValue = getArguments().getString("currentValue");
            // A missing current value is treated as "0" and matched against entryValues like any
            // other value.
            if (currentValue == null) {
                currentValue = "0";
            }

            String[] prefEntries = getResources().getStringArray(entries);
            // Read by the same index as prefEntries, so entryValues needs at least as many items
            // as entries.
            String[] prefValues = getResources().getStringArray(entryValues);

            int textMargin = (int) getResources().getDimension(R.dimen.text_margin);
            for (int i = 0; i < prefEntries.length; i++) {

                RadioButton button = new RadioButton(getActivity());
                button.setText(prefEntries[i]);
                button.setTag(prefValues[i]);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.medium_font_size_sp));
                button.setTextColor(ContextCompat.getColor(activity, R.color.darkgrey));

                // Pre-checking happens before the listener is attached, so the initial selection
                // does not call onRadioChecked.
                if (currentValue.equals(prefValues[i])) {
                    button.setChecked(true);
                }
                button.setPadding(textMargin, textMargin, textMargin, textMargin);
                radioGroup.addView(button);
            }

            // The listener is called only when the checked button changes, so tapping the button
            // that is already checked does nothing.
            radioGroup.setOnCheckedChangeListener(
                    (group, checkedId) -> onRadioChecked(activity, preference, group, checkedId));

            root.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            ThemeHelper.applyAppTheme(getActivity(), root);
        }

        return root;
    }
}
