/*
 * Builds and runs an app settings screen from an XML preference resource. It removes categories by
 * app type and compact mode, and attaches click and change listeners to the rows that remain.
 * List-style rows open a separate dialog fragment, and the chosen value comes back through
 * onPreferenceValueChanged, which saves it and hands it to a per-key handler that updates fields,
 * row text, reminders or locale. Turning reminders on needs calendar permission, either already
 * granted or granted later through onRequestPermissionsResult, while turning them off goes through
 * a confirmation dialog. onCreate must run before any handler, because every handler uses the
 * activity, reminder store and shared preferences that onCreate stores.
 */
package com.wellelor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.drmolescope.R;

/**
 * Keeps the current list selections as integer indexes in fields, so each list dialog reopens on
 * the latest choice without reading storage again. The fields are filled by the setup methods in
 * onCreate and then changed by the per-key handlers.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
	/**
	 * Index of the saved security choice: 0, 1 and 2 each select a row icon in
	 * setupSecurityPreferences.
	 */
	private int securityOption;
	/**
	 * Index set only by onArchiveScheduleChanged; 0 resets the stored archive date, and any other
	 * value stamps today.
	 */
	private int archiveSchedule;
	/**
	 * Reminder interval index; when nothing is saved, setupReminderPreferences reads the string
	 * "3", and onFrequencyPeriodChanged treats 0 as no reminder.
	 */
	private int frequencyPeriod;
	private int preferredDays;
	/**
	 * Selects where reminders go: 0 uses ReminderNotification, 1 uses ReminderScheduler, and 2
	 * uses both, as enableReminders and disableReminders branch on it.
	 */
	private int reminderType;
	private int languageIndex;
	/**
	 * Set from checkSelfPermission in setupReminderPreferences and set to true again when the
	 * permission request is granted; onReminderPreferenceChanged decides from it whether to change
	 * reminders or to ask for permission.
	 */
	private boolean calendarPermissionGranted = false;
	/**
	 * Mirrors the reminder checkbox so onReminderPreferenceChanged can act only when the new value
	 * actually differs from the current state.
	 */
	private boolean remindersEnabled;
	private ReminderDatabaseHandler reminderStore;
	private FragmentActivity activity;
	private View contentView;
	private SharedPreferences sharedPreferences;
	/**
	 * Held in fields because setReminderPreferencesVisible removes these rows from their category
	 * and later has to add the same objects back.
	 */
	private Preference frequencyPreference;
	private Preference preferredDaysPreference;
	private Preference reminderTypePreference;
	/**
	 * True for the app types covered by WelleLorApplication.isDermTechOrSkinApp; in that mode the
	 * backup, language, template and most legal rows are removed.
	 */
	private boolean isCompactMode;
	/**
	 * Pending communication choices, read by the background save; if all three become false,
	 * syncCommunicationPreferences reloads them from the patient.
	 */
	private boolean smsCommunicationEnabled;
	private boolean emailCommunicationEnabled;
	private boolean phoneCommunicationEnabled;

	/**
	 * Records the new SMS value; the boolean it returns decides whether the checkbox keeps the
	 * change.
	 */
	private boolean onSmsPreferenceChanged(Patient patient, Preference preference, Object newValue) {
		smsCommunicationEnabled = Boolean.parseBoolean(newValue.toString());

		return syncCommunicationPreferences(patient);
	}

	private boolean onEmailPreferenceChanged(Patient patient, Preference preference, Object newValue) {
		emailCommunicationEnabled = Boolean.parseBoolean(newValue.toString());
		return syncCommunicationPreferences(patient);
	}

	private boolean onPhonePreferenceChanged(Patient patient, Preference preference, Object newValue) {
		phoneCommunicationEnabled = Boolean.parseBoolean(newValue.toString());

		return syncCommunicationPreferences(patient);
	}

	/**
	 * Opens the card dialog and returns true, so the click counts as handled.
	 */
	private boolean onCreditCardClicked(Preference pref) {
		CreditCardFragment paymentCardNewFragment = new CreditCardFragment();
		paymentCardNewFragment.show(activity.getSupportFragmentManager(), "dialog");

		return true;
	}

	/**
	 * Opens the account closing dialog; returns false, so the framework goes on with its default
	 * click handling.
	 */
	private boolean onCloseAccountClicked(Preference preference) {
		AccountDeactivator.showCloseAccountDialog(activity);
		return false;
	}

	/**
	 * Both extras are boolean flags stored under keys read from string resources. The row tap is
	 * tracked before the activity starts.
	 */
	private boolean onInsuranceCardClicked(Preference preference) {
		Intent medicalInsuranceCardUploadActivity = new Intent(getActivity(), InsuranceCardLayoutActivity.class);
		medicalInsuranceCardUploadActivity.putExtra(getString(R.string.intent_parent_class_patient), true);
		medicalInsuranceCardUploadActivity.putExtra(getString(R.string.insurance_card_info_only), true);

		SpotNavigator.trackMedicalInsuranceRowTapped();

		startActivity(medicalInsuranceCardUploadActivity);
		return true;
	}

	/**
	 * Returns true only when reminders are switched on while permission is held; that lets the
	 * checkbox show the new state. Every other path returns false and vetoes the change, so the
	 * checkbox is set elsewhere: by disableReminders after the dialog is confirmed, or by
	 * onRequestPermissionsResult after permission is granted.
	 */
	private boolean onReminderPreferenceChanged(Preference preference, Object newValue) {
		final boolean reminderEnabledNow = Boolean.parseBoolean(newValue.toString());

		AppLogger.logResult(getActivity(), "reminder preference changed: {key: " + preference.getKey() + ", val: " + newValue.toString() + "}", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, -1, "", "success", AppLogger.Severity.information);

		if (calendarPermissionGranted) {
			// A value equal to the current state falls through and returns false, so nothing is
			// rescheduled.
			if (remindersEnabled != reminderEnabledNow) {
				if (reminderEnabledNow) {
					enableReminders();
					return true;
				}
				// The checkbox stays checked here; only confirming the dialog unchecks it.
				showTurnOffReminderDialog();
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Calendar permission is needed before reminders can be turned on
			requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR}, 1);
		}

		// On versions below API 23 without permission nothing is requested, and the checkbox
		// simply stays unchanged.
		return false;
	}

	/**
	 * Starts the template fetch for the current user id and consumes the click.
	 */
	private boolean onRefreshTbpTemplateClicked(Preference preference) {
		TbpTemplateFetcher tbpTemplateFetcher = new TbpTemplateFetcher(activity, null, SessionState.getUserId(activity));
		tbpTemplateFetcher.startFetch();

		return true;
	}

	private void onTurnOffReminderConfirmed(TwoStatePreference preference, DialogInterface dialog, int which) {
		disableReminders(preference);
	}

	/**
	 * Also used as the negative button listener of the turn-off dialog.
	 */
	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * getIdentifier returns 0 when the platform has no such id; findViewById then returns null,
	 * which the check below handles. This has to run from the show listener, because the dialog's
	 * views exist only after show.
	 */
	private void hideDialogTitleDivider(DialogInterface dialog) {
		// Hide dialog title divider
		int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View titleDivider = ((AlertDialog) dialog).findViewById(titleDividerId);
		if (titleDivider != null) {
			titleDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the card text as a resource prefix followed by the number. A null number or brand
	 * removes its key instead of storing it. Java string concatenation still makes the returned
	 * value the prefix followed by the text "null" when the number is null.
	 */
	public static String saveCreditCard(Context context, String creditCardNumber, String creditCardType) {
		final String KEY_CREDIT_CARD = context.getString(R.string.key_preference_credit_card);
		String strippedCardNumberString = context.getString(R.string.credit_card_hidden) + creditCardNumber;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		if (creditCardNumber != null) {
			editor.putString(KEY_CREDIT_CARD, strippedCardNumberString);
		} else {
			editor.remove(KEY_CREDIT_CARD);
		}

		if (creditCardType != null) {
			editor.putString(context.getString(R.string.key_preference_credit_card_brand), creditCardType);
		} else {
			editor.remove(context.getString(R.string.key_preference_credit_card_brand));
		}

		// apply writes in the background but updates the in-memory preferences at once, so later
		// reads see the new values.
		editor.apply();

		return strippedCardNumberString;
	}

	/**
	 * Returns the value the checkbox listener passes back to the framework. Returning false vetoes
	 * the toggle, for example when the last enabled option is unchecked: the error dialog is shown
	 * and the three fields are reset from the patient's stored values. Returning true keeps the
	 * toggle and starts the background save.
	 */
	private boolean syncCommunicationPreferences(Patient patient) {
		if (patient == null || !(activity instanceof BaseActivity)) {
			return false;
		}

		// At least one channel must stay on; for example SMS off while email and phone are already
		// off gives false here.
		boolean communicationSet = smsCommunicationEnabled || emailCommunicationEnabled || phoneCommunicationEnabled;
		if (!communicationSet) {
			((BaseActivity)activity).buildErrorDialog(getString(R.string.error_communication_preference));
			smsCommunicationEnabled = patient.isCommunicationOptionEnabled(activity, R.string.sms);
			emailCommunicationEnabled = patient.isCommunicationOptionEnabled(activity, R.string.email);
			phoneCommunicationEnabled = patient.isCommunicationOptionEnabled(activity, R.string.phone);

			return false;
		}

		// The progress bar is taken from the activity layout and passed on, so the upload task
		// started later can hide it.
		final ProgressBar progressBar = (ProgressBar)activity.findViewById(R.id.progressBar);
		HttpRequest.setProgressVisible(progressBar, true);

		ThemeHelper.runInBackground(activity, () -> onCommunicationSaveRequested(patient, progressBar));

		return true;
	}

	/**
	 * The summary is the chosen entry text, with an explanatory resource string appended after two
	 * line breaks.
	 */
	private void onArchiveScheduleChanged(Preference preference, String summary, String savedValue) {
		archiveSchedule = Integer.parseInt(savedValue);

		preference.setSummary(summary + "\n\n" + getString(R.string.preference_summary_archive)); // Update summary text with extra new lines

		if (archiveSchedule == 0) {
			DateFormatter.resetArchiveDate(activity);
		} else {
			// Store today's date as the last archive date
			DateFormatter.storeCurrentDate(activity, R.string.key_last_date_archive);
		}
	}

	/**
	 * Updates the stored reminder for the current user and saves it again with addReminder. Period
	 * 0 clears the sent flag and message; any other period sets an interval and computes the next
	 * fire date from preferredDays.
	 */
	private void onFrequencyPeriodChanged(Preference preference, String summary, String savedValue) {
		frequencyPeriod = Integer.parseInt(savedValue);
		preference.setSummary(summary);

		// Load the current reminder and update it
		Reminder reminder = reminderStore.getReminderForOwner(SessionState.getUser(activity));
		if (frequencyPeriod == 0) {
			reminder.setSent(false);
			reminder.setMessage("");
		} else {
			// Only an empty message is replaced, so an existing message value is kept when the
			// period changes.
			if (reminder.getMessage().equals(""))
				reminder.setMessage(DateFormatter.isoTimestamp(0));

			reminder.setSent(true);
			reminder.setIntervalType(frequencyPeriod);
			reminder.setFireDate(Reminder.computeNextFireDate(activity, reminder, preferredDays));
		}

		reminderStore.addReminder(reminder);
	}

	/**
	 * savedValue is used as an index into the language code array, so it must lie within that
	 * array's bounds.
	 */
	private void onLanguageChanged(Preference preference, String summary, String savedValue) {
		// set locale if language changed
		languageIndex = Integer.parseInt(savedValue);
		String[] languageCodes = getResources().getStringArray(R.array.preference_language_codes);
		String languageCode = languageCodes[languageIndex];

		SettingsActivity.setPreferenceLocale(activity, languageCode);

		preference.setTitle(summary);

		AppLogger.logEvent(activity, "language changed to: " + summary, AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "success");
	}

	/**
	 * selectedValue must parse to a valid index into the entry text array, or the lookup throws.
	 * Security and language rows show the entry as their title; all other rows show it as their
	 * summary.
	 */
	private void setupListPreference(final int preferenceKey,
	                                 final int dialogTitleKey,
	                                 final int entryTextArrayKey,
	                                 final int entryValueArrayKey,
	                                 final String selectedValue) {
		Preference preference = findPreference(getString(preferenceKey));

		String currentValue = getResources().getStringArray(entryTextArrayKey)[Integer.valueOf(selectedValue)];
		if (preferenceKey == R.string.key_preference_security) {
			preference.setTitle(currentValue);
		} else if (preferenceKey == R.string.key_preference_language) {
			preference.setTitle(currentValue);
		} else {
			preference.setSummary(currentValue);
		}

		// The listener reads the fields when it is clicked rather than the captured selectedValue,
		// so the dialog opens on the latest choice. selectedValue is used only for keys not listed
		// below.
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String value = selectedValue;

				if (preferenceKey == R.string.key_preference_security) {
					value = String.valueOf(securityOption);
				} else if (preferenceKey == R.string.key_preference_archive_schedule) {
					value = String.valueOf(archiveSchedule);
				} else if (preferenceKey == R.string.key_preference_frequency_period) {
					value = String.valueOf(frequencyPeriod);
				} else if (preferenceKey == R.string.key_preference_preferred_days) {
					value = String.valueOf(preferredDays);
				} else if (preferenceKey == R.string.key_preference_reminder_type) {
					value = String.valueOf(reminderType);
				} else if (preferenceKey == R.string.key_preference_language) {
					value = String.valueOf(languageIndex);
				}

				DialogFragment dialog = ListPreferenceFragment.newInstance(preferenceKey,
						dialogTitleKey,
						entryTextArrayKey,
						entryValueArrayKey,
						value);
				dialog.show(activity.getSupportFragmentManager(), "dialog");

				return true; // consume the click event
			}
		});
	}

	/**
	 * setupSecurityPreferences reads the value onPreferenceValueChanged has just saved, then
	 * resets the icon, the title from the entry array and the click listener.
	 */
	private void onSecurityChanged(Preference preference, String summary, final String savedValue) {
		securityOption = Integer.parseInt(savedValue);
		preference.setTitle(summary);

		setupSecurityPreferences();
	}

	/**
	 * Compares the old and new type to move reminders between delivery paths. For example, 0 to 1
	 * adds a scheduler reminder and then cancels notifications; 1 to 0 schedules notifications and
	 * then clears the scheduler; 2 to 0 only clears the scheduler.
	 */
	private void onReminderTypeChanged(Preference preference, String summary, String savedValue) {
		int previousReminderType = reminderType;
		reminderType = Integer.parseInt(savedValue);

		preference.setSummary(summary);

		ReminderScheduler reminderManager = new ReminderScheduler(activity);

		// Undo the previous reminder type before applying the new one
		if (previousReminderType == 0 && reminderType != 0) {
			reminderManager.addReminder(reminderStore.getReminderForOwner(SessionState.getUser(activity)), preferredDays);
		} else if (previousReminderType == 1 && reminderType != 1) {
			ReminderNotification.scheduleAll(activity);
		}

		if (reminderType == 0) {
			reminderManager.clearReminders();
		} else if (reminderType == 1) {
			ReminderNotification.cancelAll(activity);
		}
	}

	/**
	 * A value of 0 updates only the field and the summary; existing fire dates are recalculated
	 * only for values above 0.
	 */
	private void onPreferredDaysChanged(Preference preference, String summary, String savedValue) {
		preferredDays = Integer.parseInt(savedValue);
		preference.setSummary(summary);

		// Recalculate fire dates for existing reminders when changing preferred days
		if (preferredDays > 0 ) {
			reminderStore.updateFireDates(-1, preferredDays, reminderType);
		}
	}

	private void setupLegalPreferences() {
		Preference preferenceLicenses = findPreference(getString(R.string.key_preference_licenses));
		Preference preferenceOther = findPreference(getString(R.string.key_preference_other));

		// Compact mode removes the licenses, other and version rows from the app category.
		if (isCompactMode) {
			// Remove all three items from the app category
			PreferenceGroup parentCategory = (PreferenceGroup) findPreference(getString(R.string.key_category_app));
			parentCategory.removePreference(preferenceLicenses);
			parentCategory.removePreference(preferenceOther);

			Preference preferenceVersion = findPreference(getString(R.string.key_preference_version));
			parentCategory.removePreference(preferenceVersion);
		} else {
			preferenceLicenses.setOnPreferenceClickListener(this::onLicensesClicked);
			Drawable permissionsIcon = ContextCompat.getDrawable(activity, R.drawable.ic_permissions);
			// mutate gives this drawable its own state, so the black tint does not change other
			// uses of the same icon resource.
			permissionsIcon = permissionsIcon.mutate();
			permissionsIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
			preferenceOther.setIcon(permissionsIcon);
			preferenceOther.setOnPreferenceClickListener(this::onAppSettingsClicked);
		}

		Preference preferenceTerms = findPreference(getString(R.string.key_preference_terms));
		Preference preferencePrivacy = findPreference(getString(R.string.key_preference_privacy));
		// The terms and privacy handlers cast the activity to BaseActivity, so they are attached
		// only when that cast would hold.
		if (activity instanceof BaseActivity && preferenceTerms != null && preferencePrivacy != null) {
			preferenceTerms.setOnPreferenceClickListener(this::onTermsClicked);
			preferencePrivacy.setOnPreferenceClickListener(this::onPrivacyClicked);
		}
	}

	/**
	 * The archive category is removed for every app type except the one constant checked here;
	 * only that type gets the archive-now dialog.
	 */
	private void setupArchivePreferences() {
		if (WelleLorApplication.appType != WelleLorApplication.AppType.DERMENGINE) {
			PreferenceGroup preferenceArchiveCategory = (PreferenceGroup) findPreference(getString(R.string.key_preference_archive_category));
			getPreferenceScreen().removePreference(preferenceArchiveCategory);
		} else {
			Preference preferenceArchiveNow = findPreference(getString(R.string.key_preference_archive_now));
			preferenceArchiveNow.setOnPreferenceClickListener(this::onArchiveNowClicked);
		}
	}

	private void setupBackupPreferences() {
		if (isCompactMode) {
			PreferenceGroup backupCategory = (PreferenceGroup) findPreference(getString(R.string.key_category_backup));
			getPreferenceScreen().removePreference(backupCategory);
		} else {
			Preference preferenceBackup = findPreference(getString(R.string.key_preference_backup));
			// The listener only logs the change and returns true, so the framework keeps the new
			// value.
			preferenceBackup.setOnPreferenceChangeListener(this::onBackupPreferenceChanged);
		}
	}

	private void setupBodyMapPreferences() {
		Preference preferenceBodyMap3DModel = findPreference(getString(R.string.key_preference_bodymap));
		Preference preferenceImageEnhancement = findPreference(getString(R.string.key_preference_image_enhancement));
		Preference preferenceAutoImageCrop = findPreference(getString(R.string.key_preference_image_crop));

		// If any of the three rows is missing, nothing here changes.
		if (preferenceBodyMap3DModel == null || preferenceImageEnhancement == null || preferenceAutoImageCrop == null) {
			return;
		}

		// The 3D title is built from two resource strings joined by a space.
		preferenceBodyMap3DModel.setTitle(getString(R.string.preference_bodymap3d) + " " + getString(R.string.preference_bodymap_model));

		// Apps covered by isDermTechOrSkinApp lose both image rows; all other apps get resource
		// titles for them.
		if (!WelleLorApplication.isDermTechOrSkinApp()) {
			preferenceImageEnhancement.setTitle(getString(R.string.preference_image_enhancement));
			preferenceAutoImageCrop.setTitle(getString(R.string.preference_image_crop));
		} else { // Remove the image options
			PreferenceGroup preferenceCategoryImages = (PreferenceGroup) findPreference(getString(R.string.key_preference_bodymap_image_category));
			if (preferenceCategoryImages == null) {
				return;
			}

			preferenceCategoryImages.removePreference(preferenceImageEnhancement);
			preferenceCategoryImages.removePreference(preferenceAutoImageCrop);
		}
	}

	/**
	 * The category is removed for apps other than the one isDermTech accepts. When no patient is
	 * in session, or a checkbox is missing, the category stays without its values or listeners.
	 */
	private void setupCommunicationPreferences() {
		PreferenceGroup preferenceCategoryCommunication = (PreferenceGroup) findPreference(getString(R.string.key_category_communication));
		if (preferenceCategoryCommunication == null) {
			return;
		}

		if (!WelleLorApplication.isDermTech()) {
			getPreferenceScreen().removePreference(preferenceCategoryCommunication);
			return;
		}

		final Patient patient = SessionState.getPatient(activity);
		if (patient == null) {
			return;
		}

		String categoryText =
				getString(R.string.title_preference_communication_preference);
		// Shrinks the text that follows the short title to 80 percent. For example, with an
		// 11-character short title in a 30-character full title, characters 11 to 29 are drawn
		// smaller.
		SpannableString spannableString = new SpannableString(categoryText);
		// Shrink the text that follows the category title
		spannableString
				.setSpan(new RelativeSizeSpan(0.8f), getString(R.string.title_communication_preference).length(),
						spannableString.length(), 0);
		preferenceCategoryCommunication.setSummary(spannableString);

		CheckBoxPreference preferenceSms = (CheckBoxPreference)findPreference(getString(R.string.key_preference_communication_sms));
		CheckBoxPreference preferenceEmail = (CheckBoxPreference)findPreference(getString(R.string.key_preference_communication_email));
		CheckBoxPreference preferencePhone = (CheckBoxPreference)findPreference(getString(R.string.key_preference_communication_phone));

		if (preferenceSms == null || preferenceEmail == null || preferencePhone == null) {
			return;
		}

		// Checkbox states come from the patient record, and the fields then copy them, so the
		// first comparison in syncCommunicationPreferences starts from stored values.
		preferenceSms.setChecked(patient.isCommunicationOptionEnabled(activity, R.string.sms));
		preferenceEmail.setChecked(patient.isCommunicationOptionEnabled(activity, R.string.email));
		preferencePhone.setChecked(patient.isCommunicationOptionEnabled(activity, R.string.phone));
		smsCommunicationEnabled = preferenceSms.isChecked();
		emailCommunicationEnabled = preferenceEmail.isChecked();
		phoneCommunicationEnabled = preferencePhone.isChecked();

		// Each listener captures the patient loaded here, so a later save uses this object as the
		// starting point.
		preferenceSms.setOnPreferenceChangeListener((preference, newValue) -> onSmsPreferenceChanged(patient, preference, newValue));
		preferenceEmail.setOnPreferenceChangeListener((preference, newValue) -> onEmailPreferenceChanged(patient, preference, newValue));
		preferencePhone.setOnPreferenceChangeListener((preference, newValue) -> onPhonePreferenceChanged(patient, preference, newValue));
	}

	/**
	 * Card rows are kept only for Wellelor and DermTech. The stored card text is shown before
	 * CreditCardFragment.loadCreditCard runs, and the click listener is attached only if the row
	 * exists.
	 */
	private void setupCreditCardPreferences() {
		// The category is removed unless one of the two app-type checks passes.
		if (!WelleLorApplication.isWellelor() && !WelleLorApplication.isDermTech()) {
			PreferenceGroup creditCardPreferenceCategory = (PreferenceGroup) findPreference(getString(R.string.key_preference_credit_card_category));
			if (creditCardPreferenceCategory == null) {
				return;
			}

			getPreferenceScreen().removePreference(creditCardPreferenceCategory);
		} else {
			Preference preferenceCreditCard = findPreference(getString(R.string.key_preference_credit_card));
			// The stored text is shown before the card is loaded, so the row has a title at once;
			// a missing key gives null and the default title.
			String strippedCardNumber = sharedPreferences.getString(getString(R.string.key_preference_credit_card), null);
			updateCreditCardSummary(strippedCardNumber);
			CreditCardFragment.loadCreditCard(activity);

			if (preferenceCreditCard == null) {
				return;
			}

			preferenceCreditCard.setOnPreferenceClickListener(this::onCreditCardClicked);
		}
	}

	private void setupAccountPreferences() {
		final String closeAccount = activity.getString(R.string.key_preference_close_account);
		Preference closeAccountPreference = findPreference(closeAccount);
		PreferenceGroup accountCategory = (PreferenceGroup) findPreference(activity.getString(R.string.key_category_account));
		// When either row is missing, nothing changes. Otherwise only the app type accepted by
		// isWellelor keeps the category, with the close action attached.
		if (closeAccountPreference != null && accountCategory != null) {
			if (WelleLorApplication.isWellelor()) {
				closeAccountPreference.setOnPreferenceClickListener(this::onCloseAccountClicked);
			} else {
						getPreferenceScreen().removePreference(accountCategory);
			}
		}
	}

	/**
	 * The developer category is removed whenever it is present.
	 */
	private void setupDeveloperPreferences() {
		PreferenceGroup developerPreferenceCategory = (PreferenceGroup) findPreference(getString(R.string.key_preference_developer_category));
		if (developerPreferenceCategory != null) {
					getPreferenceScreen().removePreference(developerPreferenceCategory);
		}
	}

	/**
	 * The features category is removed whenever it is present.
	 */
	private void setupFeaturesPreferences() {
		PreferenceGroup featuresPreferenceCategory = (PreferenceGroup) findPreference(getString(R.string.key_category_features));
		if (featuresPreferenceCategory == null) {
			return;
		}
		getPreferenceScreen().removePreference(featuresPreferenceCategory);
	}

	private void setupInsurancePreferences() {
		Preference preferenceInsuranceCard = findPreference(getString(R.string.key_preference_insurance_card));

		// For other app types, the insurance row is removed from the credit card category if it
		// can still be found.
		if (WelleLorApplication.isWellelor()) {
			preferenceInsuranceCard.setOnPreferenceClickListener(this::onInsuranceCardClicked);
		} else {
			if (preferenceInsuranceCard != null) {
				PreferenceGroup creditCardPreferenceCategory = (PreferenceGroup) findPreference(getString(R.string.key_preference_credit_card_category));
				creditCardPreferenceCategory.removePreference(preferenceInsuranceCard);
			}
		}
	}

	private void setupLanguagePreferences() {
		if (isCompactMode) {
			PreferenceGroup languageCategory = (PreferenceGroup) findPreference(getString(R.string.key_category_language));
			getPreferenceScreen().removePreference(languageCategory);
		} else {
			Preference preferenceLanguage = findPreference(getString(R.string.key_preference_language));

			// Load saved language
			String savedLanguageIndex = sharedPreferences.getString(getString(R.string.key_preference_language),
					getString(R.string.default_value));
			// The saved value must be a numeric string, because it is parsed here and used as an
			// array index.
			languageIndex = Integer.parseInt(savedLanguageIndex);

			preferenceLanguage.setIcon(R.drawable.settings_language);
			setupListPreference(R.string.key_preference_language, R.string.title_preference_language,
					R.array.preference_languages_list,
					R.array.preference_language_values, String.valueOf(languageIndex));
		}
	}

	/**
	 * Skin apps and the one other app type checked here lose the whole reminders category. All
	 * others load the three saved list indexes, attach list dialogs and match the checkbox to the
	 * calendar permission.
	 */
	private void setupReminderPreferences() {
		PreferenceGroup remindersCategory = (PreferenceGroup) findPreference(getString(R.string.key_preference_reminder_category));
		if (remindersCategory == null) {
			return;
		}

		if (WelleLorApplication.isSkinApp() || WelleLorApplication.appType == WelleLorApplication.AppType.DERMENGINE) {
					getPreferenceScreen().removePreference(remindersCategory);
		} else {
			// Checkbox preference
			TwoStatePreference reminderNotificationPreference = (TwoStatePreference) findPreference(getString(R.string.key_preference_notification));

			// Save preferences items to be activated/deactivated
			frequencyPreference = findPreference(getString(R.string.key_preference_frequency_period));
			// The frequency default is the literal "3", while the other two fall back to the
			// default_value resource.
			preferredDaysPreference = findPreference(getString(R.string.key_preference_preferred_days));
			reminderTypePreference = findPreference(getString(R.string.key_preference_reminder_type));

			String savedFrequencyPeriod = sharedPreferences.getString(getString(R.string.key_preference_frequency_period),
					"3");
			String savedPreferredDays = sharedPreferences.getString(getString(R.string.key_preference_preferred_days),
					getString(R.string.default_value));
			String savedReminderType = sharedPreferences.getString(getString(R.string.key_preference_reminder_type),
					getString(R.string.default_value));
			frequencyPeriod = Integer.parseInt(savedFrequencyPeriod);
			preferredDays = Integer.parseInt(savedPreferredDays);
			reminderType = Integer.parseInt(savedReminderType);

			// Enable/disable preference items based on checkbox
			remindersEnabled = reminderNotificationPreference.isChecked();

			// The list rows are set up before their visibility is decided, so their text and
			// listeners stay in place on rows that get hidden.
			setupListPreference(R.string.key_preference_frequency_period, R.string.preference_frequency_period,
					R.array.preference_frequency_period,
					R.array.preference_frequency_values, String.valueOf(frequencyPeriod));
			setupListPreference(R.string.key_preference_preferred_days, R.string.preference_preferred_days,
					R.array.preference_preferred_days,
					R.array.preference_preferred_days_values, String.valueOf(preferredDays));
			setupListPreference(R.string.key_preference_reminder_type, R.string.preference_reminder_type,
					R.array.preference_reminder_type,
					R.array.preference_reminder_type_values, String.valueOf(reminderType));

			// If permission is not granted, disable reminders always
			if ( ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED ) {
				// Without the permission the checkbox is forced off, whatever was saved, so
				// reminders never show as on without calendar access.
				calendarPermissionGranted = true;
			}
			else {
				calendarPermissionGranted = false;
				reminderNotificationPreference.setChecked(false);
				remindersEnabled = false;
			}

			// If reminders are turned off,
			// also turn off all the sub preferences
			if ( !remindersEnabled )
				setReminderPreferencesVisible(false);

			// The listener is attached last, so the forced setChecked(false) above does not
			// trigger it.
			reminderNotificationPreference.setOnPreferenceChangeListener(this::onReminderPreferenceChanged);
		}
	}

	/**
	 * Reads the saved security value each time it runs; onSecurityChanged depends on this to pick
	 * up a value that was just saved.
	 */
	private void setupSecurityPreferences() {
		Preference preferenceSecurityLogin = findPreference(getString(R.string.key_preference_security));

		securityOption = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_preference_security),
				getString(R.string.default_value)));

		// Values outside 0 to 2 keep whatever icon the row already has.
		if (securityOption == 0) {
			preferenceSecurityLogin.setIcon(R.drawable.settings_login);
		} else if (securityOption == 1) {
			preferenceSecurityLogin.setIcon(R.drawable.settings_login_credentials);
		} else if (securityOption == 2) {
			preferenceSecurityLogin.setIcon(R.drawable.settings_login_24h);
		}
		setupListPreference(R.string.key_preference_security, R.string.title_preference_security,
				R.array.preference_security,
				R.array.preference_security_values, String.valueOf(securityOption));
	}

	/**
	 * Compact mode removes the template category. Otherwise a flag in a separate private
	 * preferences file, true when unset, decides whether the category or its refresh action stays.
	 */
	private void setupTbpTemplatePreferences() {
		if (isCompactMode) {
			PreferenceGroup tbpTemplateCategory = (PreferenceGroup) findPreference(getString(R.string.key_preference_tbp_template));
			getPreferenceScreen().removePreference(tbpTemplateCategory);
		} else {
			PreferenceGroup tbpTemplateCategory = (PreferenceGroup) findPreference(activity.getString(R.string.key_preference_tbp_template));

			SharedPreferences groupPrefs = activity
					.getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
			boolean isTotalBodyTwo = groupPrefs.getBoolean(getString(R.string.total_body_2), true);
			if (!isTotalBodyTwo) {
				getPreferenceScreen().removePreference(tbpTemplateCategory);
			} else {
				Preference preferenceTbpTemplateRefresh = findPreference(getString(R.string.key_active_tbp_template_refresh));
				preferenceTbpTemplateRefresh.setOnPreferenceClickListener(this::onRefreshTbpTemplateClicked);
			}
		}
	}

	/**
	 * Adds or removes the three held rows in the reminders category. The fields must have been set
	 * by setupReminderPreferences first, because rows that have been removed are no longer found
	 * by lookup.
	 */
	private void setReminderPreferencesVisible(boolean visible) {
		PreferenceGroup preferenceCategoryAlarms = (PreferenceGroup) findPreference(getString(R.string.key_preference_reminder_category));

		Preference[] preferencesList = {
				frequencyPreference,
				reminderTypePreference,
				preferredDaysPreference
		};

		// Add or remove preferences from view
		for (Preference preference : preferencesList ) {
			if (visible)
				preferenceCategoryAlarms.addPreference(preference);
			else
				preferenceCategoryAlarms.removePreference(preference);
		}
	}

	private void showTurnOffReminderDialog() {
		// Captured so the confirm action can uncheck it; the change listener vetoed the toggle and
		// left it checked.
		final TwoStatePreference reminderNotificationPreference = (TwoStatePreference) findPreference(getString(R.string.key_preference_notification));

		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

		alertDialogBuilder.setTitle(activity.getString(R.string.warning));
		alertDialogBuilder.setMessage(activity.getString(R.string.preference_summary_notification));

		alertDialogBuilder
				.setPositiveButton(
						activity.getString(R.string.dialog_turnOffReminder), (dialog, which) -> onTurnOffReminderConfirmed(reminderNotificationPreference, dialog, which))
				.setNegativeButton(activity.getString(android.R.string.cancel),
						SettingsFragment::dismissDialog);
		// Create an alert dialog from the AlertDialog Builder
		Dialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOnShowListener(d -> hideDialogTitleDivider(d));

		// Touching outside the dialog cancels it, which leaves reminders on.
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show(); // This need to be called in order for the onShowListener to fire and hide the title divider
	}

	/**
	 * Undoes what enableReminders set up for the current reminderType, then unchecks the row and
	 * writes false under its key.
	 */
	private void disableReminders(TwoStatePreference preference) {
		ReminderScheduler reminderManager = new ReminderScheduler(activity);
		ComponentName receiver = new ComponentName(activity, ReminderNotification.class);
		PackageManager pm = activity.getPackageManager();

		remindersEnabled = false;
		setReminderPreferencesVisible(false);
		Reminder.setRemindersEnabled(true);

		// Types 1 and 2 used the scheduler, so its reminders are cleared.
		if (reminderType == 1 || reminderType == 2) {
			reminderManager.clearReminders();
		}

		// Types 0 and 2 used notifications: they are cancelled and the ReminderNotification
		// component is disabled, so it no longer receives broadcasts. DONT_KILL_APP keeps the
		// running process alive.
		if (reminderType == 0 || reminderType == 2) {
			ReminderNotification.cancelAll(activity);
			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}

		preference.setChecked(false);
		// Also writes false under the row's key to the default shared preferences.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(preference.getKey(), false).apply();

		MarketingEvents.reportRemindSetting(false);
	}

	/**
	 * Makes sure a reminder exists for the session patient, refreshes it with the current period
	 * and preferred days, saves it, and schedules it through the paths reminderType selects.
	 */
	private void enableReminders() {
		ReminderScheduler reminderManager = new ReminderScheduler(activity);
		ComponentName receiver = new ComponentName(activity, ReminderNotification.class);
		PackageManager pm = activity.getPackageManager();

		remindersEnabled = true;
		setReminderPreferencesVisible(true);
		Reminder.setRemindersEnabled(false);

		Patient user = SessionState.getPatient(activity);
		Reminder reminder = reminderStore.getReminderForOwner(user);
		// A missing reminder is created once and read back; if it is still missing, the method
		// returns with the rows already visible and remindersEnabled already true.
		if ( reminder == null ) {
			Reminder.createReminder(activity, user);
			reminder = reminderStore.getReminderForOwner(user);
		}

		if (reminder == null){
			return;
		}

		// The message is always overwritten here, unlike onFrequencyPeriodChanged, which fills it
		// only when empty.
		reminder.setMessage(DateFormatter.isoTimestamp(0));
		reminder.setSent(true);
		reminder.setIntervalType(frequencyPeriod);
		reminder.setFireDate(Reminder.computeNextFireDate(activity, reminder, preferredDays));
		reminderStore.addReminder(reminder);
		if (reminderType == 1 || reminderType == 2) {
			reminderManager.addReminder(reminder, preferredDays);
		}

		// Notification types turn the receiver component back on, in reverse of disableReminders.
		if (reminderType == 0 || reminderType == 2) {
			ReminderNotification.scheduleAll(activity);
			pm.setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		}

		MarketingEvents.reportRemindSetting(true);
	}

	/**
	 * Runs on the background callback from syncCommunicationPreferences. It refreshes from the
	 * server, reloads the local patient row, saves the three flags read at this moment, and posts
	 * the upload to the UI thread.
	 */
	private void performCommunicationSave(Patient patient, ProgressBar progressBar) {
		if (activity == null || patient == null) {
			return;
		}

		// Pull the latest user info from the server before saving the communication preferences
		new GroupSyncTask(activity, patient.getUsername(), true).doInBackground();

		PatientDatabaseHandler patientDatabaseHandler = new PatientDatabaseHandler(activity);
		// The reloaded local record replaces the captured patient, so the save starts from data
		// the sync has just refreshed.
		patient = patientDatabaseHandler.findExistingPatient(patient);

		patient.saveCommunicationPreferences(activity, smsCommunicationEnabled, emailCommunicationEnabled, phoneCommunicationEnabled);

		final Patient finalPatient = patient;
		// A final copy is needed because the lambda cannot capture the reassigned parameter.
		activity.runOnUiThread(() -> startSyncTask(finalPatient, progressBar));

		MarketingEvents.syncDorderiaLead(activity, patient, null);
	}

	/**
	 * Runs on the UI thread; the progress bar is handed to the task.
	 */
	private void startSyncTask(Patient resultPatient, ProgressBar progressBar) {
		GroupLoadTask uploadPatientTask = new GroupLoadTask(activity, resultPatient, null, progressBar);
		uploadPatientTask.execute();
	}

	private void onCommunicationSaveRequested(Patient patient, ProgressBar progressBar) {
		performCommunicationSave(patient, progressBar);
	}

	private boolean onLicensesClicked(Preference preference) {
		startActivity(new Intent(activity, SettingsLicensesActivity.class));

		return true;
	}

	/**
	 * Opens the system details screen for this app's package.
	 */
	private boolean onAppSettingsClicked(Preference preference) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
		intent.setData(uri);

		activity.startActivity(intent);

		return true;
	}

	private boolean onOpenSourceLicensesClicked(Preference preference) {
		startActivity(new Intent(activity, SettingsLicensesActivity.class));

		return true;
	}

	private boolean onTermsClicked(Preference preference) {
		((BaseActivity)activity).showWebView(getString(R.string.url_terms), true);

		return true;
	}

	private boolean onPrivacyClicked(Preference preference) {
		((BaseActivity)activity).showWebView(getString(R.string.url_privacy), true);

		return true;
	}

	private void onArchiveNowConfirmed(DialogInterface dialog, int which) {
		// Run the archive task in the background
		PatientDatabaseHandler archivedDatabaseHandler = new PatientDatabaseHandler(activity);
		// The task is an inner class of this handler, so it is created through the handler
		// instance.
		archivedDatabaseHandler.new ArchivePatientListTask().execute();
		archivedDatabaseHandler.close();
	}

	private void hideArchiveDialogTitleDivider(DialogInterface dialog) {
		// Hide dialog title divider
		int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
		View titleDivider = ((AlertDialog) dialog).findViewById(titleDividerId);
		if (titleDivider != null) {
			titleDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a confirmation dialog; archiving runs only after OK, and cancel has no listener, so it
	 * only closes the dialog.
	 */
	private boolean onArchiveNowClicked(Preference preference) {
		// set up the alert dialog builder
		AlertDialog.Builder builder =
				new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

		builder.setMessage(R.string.preference_archive_now_message);

		// Set the positive/yes button click listener
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onArchiveNowConfirmed(dialog, which))
				.setNegativeButton(android.R.string.cancel, null);

		// Create an alert dialog from the AlertDialog Builder
		Dialog alertDialog = builder.create();
		alertDialog.setOnShowListener(d -> hideArchiveDialogTitleDivider(d));
		// Show the AlertDialog
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();

		return true;
	}

	private boolean onBackupPreferenceChanged(Preference preference, Object newValue) {
		AppLogger.logResult(getActivity(), "settings preference changed: {key: " + preference.getKey() + ", val: " + newValue.toString() + "}", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER, -1, "", "success", AppLogger.Severity.information);

		return true;
	}

	/**
	 * Null, empty and the literal text "null" all show the default card title; any other text is
	 * used as the title.
	 */
	public void updateCreditCardSummary(String summary) {
		Preference preferenceCreditCard = findPreference(getString(R.string.key_preference_credit_card));

		if (summary == null || summary.equals("") || summary.equals("null")) {
			preferenceCreditCard.setTitle(getString(R.string.credit_card));
		} else {
			preferenceCreditCard.setTitle(summary);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate creates the preference manager, which addPreferencesFromResource and the
		// sharedPreferences field both need.
		super.onCreate(savedInstanceState);

		activity = getActivity();
		reminderStore = new ReminderDatabaseHandler(activity);
		sharedPreferences = getPreferenceManager().getSharedPreferences();
		// Set before the setup calls, because several of them branch on it.
		isCompactMode = WelleLorApplication.isDermTechOrSkinApp();

		addPreferencesFromResource(R.xml.preferences);

		// Every setup call looks up rows in the loaded resource, so the resource must be added
		// first.
		setupBackupPreferences();
		setupSecurityPreferences();
		setupCommunicationPreferences();
		setupReminderPreferences();
		setupLegalPreferences();
		setupLanguagePreferences();
		setupTbpTemplatePreferences();
		setupCreditCardPreferences();
		setupInsurancePreferences();
		setupArchivePreferences();
		setupBodyMapPreferences();
		setupDeveloperPreferences();
		setupFeaturesPreferences();
		setupAccountPreferences();
	}

	/**
	 * Saves savedValue as a string under the key, then routes to the handler for that key; keys
	 * not listed are saved and nothing else happens. Saving comes first because onSecurityChanged
	 * reads the stored value back.
	 */
	public void onPreferenceValueChanged(final int pref, final String summary, final String savedValue) {
		PreferenceManager preferenceManager = getPreferenceManager();
		SharedPreferences.Editor editor = preferenceManager.getSharedPreferences().edit();
		editor.putString(getString(pref), savedValue);
		editor.apply();

		// Returns null if the row has been removed from the screen.
		final Preference preference = preferenceManager.findPreference(getString(pref));
		if (pref == R.string.key_preference_security) {
			onSecurityChanged(preference, summary, savedValue);
		} else if (pref == R.string.key_preference_archive_schedule) {
			onArchiveScheduleChanged(preference, summary, savedValue);
		} else if (pref == R.string.key_preference_frequency_period) {
			onFrequencyPeriodChanged(preference, summary, savedValue);
		} else if (pref == R.string.key_preference_reminder_type) {
			onReminderTypeChanged(preference, summary, savedValue);
		} else if (pref == R.string.key_preference_preferred_days) {
			onPreferredDaysChanged(preference, summary, savedValue);
		} else if (pref == R.string.key_preference_language) {
			onLanguageChanged(preference, summary, savedValue);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                                 Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Only a layout that contains a platform list view gets the selector and padding changes.
		if (v.findViewById(android.R.id.list) != null) {
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			lv.setDrawSelectorOnTop(true);
			lv.setPadding(0, 0, 0, 0);
		}

		// Kept in a field.
		contentView = v;

		return v;
	}

	/**
	 * Left empty; onCreate adds the preferences itself.
	 */
	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
	}

	/**
	 * Handles the reply to the request made in onReminderPreferenceChanged, whose request code is
	 * 1. A grant checks the row and runs enableReminders; a denial leaves the row unchecked.
	 */
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The flag is set before enableReminders runs, so later toggles act directly
					// instead of requesting permission again.
					calendarPermissionGranted = true;
					((TwoStatePreference)findPreference(getString(R.string.key_preference_notification))).setChecked(true);
					enableReminders();
				}
				return;
			}
		}
	}
}
