/*
 * A full-screen dialog that collects a day, month and year in three text fields, checks them
 * against the request type, and passes a formatted date string to a listener. The listener,
 * request type and initial date are set only through the package-level constructors, and the
 * public no-argument one sets none of them. onCreateView fills the fields from an initial string
 * in dob_format. The done button runs validateAndGetDate; on success it trims the fields, hides
 * the keyboard and calls the listener, and on failure an error dialog from BaseActivity is shown
 * while this dialog stays open.
 */
package com.wellelor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateSelectionFragment extends DialogFragment implements View.OnClickListener {

	private DateSelectedListener	dateSelectedListener;
	private DateRequestType			requestType;
	private String					initialDate;
	private EditText				dayField;
	private EditText				monthField;
	private EditText				yearField;

	interface DateSelectedListener {
		void onDateSelected(String dateString);
	}

	public enum DateRequestType {
		FOLLOW_UP_DATE_REQUEST,
		DATE_OF_BIRTH_REQUEST
	}

	public DateSelectionFragment() {
	}

	DateSelectionFragment(DateRequestType type, DateSelectedListener listener) {
		super();
		requestType = type;
		dateSelectedListener = listener;
	}

	DateSelectionFragment(DateRequestType type, DateSelectedListener listener, String date) {
		super();
		requestType = type;
		dateSelectedListener = listener;
		initialDate = date;
	}

	private void trimFieldsAndHideKeyboard() {

		InputMethodManager iManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The fields are null until onCreateView has run, and null entries are skipped.
		EditText fields[] = new EditText[] { yearField, monthField, dayField };

		for (EditText field : fields) {

			if (field == null || iManager == null)
				continue;

			field.setText(field.getText().toString().trim());
			iManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
		}
	}

	private void configureInputFields() {

		Context context = getContext();

		// The fields are occluded only when UxCam tracking is enabled.
		if (!UxCamTracker.isTrackingDisabled(context)) {
			UxCamTracker.occludeSensitiveView(context, monthField);
			UxCamTracker.occludeSensitiveView(context, dayField);
			UxCamTracker.occludeSensitiveView(context, yearField);
		}
	}

	private String validateAndGetDate() {

		String year = yearField.getText().toString();
		String month = monthField.getText().toString();
		String day = dayField.getText().toString();

		// A year under four characters or an empty month or day returns null without an error
		// dialog, for example year "99".
		if (year.length() < 4 || month.isEmpty() || day.isEmpty())
			return null;

		try {
			Calendar selectedDate = Calendar.getInstance();
			// With lenient mode off, an impossible date such as month 02, day 30 throws when
			// getTime computes it, and the catch below shows the invalid-date error.
			selectedDate.setLenient(false);
			// Calendar months start at 0, so "03" becomes 2 (March); the time of day stays at the
			// current time, so a follow-up date of today is not after nowDate and is rejected as
			// in the past.
			selectedDate.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));

			DateFormat dateFormat = new SimpleDateFormat(getString(R.string.dob_format), Locale.US);
			String stringDate = dateFormat.format(selectedDate.getTime());

			Calendar nowDate = Calendar.getInstance();

			if (requestType == DateRequestType.FOLLOW_UP_DATE_REQUEST) {
				if (selectedDate.after(nowDate))
					return stringDate;
				else
					showError(getString(R.string.error_date_in_past));
			} else if (requestType == DateRequestType.DATE_OF_BIRTH_REQUEST) {
				Calendar minDate = Calendar.getInstance();
				// Rolling YEAR back by min_age gives the current date min_age years earlier; a
				// birth date after it means the patient is younger than min_age.
				minDate.roll(Calendar.YEAR, getResources().getInteger(R.integer.min_age) * -1);

				if (selectedDate.after(nowDate)) {
					showError(getString(R.string.error_dob_future));
				} else {

					// The age limit applies only to patients; other roles get any past date
					// accepted.
					if (UserProfile.UserRole.PATIENT == LoginActivity.getUserRole() && selectedDate.after(minDate)) {

						int errorMessageId = R.string.error_age;
						FragmentActivity fragmentActivity = getActivity();

						if (fragmentActivity instanceof PatientInformationActivity) {

							PatientInformationActivity infoActivity = (PatientInformationActivity) fragmentActivity;
							// New and social accounts get the registration wording of the age
							// error.
							boolean isRegistration = UserInformationActivity.FormMode.newAccount == infoActivity.formMode ||
									UserInformationActivity.FormMode.socialAccount == infoActivity.formMode;

							if (isRegistration) {
								errorMessageId = R.string.error_age_registration;
							}
						}

						showError(String.format(getString(errorMessageId), getResources().getInteger(R.integer.min_age)));
					} else {
						return stringDate;
					}
				}
			}
		} catch (Exception e) {
			showError(getString(R.string.error_date_invalid));
		}

		return null;
	}

	private void showError(String message) {
		if (getActivity() instanceof BaseActivity)
			((BaseActivity) getActivity()).buildErrorDialog(message);
	}

	/**
	 * Inflates the date entry layout and fills the fields from the initial date, if one was given.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_date_selection,
				container, false);

		yearField = view.findViewById(R.id.yearField);
		monthField = view.findViewById(R.id.monthField);
		dayField = view.findViewById(R.id.dayField);

		configureInputFields();

		// Outside the DermTech or skin app the month field is moved to the second position in
		// date_layout.
		if (!WelleLorApplication.isDermTechOrSkinApp()) {

			LinearLayout layout = view.findViewById(R.id.date_layout);
			layout.removeView(monthField);
			layout.addView(monthField, 1);
		}

		// An initial date that fails to parse leaves all three fields empty.
		if (initialDate != null && initialDate.length() > 0) {

			DateFormat format = new SimpleDateFormat(getString(R.string.dob_format), Locale.US);
			Date date = null;

			try {
				date = format.parse(initialDate);
			} catch (ParseException ignored) {
			}

			if (date != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				yearField.setText(String.format(Locale.US, "%d", calendar.get(Calendar.YEAR)));
				// MONTH is zero-based, so a stored 2 is written as "03"; day and month are
				// zero-padded to two digits.
				monthField.setText(String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1));
				dayField.setText(String.format(Locale.US, "%02d", calendar.get(Calendar.DATE)));
			}
		}

		view.findViewById(R.id.done_button).setOnClickListener(this);
		view.findViewById(R.id.dismiss_button).setOnClickListener(this);

		ThemeHelper.applyAppTheme(getContext(), view);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// Stretches the dialog window to the full screen.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dismiss_button) {
			dismiss();
		} else if (view.getId() == R.id.done_button) {

			String selectedDate = validateAndGetDate();

			// Without a listener the press does nothing; a successful pick does not dismiss the
			// dialog here.
			if (selectedDate != null && dateSelectedListener != null) {
				trimFieldsAndHideKeyboard();
				dateSelectedListener.onDateSelected(selectedDate);
			}
		}
	}
}
