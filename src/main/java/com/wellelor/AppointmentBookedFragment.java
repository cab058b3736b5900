/*
 * Hosts the appointment booking page in a PasswordPolicyFragment set to APPOINTMENT mode and
 * reacts to the messages that page sends. A booking success message closes the fragment. A booking
 * info message whose data allows image upload closes the fragment and opens a non-cancelable
 * dialog with the slot's time and date. In that dialog, yes starts the condition flow for the
 * booked time slot and no just closes. bookedDialog is shared by the show and dismiss paths, and
 * dismiss() closes it as well as the fragment.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import org.json.JSONObject;

public class AppointmentBookedFragment extends PasswordPolicyFragment {
    /**
     * Set only while the booked dialog is showing; dismiss() closes and clears it.
     */
    private AlertDialog bookedDialog;

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
        activity = getActivity();
    }

    public AppointmentBookedFragment() {
        // Set in the constructor, so the mode is already in place before onCreate runs.
        mode = PasswordMode.APPOINTMENT;
    }

    /**
     * Dismisses on a booking success message and, after booking info that allows image upload,
     * offers the follow-up dialog.
     */
    @Override
    protected void handleJsMessage(JSONObject message) {
        String messageType = message.optString(activity.getString(R.string.type));
        JSONObject messageData = message.optJSONObject(activity.getString(R.string.data));
        // A missing data object becomes an empty one, so the optBoolean check below yields false
        // and no dialog appears.
        if (messageData == null)
            messageData = new JSONObject();
        final JSONObject data = messageData;
        if (messageType.equals(getString(R.string.book_appointment_success)))
            activity.runOnUiThread(this::dismiss);
        else if (messageType.equals(getString(R.string.book_appointment_info))) {
            if (data.optBoolean(activity.getString(R.string.allow_image_upload_with_appointments), false)) {
                // The dialog is built on the UI thread, as view work requires.
                activity.runOnUiThread(() -> showBookedDialogFromData(data));
            }
        }
    }

    /**
     * Builds and shows the post-booking confirmation dialog when image upload follow-up is allowed.
     */
    private void showBookedDialog(final JSONObject data) {
        // Closes any earlier dialog and the fragment itself before the new dialog is built.
        dismiss();
        if (!(activity instanceof BaseActivity))
            return;
        String startsAt = data.optString(activity.getString(R.string.starts_at));
        // optInt gives 0 when the slot id is missing; this is the value the yes button passes on.
        int mTimeSlotId = data.optInt(activity.getString(R.string.time_slot_id));
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_appointment_booked, null);
        TextView dateTextView = dialogView.findViewById(R.id.date_text);
        // Shows the formatted time first, then the styled local date, joined by " - ".
        dateTextView.setText(String.format("%s - %s", DateFormatter.formatTime(startsAt),
            DateFormatter.formatLocalDateStyled(startsAt, 0)));
        dialogView.findViewById(R.id.button_yes).setOnClickListener(view -> onYesClicked(mTimeSlotId, view));
        TextView noButton = (TextView) dialogView.findViewById(R.id.button_no);
        noButton.setOnClickListener(view -> onNoClicked(view));
        ThemeHelper.applyAppTheme(activity, dialogView);
        ThemeHelper.setOutlinedStyle(activity, noButton);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        // dismiss() above has just cleared bookedDialog, so each call that gets this far creates
        // and shows a fresh dialog.
        if (bookedDialog == null) {
            bookedDialog = dialogBuilder.create();
            bookedDialog.show();
        }
    }

    /**
     * Continues to the follow-up photo/condition flow for the booked slot.
     */
    private void onYesClicked(int timeSlotId, View view) {
        dismiss();
        // The dialog and fragment are closed before the condition flow opens for the booked slot.
        ActivityNavigator.startConditionFlow(activity, timeSlotId);
    }

    /**
     * Closes the booked dialog without scheduling additional upload/action steps.
     */
    private void onNoClicked(View view) {
        dismiss();
    }

    /**
     * Shows the booked dialog for the given payload.
     */
    private void showBookedDialogFromData(final JSONObject data) {
        showBookedDialog(data);
    }

    @Override
    protected void setupCancelButton() {
        // Toolbar setup takes the place of the superclass's cancel button setup.
        setupToolbar();
    }

    @Override
    public void dismiss() {
        // The null check lets dismiss() run more than once, as happens when showBookedDialog and
        // then a button each call it.
        if (bookedDialog != null) {
            bookedDialog.dismiss();
            bookedDialog = null;
        }
        super.dismiss();
    }
}
