/*
 * Builds the account screen for the signed-in patient. onCreateView loads the patient from the
 * session and inflates the list of rows. It then shows or hides rows for the skin app and DermTech
 * builds, and wires each row to a handler that starts an activity, swaps in a fragment or runs a
 * task. The user field is shared state: refreshProfile replaces it with the stored database copy
 * on creation and on every resume, and fills the name, email and picture views. The group row is
 * inserted at runtime, and onActivityResult updates its name from the group-code screen.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.drmolescope.R;

/**
 * Overrides the onDataRefresh hook of QuestionnaireBaseFragment to tag this screen for session
 * recording.
 */
public class AccountFragment extends QuestionnaireBaseFragment
{
    /**
     * Session patient, replaced by the database copy in refreshProfile; if that lookup returns
     * null, the profile views keep their last values.
     */
    private Patient user = null;
    /**
     * Bound in onCreateView; groupNameText is set only when showGroupInfo inserts the group row,
     * so it stays null outside DermTech.
     */
    private TextView nameText, emailText, groupNameText;
    private ImageView profileImage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final FragmentActivity activity = getActivity();
        if (activity == null)
        {
            //context has not been attached or has been destroyed already
            return null;
        }

        user = SessionState.getPatient(activity);
        if (user == null)
        {
            //can't show account info without the patient
            activity.onBackPressed();
            return null;
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_dermtech_account, container, false);

        final LinearLayout profileButton = v.findViewById(R.id.profile_button);
        final LinearLayout ePrescriptionButton = v.findViewById(R.id.ePrescription_button);
        // These fields must be bound before showGroupInfo, applyTextScaling and refreshProfile
        // run, since all three read them.
        nameText = v.findViewById(R.id.name_text_view);
        emailText = v.findViewById(R.id.email_text_view);
        profileImage = v.findViewById(R.id.profilePictureView);

        final Button logout = v.findViewById(R.id.logout_button);

        final LinearLayout settingsButton = v.findViewById(R.id.settings_button);
        final LinearLayout licensesButton = v.findViewById(R.id.licenses_button);
        final LinearLayout creditCardButton = v.findViewById(R.id.credit_card_button);
        final LinearLayout insuranceCardButton = v.findViewById(R.id.insurance_card_button);
        final LinearLayout versionButton= v.findViewById(R.id.versionButton);
        final LinearLayout appointmentButton = v.findViewById(R.id.appointment_button);
        final View healthRecordButton = v.findViewById(R.id.health_record_button);
        final View deactivateButton = v.findViewById(R.id.button_deactivate);

        // Runs before applyTextScaling so that, in DermTech, groupNameText already exists when the
        // sensitive views are masked.
        showGroupInfo(activity, v, user.getGroup());
        applyTextScaling();

        // Skin app builds show the appointment row and, in most cases, the e-prescription row;
        // other builds hide both. With no saved prescription settings, the e-prescription row
        // stays visible, and values such as allergies 1, medications 1 and pharmacy 0 also keep it
        // visible.
        if(WelleLorApplication.isSkinApp()){
            PrescriptionSettings patientProfile= new PrescriptionSettings().loadFirst(getContext());

            if(patientProfile != null){
                //the e-prescription row is hidden when the clinic hides all three sections (1)
                if(patientProfile.loadAllergies(getContext()) == 1
                        && patientProfile.loadMedications(getContext()) == 1
                        && patientProfile.loadPharmacy(getContext(), user.getCountry()) == 1){
                    ePrescriptionButton.setVisibility(View.GONE);
                }
                else{
                    ePrescriptionButton.setVisibility(View.VISIBLE);
                }
            }
            else{
                ePrescriptionButton.setVisibility(View.VISIBLE);
            }

            appointmentButton.setVisibility(View.VISIBLE);
        }
        else{
            ePrescriptionButton.setVisibility(View.GONE);
            appointmentButton.setVisibility(View.GONE);
        }

        // DermTech swaps the payment and insurance rows for the version and health record rows;
        // every other build does the opposite.
        if (WelleLorApplication.isDermTech())
        {
            versionButton.setVisibility(View.VISIBLE);
            creditCardButton.setVisibility(View.GONE);
            insuranceCardButton.setVisibility(View.GONE);
            healthRecordButton.setVisibility(View.VISIBLE);
        }
        else
        {
            versionButton.setVisibility(View.GONE);
            creditCardButton.setVisibility(View.VISIBLE);
            insuranceCardButton.setVisibility(View.VISIBLE);
            healthRecordButton.setVisibility(View.GONE);
        }

        // Fills name, email and picture from the database copy; onResume repeats this so edits
        // made on the profile screen appear on return.
        refreshProfile();

        // Each listener captures the activity that was present when the view was created.
        profileButton.setOnClickListener((View originView) -> {
            openProfile(activity, originView);
        });

        ePrescriptionButton.setOnClickListener((View originView) -> {
            openEPrescriptions(originView);
        });

        logout.setOnClickListener((View originView) -> {
            logout(activity, originView);
        });
        settingsButton.setOnClickListener((View originView) -> {
            openSettings(originView);
        });
        licensesButton.setOnClickListener((View originView) -> {
            openLicenses(originView);
        });
        creditCardButton.setOnClickListener((View originView) -> {
            openCreditCardPayment(activity, originView);
        });
        insuranceCardButton.setOnClickListener((View originView) -> {
            openInsuranceCard(originView);
        });
        appointmentButton.setOnClickListener((View originView) -> {
            openAppointments(originView);
        });

        TextView versionText = v.findViewById(R.id.versionText);
        // The version text is set on every build, even though its row is visible only in DermTech.
        versionText.setText(WelleLorApplication.getVersionString(activity, true));

        healthRecordButton.setOnClickListener((View originView) -> {
            openHealthRecordReport(activity, originView);
        });

        deactivateButton.setOnClickListener((View originView) -> {
            deactivateAccount(activity, originView);
        });

        return v;
    }

    /**
     * Reports the tap to both trackers before starting the patient info screen.
     */
    private void openProfile(FragmentActivity activity, View originView) {
        final Intent intent = ActivityNavigator.newPatientInfoIntent(activity);
        SpotNavigator.trackProfileRowTapped();
        MarketingEvents.reportNavAccount(MarketingEvents.TAB_PATIENT_INFO);
        startActivity(intent);
    }

    /**
     * Sets the patient parent-class extra to true, the same flag the insurance card screen
     * receives.
     */
    private void openEPrescriptions(View originView) {
        final Intent intent = new Intent(getActivity(), EPrescriptionActivity.class);
        intent.putExtra(getString(R.string.intent_parent_class_patient), true);
        SpotNavigator.trackERxRowTapped();
        startActivity(intent);
    }

    /**
     * Tracking calls run first, then Facebook, Google and the app's own session are signed out, in
     * that order.
     */
    private void logout(FragmentActivity activity, View originView) {
        UxCamTracker.tagScreen(activity, "Logout", "Account");
        MarketingEvents.reportLogout();

        FacebookLoginFragment.logoutFacebook(getActivity(), true);
        GoogleLoginFragment.signOutGoogle(getActivity());
        HttpRequest.logout(getActivity());
    }

    private void openSettings(View originView) {
        final Intent intent = new Intent(getActivity(), SettingsActivity.class);
        SpotNavigator.trackSettingsRowTapped();
        MarketingEvents.reportNavAccount(MarketingEvents.TAB_SETTINGS);
        startActivity(intent);
    }

    private void openLicenses(View originView) {
        final Intent intent = new Intent(getActivity(), SettingsLicensesActivity.class);
        startActivity(intent);
    }

    /**
     * loadCreditCard runs before the fragment is shown. CreditCardFragment then replaces the whole
     * activity content under the payment-method tag and is not added to the back stack.
     * commitAllowingStateLoss lets the commit go through even after the activity state is saved,
     * at the cost of that change being lost on restore.
     */
    private void openCreditCardPayment(FragmentActivity activity, View originView) {
        SpotNavigator.trackCreditCardRowTapped();
        CreditCardFragment.loadCreditCard(activity);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new CreditCardFragment(), getString(R.string.payment_method_credit_card)).commitAllowingStateLoss();
    }

    /**
     * Opens the insurance card screen with both the patient-parent flag and the info-only flag set
     * to true.
     */
    private void openInsuranceCard(View originView) {
        final Intent intent = new Intent(getActivity(), InsuranceCardLayoutActivity.class);
        intent.putExtra(getString(R.string.intent_parent_class_patient), true);
        intent.putExtra(getString(R.string.insurance_card_info_only), true);
        SpotNavigator.trackMedicalInsuranceRowTapped();
        startActivity(intent);
    }

    /**
     * add with a tag and no container id attaches the appointment fragment without placing it in a
     * view container. It goes on the back stack under the appointment string, so Back removes it.
     */
    private void openAppointments(View originView) {
        SpotNavigator.trackAppointmentsRowTapped();
        final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(new AppointmentBookedFragment(), getString(R.string.appointment));
        transaction.addToBackStack(getString(R.string.appointment));
        transaction.commit();
    }

    /**
     * Static because it needs only the activity: a ShareFileTask fetches the health record report
     * URL, titled with the my-health-records string.
     */
    private static void openHealthRecordReport(FragmentActivity activity, View originView) {
        new ShareFileTask(activity, activity.getString(R.string.url_health_record_report), activity.getString(R.string.my_health_records)).execute();
    }

    /**
     * Leaves confirmation and closing of the account to the AccountDeactivator dialog.
     */
    private static void deactivateAccount(FragmentActivity activity, View originView) {
        AccountDeactivator.showCloseAccountDialog(activity);
    }

    /**
     * Request code 301 must match the check in onActivityResult; the same number is also sent in
     * the code extra.
     */
    private void openGroupCodeScreen(Activity activity, View originView)
    {
        final Intent intent = new Intent(activity, GroupCodeActivity.class);
        intent.putExtra(activity.getString(R.string.code), 301);
        startActivityForResult(intent, 301);
    }

    /**
     * In DermTech, inserts the group row right after the settings row. Example: if settings is
     * child 3 of the list, the group row becomes child 4. With a null group or a blank name, the
     * text keeps its layout default. The arrow is shown whenever the row is added, and tapping the
     * row opens the group-code screen.
     */
    private void showGroupInfo(Activity activity, View parentView, GroupBenefit group)
    {
        if (activity == null || parentView == null)
        {
            return;
        }

        //the group row is only shown in DermTech
        if (!WelleLorApplication.isDermTech())
        {
            return;
        }

        String groupName = null;
        if (group != null)
        {
            groupName = group.getName();
        }

        final ViewGroup listLayout = parentView.findViewById(R.id.account_list_layout);
        // indexOfChild returns -1 when settings is not a direct child of the list, which makes the
        // index 0 and puts the row first.
        int indexToInsert = listLayout.indexOfChild(listLayout.findViewById(R.id.settings_button)) + 1;

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View groupView = inflater.inflate(R.layout.layout_group_info, listLayout, false);

        listLayout.addView(groupView, indexToInsert);

        View groupInfoLayout = parentView.findViewById(R.id.group_info_layout);
        groupNameText = groupInfoLayout.findViewById(R.id.group_name_text);
        if (!StringUtils.isBlank(groupName))
        {
            groupNameText.setText(groupName);
        }
        groupInfoLayout.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        groupInfoLayout.setOnClickListener((View originView) -> {
            openGroupCodeScreen(activity, originView);
        });
    }

    /**
     * Expects the view fields to be bound. It swaps user for the matching database record and
     * returns early when no context is attached or no record is found. A picture is decoded and
     * drawn as a bordered circle only when its byte array is non-empty, so an empty picture leaves
     * the previous image in place.
     */
    private void refreshProfile(){
        final Context context = getContext();
        if (context == null)
        {
            return;
        }
        final PatientDatabaseHandler db = new PatientDatabaseHandler(context);
        user = db.findExistingPatient(user);

        if (user == null)
        {
            return;
        }

        byte[] img = user.getProfilePicture();
        if (img.length > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
            Bitmap newProfileImage = BitmapUtils.circleWithBorder(context, bmp);
            profileImage.setImageBitmap(newProfileImage);
        }

        nameText.setText(user.getEmail());
        emailText.setText(user.email);
    }

    //hides personal data from screen recordings
    protected void applyTextScaling()
    {
        Context context = getContext();

        if (UxCamTracker.isTrackingDisabled(context))
        {
            return;
        }

        UxCamTracker.occludeSensitiveView(context, emailText);
        UxCamTracker.occludeSensitiveView(context, nameText);
        UxCamTracker.occludeSensitiveView(context, profileImage);
        UxCamTracker.occludeSensitiveView(context, groupNameText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Only a successful group-code result changes the name, and nothing happens if the group
        // row was never added. A missing name extra gives null, which clears the text.
        if (requestCode == 301 && resultCode == Activity.RESULT_OK)
        {
            final String name = returnedIntent.getStringExtra(getString(R.string.name));
            if (groupNameText == null)
            {
                return;
            }

            groupNameText.setText(name);
        }
    }

    /**
     * On first display this runs right after onCreateView, so the profile is loaded twice.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        //reload the patient from the database
        refreshProfile();
    }

    /**
     * Tags this screen as Info in the Account section each time the data refreshes.
     */
    @Override
    protected void onDataRefresh()
    {
        super.onDataRefresh();

        final Context context = getContext();

        UxCamTracker.tagScreen(context, "Info", "Account");
    }

}
