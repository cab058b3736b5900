/*
 * Static helpers that build intents, choose target screens by build variant, show confirmation,
 * payment and permission dialogs, and lay out spot thumbnails. Intents that continue a visit carry
 * a time slot id, which getTimeSlotId reads from the current activity's intent and
 * addTimeSlotExtra or putTimeSlotExtra copies onward. openDashboard can set a success extra that
 * showSubmittedDialog later reads to offer a new condition. Payment and confirm dialogs route
 * their positive button through wrappers that disable both the dialog button and an outside
 * confirm view before calling the caller's listener, so a second tap passes the enabled check no
 * more. Location checks gate the map and submission screens.
 */
package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * Helpers for building intents, showing dialogs and starting activities
 * around spots, images and case submissions.
 */
public class ActivityNavigator {

    /** @return a new Intent for a condition (new picture) of a mole */
    static Intent newSpotIntent(Context context, MoleBase mole) {
        // The camera class is chosen by CameraXActivity.getCameraActivityClass().
        return newSpotIntentFor(context, mole, CameraXActivity.getCameraActivityClass());
    }

    /** @return a new Intent for a condition (new picture) of a mole with custom output class */
    static Intent newSpotIntentFor(Context context, MoleBase mole, Class<?> cls) {

        // The extras carry the spot's ssid, uuid and type under resource-string keys, so the
        // receiving activity must read them with the same string resources.
        Intent intent = new Intent(context, cls);
        intent.putExtra(context.getString(R.string.mole_id), mole.getSsid());
        intent.putExtra(context.getString(R.string.mole_uuid), mole.getUuid());
        intent.putExtra(context.getString(R.string.intent_spot_type), mole.getMoleType());
        // Forwards the current activity's time slot, if it has one, so the camera screen stays
        // tied to the same visit.
        addTimeSlotExtra(context, intent);
        return intent;
    }

    public static int getTimeSlotId(Context context) {
        // Only skin-app builds started from an Activity have a time slot; every other case, like a
        // missing intent or a missing extra, yields -1.
        if (!(context instanceof Activity) || !WelleLorApplication.isSkinApp()) {
            return -1;
        }
        Intent intent = ((Activity) context).getIntent();
        if (intent == null) {
            return -1;
        }
        return intent.getIntExtra(context.getString(R.string.time_slot_id), -1);
    }

    /** @return a new Intent for patient information */
    static Intent newPatientInfoIntent(Context context) {
        // DermTech builds get their own patient screen; every other build uses the shared one, and
        // both receive the same parent flag.
        Class<?> activityClass = WelleLorApplication.isDermTech()
                ? DermTechAccountPatientInformationActivity.class
                : PatientInformationActivity.class;
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(context.getString(R.string.intent_parent_class_patient), true);
        return intent;
    }

    public static boolean hasLocationPermission(Context context) {
        int permissionCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        // Either coarse or fine location is enough to count as having access.
        return permissionCoarse == PackageManager.PERMISSION_GRANTED || permissionFine == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNumericCode(String code) {
        // The limit of 2 keeps everything after the first space as the description. For example,
        // "123 Mole check" gives num "123" and a non-blank description, so the result is true.
        // "12a check" fails the digit pattern, and "123" with no space has only an empty
        // description, so both return false.
        String[] arr = code.split(" ", 2);
        String num = arr[0];
        String desc = "";
        if (arr.length > 1) {
            desc = arr[1];
        }
        return num.matches("[0-9]+") && !StringUtils.isBlank(desc);
    }

    // A case is allowed to contain a photo if the photo is taken before or at the same time
    // when case is created
    private static boolean matchesImageDate(Diagnosis c, Answer a) {
        // A photo without a caption date is always accepted for the case.
        if (a.getCaption() == null) {
            return true;
        }
        return DateFormatter.isOnOrAfter(c.getCreationDate(), a.getCaption());
    }

    static boolean hasExpiredDates(Answer imagePair) {
        if (imagePair == null) {
            return false;
        }
        // Either the caption date or the last-modified date is enough to return true; a null pair
        // returns false.
        return isOlderThanLimit(imagePair.getCaption()) || isOlderThanLimit(imagePair.getLastModified());
    }

    static boolean isOlderThanLimit(String date) {
        if (date == null) {
            return false;
        }
        Calendar threshold = Calendar.getInstance();
        // DermTech builds use a 10-day window and the others use 7 days.
        int maxAge = WelleLorApplication.isDermTech() ? 10 : 7;
        threshold.add(Calendar.DATE, -1 * maxAge);
        Calendar c = DateFormatter.parseIsoCalendar(date);
        // Returns true when the parsed date falls after the point maxAge days before now. In a
        // 7-day build, a caption from two days ago returns true and one from ten days ago returns
        // false; a null date returns false before any parsing.
        return threshold.before(c);
    }

    private static void launchForResultOnClick(Activity context, Intent intent, int requestCode, DialogInterface dialog, int id) {
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Shown when the user declines the location explanation; the target activity is still opened
     * only when flag is set, with RESULT_CANCELED placed in its result extra so it can tell the
     * permission was refused.
     */
    private static void showLocationErrorAndLaunch(Activity context, boolean flag, Intent intent, int requestCode, DialogInterface dialog, int id) {
        String message = context.getString(R.string.error_location);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        if (flag) {
            intent.putExtra(context.getString(R.string.result), Activity.RESULT_CANCELED);
            context.startActivityForResult(intent, requestCode);
        }
    }

    private static void hideProgressBar(final Activity context) {
        View progressBar = context.findViewById(R.id.progressBar);
        HttpRequest.setProgressVisible(progressBar, false);
    }

    /**
     * Called from the background task in showThumbnailRow, starting at index 4. Each posted task
     * loads its own bitmap and adds it, because views may only be changed on the UI thread.
     */
    private static void addRemainingThumbnails(int i, final List<Answer> images, final Activity context, final Flow flow,
                                               final ConstraintLayout listLayout, final int viewSize) {
        for (; i < images.size(); ++i) {
            final Answer image = images.get(i);
            context.runOnUiThread(() -> addThumbnail(context, image, flow, listLayout, viewSize));
        }
        // Posted after all thumbnail tasks, so the progress bar hides once every queued thumbnail
        // has been added.
        context.runOnUiThread(() -> hideProgressBar(context));
    }

    private static void addThumbnail(final Activity context, Answer image, final Flow flow,
                                     final ConstraintLayout listLayout, final int viewSize) {
        Bitmap bmp = BitmapUtils.loadImageBitmap(context, image);
        addImageView(context, bmp, flow, listLayout, viewSize);
    }

    private static void openDashboardFromError(BaseActivity context, DialogInterface dialog, int id) {
        openDashboard(context, false);
    }

    /**
     * Acts only while both the dialog button and the outside confirm view are still enabled, then
     * disables both before dismissing. A second tap therefore does nothing. The caller's listener
     * is always told BUTTON_POSITIVE, whichever button was pressed.
     */
    private static void confirmOnceClick(final View confirmButton, final DialogInterface.OnClickListener onClickListener, final DialogInterface
            dialog, int which) {
        Button btn = ((AlertDialog) dialog).getButton(which);
        if (confirmButton != null && btn.isEnabled() && confirmButton.isEnabled()) {
            confirmButton.setEnabled(false);
            btn.setEnabled(false);
            dialog.dismiss();
            onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }
    }

    private static void openDashboardOnClick(Activity context, DialogInterface dialog, int id) {
        openDashboard(context, false);
    }

    private static void confirmPaymentClick(final View confirmButton, final DialogInterface.OnClickListener onClickListener, final DialogInterface
                                                dialog, int which) {
        Button btn = ((AlertDialog) dialog).getButton(which);
        // Same single-fire guard as confirmOnceClick, but it also tolerates a missing dialog
        // button and passes the real button id through to the listener.
        if (btn != null && confirmButton != null && btn.isEnabled() && confirmButton.isEnabled()) {
            confirmButton.setEnabled(false);
            btn.setEnabled(false);
            dialog.dismiss();
            onClickListener.onClick(dialog, which);
        }
    }

    private static void hideTitleDivider(Activity context, DialogInterface dialogInterface) {
        // The divider is looked up by its framework resource name, and it is hidden only if the
        // dialog actually contains it.
        int titleDividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = ((AlertDialog) dialogInterface).findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Opens this app's system settings page so the user can grant location by hand. It uses
     * request code 2, the same code requestLocationPermission uses for the runtime prompt.
     */
    private static void openAppSettings(Activity context, DialogInterface dlg, int i) {
        UxCamTracker.allowShortBreak(context, true);
        final Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        settingsIntent.setData(uri);
        context.startActivityForResult(settingsIntent, 2);
    }

    private static void startBodyMapOnClick(Activity context, DialogInterface dialog, int which) {
        startNewCondition(context);
    }

    static void openDashboard(Context context, boolean success) {
        // DermTech and skin-app builds return to the patient dashboard; other builds go to the
        // wound list class.
        Intent intent = WelleLorApplication.isDermTechOrSkinApp() ?
                new Intent(context, PatientDashboardActivity.class) :
                new Intent(context, WoundListActivity.getListClass());
        // CLEAR_TOP removes the activities stacked above an existing dashboard instead of piling
        // up another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (success) {
            // showSubmittedDialog reads this exact key on the dashboard to show the case-submitted
            // popup.
            intent.putExtra("success extra", true);
        }
        context.startActivity(intent);
    }

    /**
     * Fill in the holder with a list of thumbnails for a given spot.
     */
    public static void showThumbnailRow(Activity context, MoleBase mole, List<Answer> images, View holder) {

        // A null argument or an empty image list leaves the holder untouched.
        if (context == null || mole == null || images == null || images.size() == 0 || holder == null) {
            return;
        }

        View listLayoutScroller = holder.findViewById(R.id.scroll_view);
        final ConstraintLayout listLayout = holder.findViewById(R.id.list_images);
        if (listLayoutScroller == null || listLayout == null) {
            return;
        }
        // Clears thumbnails from an earlier call, because the holder may be reused, for example by
        // a recycled list row.
        listLayout.removeAllViews();

        // show body map icon followed by recent images for this spot
        final int mWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int margin = context.getResources().getDimensionPixelOffset(R.dimen.text_margin);
        final int bodyMapWidth = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_size);
        final int viewHeight = context.getResources().getDimensionPixelOffset(R.dimen.records_header_size);

        // clamp the number of images used to size the thumbnails
        int items = images.size();
        if (items < 2) {
            items = 2;
        }
        if (items > 4) {
            items = 4;
        }
        // The item count is clamped to 2..4 and one extra slot is kept for the body map icon. For
        // example, on a 1080-pixel-wide screen with three images, 1080/4 = 270, so each thumbnail
        // is 270 minus twice the margin, unless the header height is smaller. With four or more
        // images the scroller gets an extra two margins of height; otherwise it is exactly one
        // thumbnail tall.
        final int viewSize = Math.min(viewHeight, mWidth / (items + 1)) - 2 * margin;

        // Flow will wrap rows based on width
        int horizontalHeight = items + 1 <= 4 ? viewSize : viewSize + 2 * margin;
        // force the list height to make sure no next row is shown
        listLayoutScroller.getLayoutParams().height = horizontalHeight;
        // Flow only positions views that are children of the same ConstraintLayout and that have
        // ids. This is why every thumbnail gets a generated id and is added to both listLayout and
        // flow.
        final Flow flow = new Flow(context);
        flow.setId(View.generateViewId());
        flow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        flow.setWrapMode(Flow.WRAP_ALIGNED);
        flow.setHorizontalStyle(Flow.CHAIN_PACKED);
        flow.setHorizontalBias(0);
        flow.setVerticalGap(margin);
        flow.setHorizontalGap(margin);

        listLayout.addView(flow);

        // The first tile is the body map marker for the spot, sized by thumbnail_size and not by
        // viewSize.
        Bitmap bmo = BodyMapGeometry.buildMarkerBitmap(context, mole, bodyMapWidth, bodyMapWidth, 1f);
        addImageView(context, bmo, flow, listLayout, viewSize);

        // The first four images are loaded synchronously on the caller's thread so the visible row
        // appears at once.
        int imgItems = Math.min(images.size(), 4);
        for (int i = 0; i < imgItems; ++i) {

            final Answer image = images.get(i);
            Bitmap bmp = BitmapUtils.loadImageBitmap(context, image);
            addImageView(context, bmp, flow, listLayout, viewSize);
        }

        // rest of the images are populated in background thread
        if (images.size() <= 4) {
            return;
        }

        // The progress bar stays visible until addRemainingThumbnails posts hideProgressBar after
        // the last queued thumbnail.
        View progressBar = context.findViewById(R.id.progressBar);
        HttpRequest.setProgressVisible(progressBar, true);
        // The lambda captures the same flow and layout, so later thumbnails join this row. A new
        // call to showThumbnailRow clears the layout while those tasks may still be pending.
        ThemeHelper.runInBackground(context, () -> addRemainingThumbnails(4, images, context, flow, listLayout, viewSize));
    }

    /**
     * Fill in the holder with details for a given spot and diagnosis.
     */
    public static void showRecordImages(Activity context, final int diagId, final View recordView) {

        if (context == null || diagId <= 0) {
            return;
        }

        // Resolves diagnosis, then checkup, then spot, then images. A missing link leaves a null
        // that makes populateSpotImages return without drawing.
        Diagnosis diagnosis = DiagnosisRepository.getInstance(context).getDiagnosisById(diagId);

        Checkup c = null;
        if (diagnosis != null) {
            c = CheckupDatabaseHandler.getInstance(context).getCheckup(diagnosis.getCheckupId());
        }

        Mole spot = null;
        List<Answer> imagePairs = null;
        if (c != null) {
            spot = MoleRepository.getInstance(context).getMoleBySsid(c.getMoleId());
        }

        if (spot != null) {
            imagePairs = ImageRepository.getInstance(context).getAllImagesForMole(spot);
        }

        populateSpotImages(context, spot, imagePairs, recordView, true);
    }

    /**
     * Fill in the holder with details for a given spot and images.
     */
    public static void showSpotThumbnails(Activity context, MoleBase mole, List<Answer> imagePairs, View recordView) {
        populateSpotImages(context, mole, imagePairs, recordView, true);
    }

    public static void populateSpotImages(Activity context, MoleBase mole, List<Answer> imagePairs, View recordView, boolean thumbnails) {

        // The same null and empty guards as showThumbnailRow apply, so the three image views are
        // only touched when there is at least one image pair.
        if (context == null || mole == null || imagePairs == null || imagePairs.size() == 0 || recordView == null) {
            return;
        }

        // get thumbnail size based on display size
        ImageView spotView = recordView.findViewById(R.id.spotOnBodyImageView);
        ImageView oneXView = recordView.findViewById(R.id.oneXImageView);
        ImageView twoXView = recordView.findViewById(R.id.twoXImageView);
        int mWidth;
        int mHeight;
        float scale;
        // Thumbnail mode draws a square body map at scale 1. Full mode uses the body map width and
        // header height, and scales by screen width over that width, for example 1080 / 360 = 3.0.
        if (thumbnails) {
            mWidth = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_size);
            mHeight = context.getResources().getDimensionPixelOffset(R.dimen.thumbnail_size);
            scale = 1f;
        } else {

            mWidth = context.getResources().getDimensionPixelOffset(R.dimen.bodymap_width);
            mHeight = context.getResources().getDimensionPixelOffset(R.dimen.records_header_size);
            scale = context.getResources().getDisplayMetrics().widthPixels * 1f / mWidth;
        }
        Bitmap bodyBitmap = BodyMapGeometry.buildMarkerBitmap(context, mole, mWidth, mHeight, scale);
        spotView.setImageBitmap(bodyBitmap);

        int len = imagePairs.size();

        Bitmap[] bitmaps = new Bitmap[len];
        // Every pair's bitmap is loaded, but only indices 0 and 1 are shown below.
        for (int i = 0; i < imagePairs.size(); ++i) {

            final Answer imagePair = imagePairs.get(i);
            bitmaps[i] = BitmapUtils.loadImageBitmap(context, imagePair);
        }

        if (len >= 1) {

            oneXView.setImageBitmap(bitmaps[0]);

            if (len > 1) {

                twoXView.setImageBitmap(bitmaps[1]);
            } else {

                // With a single image, the second view's background is removed.
                twoXView.setBackground(null);
            }
        }
    }

    static void showPaymentDialog(final Activity context, final DialogInterface.OnClickListener clickListener, final DialogInterface
            .OnClickListener clickCancelListener, final View confirmButton, float price, CaseSubmission policyRef) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        final String question;
        final String button;
        // Underage patients in DermTech or skin-app builds get only an OK button, which opens the
        // dashboard; no payment listener is attached.
        if (isUnderMinAge(context)) {

            question = String.format(context.getString(R.string.error_age), context.getResources().getInteger(R.integer.min_age));
            button = context.getString(R.string.ok);
            builder.setMessage(question);
            builder.setPositiveButton(button, (dialog, id) -> openDashboardOnClick(context, dialog, id));
        } else {

            // A price of exactly 0 asks for a plain submission confirmation; any other price shows
            // a charge message with the formatted price.
            if (price == 0) {
                question = context.getString(R.string.confirm_submission);
                button = context.getString(R.string.submit);
            } else {
                String priceStr = CouponHelper.formatPrice(price);
                String full;
                // The bundle title is appended only when the submission, its bundle price and its
                // title are all present; otherwise the price alone is shown.
                if (policyRef == null || policyRef.getBundlePrice() == null || policyRef.getBundlePrice().getTitle() == null) {
                    full = priceStr;
                } else {
                    full = priceStr + " " + policyRef.getBundlePrice().getTitle();
                }
                question = String.format(context.getString(R.string.credit_card_charged), full);
                button = context.getString(R.string.pay_button);
            }

            builder.setMessage(question);
            // The cancel button uses the caller's listener directly; only the confirm path goes
            // through the single-fire guard.
            builder.setPositiveButton(button, (dialog, which) -> confirmPaymentClick(confirmButton, clickListener, dialog, which));
            builder.setNegativeButton(android.R.string.cancel, clickCancelListener);
        }

        Dialog dialog = builder.create();
        // The user must answer with a button, not by tapping outside the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(dialogInterface -> hideTitleDivider(context, dialogInterface));
        dialog.show();
    }

    static void showConfirmDialog(BaseActivity context, String question, String title, String positive,
                                  DialogInterface.OnClickListener clickListener, String negative,
                                  DialogInterface.OnClickListener clickCancelListener, View confirmButton) {
        if (context == null) return;
        // The age check comes first, so underage patients never see the caller's question; they
        // get an error dialog that returns to the dashboard.
        if (!isUnderMinAge(context)) {

            AlertDialog dialog = context.buildTwoButtonDialog(question, title, (dialogInterface, which)
                            -> confirmOnceClick(confirmButton, clickListener, dialogInterface, which),
                    clickCancelListener);
            // The labels are replaced on the dialog that buildTwoButtonDialog returned. The
            // negative label goes on the neutral button slot.
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setText(positive);
            dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).setText(negative);
        } else {

            context.buildClickDialog(String.format(context.getString(R.string.error_age), context.getResources().getInteger(R.integer.min_age)),
                    context.getString(R.string.error), (dialog, id) -> openDashboardFromError(context, dialog, id));
        }
    }

    static boolean isUnderMinAge(Context context) {
        // The age limit applies only to DermTech and skin-app builds. A missing patient profile
        // counts as not underage.
        boolean skinApp = WelleLorApplication.isDermTechOrSkinApp();
        boolean isTeen = false;
        if (skinApp) {
            UserProfile patientRef = SessionState.getPatient(context);
            if (patientRef != null && patientRef.getAge() < context.getResources().getInteger(R.integer.min_age)) {
                isTeen = true;
            }
        }
        return isTeen;
    }

    public static void showLocationPermissionDialog(Activity context) {
        // buildClickDialog exists only on BaseActivity, and nothing is shown when location is
        // already granted.
        if (!(context instanceof BaseActivity)) {
            return;
        }
        if (hasLocationPermission(context)) {
            return;
        }
        try {
            AlertDialog dialog = ((BaseActivity) context).buildClickDialog(context.getString(R.string.error_permission_location),
                    context.getString(R.string.error), (dialogInterface, which) -> openAppSettings(context, dialogInterface, which));
            dialog.setCanceledOnTouchOutside(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.reminder_settings_go);

        } catch (Exception e) {
            // A failure while building or relabeling the dialog is logged instead of being thrown
            // to the caller.
            AppLogger.logException(context, e, ActivityNavigator.class, "Location permission error",
                    "", AppLogger.ActionType.none, "", "");
        }
    }

    static void showSubmittedDialog(final Activity context) {
        // show popup in case of case submitted
        if (!(context instanceof BaseActivity)) {
            return;
        }
        if (WelleLorApplication.isDermTech()) {
            return;
        }
        // This key is set by openDashboard(context, true) after a submission.
        boolean isSubmission = context.getIntent().getBooleanExtra("success extra", false);
        if (isSubmission) {

            String title = context.getString(R.string.case_submitted_title);
            String message = context.getString(R.string.case_submitted_body);
            // Yes starts a new condition through startBodyMapOnClick; No only closes the dialog
            // through noOpClick.
            AlertDialog dialog = ((BaseActivity) context).buildTwoButtonDialog(message, title, (dialogInterface, which)
                            -> startBodyMapOnClick(context, dialogInterface, which),
                    (dialogInterface, which) -> noOpClick(dialogInterface, which));
            Button okButton = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            Button cancelButton = dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL);
            if (okButton != null && cancelButton != null) {
                okButton.setText(context.getString(R.string.yes));
                cancelButton.setText(context.getString(R.string.no));
            }
        }
    }

    static void startBodyMapSubmission(Context context, Intent intent) {
        // The same mode value is written both as the task and as the request code, so
        // BodyMapActivity can read either one.
        int mode = WelleLorApplication.isSkinApp() ? BodyMapActivity.TASK_SKIN_SUBMISSION : BodyMapActivity.TASK_SUBMISSION;
        intent.putExtra("task", mode);
        intent.putExtra("dermtech submission", true);
        intent.putExtra("requestCode", mode);
        context.startActivity(intent);
    }

    static void startNewCondition(Context context) {
        startConditionFlow(context, -1);
    }

    static void startConditionFlow(Context context, int moleId) {
        if (WelleLorApplication.isDermTech()) {
            return;
        }
        // Skin-app builds and doctors pick a condition first; every other role goes straight to a
        // body map submission.
        if (WelleLorApplication.isSkinApp() || LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {

            Intent intent = new Intent(context, ConditionSelectionActivity.class);
            // moleId is stored as the time slot id. putTimeSlotExtra ignores values of 0 or less,
            // so startNewCondition's -1 adds no extra.
            putTimeSlotExtra(context, intent, moleId);
            context.startActivity(intent);
        } else {
            startBodyMapSubmission(context, new Intent(context, BodyMapActivity.class));
        }
    }

    // Adds a square thumbnail of the given size to the layout and the flow
    private static void addImageView(Context context, Bitmap bmp, Flow flow, ViewGroup layout, final int viewSize) {
        final ImageView thumbnail = new ImageView(context);
        thumbnail.setId(View.generateViewId());
        thumbnail.setImageBitmap(bmp);
        // Square layout params of viewSize; Flow then arranges the views inside the row.
        thumbnail.setLayoutParams(new ViewGroup.LayoutParams(viewSize, viewSize));
        layout.addView(thumbnail);
        flow.addView(thumbnail);
    }

    /**
     * Used as the No handler of the case-submitted dialog, which only has to close.
     */
    private static void noOpClick(DialogInterface dialog, int which) {
    }

    /**
     * Forward time slot information to the next view.
     */
    public static void addTimeSlotExtra(Context context, Intent intent) {
        // Only an Activity has an incoming intent to copy from, and only skin-app builds use time
        // slots.
        if (!(context instanceof Activity) || intent == null) return;
        if (!WelleLorApplication.isSkinApp()) return;
        final int id = getTimeSlotId(context);
        // A missing extra gives -1 from getTimeSlotId, so nothing is forwarded.
        if (id <= 0) return;
        putTimeSlotExtra(context, intent, id);
    }

    public static void putTimeSlotExtra(Context context, Intent intent, final int timeSlotId) {
        // Zero or negative ids are never written, so a receiver can treat a missing extra as no
        // time slot.
        if (context == null || intent == null || timeSlotId <= 0) return;
        if (!WelleLorApplication.isSkinApp()) return;
        intent.putExtra(context.getString(R.string.time_slot_id), timeSlotId);
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean containsMatchingImage(CaseSubmission policyRef, HashSet<Diagnosis> cachedDiagnoses) {
        // Returns true as soon as one cached diagnosis matches. A clinic-wide submission matches
        // on the doctor's account id; otherwise it matches on the doctor's ssid. An empty set
        // returns false.
        for (Diagnosis diagnosis : cachedDiagnoses) {
            Doctor d = policyRef.getDoctor();
            int dID = d.getSsid();
            int aID = d.getAccountId();
            if ((policyRef.isClinicWideSubmission() && diagnosis.getAccountId() == aID) ||
                    (!policyRef.isClinicWideSubmission() && diagnosis.getDoctorId() == dID)) return true;
        }
        return false;
    }

    static boolean isReadyForSubmission(Context context, Mole spot, Diagnosis lastDiagnosis) {
        boolean valid = true;
        ImageRepository pairSchema = ImageRepository.getInstance(context);

        // do macro image checks
        boolean macroImageInvalid = false;

        // check dates of the last images
        Answer micro = pairSchema.getLastImageByMoleId(spot.getSsid(), SnapItem.ImageType.MICROIMAGE.ordinal());
        // The latest microscopic and clinical images of the spot are read by ordinal image type;
        // both are dereferenced below.
        Answer macro = pairSchema.getLastImageByMoleId(spot.getSsid(), SnapItem.ImageType.CLINICAL.ordinal());

        // any image within the date limit marks the spot as not ready
        if (valid && (ActivityNavigator.isOlderThanLimit(macro.getCaption()) || ActivityNavigator.isOlderThanLimit(micro.getCaption()))) {
            macroImageInvalid = true;
        }

        // strict check: case is only valid if last case was submitted after all images
        if (lastDiagnosis != null && matchesImageDate(lastDiagnosis, micro) && matchesImageDate(lastDiagnosis, macro)) {
            // When a previous diagnosis exists and both latest images are dated on or before its
            // creation, readiness depends only on its status not being -1. Otherwise the date
            // window decides. For example, with no previous diagnosis and a clinical image
            // captioned two days ago in a 7-day build, isOlderThanLimit returns true, so the
            // result is false.
            valid = lastDiagnosis.getStatusId() != -1;
        } else {
            // otherwise the image dates decide
            valid = !macroImageInvalid;
        }

        return valid;
    }

    /**
     * Check if app has location access permission before starting a map activity
     */
    static void startWithLocationCheckFlag(final Activity context, final Intent intent, final int requestCode, final boolean flag) {
        requestLocationThenStart(context, intent, requestCode, flag, true);

    }

    /**
     * Check if app has location access permission before starting a map activity
     */
    static void startWithLocationCheck(Activity context, Intent intent, int requestCode) {
        startWithLocationCheckFlag(context, intent, requestCode, false);
    }

    /**
     * Check if app has location access permission before starting a map activity
     */
    static void requestLocationThenStart(Activity context, Intent intent, int requestCode, boolean flag, boolean startImmediately) {
        boolean hasAccess = ActivityNavigator.hasLocationPermission(context);
        // The explanation dialog appears only when access is missing and startImmediately is true;
        // otherwise the activity starts at once.
        if (!hasAccess && startImmediately) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.location_permission));
            builder.setMessage(context.getString(R.string.location_permission_explaination));
            builder.setCancelable(false);
            // OK still launches the target; it is expected to handle the permission request
            // itself.
            builder.setPositiveButton(context.getString(R.string.ok),
                    (dialog, which) -> launchForResultOnClick(context, intent, requestCode, dialog, which));
            // Cancel shows an error toast and launches the target only when flag was set.
            builder.setNegativeButton(context.getString(R.string.cancel),
                    (dialog, which) -> showLocationErrorAndLaunch(context, flag, intent, requestCode, dialog, which));
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            context.startActivityForResult(intent, requestCode);
        }
    }

    public static boolean requestLocationPermission(Activity context) {
        boolean hasAccess = ActivityNavigator.hasLocationPermission(context);
        if (hasAccess) {
            return true;
        }
        // From API 23 the runtime prompt is used, with request code 2, and its answer arrives
        // later in the activity's permission callback. Older devices get the settings dialog
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UxCamTracker.allowShortBreak(context, true);
            context.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else {
            showLocationPermissionDialog(context);
        }
        // False means access was not yet granted at the time of the call, so the caller has to
        // wait for the callback or for settings.
        return false;
    }

    /**
     * Check if location access is allowed, or prompt user.
     * After successful permission and granted location access, dialog to confirm
     * submission is shown.
     *
     * @return true, if address is matching, or geolocation is not required
     */
    public static boolean checkGeolocationMatch(final BaseActivity context, String geolocation1, String geolocation2, boolean permission, boolean hasDoctor, int requestCode) {

        boolean addressMatches = true;

        // Geolocation matching applies only to DermTech builds; every other build passes.
        if (!WelleLorApplication.isDermTech()) {
            return true;
        }
        if (context == null) {
            return false;
        }

        // A blank first location with permission starts LocationActivity for result code 906 and
        // returns false so the caller waits.
        if (StringUtils.isBlank(geolocation1) && permission) {

            startWithLocationCheck(context, new Intent(context, LocationActivity.class), 906);
            return false;
        } else if (!StringUtils.isBlank(geolocation1) && !StringUtils.isBlank(geolocation2) && geolocation1.equals(geolocation2)) {

            // Matching, non-blank locations with permission continue with the availability check
            // and return false, because the submission goes on from SubmissionActivity.
            if (permission) {

                openSubmissionCheck(context);
                return false;
            }

            // Without permission but with a match, the result still needs a provider. For example,
            // "A" and "A" with hasDoctor true returns true, while with hasDoctor false an alert is
            // shown and false is returned.
            if (!hasDoctor) {
                UxCamTracker.logEventWithData(context, "check_geolocation", "result", "noProvider");
                context.showFragment(AlertFragment.newInstance(context.getString(R.string.error_no_doctor_title),
                        context.getString(R.string.error_no_doctor)), requestCode);
                return false;
            }
            UxCamTracker.logEventWithData(context, "check_geolocation", "result", "match");
        } else {
            // Any other combination, including a blank second location or a blank first location
            // without permission, is treated as a mismatch.
            AppLogger.logInfo(context, String.format("Geolocation not matching: %s %s", geolocation1, geolocation2));
            context.showFragment(AlertFragment.newInstance(context.getString(R.string.title_geolocation_not_matching),
                    context.getString(R.string.message_geolocation_not_matching)), requestCode);
            addressMatches = false;
            UxCamTracker.logEventWithData(context, "check_geolocation", "result", "reject");
        }

        return addressMatches;
    }

    /**
     * Start remote request for checking doctor availability.
     */
    static void openSubmissionCheck(Activity context) {

        // Request code 100 identifies this availability check when SubmissionActivity returns a
        // result.
        Intent intent = new Intent(context, SubmissionActivity.class);
        intent.putExtra(context.getString(R.string.intent_check_submission_available), true);
        startWithLocationCheck(context, intent, 100);
    }

    /**
     * Forward to patient information screen to update missing information.
     */
    static void openIncompleteProfile(Activity context) {
        if (context == null) {
            return;
        }
        // Wellelor and skin-app builds never open this screen.
        if (WelleLorApplication.isWellelor() || WelleLorApplication.isSkinApp()) {
            return;
        }
        Intent intent = newPatientInfoIntent(context);
        intent.putExtra(context.getString(R.string.intent_profile_incomplete_for_submission), true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 3 marks the return from the profile screen; SINGLE_TOP reuses that screen
        // if it is already on top.
        context.startActivityForResult(intent, 3);
    }

    /**
     * Keeps, per doctor, at most the first diagnosis met across the spot's checkups, and only if
     * its status is 1. The doctor is recorded even when its first diagnosis is skipped. For
     * example, if doctor 5's first diagnosis has status 0 and a later one has status 1, neither is
     * kept.
     */
    public static HashSet<Diagnosis> getUniqueImages(Context context, int moleId) {
        CheckupDatabaseHandler checkupSchema = CheckupDatabaseHandler.getInstance(context);
        DiagnosisRepository diagnosisSchema = DiagnosisRepository.getInstance(context);
        HashSet<Diagnosis> uniqueImages = new HashSet<>();
        HashSet<Integer> cachedDoctors = new HashSet<>();

        // A bare Mole with only the ssid set is enough for the checkup lookup.
        Mole spot = new Mole();
        spot.setSsid(moleId);

        List<Checkup> checkups = checkupSchema.getCheckupsForMole(spot);
        for (Checkup c : checkups) {
            for (Diagnosis diagnosis : diagnosisSchema.getDiagnosisList(c)) {
                if (!cachedDoctors.contains(diagnosis.getDoctorId())
                        && diagnosis.getStatusId() == 1) {
                    uniqueImages.add(diagnosis);
                }
                cachedDoctors.add(diagnosis.getDoctorId());
            }
        }

        return uniqueImages;
    }
}
