/*
 * Checks a name and password form for empty fields, a matching confirmation and password strength,
 * and reports each failure through the activity's showFieldError. Every check runs even after an
 * earlier one fails, so several errors can be shown at once. Both password fields are cleared on a
 * mismatch or a weak password. The result is the activity's hasErrors flag rather than anything
 * computed here.
 */
package com.wellelor;

import android.text.TextUtils;
import android.widget.EditText;

import com.drmolescope.R;

import java.util.Locale;
import java.util.regex.Pattern;

public class PasswordFormValidator {
    private UserInformationActivity activity;
    private EditText nameField;
    private EditText passwordField;
    private EditText confirmField;

    public PasswordFormValidator(UserInformationActivity activity, EditText nameField, EditText passwordField, EditText confirmField) {
        this.activity = activity;
        this.nameField = nameField;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
    }

    private void clearPasswords() {
        passwordField.setText("");
        confirmField.setText("");
    }

    public boolean validate() {
        // Ensure all (non-null) fields are not empty
        final EditText [] fields = {nameField, passwordField, confirmField};
        for (EditText field : fields) {
            // Null fields are skipped, so the name field may be omitted. An empty field gets the
            // required message built from its own hint, and checking continues.
            if ((field != null) && TextUtils.isEmpty(field.getText().toString())) {
                activity.showFieldError(field,
                        String.format(activity.getString(R.string.error_field_required), field.getHint()));
            }
        }

        // Ensure password and confirmation match
        String password = passwordField.getText().toString();
        // The password was read before any clearing, so the strength checks below still test what
        // the user typed even after this branch empties the fields.
        if (!password.equals(confirmField.getText().toString())) {
            activity.showFieldError(passwordField, activity.getString(R.string.error_password_mismatch));
            clearPasswords();
        }

        // Ensure passwords are not too short, no uppercase, no lowercase, no number
        String invalidPasswordMessage = "";
        if (password.length() < activity.getResources().getInteger(R.integer.min_length_password)) {
            invalidPasswordMessage += String.format(activity.getString(R.string.error_password_length) + '\n',
                    activity.getResources().getInteger(R.integer.min_length_password));
        }
        // A string equal to its lower-cased form has no upper-case letter. For example, "abc1"
        // fails here but passes the lower-case test below. Only letters change case, so a password
        // with no letters fails both tests.
        if (password.toLowerCase(Locale.US).equals(password)) {   // Contains no upper-case characters?
            invalidPasswordMessage += activity.getString(R.string.error_password_uppercase) + '\n';
        }
        if (password.toUpperCase(Locale.US).equals(password)) {   // Contains no lower-case characters?
            invalidPasswordMessage += activity.getString(R.string.error_password_lowercase) + '\n';
        }
        if (!Pattern.compile("([0-9])").matcher(password).find()) {  // Does not contain a digit 0-9
            invalidPasswordMessage += activity.getString(R.string.error_password_number) + '\n';
        }
        // The messages are joined by newlines into one error. For "abc" this holds the upper-case
        // and number messages, plus the length message if the minimum is above 3.
        if (!invalidPasswordMessage.isEmpty()) {
            // Remove the trailing newline
            invalidPasswordMessage = invalidPasswordMessage.substring(0, invalidPasswordMessage.length() - 1);
            activity.showFieldError(passwordField, invalidPasswordMessage);
            clearPasswords();
        }

        return activity.hasErrors;
    }
}
