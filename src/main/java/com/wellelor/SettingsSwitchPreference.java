/*
 * A switch preference whose switch widget can't be clicked on its own and is set from the default
 * shared preferences, then themed, on every bind.
 */
package com.wellelor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

public class SettingsSwitchPreference extends SwitchPreference {

    /**
     * Kept from the constructor so onBindViewHolder can read the default shared preferences and
     * apply the theme with it.
     */
    private final Context context;

    public SettingsSwitchPreference(final Context context) {
        super(context);
        this.context = context;
    }

    public SettingsSwitchPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        try {
            super.onBindViewHolder(holder);
            final SwitchCompat mSwitch = (SwitchCompat) holder.findViewById(android.R.id.checkbox);
            // setClickable(false) stops the switch from taking touches on its own.
            mSwitch.setClickable(false);
            mSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getKey(), false));
            ThemeHelper.applyAppTheme(context, mSwitch);
        } catch (Exception switchPrefrenceException) {
            AppLogger.logWarning(getContext(), switchPrefrenceException, getClass(), "caught exception at onBindView in SettingsSwitchPrefrence. Exception is: " + switchPrefrenceException.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }
}
