/*
 * Fills a record row's image thumbnails, doctor line, date, status and diagnosis name from a
 * checkup's stored images and its last diagnosis. Taps on these views lead to the image viewer or
 * the previous-diagnoses screen. A second path sets up a screen's consultation button from one
 * diagnosis's status, leading to the find-a-specialist web page or the lab-report viewer. Both
 * paths read data through repository singletons obtained from the activity. Each passes the chosen
 * image or diagnosis to the next screen through SessionState before starting it. All methods are
 * static and the class keeps no state of its own.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import java.util.List;

/**
 * Helper class to display reviewed diagnosis properly over normal or swipe Diagnosis views.
 */
public class DiagnosisViewHelper {

    /**
     * Apply diagnosis settings to holder's views.
     *
     * @param activity Activity invoking that view
     * @param holder Views holder
     * @param checkup Checkup which contains diagnosis
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void bindDiagnosisSection(final Activity activity, ListItemAdapter.SwipeActionViews holder,
                                            final Checkup checkup) {
        // Touches that no child view handles reach this listener and are swallowed, so the row
        // itself gives no press or click response. The image strip and diagnosis section keep
        // their own click listeners.
        holder.contentLayout.setOnTouchListener((v, event) -> consumeTouch(v, event));

        ImageRepository imageDatabaseHandler = ImageRepository.getInstance(activity);

        // At most two images are fetched, and the loop below fills exactly this many indicator
        // slots, so holder.indicatorIcons needs at least two entries.
        int imagesAmount = 2;
        final List<Answer> images = imageDatabaseHandler
                .getImagesByMoleIdWithLimit(checkup.getMoleId(),
                        imagesAmount);

        // Each thumbnail is a square half the width left after one menu padding and two text
        // margins. For a 1080 px screen with 40 px padding and 16 px margins: (1080 - 40 - 32) / 2
        // = 504 px.
        final int thumbnailSize = (activity.getResources().
                getDisplayMetrics().widthPixels - activity.getResources().
                getDimensionPixelOffset(R.dimen.padding_menu_drawable) -
                activity.getResources().
                        getDimensionPixelOffset(R.dimen.text_margin) * 2) / 2;

        for (int i = 0; i < imagesAmount; i++) {
            // Slots without a matching image are set to null, so a slot never keeps a bitmap from
            // an earlier bind.
            if (images.size() > i) {
                Bitmap image = BitmapUtils.loadImageBitmap(activity, images.get(i));
                holder.indicatorIcons[i].setImageBitmap(image);
            } else {
                holder.indicatorIcons[i].setImageBitmap(null);
            }

            // Both slots are sized even when empty, so the row layout stays the same whatever the
            // number of images.
            holder.indicatorIcons[i].getLayoutParams().width = thumbnailSize;
            holder.indicatorIcons[i].getLayoutParams().height = thumbnailSize;
        }
        // The listener is attached only when there is an image, because openImage reads the first
        // element of the list.
        if (!images.isEmpty()) {
            holder.contentLayout.findViewById(R.id.list_images)
                    .setOnClickListener(v -> openImage(activity, images, v));
        }

        View diagnosisLayout = holder.contentLayout.findViewById(R.id.list_diagnosis);

        DiagnosisRepository diagnosisDatabaseHandler =
                DiagnosisRepository.getInstance(activity);

        final Diagnosis lastDiagnosis =
                diagnosisDatabaseHandler.getLastDiagnosisForCheckup(checkup.getId());

        // With no diagnosis for the checkup, the doctor, date, status and note views are left as
        // they already are.
        if (lastDiagnosis != null) {
            String diagnosedBy =
                    String.format("%s %s", activity.getString(R.string.submitted_to),
                            lastDiagnosis.resolveDoctorName(activity));
            holder.secondaryText.setText(diagnosedBy);

            String date = lastDiagnosis.getEffectiveDate(activity);
            date = String.format("%s %s", activity.getString(R.string.submission_date),
                    DateFormatter.formatLocalDate(date));
            holder.tertiaryText.setText(date);

            // A status id of -1 counts as not yet reviewed. It gets the pending label, and its
            // icon, note, badge and arrow are hidden, with no click listener on the diagnosis
            // section.
            if (lastDiagnosis.getStatusId() != -1) {
                String status = lastDiagnosis.getStatusLabel(activity);

                // An empty status label hides both the status icon and the text, rather than
                // showing an icon with no caption.
                if (!status.isEmpty()) {
                    int icon = lastDiagnosis.getDiagnosisIconRes();

                    holder.thumbnailView.setImageResource(icon);
                    holder.statusText.setText(status);
                } else {
                    holder.thumbnailView.setVisibility(View.GONE);
                    holder.statusText.setVisibility(View.GONE);
                }

                String diagnosisName = lastDiagnosis.getPrimaryDiagnosisName();

                // A null name and an empty name both hide the note and its badge.
                if (diagnosisName == null || diagnosisName.isEmpty()) {
                    holder.noteText.setVisibility(View.GONE);
                    holder.badgeIcon.setVisibility(View.GONE);
                } else {
                    holder.noteText.setText(diagnosisName);
                }

                // Only diagnoses with a status id other than -1 open the previous-diagnoses
                // screen.
                diagnosisLayout.setOnClickListener(
                    v -> openPreviousDiagnoses(activity, checkup, lastDiagnosis, v));
            } else {
                holder.statusText.setText(R.string.pending_doctor_review);
                holder.thumbnailView.setVisibility(View.GONE);
                holder.noteText.setVisibility(View.GONE);
                holder.badgeIcon.setVisibility(View.GONE);
                holder.contentLayout.findViewById(R.id.arrow).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first loaded image in SessionState before starting the image viewer, whichever
     * part of list_images was tapped.
     */
    private static void openImage(Activity activity, List<Answer> images, View v) {
        Intent intent = new Intent(activity, ImageViewActivity.class);
        SessionState.setImage(activity, images.get(0));
        activity.startActivity(intent);
    }

    /**
     * Reports a test-result view with the RECORDS source, then puts the diagnosis in SessionState
     * before the previous-diagnoses activity starts.
     */
    private static void openPreviousDiagnoses(Activity activity, Checkup checkup,
                                              Diagnosis diagnosis, View v) {
        MarketingEvents.reportTestResultView(activity, checkup, diagnosis,
                MarketingEvents.RECORDS);

        SessionState.setDiagnosis(activity, diagnosis);
        Intent previousDiagnosesIntent = new Intent(activity, PreviousDiagnosesActivity.class);
        activity.startActivity(previousDiagnosesIntent);
    }

    /**
     * Casts to BaseActivity to open the specialist-search URL in its web view.
     * showFindSpecialistButton attaches this only after checking the activity type.
     */
    private static void openFindSpecialist(Activity activity, View v) {
        ((BaseActivity) activity).showWebView(activity.getString(R.string.url_find_a_specialist),
                false);
    }

    /**
     * Adapts dialog dismissal to the (dialog, id) signature of a dialog button listener.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Adapts the lab-result viewer below to a click-listener signature.
     */
    private static void openDtTestResult(Activity activity, Diagnosis diagnosis, View v) {
        viewDermtechResult(activity, diagnosis);
    }

    /**
     * Returns true for every event, marking each touch that reaches it as consumed.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * The button is made visible and relabelled for any activity. It gets a click listener only on
     * a BaseActivity, because openFindSpecialist casts to that type.
     */
    private static void showFindSpecialistButton(Activity activity, Button callButton) {
        callButton.setVisibility(View.VISIBLE);
        callButton.setText(R.string.find_a_specialist);

        if (!(activity instanceof BaseActivity)) {
            return;
        }

        callButton.setOnClickListener(v -> openFindSpecialist(activity, v));
    }

    /**
     * Display a test result error dialog.
     *
     * @param activity Activity instance
     */
    public static void showErrorDialog(Activity activity) {
        // Builds a styled dialog with a title, a message and one OK button whose only action is
        // dismissing it.
        AlertDialog.Builder errorDialogBuilder =
                new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
        errorDialogBuilder.setTitle(R.string.error);
        errorDialogBuilder
                .setMessage(R.string.error_view_test_result);
        errorDialogBuilder
                .setPositiveButton(R.string.ok,
                        (dialog, id) -> dismissDialog(dialog, id));

        AlertDialog errorDialog = errorDialogBuilder.create();
        errorDialog.show();
    }

    /**
     * Updates the consultation buttons of the screen according to the diagnosis status.
     *
     * @param activity Activity which invoked that call.
     * @param diagnosis Diagnosis to perform update against.
     */
    static void updateConsultationButton(Activity activity, Diagnosis diagnosis) {

        // Returns without changes when there is no activity or the application-level check returns
        // false.
        if (activity == null || !WelleLorApplication.isDermTech()) {
            return;
        }

        // Without a diagnosis the status stays -1, which falls through to the last branch and
        // hides the bottom toolbar.
        int status = -1;

        if (diagnosis != null) {
            status = diagnosis.getStatusId();
        }

        Button callButton = activity.findViewById(R.id.button_start_consultation);

        // Branches are tried in order. Status 2 shows the specialist button. A display status
        // equal to the result-available string turns the main button into the result viewer and
        // adds the specialist action on the secondary button. Status 1 outside the promo window
        // disables retaking. Any status other than 1 hides the bottom toolbar. Status 1 inside the
        // promo window leaves the buttons as laid out.
        if (status == 2) {
            DiagnosisViewHelper.showFindSpecialistButton(activity, callButton);
        } else if (diagnosis != null && diagnosis.getDisplayStatus(activity).equals(
                activity.getString(R.string.dermtech_result_available))) {

            callButton.setText(R.string.view_dermtech_test_result);
            callButton.setOnClickListener(v -> openDtTestResult(activity, diagnosis, v));

            Button specialistButton = activity.findViewById(R.id.button_secondary);
            DiagnosisViewHelper.showFindSpecialistButton(activity, specialistButton);

        } else if (status == 1
            && !DateFormatter.isInPromoWindow(diagnosis)) {
            // The retake button stays visible but disabled, with a note shown alongside it.
            activity.findViewById(R.id.text_retake_not_available).setVisibility(View.VISIBLE);

            callButton.setText(R.string.retake_images);
            callButton.setEnabled(false);
            int color = activity.getResources().getColor(R.color.app_color_secondary_disabled);
            // mutate() keeps the filter off other buttons sharing the same background state. SRC_IN
            // tints the background's pixels with the disabled colour, keeping their alpha.
            callButton.getBackground().mutate()
                .setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        } else if (status != 1) {
            activity.findViewById(R.id.toolbar_bottom).setVisibility(View.GONE);
        }
    }

    /**
     * Open a DermTech test result.
     *
     * @param activity calling activity instance
     * @param diagnosis diagnosis result holder which contains lab report url.
     */
    public static void viewDermtechResult(Activity activity, Diagnosis diagnosis) {

        // A null activity returns silently. The diagnosis is dereferenced without a check, so
        // callers must pass a non-null one.
        if (activity == null) {
            return;
        }

        CheckupDatabaseHandler checkupDbHandler =
                CheckupDatabaseHandler.getInstance(activity);

        // The view event is reported before the URL check, so it is sent even when the error
        // dialog is shown instead.
        MarketingEvents.reportTestResultView(activity,
                checkupDbHandler.getCheckup(diagnosis.getCheckupId()), diagnosis,
                MarketingEvents.RECORDS);

        // A null URL and an empty URL both lead to the error dialog. Otherwise a ShareFileTask is
        // started with the report URL.
        if (diagnosis.getLabReportUrl() != null && !diagnosis.getLabReportUrl().isEmpty()) {
            ShareFileTask task =
                    new ShareFileTask(activity, diagnosis, diagnosis.getLabReportUrl() , true);
            task.execute();

            // The screen is tagged only on the path where a report task was started.
            UxCamTracker.tagScreen(activity, "View DT Test Result", "Records");
        } else {
            DiagnosisViewHelper.showErrorDialog(activity);
        }
    }
}
