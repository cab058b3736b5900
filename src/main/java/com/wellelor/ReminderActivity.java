/*
 * Screen for editing the recurring reminder attached to the mole held in SessionState. onCreate
 * loads the stored Reminder, or a fresh one with id -1. It highlights the frequency button that
 * matches the reminder's interval code and sets the on/off switch, which enables or dims the
 * frequency layout through switchButton. setFrequency, switchButton and save are public View
 * handlers that share the reminderSetting object: setFrequency writes the chosen interval into it
 * and previews the next date, and save fills in the remaining fields and stores it through
 * ReminderDatabaseHandler. When Reminder.areRemindersEnabled() returns true or calendar write
 * permission is missing, the screen shows an "off" message and the save button opens
 * SettingsActivity instead.
 */
package com.wellelor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;

public class ReminderActivity extends BaseActivity
{
    /**
     * Reminder being edited; never null after onCreate, and changed in place by setFrequency and
     * save.
     */
    private Reminder reminderSetting;
    private LinearLayout reminderLayout;
    private SwitchCompat reminderSwitch;
    /**
     * Currently highlighted frequency button, or null when none is chosen; selectedFrequencyCode
     * derives the interval code from its view id.
     */
    private Button selectedFrequencyButton;
    private ReminderDatabaseHandler reminderStore;
    private TextView nextDateLabel;
    private String nextDatePrefix;
    /**
     * Read once in onCreate, so a permission change is only picked up when the activity is created
     * again.
     */
    private boolean calendarPermissionGranted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Sizes the window to full width but only as tall as its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        new ReminderScheduler(this);
        calendarPermissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED);

        reminderLayout = (LinearLayout) findViewById(R.id.reminderLayout);

        reminderStore = new ReminderDatabaseHandler(this);
        reminderSetting = reminderStore.getReminderForOwner(SessionState.getMole(this));
        // With no stored reminder for this mole, a blank one with id -1 is used, so later code can
        // call setters without null checks.
        if(reminderSetting == null){
            reminderSetting = new Reminder();
            reminderSetting.setReminderId(-1);
        }

        nextDateLabel = findViewById(R.id.labelNext);
        nextDatePrefix = getString(R.string.reminder_nextDate);
        // Stays null when the stored interval code matches no case, for example on a new reminder,
        // so no button is highlighted.
        Button selectedFrequency = null;

        if (reminderSetting != null) {
            // Interval codes: 5 = 1 week, 6 = 2 weeks, 1 = 1 month, 2 = 3 months, 3 = 6 months, 4 = 1 year
            switch (reminderSetting.getIntervalType()) {
                case 5:
                    selectedFrequency = findViewById(R.id.button1week);
                    break;
                case 6:
                    selectedFrequency = findViewById(R.id.button2weeks);
                    break;
                case 1:
                    selectedFrequency = findViewById(R.id.button1month);
                    break;
                case 2:
                    selectedFrequency = findViewById(R.id.button3months);
                    break;
                case 3:
                    selectedFrequency = findViewById(R.id.button6months);
                    break;
                case 4:
                    selectedFrequency = findViewById(R.id.button1year);
                    break;
            }
        }
        // Runs before the switch is set up, so whether the highlight is applied depends only on
        // reminderLayout's current enabled state. For interval code 2 this highlights
        // button3months and writes 2 back into reminderSetting.
        setFrequency(selectedFrequency);

        reminderSwitch = (SwitchCompat)findViewById(R.id.switchButton);
        reminderSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switchButton(buttonView);
                    }
                });
        if(reminderSetting != null){
            // The switch starts on only when the reminder was saved as sent, reminders are not
            // turned off and calendar permission is granted; otherwise it stays off.
            reminderSwitch.setChecked(reminderSetting.isSent() && !Reminder.areRemindersEnabled() && calendarPermissionGranted);
        }
        // setChecked fires the listener only when the value changes, so this explicit call makes
        // the layout's enabled state and alpha match the switch even when it stays unchecked.
        switchButton(reminderSwitch);

        Button saveButton = (Button)findViewById(R.id.buttonSave);
        // Same condition as in save: in this state the label explains that reminders are off, and
        // the save button becomes a link to settings.
        if(Reminder.areRemindersEnabled() || !calendarPermissionGranted) {
            nextDateLabel.setText(getString(R.string.reminder_off) + "\n" + getString(R.string.reminder_settings));
            saveButton.setText(getString(R.string.reminder_settings_go));
        }
        else {
            // Overwrites any preview that setFrequency wrote above; a missing or empty stored fire
            // date shows only the prefix.
            if(reminderSetting.getFireDate() == null || reminderSetting.getFireDate().equals("")){
                nextDateLabel.setText(nextDatePrefix);
            }
            else{
                nextDateLabel.setText(nextDatePrefix + " " + Reminder.getFormattedFireDate(this, reminderSetting, false));
            }
            saveButton.setText(getString(R.string.reminder_save));
        }
    }

    /**
     * Inverse of the interval switch in onCreate: maps the highlighted button's id back to its
     * interval code. Returns -1 when no button is selected or its id is not one of the six
     * frequency buttons.
     */
    private int selectedFrequencyCode(){
        int frequencyCode = -1;

        if(this.selectedFrequencyButton != null){
            if(this.selectedFrequencyButton.getId() == R.id.button1week){
                frequencyCode = 5;
            }
            else if(this.selectedFrequencyButton.getId() == R.id.button2weeks){
                frequencyCode = 6;
            }
            else if(this.selectedFrequencyButton.getId() == R.id.button1month){
                frequencyCode = 1;
            }
            else if(this.selectedFrequencyButton.getId() == R.id.button3months){
                frequencyCode = 2;
            }
            else if(this.selectedFrequencyButton.getId() == R.id.button6months){
                frequencyCode = 3;
            }
            else if(this.selectedFrequencyButton.getId() == R.id.button1year){
                frequencyCode = 4;
            }
        }
        return frequencyCode;
    }

    /**
     * Handler for the save button. In the "reminders off" state it only opens settings. Otherwise
     * it fills in the owner, message, state, type and interval, computes the next fire date from
     * them and stores the reminder. The activity finishes in both cases.
     */
    public void save(View view) {
        if(Reminder.areRemindersEnabled() || !calendarPermissionGranted) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        else {
            // A patient id of -1 with the mole's ssid as wound id sends
            // ReminderNotification.onReceive down its mole-specific branch when the ssid is
            // positive.
            reminderSetting.setPatientId(-1);
            reminderSetting.setWoundId(SessionState.getMole(this).getSsid());
            // Only a reminder that was never sent and has no message gets one, the current ISO
            // timestamp; an existing message is kept.
            if(!reminderSetting.isSent() && (reminderSetting.getMessage() == null || reminderSetting.getMessage().equals(""))) {
                reminderSetting.setMessage(DateFormatter.isoTimestamp(0));
            }
            reminderSetting.setSent(reminderSwitch.isChecked());
            reminderSetting.setReminderType(1);
            // Set to -1 when no frequency button is highlighted.
            reminderSetting.setIntervalType(selectedFrequencyCode());
            reminderSetting.setFireTime(reminderSetting.getFireTime());
            reminderSetting.setLastUpdated(reminderSetting.getLastUpdated());
            // Must run last, because the next fire date is computed from the interval and the
            // other fields set just above.
            reminderSetting.setFireDate(Reminder.computeNextFireDate(this, reminderSetting, -1));

            reminderStore.addReminder(reminderSetting);
        }
        finish();
    }

    /**
     * Handler for the frequency buttons, ignored while the layout is disabled (switch off). It
     * resets the previous button to the empty teal style, highlights the tapped one, stores its
     * interval code in reminderSetting and previews the resulting next date. A null or non-Button
     * view only clears the previous highlight and leaves selectedFrequencyButton unchanged.
     */
    public void setFrequency(View view) {
        if(reminderLayout.isEnabled()) {
            if (selectedFrequencyButton != null) {
                selectedFrequencyButton.setBackgroundResource(R.drawable.circle_empty);
                selectedFrequencyButton.setTextColor(ContextCompat.getColor(this, R.color.teal));
            }
            if (view instanceof Button) {
                ((Button) view).setBackgroundResource(R.drawable.circle);
                ((Button) view).setTextColor(Color.WHITE);
                selectedFrequencyButton = (Button) view;
                reminderSetting.setIntervalType(selectedFrequencyCode());
                nextDateLabel.setText(nextDatePrefix + " " + Reminder.getFormattedFireDate(this, reminderSetting, true));
            }
        }
    }

    /**
     * Switch listener, also called once from onCreate to sync the views. Turning the switch on
     * enables the frequency layout at full opacity and leaves the switch's own enabled state
     * untouched. Turning it off disables the layout and dims it to 40 percent. It then also
     * disables the switch itself unless reminders are not turned off and calendar permission is
     * granted, so the user cannot switch it back on in that state.
     */
    public void switchButton(View view) {
        if(reminderSwitch.isChecked()){
            reminderLayout.setEnabled(true);
            reminderLayout.setAlpha(1.0f);
        }
        else
        {
            reminderLayout.setEnabled(false);
            reminderLayout.setAlpha(0.4f);
            if(!Reminder.areRemindersEnabled() && calendarPermissionGranted) {
                reminderSwitch.setEnabled(true);
            }
            else{
                reminderSwitch.setEnabled(false);
            }
        }
    }
}
