/*
 * Runs a dialog that lets the user buy, activate or update a device serial number, then goes on to
 * the camera screen or back to settings. onCreateView builds one of two forms, chosen by the host
 * activity and the user's activation status, and one onClick switch routes every button, including
 * those of a secondary device-error dialog. Submitting a non-empty serial runs
 * ActivateSerialNumberTask. The task posts the serial as JSON and copies the returned activation
 * status into the current user. On success it stores the serial and either refreshes the settings
 * screen or opens the camera.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drmolescope.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateSerialFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Host activity, captured in onCreate. It supplies strings, intents and system services, and
     * its type chooses both the form layout and where a successful activation leads.
     */
    private Activity context;
    private EditText serialNumberField;
    /**
     * Starts as the activate button but is repointed to the update button for already-activated
     * users in settings, so the task hides and restores whichever one is showing.
     */
    private Button activateButton;
    private ProgressBar progressBar;

    public static ActivateSerialFragment newInstance() {
        ActivateSerialFragment fragment = new ActivateSerialFragment();
        // A retained fragment is kept across configuration changes rather than rebuilt, so its
        // fields and any task reading them stay attached to the same object.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_activate_serial, container, false);
        // Fills the dialog window so the promotional image, scaled to the screen width below, has
        // full width to draw in.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        if(context instanceof BaseActivity) {
            // The bitmap is requested at the full screen width in pixels.
            Bitmap bitmap = ((BaseActivity) context).getResourceBitmap(R.drawable.buy_wellelor, getResources().getDisplayMetrics().widthPixels);
            imageView.setImageBitmap(bitmap);
        }
        serialNumberField = (EditText) view.findViewById(R.id.serialNumberField);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        view.findViewById(R.id.buyButton).setOnClickListener(this);
        activateButton = (Button) view.findViewById(R.id.activateButton);
        activateButton.setOnClickListener(this);
        View continueButton = view.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);

        if(context instanceof SettingsActivity) {
            // Already activated users go straight to the serial number update form
            if (PageChangeClickListener.Current.getUser(context) == null || PageChangeClickListener.Current.getUser(context).getIs_activated() != 1)
                continueButton.setVisibility(View.GONE);
            else {
                hideBuyLayout(view);
                activateButton.setVisibility(View.GONE);
                // From here on, clicks and the task's show/hide calls act on the update button,
                // whose id takes the same onClick branch as activate.
                activateButton = (Button) view.findViewById(R.id.updateButton);
                activateButton.setVisibility(View.VISIBLE);
                activateButton.setOnClickListener(this);
            }
        }

        return view;
    }

    public static boolean isActivated(Activity context) {
        return true;
    }

    /**
     * Maps a server activation code to an error and returns whether the serial should be rejected:
     * 1 accepts, while 0 (invalid), 2 (used) and 3 (wrong device) reject. For example, code 2 with
     * text in the field sets a field error built from error_serial_number with the lowercased
     * "used" message inserted.
     */
    public boolean checkInvalidSerialNumber(int is_activated, EditText serialNumberField) {

        // Doctors are never rejected here, so for them a successful request alone completes
        // activation.
        if(LoginActivity.getRole() == User.Role.DOCTOR)
            return false;

        boolean invalid = false;
        int error = -1;

        // Any code outside 0 to 3 leaves invalid false and is treated as accepted.
        switch(is_activated) {
            case 1:
                invalid = false;
                break;
            case 0:
                error = R.string.error_serial_number_invalid;
                invalid = true;
                break;
            case 2:
                error = R.string.error_serial_number_used;
                invalid = true;
                break;
            case 3:
                error = R.string.error_serial_number_device;
                invalid = true;
                break;
        }

        if(invalid) {
            // Errors are shown only when the field has text, so a rejection against an empty field
            // returns true silently.
            if(!serialNumberField.getText().toString().isEmpty()) {
                if(is_activated == 3)
                    showDeviceError();
                else
                    serialNumberField.setError(String.format(context.getString(R.string.error_serial_number), context.getString(error).toLowerCase()));
            }
        }

        return invalid;
    }

    /**
     * Builds a plain titleless dialog for the wrong-device case. The positive and negative buttons
     * reuse this fragment's onClick and reach its buttonPositive and buttonNegative cases, while
     * cancel closes only this inner dialog.
     */
    private void showDeviceError() {

        final Dialog dialog = new Dialog(context);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(context.getLayoutInflater().inflate(R.layout.alert_dialog_vertical, null));

        TextView messageText = (TextView) dialog.findViewById(R.id.message);
        Button positiveButton = (Button) dialog.findViewById(R.id.buttonPositive);
        Button negativeButton = (Button) dialog.findViewById(R.id.buttonNegative);
        Button neutralButton = (Button) dialog.findViewById(R.id.buttonNeutral);

        messageText.setText(R.string.error_serial_number_device);
        positiveButton.setText(getString(R.string.download) + " " + getString(R.string.app_name_patient));
        negativeButton.setText(R.string.contact_us);
        neutralButton.setText(android.R.string.cancel);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {
            case R.id.buyButton:
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_buy)));
                startActivity(intent);
                // Closes the dialog once the purchase page is launched, so returning to the app
                // does not show the form again.
                dismiss();
                break;
            case R.id.activateButton:
            case R.id.updateButton:
                // While the serial field is still hidden, the first tap only reveals the entry
                // form, and a later tap submits.
                if(serialNumberField.getVisibility() == View.GONE)
                   hideBuyLayout(null);
                else {
                    // Writes the trimmed text back so the task, which reads the field itself,
                    // sends the value without surrounding spaces, and whitespace-only input counts
                    // as empty.
                    serialNumberField.setText(serialNumberField.getText().toString().trim());
                    if(!serialNumberField.getText().toString().isEmpty())
                        HttpRequest.connectServer(context, new ActivateSerialNumberTask());
                    else
                        serialNumberField.setError(String.format(getString(R.string.error_field_required), serialNumberField.getHint()));
                }
                break;
            case R.id.continueButton:
                continueToCamera();
                break;
            case R.id.buttonPositive:
                Intent newIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_download_patient)));
                // Tries the first link, and if no app can handle it, falls back to the browser
                // link. That fallback starts only when resolveActivity finds a handler, so it
                // cannot throw the same exception.
                try {
                    context.startActivity(newIntent);
                } catch (ActivityNotFoundException anfe) {
                    newIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.url_download_patient_browser)));
                    if (newIntent.resolveActivity(context.getPackageManager()) != null)
                        context.startActivity(newIntent);
                }
                break;
            case R.id.buttonNegative:
                newIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.url_contact)));
                context.startActivity(newIntent);
                break;
            default:
                // Any other view id simply closes the dialog.
                dismiss();
        }

    }

    /**
     * Switches the dialog from the purchase layout to the serial entry form. A non-null view means
     * the call comes from onCreateView, where lookups must go through the freshly inflated view. A
     * null view means a later click, where views are found through the dialog.
     */
    private void hideBuyLayout(View view){
        TextView sorryText;
        Dialog dialog = getDialog();
        if(view != null)
            sorryText = (TextView) view.findViewById(R.id.message);
        else
            sorryText = (TextView) dialog.findViewById(R.id.message);
        sorryText.setText(getString(R.string.message_serial_number));
        RelativeLayout.LayoutParams sorryParams = (RelativeLayout.LayoutParams) sorryText.getLayoutParams();
        // An anchor of 0 clears the BELOW rule, so the message can sit beside the image instead of
        // under something that is about to be hidden.
        sorryParams.addRule(RelativeLayout.BELOW, 0);
        sorryParams.addRule(RelativeLayout.RIGHT_OF, R.id.imageView);
        // Hides the feature list, the buy button and the continue button, leaving only the image,
        // message and serial entry.
        int [] layouts = new int[] {R.id.features, R.id.buyButton, R.id.continueButton};
        for(int i : layouts) {
            if(view != null)
                view.findViewById(i).setVisibility(View.GONE);
            else
                dialog.findViewById(i).setVisibility(View.GONE);
        }
        ImageView imageView;
        if(view != null)
            imageView = (ImageView) view.findViewById(R.id.imageView);
        else
            imageView = (ImageView) dialog.findViewById(R.id.imageView);
        if(context instanceof BaseActivity) {
            // Swaps in a thumbnail-sized image and narrows the image view to match, making room
            // for the message on its right.
            Bitmap bitmap = ((BaseActivity) context).getResourceBitmap(R.drawable.serial_number, (int)getResources().getDimension(R.dimen.thumbnail_size));
            imageView.setImageBitmap(bitmap);
            imageView.getLayoutParams().width = (int)getResources().getDimension(R.dimen.thumbnail_size);
        }
        serialNumberField.setVisibility(View.VISIBLE);
        serialNumberField.requestFocus();
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(serialNumberField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void continueToCamera() {
        Intent intent = new Intent(context,  CameraActivity.class);
        // Only from QuickSnapActivity does the camera intent carry the has_parent extra, set to
        // false.
        if(context instanceof QuickSnapActivity)
            intent.putExtra(context.getString(R.string.has_parent), false);
        startActivity(intent);
        dismiss();
    }

    /**
     * Sends the typed serial to the activation endpoint and applies the result on the UI thread.
     * Its fields carry values from onPreExecute and doInBackground into onPostExecute.
     */
    public class ActivateSerialNumberTask extends AsyncTask<Void, Void, Boolean> {

        private String serialNumber;
        private User user;

        @Override
        protected void onPreExecute() {

            HttpRequest.showProgress(progressBar, true, getString(R.string.progress_serial_number));
            activateButton.setVisibility(View.GONE);
            // Blocks dismissing the dialog while the request runs, and onPostExecute restores it
            // on every outcome.
            setCancelable(false);
            // The field text is read here, on the UI thread, rather than in doInBackground.
            serialNumber = serialNumberField.getText().toString();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            user = PageChangeClickListener.Current.getUser(context);

            boolean success = false;

            if(!serialNumber.isEmpty()) {

                try {
                    String urlStr = WelleLorApplication.BASE_URL + context.getString(R.string.url_activation);
                    JSONObject object = new JSONObject();
                    object.accumulate(context.getString(R.string.device_serial), serialNumber);
                    object.accumulate(context.getString(R.string.user_id), user.getSsid());
                    // The role goes out as its enum position plus one, so the first Role constant
                    // is sent as 1.
                    object.accumulate(context.getString(R.string.role), (user.getRole().ordinal() + 1));
                    String json = object.toString();

                    ParseUtils.log(context, "ActivateSerialNumberTask", json, urlStr, ParseUtils.ActionType.update, SyncEntity.Type.OTHER, ParseUtils.Level.information, "success", false);

                    String response = HttpRequest.post(context, urlStr, json, null);
                    if (response != null) {
                        try {
                            object = new JSONObject(response);
                            JSONObject responseObj = object.getJSONObject(context.getString(R.string.response));
                            // Success means response.result equals the success string. A parse
                            // error after this point keeps whatever value was already set, while a
                            // JSONException anywhere earlier leaves success false.
                            success = responseObj.getString(context.getString(R.string.result)).equals(context.getString(R.string.success));
                            try {
                                // When the reply includes is_activated, it overwrites the cached
                                // user's status, which onPostExecute then checks.
                                if(object.has(context.getString(R.string.object))) {
                                    JSONObject jsonObject = object.getJSONObject(context.getString(R.string.object));
                                    if(jsonObject.has(context.getString(R.string.is_activated)))
                                        user.setIs_activated(jsonObject.getInt(context.getString(R.string.is_activated)));
                                }
                            } catch (JSONException e) {}
                        } catch (JSONException e) {}
                    }
                } catch(JSONException e){}

            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            HttpRequest.showProgress(progressBar, false);
            setCancelable(true);

            // There are three outcomes. An accepted serial is saved and leads onward. A failed
            // request shows the button again with a connection toast. A successful request with a
            // rejected code shows the button again, and checkInvalidSerialNumber has already
            // displayed the reason.
            if (success && !checkInvalidSerialNumber(user.getIs_activated(), serialNumberField)) {

                user.setSerial_number(serialNumber);
                switch(user.getRole()) {
                    case PATIENT:
                        (new PatientDatabaseHandler(context)).editPatient((Patient) user);
                        break;
                    case DOCTOR:
                        (new DoctorDatabaseHandler(context)).editDoctor((Doctor) user);
                        break;
                }

                // In settings, the settings fragment is shown the new serial and this dialog
                // closes, while from other hosts the flow continues to the camera.
                if(context instanceof SettingsActivity) {
                    SettingsFragment currentFragment = (SettingsFragment) context.getFragmentManager().findFragmentById(R.id.content);
                    currentFragment.showSerialNumber(serialNumber);
                    dismiss();
                } else
                    continueToCamera();

            } else if(!success) {
                activateButton.setVisibility(View.VISIBLE);
                Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
            } else
                activateButton.setVisibility(View.VISIBLE);
        }
    }

}
