/*
 * Runs an Android screen that edits one user profile: name, gender, date of birth, email, address
 * with country and province, three phone numbers with country codes, password, terms consent and
 * contact preferences. initViews looks up the views, wires their listeners and builds
 * requiredFields. arrangeFieldsForMode then reorders the layout for the running app variant, and
 * it depends on views that initViews found, so initViews must run first. fillForm copies a
 * UserProfile into the fields, validateForm checks them, and populateUser and populateJson read
 * them back out. Country choice goes through a search activity (request code 1) whose result
 * refills countryAdapter; that adapter's observer rebuilds the province spinner. Request code 2
 * returns a profile picture.
 */
package com.wellelor;

import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.drmolescope.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class UserInformationActivity extends BaseActivity implements DateSelectionFragment.DateSelectedListener, CheckedChangeListener {
    protected EditText firstNameEdit;
    protected EditText lastNameEdit;
    protected ToggleButton femaleButton;
    protected ToggleButton maleButton;
    protected ToggleButton otherGenderButton;
    protected TextView dateOfBirthView;
    protected EditText addressEdit;
    protected EditText secondaryAddressEdit;
    protected TextView countryView;
    /**
     * Holds the chosen country as its only item: every writer clears it before adding one entry.
     * refreshProvinceSpinner and populateUser read item 0, and an empty adapter means no country
     * has been chosen.
     */
    protected ArrayAdapter<String> countryAdapter;
    protected TextView provinceView;
    protected Spinner provinceSpinner;
    /**
     * Sorted provinces for the current country, with index 0 kept for a blank placeholder or for a
     * stored province that is not in the list.
     */
    protected ArrayAdapter<String> provinceAdapter;
    protected EditText cityEdit;
    protected EditText postalCodeEdit;
    protected ViewGroup mobilePhoneLayout;
    protected ViewGroup personalPhoneLayout;
    protected ViewGroup workPhoneLayout;
    protected EditText mobilePhoneEdit;
    protected EditText workPhoneEdit;
    protected EditText personalPhoneEdit;
    protected EditText mobileCountryCodeEdit;
    protected EditText workCountryCodeEdit;
    protected EditText personalCountryCodeEdit;
    protected Spinner mobileCountrySpinner;
    protected Spinner workCountrySpinner;
    protected Spinner personalCountrySpinner;
    protected ViewGroup contentLayout;
    protected ViewGroup locationLayout;
    protected ViewGroup countryLayout;
    protected LinearLayout genderLayout;
    protected LinearLayout dobLayout;
    protected View registerButton;
    /**
     * While true, onCreateOptionsMenu puts a progress spinner in place of the submit item, except
     * when isDermTechOrSkinApp() holds.
     */
    protected boolean isLoading;
    /**
     * Decides which fields are required, which JSON keys are sent, the submit item's title and
     * enabled state, and what the back button does.
     */
    protected FormMode formMode;
    protected String photoPath;
    /**
     * Bytes of the picture returned under request code 2. setProfilePicture resets them to null so
     * that the next result is decoded again.
     */
    protected byte[] photoBytes;
    /**
     * When true, populateUser takes the gender from the intent extra instead of the toggles, and
     * the skin-app layout leaves out the gender row.
     */
    protected boolean genderFromIntent;
    /**
     * Set when the chosen country equals the united_states string, or forced by
     * hideCountrySection. It selects the numeric postal keyboard, the "UnitedStates" province
     * array, a default phone country code and the country name sent in populateJson.
     */
    protected boolean usingUnitedStates;
    /**
     * Last country picked in the search screen. In the skin app, addTermsRow adds nothing while
     * this is null or empty.
     */
    protected String countryName;
    protected CheckBox smsCheckBox;
    protected CheckBox emailCheckBox;
    protected UserProfile user;
    protected CheckBox phoneCheckBox;
    protected ImageView profilePictureView;
    /**
     * Fields that validateForm and updateSubmitButton check for emptiness, in the order
     * collectRequiredFields adds them.
     */
    protected ArrayList<TextView> requiredFields;
    protected LinearLayout passwordLayout;
    protected EditText oldPasswordEdit;
    protected EditText newPasswordEdit;
    protected EditText confirmPasswordEdit;
    protected TextView termsText;
    protected CheckBox termsCheckBox;
    protected TextView emailField;
    /**
     * Validation state that validateForm resets and showValidationError fills in: the first view
     * in error, whether any error was recorded, and the inline messages collected so far.
     */
    protected View firstInvalidView;
    protected boolean hasErrors;
    protected String errorMessages;
    /**
     * Uppercase domain endings that isBlockedDomain accepts. They are loaded once in onCreate.
     */
    protected List<String> allowedDomains;
    /**
     * Set from the "change_temp_password" intent extra and handed to PasswordPolicyFragment.
     */
    private boolean changeTempPassword = false;

    /**
     * Screens this activity can act as. Creating versus updating changes the ssid, uuid, password
     * and user id sent in populateJson.
     */
    protected enum FormMode {
        newPatient,
        newAccount,
        updatePatient,
        updateAccount,
        view,
        socialAccount,
    }

    /**
     * Pads the view's top so that content shorter than the screen is pushed down. Padding = screen
     * height - content height - 2 * vertical margin - toolbar height; with 2000, 1200, 16 and 150
     * that gives 2000 - 1200 - 32 - 150 = 618. Without a toolbar, or with a result outside (0,
     * height), the plain vertical margin is used.
     */
    private void applyTopPadding(View view) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int height = getResources().getDisplayMetrics().heightPixels;
        int vPadding = getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
        int topPadding = 0;
        if (toolbar != null) {
            topPadding = height - contentLayout.getHeight() - (vPadding * 2) - toolbar.getHeight();
        }
        view.setPadding(0, (topPadding > 0 && topPadding < height ? topPadding : vPadding), 0, 0);
    }

    /**
     * Filters the email field as it is edited and keeps the invitation checkbox in step with the
     * address entered.
     */
    private final TextWatcher emailWatcher = new TextWatcher() {
        private boolean isAllowedChar(char c) {
            return ("@.+-_").contains(Character.toString(c));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            for (int i = 0; i < s.toString().length(); i++) {
                final char c = s.charAt(i);
                if ((!Character.isLetterOrDigit(c) || Character.getType(c) == Character.OTHER_LETTER)
                        && !isAllowedChar(c)) {
                    s.replace(i, i + 1, "");
                }
            }

            // Layouts without the invitation checkbox skip the enablement logic.
            CheckBox cb = findViewById(R.id.invitation_email_checkbox);
            if (cb == null) {
                return;
            }
            if (formMode == FormMode.newPatient || formMode == FormMode.updatePatient) {
                // The invitation box is enabled only for a non-empty, well-formed email. For an
                // existing patient, it also requires that the patient is neither invited already
                // nor active.
                boolean enable = !s.toString().isEmpty() && !isMalformedEmail(s.toString(), true);
                if (formMode == FormMode.updatePatient) {
                    enable = enable && !((Patient) user).isInvited();
                    enable = enable && !((Patient) user).isUserActive();
                }
                cb.setEnabled(enable);
            }
        }
    };

    /**
     * Click action for a whole phone row: it focuses the number field and asks the input method to
     * show the keyboard, so a tap anywhere on the row starts typing.
     */
    private void showKeyboard(TextView edit, View v) {
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Focus listener on the country-code fields. It hides the keyboard on both gaining and losing
     * focus, because those fields are filled from the country search and not typed into.
     */
    private void hideKeyboard(View v, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * On finger lift, opens the country search tagged with the touched field's id, so that
     * onActivityResult writes the code back only into that field. Returning false leaves the touch
     * unconsumed.
     */
    private boolean onFieldTouch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            openCountrySearchWithCode(view.getId());
        }
        return false;
    }

    /**
     * When the country view itself holds focus, the keyboard is hidden and the text fields are
     * trimmed.
     */
    private void onCountryFocusChange(View view, boolean hasFocus) {
        if (countryView.hasFocus()) {
            hideKeyboardAndTrimFields();
        }
    }

    private void onCountryClick(View view) {
        openCountrySearch();
    }

    /**
     * Opens the country search when the finger lifts on the country spinner. It returns false, so
     * the spinner still receives the touch.
     */
    private boolean onCountrySpinnerTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            openCountrySearch();
        }
        return false;
    }

    /**
     * Handles Done or Enter on the confirm-password field. In updateAccount mode it opens the
     * password-change dialog; in every other mode it submits. Consuming the action stops the
     * default next-field behaviour.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            if (formMode == FormMode.updateAccount) {
                changePassword(confirmPasswordEdit);
            } else {
                submit();
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards a checkbox change to the given listener, ignoring a null listener.
     */
    private static void dispatchCheckChanged(CheckedChangeListener listener, CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onCheckedChanged(buttonView, isChecked);
        }
    }

    private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
        updateSubmitButton();
    }

    /**
     * Moves focus to the address field and makes countryView non-focusable before leaving. This
     * intent carries no country_code_type extra, which is the case that onActivityResult treats as
     * filling all three code fields.
     */
    private void openCountrySearch() {
        addressEdit.requestFocus();
        countryView.setError(null);
        countryView.setFocusable(false);
        countryView.setFocusableInTouchMode(false);
        startActivityForResult(new Intent(UserInformationActivity.this, UserInformationActivitySearchCountry.class), 1);
    }

    /**
     * Request code 1 routes the result to the country branch of onActivityResult, and
     * country_code_type carries the id of the field to fill.
     */
    private void openCountrySearchWithCode(int code) {
        Intent openSearch = new Intent(UserInformationActivity.this, UserInformationActivitySearchCountry.class);
        openSearch.putExtra(getString(R.string.type), 1);
        openSearch.putExtra("country_code_type", code);
        startActivityForResult(openSearch, 1);
    }


    /**
     * Switches to United States mode, hides the country row and rebuilds the province list from
     * the US array.
     */
    private void hideCountrySection() {
        usingUnitedStates = true;
        findViewById(R.id.countryLayout).setVisibility(View.GONE);
        refreshProvinceSpinner();
    }

    /**
     * US postal codes get a numeric keyboard; every other country gets free text.
     * usingUnitedStates forces numeric whatever countryName is.
     */
    private void updateInputType(String countryName) {
        if (postalCodeEdit == null) {
            return;
        }
        if ((countryName != null && countryName.equalsIgnoreCase(getString(R.string.united_states))) || usingUnitedStates) {
            postalCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            postalCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * Finds the province string array by resource name: US mode uses "UnitedStates", otherwise the
     * chosen country with every non-letter removed, so "United Kingdom" becomes "UnitedKingdom".
     * When no array has that name, getIdentifier returns 0, getStringArray throws
     * NotFoundException, and the catch hides the spinner.
     */
    private void refreshProvinceSpinner() {
        try {
            final int resourceId;
            String key = "";
            if (usingUnitedStates) {
                // US mode also writes the US country name into the loaded profile.
                if (user != null) {
                    user.setCountry(getString(R.string.country_united_states));
                }
                key = "UnitedStates";
                updateInputType(key);
            } else {
                key = countryAdapter.getItem(0).replaceAll("[^a-zA-Z]", "");
            }
            if (key == null || key.equals("")) {
                provinceSpinner.setVisibility(View.GONE);
                return;
            }

            resourceId = getResources().getIdentifier(key, "array", getPackageName());
            List<String> provinces = new ArrayList<>(Arrays.asList(getResources().getStringArray(resourceId)));
            // Sorted the same way selectSpinnerItem sorts, so the indices found there match the
            // adapter positions.
            Collections.sort(provinces);

            // Position 0 is drawn in the dropdown as a zero-height hidden view, so the placeholder
            // is never offered as a choice. The closed spinner's text is right-aligned.
            provinceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, provinces) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return position == 0 ?
                            createEmptyDropdownView() : super.getDropDownView(position, null, parent);
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, view, parent);
                    textView.setGravity(Gravity.END);
                    return textView;
                }
            };
            // The blank entry shifts each province up by one. For sorted ["Alberta", "Ontario"]
            // the adapter holds ["", "Alberta", "Ontario"], which is why selectSpinnerItem selects
            // i + 1.
            provinceAdapter.insert("", 0);
            provinceAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            provinceSpinner.setAdapter(provinceAdapter);
            // Any selection, including the blank one, clears both the province error and the
            // separate error field, and hides that field.
            provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    provinceView.setError(null);
                    TextView errorField = findViewById(R.id.province_error_field);
                    errorField.setError(null);
                    findViewById(R.id.province_error_field).setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Touching the spinner or tapping its label hides the keyboard, trims the fields and
            // moves focus on to the city field.
            setupFieldClickFocus(provinceSpinner, findViewById(R.id.provinceText), cityEdit);
            provinceSpinner.setVisibility(View.VISIBLE);

            // The stored province is restored only when the profile's country, stripped to
            // letters, matches the key ignoring case, so a province from another country is never
            // selected.
            if (user != null && user.getCountry() != null && key.equalsIgnoreCase(user.getCountry().replaceAll("[^a-zA-Z]", ""))) {
                String enteredProvince = user.getProvince();
                selectSpinnerItem(provinceSpinner, provinceAdapter, enteredProvince, resourceId);

                // If the stored province was not found and is not blank, it replaces the blank
                // placeholder at position 0, so a free-text value from the profile still shows and
                // populateUser reads it from position 0.
                if (provinceSpinner.getSelectedItemPosition() <= 0 && !StringUtils.isBlank(enteredProvince) && provinceAdapter.getItem(0).equals("")) {
                    provinceAdapter.remove("");
                    provinceAdapter.insert(enteredProvince, 0);
                }
            }
        } catch (Resources.NotFoundException ex) {
            provinceSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the first occurrence of the resource text inside the label clickable, opening the
     * given URL in the web view. Labels that do not contain the text, such as ones without a
     * consent form, are left alone.
     */
    private void addLinkSpan(final String text, int strResId, SpannableString spannableString, final int legalUrlResId) {
        String span = getString(strResId);
        if (!text.contains(span)) {
            return;
        }
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                showWebView(getString(legalUrlResId), true);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.link_color));
            }
        }, text.indexOf(span), text.indexOf(span) + span.length(), 0);
    }

    /**
     * Blank values leave whatever the field already shows.
     */
    private void setTextIfValid(EditText editText, String text) {
        if (editText == null || StringUtils.isBlank(text)) {
            return;
        }
        editText.setText(text);
    }

    /**
     * Looks up the address views and creates countryAdapter even when the layout has no address
     * field. Later code calls countryAdapter.isEmpty() unconditionally, so it must exist before
     * the early return.
     */
    private void initAddressFields() {
        addressEdit = (EditText) findViewById(R.id.addressField);
        secondaryAddressEdit = (EditText) findViewById(R.id.secondaryAddressField);
        provinceView = findViewById(R.id.provinceText);
        provinceSpinner = findViewById(R.id.provinceSelection);
        countryView = findViewById(R.id.countryText);
        cityEdit = (EditText) findViewById(R.id.cityField);
        postalCodeEdit = (EditText) findViewById(R.id.postalCodeField);
        countryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, view, parent);
                textView.setGravity(Gravity.END);
                return textView;
            }

        };

        if (addressEdit == null) {
            return;
        }
        addressEdit.addTextChangedListener(this);

        Spinner countrySelection = findViewById(R.id.countrySelection);
        countryView.setOnFocusChangeListener((view, hasFocus) -> onCountryFocusChange(view, hasFocus));
        countryView.setOnClickListener(view -> onCountryClick(view));

        // Each change that leaves a country in the adapter rebuilds the province spinner. clear()
        // also notifies but leaves the adapter empty, so that notification is ignored.
        countryAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (!countryAdapter.isEmpty()) {
                    refreshProvinceSpinner();
                }
            }
        });

        countrySelection.setOnTouchListener((view, event) -> onCountrySpinnerTouch(view, event));
        countrySelection.setAdapter(countryAdapter);

        cityEdit.addTextChangedListener(this);
        postalCodeEdit.addTextChangedListener(this);
    }

    /**
     * Adds the name fields unless this is a social sign-up outside isDermTech(). It adds password,
     * address, city, postal and mobile fields only for isDermTechOrSkinApp() (passwords only when
     * creating an account), and date of birth only for isDermTech(). List order decides which
     * empty field validateForm reports first.
     */
    private void collectRequiredFields() {
        requiredFields = new ArrayList<>();
        if (WelleLorApplication.isDermTech() || formMode != FormMode.socialAccount) {
            requiredFields.addAll(Arrays.asList(firstNameEdit, lastNameEdit));
        }
        if (WelleLorApplication.isDermTechOrSkinApp()) {
            if (formMode == FormMode.newAccount) {
                requiredFields.addAll(Arrays.asList(newPasswordEdit, confirmPasswordEdit));
            }
            requiredFields.addAll(Arrays.asList(addressEdit, cityEdit, postalCodeEdit, mobilePhoneEdit));
        }
        if (WelleLorApplication.isDermTech()) {
            requiredFields.add(dateOfBirthView);
        }
    }

    /**
     * True only when all three contact boxes exist, are shown and none is checked.
     * updateSubmitButton uses this to keep registration disabled until at least one contact
     * preference is picked.
     */
    protected boolean allCommunicationChecked() {
        return allChecked(new CheckBox[]{smsCheckBox, emailCheckBox, phoneCheckBox});
    }

    // True only when every box exists, is shown and is unchecked
    protected boolean allChecked(CheckBox[] checkboxes) {
        // An empty array leaves anyChecked false, so the method returns true.
        boolean anyChecked = false;
        for (CheckBox checkbox : checkboxes) {
            if (checkbox == null || checkbox.isChecked() || !checkbox.isShown()) {
                anyChecked = true;
                break;
            }
        }
        return !anyChecked;
    }

    /**
     * Also false when the genderText view is absent from the screen, so a layout without a gender
     * row never blocks submission.
     */
    protected boolean noGenderSelected() {
        return !femaleButton.isChecked() && !maleButton.isChecked() && !otherGenderButton.isChecked()
                && findViewById(R.id.genderText) != null;
    }

    /**
     * The date comes in dob_format. It is applied only while the dialog shown by setDateOfBirth
     * under "dob_tag" can still be found; that dialog is closed first, then the date is shown in
     * medium form.
     */
    @Override
    public void onDateSelected(String selection) {
        DateSelectionFragment fragment = (DateSelectionFragment) getSupportFragmentManager().findFragmentByTag("dob_tag");
        if (fragment == null) {
            return;
        }
        fragment.dismiss();
        formatDateOfBirth(selection);
        updateSubmitButton();
    }

    private String lastSplitPart(String text, String separator) {
        String[] split = text.split(separator);
        return split.length > 1 ? split[split.length - 1] : "";
    }

    /**
     * Does not scroll: it posts applyTopPadding so that the padding is computed after the next
     * layout, when contentLayout.getHeight() has a measured value.
     */
    protected void scrollToView(final View view) {
        if (contentLayout == null || view == null) {
            return;
        }
        contentLayout.post(() -> applyTopPadding(view));
    }

    /**
     * Clears any error, sets the text, focuses the field and puts the cursor after the last
     * character.
     */
    protected void setFieldValue(EditText edit, String value) {
        if (edit == null) {
            return;
        }
        edit.setError(null);
        edit.setText(value);
        edit.requestFocus();
        edit.setSelection(edit.getText().length());
    }

    /**
     * layout is the phone row, textView the number field and editText the country-code field. The
     * row click is bound whenever the row and number field exist; the code field's keyboard hiding
     * and country-search touch are added only when it exists.
     */
    protected void bindPhoneField(ViewGroup layout, TextView textView, TextView editText) {
        if (layout == null || textView == null) {
            return;
        }
        layout.setOnClickListener(view -> showKeyboard(textView, view));
        if (editText == null) {
            return;
        }
        editText.setOnFocusChangeListener((view, hasFocus) -> hideKeyboard(view, hasFocus));
        editText.setOnTouchListener((view, motionEvent) -> onFieldTouch(view, motionEvent));
    }

    @Override
    protected void onSpinnerVisibilityChanged(boolean show) {
        HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout), show);
    }

    /**
     * Touching the field and clicking the target both end the same way: the keyboard is hidden,
     * the fields are trimmed and focus moves to nextView. A click on the target also performs a
     * click on the field, so tapping a spinner's label opens the spinner.
     */
    protected void setupFieldClickFocus(View field, View clickTarget, final View nextView) {
        if (field != null) {
            field.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        hideKeyboardAndTrimFields();
                        nextView.requestFocus();
                    }
                    return false;
                }
            });
            if (clickTarget != null) {
                clickTarget.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        field.performClick();
                        hideKeyboardAndTrimFields();
                        nextView.requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Dialog errors are used unless isDermTech() holds outside updateAccount; in that case
     * messages gather into errorMessages for inline display.
     */
    protected void showFieldError(View view, String message) {
        boolean showDialog = !WelleLorApplication.isDermTech() || formMode == FormMode.updateAccount;
        showValidationError(view, message, showDialog);
    }

    /**
     * quickError means an error was already recorded or there is no view. In dialog mode with no
     * gathered messages, only the first error shows a dialog and later ones are dropped; in inline
     * mode every message is appended as "\n" + dot + " " + text. In both modes only the first
     * error records firstInvalidView and takes focus.
     */
    protected void showValidationError(View view, String message, boolean errorDialog) {
        boolean quickError = (hasErrors || view == null);
        boolean hasMessages = !errorMessages.isEmpty();
        // A message counts as a domain error when it contains the text after the last double quote
        // in the domain-error template. Such an error gets a warning dialog instead of an error
        // dialog.
        String domain = lastSplitPart(getString(R.string.error_invalid_email_domain), "\"");
        boolean isDomainError = message.contains(domain);
        if (!quickError || !errorDialog || hasMessages) {
            if (errorDialog && hasMessages) {
                buildMessageDialog(message, getString(R.string.title_validation_error));
            } else if (errorDialog && isDomainError) {
                buildMessageDialog(message, getString(R.string.warning));
            } else if (errorDialog) {
                buildErrorDialog(message);
            } else {
                errorMessages += "\n" + getString(R.string.dot) + " " + message;
            }
            if (!quickError) {
                hasErrors = true;
                firstInvalidView = view;
                view.requestFocus();
            }
        }
    }

    /**
     * Listener for the terms checkbox. It clears the terms error and rebuilds the options menu,
     * because onCreateOptionsMenu enables the submit item according to this box.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        termsText.setError(null);
        updateSubmitButton();
        invalidateOptionsMenu();
    }

    @Override
    protected void updateToggleState(ToggleButton selectedButton, ToggleButton toggleButton) {
        super.updateToggleState(selectedButton, toggleButton);
        styleToggleButtons(selectedButton, toggleButton);
    }

    @SneakyThrows
    protected void populateJson(JSONObject json, UserProfile user) {
        StringUtils.putPersonalInfo(this, json, user);
        View locationLayout = findViewById(R.id.locationLayout);
        // Address keys are sent only while the location section is visible.
        if (locationLayout != null && locationLayout.getVisibility() == View.VISIBLE) {
            StringUtils.putAddressInfo(this, json, user);
        }
        // US mode always sends the united_states name, whatever country the profile holds.
        String jsonCountry = usingUnitedStates ? getString(R.string.united_states) : user.getCountry();
        json.accumulate(getString(R.string.country), jsonCountry);

        boolean isNewAccount = formMode == FormMode.newAccount || formMode == FormMode.newPatient;

        // New accounts and patients send -1 as ssid and include the local uuid. Existing ones send
        // their ssid and no uuid.
        json.accumulate(getString(R.string.ssid), isNewAccount ? -1 : user.getSsid());
        if (isNewAccount) {
            json.accumulate(getString(R.string.uuid), user.getUuid());
        }
        if (formMode == FormMode.newAccount) {
            String newPassword = ((EditText) findViewById(R.id.newPassword)).getText().toString();
            json.accumulate(getString(R.string.password), newPassword);
        } else {
            // Social accounts use the profile's own ssid. Other non-new modes use the session user
            // id.
            json.accumulate(getString(R.string.user_id),
                    formMode == FormMode.socialAccount ? user.getSsid() : SessionState.getUserId(this));
        }
        // Sent in every mode.
        json.accumulate(getString(R.string.account_id), user.resolveAccountId(this));

        // Only isDermTech() sign-ups mark registration complete.
        if ((formMode == FormMode.newAccount || formMode == FormMode.socialAccount) && WelleLorApplication.isDermTech()) {
            json.accumulate(getString(R.string.registration_complete), Patient.REGISTRATION_COMPLETE);
        }
    }

    @Override
    protected void setSingleToggleSelected(ToggleButton toggle, ToggleButton other1, ToggleButton other2) {
        super.setSingleToggleSelected(toggle, other1, other2);
        styleToggleButtons(toggle, other1);
        styleToggleButtons(toggle, other2);
    }

    /**
     * Splits a stored "code-number" phone into its two fields. "+1-555-1234" gives code "+1" and
     * number "555-1234"; "+15551234" with no dash puts the whole string in the code and leaves the
     * number empty; "-555" shows "555". With no phone, only the code is filled, from the profile's
     * country. When a doctor views a patient whose country is blank, the doctor's country is used
     * instead.
     */
    protected void fillPhoneField(String phone, TextView value, TextView code) {
        if (value == null) {
            return;
        }
        try {
            if (phone == null || phone.equals("null") || phone.isEmpty()) {
                if (user == null || user.getCountry() == null) {
                    return;
                }
                String country = user.getCountry();
                if (country == null || country.equals("null") || country.isEmpty()) {
                    boolean matchingUserRoles = LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR
                            && user.getRole() == UserProfile.UserRole.PATIENT;
                    if (matchingUserRoles) {
                        Doctor doctor = (Doctor) SessionState.getUser(this);
                        if (doctor != null && doctor.getCountry() != null && !doctor.getCountry().isEmpty()) {
                            country = doctor.getCountry();
                        }
                    }
                }
                code.setText(UserInformationActivitySearchCountry.getCountryCode(this, country));
            } else {
                value.setText(phone);
                if (phone.startsWith("+") && code != null) {
                    String countryCode = (phone.contains("-"))
                            ? phone.substring(0, phone.indexOf("-"))
                            : phone;
                    String mobile = (phone.contains("-"))
                            ? phone.replace(countryCode, "").substring(1)
                            : "";
                    code.setText(countryCode);
                    value.setText(mobile);
                } else if (phone.startsWith("-")) {
                    value.setText(phone.substring(1));
                }
            }
        } catch (Exception e) {
            // On any failure the raw phone string is shown as the number.
            AppLogger.logWarning(this, e, getClass(), "caught exception at fillForm in UserInformationActivity while filling phone number. Exception is: " +
                    e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
            value.setText(phone);
        }
    }

    /**
     * Reloads the user from the local store after a sync: patients through
     * PatientInformationActivity's store (this cast assumes that subclass), doctors from
     * DoctorDatabase. A user that is missing or deleted closes the screen; otherwise a non-empty
     * stored picture is shown as a circle.
     */
    @Override
    protected void onSyncComplete() {
        if (user == null) {
            return;
        }
        if (user instanceof Patient) {
            user = ((PatientInformationActivity) this).patientStore.findExistingPatient((Patient) user);
        } else if (user instanceof Doctor) {
            user = new DoctorDatabase(this).getDoctor(user.getId());
        }
        if (user == null || user.isDeleted()) {
            finish();
            return;
        }

        final byte[] fetchedPhoto = user.getProfilePicture();
        if (fetchedPhoto.length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(fetchedPhoto, 0, fetchedPhoto.length);
            image = BitmapUtils.cropToCircle(image);
            profilePictureView.setBackground((new BitmapDrawable(getResources(), image)));

        }
    }

    /**
     * Adapter position = array index + 1 because of the placeholder at 0. The specialty array is
     * searched in resource order, every other array sorted as refreshProvinceSpinner sorts it. A
     * null, "null" or empty value clears the selection; a value not found leaves it unchanged.
     */
    protected void selectSpinnerItem(Spinner spinner, ArrayAdapter<String> adapter, String value, int resourceId) {
        if (value == null || value.equals("null") || value.equals("")) {
            spinner.setSelection(-1);
            return;
        }
        if (resourceId == R.array.specialty_array_values) {
            String[] values = getResources().getStringArray(resourceId);
            for (int i = 0; i < values.length; i++) {
                if (value.equalsIgnoreCase(values[i])) {
                    spinner.setSelection(i + 1);
                    return;
                }
            }
        } else {
            List<String> provinces = new ArrayList<>(Arrays.asList(getResources().getStringArray(resourceId)));
            Collections.sort(provinces);
            for (int i = 0; i < provinces.size(); i++) {
                if (value.equalsIgnoreCase(provinces.get(i))) {
                    spinner.setSelection(i + 1);
                    return;
                }
            }
        }
    }

    /**
     * The view argument is not read; onCreate calls this with null. It adds a
     * PasswordPolicyFragment in RESET mode, tagged with the password string and told whether a
     * temporary password is being replaced.
     */
    public void changePassword(View view) {
        hideKeyboardAndTrimFields();
        PasswordPolicyFragment passwordPolicy = new PasswordPolicyFragment(this, PasswordPolicyFragment.PasswordMode.RESET, changeTempPassword);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(passwordPolicy, getString(R.string.password));
        transaction.commit();
    }

    protected void setTitleText(int textId) {
        TextView titleView = findViewById(R.id.title_text_view);
        if (titleView == null) {
            return;
        }
        if (!WelleLorApplication.isDermTechOrSkinApp()) {
            titleView.setTextColor(getResources().getColor(R.color.iconColor));
        }
        titleView.setText(textId);
    }

    /**
     * Reads the form back into the profile. An empty email field keeps the profile's email. Phones
     * come from buildPhoneNumber: null for a missing or hidden row, "" for an empty number.
     * Address, city, postal code and province are copied only while provinceLayout is visible, and
     * the province may be the blank placeholder.
     */
    protected void populateUser(UserProfile userProfile) {
        if (!emailField.getText().toString().isEmpty()) {
            userProfile.setEmail(emailField.getText().toString());
        }

        userProfile.setFirstName(firstNameEdit.getText().toString());
        userProfile.setLastName(lastNameEdit.getText().toString());
        if (genderFromIntent) {
            userProfile.setGender(getIntent().getIntExtra(getString(R.string.gender), -1));
        } else {
            userProfile.setGender(getToggleSelection3(femaleButton, maleButton, otherGenderButton));
        }

        // Converts the displayed medium date back to dob_format, or null when empty or
        // unparseable.
        userProfile.setDob(getFormattedDateOfBirth());

        String mobileNumber = buildPhoneNumber(mobilePhoneLayout, mobilePhoneEdit, mobileCountryCodeEdit);
        userProfile.setMobilePhone(mobileNumber);
        userProfile.setWorkPhone(buildPhoneNumber(workPhoneLayout, workPhoneEdit, workCountryCodeEdit));
        userProfile.setPersonalPhone(buildPhoneNumber(personalPhoneLayout, personalPhoneEdit, personalCountryCodeEdit));

        if (!countryAdapter.isEmpty()) {
            userProfile.setCountry(countryAdapter.getItem(0));
        }

        View locationLayout = findViewById(R.id.provinceLayout);
        if (locationLayout != null && locationLayout.getVisibility() == View.VISIBLE) {
            userProfile.setAddress(addressEdit.getText().toString());
            if (secondaryAddressEdit.getVisibility() == View.VISIBLE) {
                userProfile.setSecondaryAddress(secondaryAddressEdit.getText().toString());
            }
            if (provinceAdapter != null && findViewById(R.id.provinceLayout).getVisibility() == View.VISIBLE) {
                userProfile.setProvince(provinceSpinner.getSelectedItem().toString());
            }
            userProfile.setCity(cityEdit.getText().toString());
            userProfile.setPostalCode(postalCodeEdit.getText().toString());
        }
        userProfile.setLastModified(DateFormatter.isoTimestamp(0));
    }

    /**
     * Resets photo and loading state, then looks up the views. The drawer is set up only for a
     * signed-in user outside the two sign-up modes. collectRequiredFields runs last because it
     * reads the fields found above.
     */
    protected void initViews() {
        photoBytes = null;
        photoPath = null;
        isLoading = false;
        invalidateOptionsMenu();
        if (formMode != FormMode.newAccount && formMode != FormMode.socialAccount && SessionState.getUser(this) != null) {
            drawerToggle = MenuHandler.setupDrawer(this);
        }

        profilePictureView = (ImageView) findViewById(R.id.profilePictureView);
        emailField = (TextView) findViewById(R.id.emailField);
        emailField.addTextChangedListener(emailWatcher);
        initPasswordViews();
        firstNameEdit = (EditText) findViewById(R.id.firstNameField);
        firstNameEdit.addTextChangedListener(this);
        lastNameEdit = (EditText) findViewById(R.id.lastNameField);
        lastNameEdit.addTextChangedListener(this);

        femaleButton = (ToggleButton) findViewById(R.id.fButton);
        maleButton = (ToggleButton) findViewById(R.id.mButton);
        otherGenderButton = findViewById(R.id.gender_other_button);

        dateOfBirthView = (TextView) findViewById(R.id.dateOfBirthField);
        if (dateOfBirthView != null) {
            dateOfBirthView.setOnClickListener(this::setDateOfBirth);
        }

        initAddressFields();

        mobilePhoneLayout = (ViewGroup) findViewById(R.id.mobilePhoneFieldLayout);
        mobilePhoneEdit = (EditText) findViewById(R.id.mobilePhoneField);
        mobileCountryCodeEdit = (EditText) findViewById(R.id.mobileCountryCodeField);
        mobileCountrySpinner = (Spinner) findViewById(R.id.mobileCountryCodeSelection);

        personalPhoneLayout = (ViewGroup) findViewById(R.id.personalPhoneFieldLayout);
        personalPhoneEdit = (EditText) findViewById(R.id.personalPhoneField);
        personalCountryCodeEdit = (EditText) findViewById(R.id.personalCountryCodeField);
        personalCountrySpinner = (Spinner) findViewById(R.id.personalCountryCodeSelection);

        workPhoneLayout = (ViewGroup) findViewById(R.id.workPhoneFieldLayout);
        workPhoneEdit = (EditText) findViewById(R.id.workPhoneField);
        workCountryCodeEdit = (EditText) findViewById(R.id.workCountryCodeField);
        workCountrySpinner = (Spinner) findViewById(R.id.workCountryCodeSelection);

        bindPhoneField(mobilePhoneLayout, mobilePhoneEdit, mobileCountryCodeEdit);
        bindPhoneField(workPhoneLayout, workPhoneEdit, workCountryCodeEdit);
        bindPhoneField(personalPhoneLayout, personalPhoneEdit, personalCountryCodeEdit);

        // isDermTech() always uses US mode and shows the second address line.
        if (WelleLorApplication.isDermTech()) {
            hideCountrySection();
            secondaryAddressEdit.setVisibility(View.VISIBLE);
        }
        collectRequiredFields();
    }

    protected void initPasswordViews() {
        passwordLayout = findViewById(R.id.passwordView);
        oldPasswordEdit = (EditText) findViewById(R.id.oldPassword);
        newPasswordEdit = (EditText) findViewById(R.id.newPassword);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirmPassword);
        if (confirmPasswordEdit == null) {
            return;
        }
        // Done on the last password field triggers onEditorAction.
        confirmPasswordEdit.setOnEditorActionListener(this::onEditorAction);
    }

    protected void addTermsCheckBox(ViewGroup parent) {
        addTermsRow(parent, this);
    }

    /**
     * Builds a row with a checkbox and a label whose terms, privacy and consent phrases are links.
     * Changes go to the given listener. In isDermTechOrSkinApp() a header and the row go before
     * register_button (isDermTech() one slot earlier, with no header text); otherwise the row is
     * appended. With the button at index 12 in the skin app, the header goes to 12, the row to 13
     * and the button moves to 14.
     */
    protected void addTermsRow(ViewGroup parent, CheckedChangeListener terms) {
        if (WelleLorApplication.isSkinApp() && (countryName == null || countryName.equalsIgnoreCase(""))) {
            return;
        }
        LinearLayout checkboxLayout = new LinearLayout(this);
        checkboxLayout.setOrientation(LinearLayout.HORIZONTAL);
        String baseLabel;

        if (WelleLorApplication.isSkinApp()) {
            baseLabel = String.format(getString(R.string.skinapp_login_checkbox),
                    getString(R.string.login_terms),
                    getString(R.string.login_privacy_policy));
        } else if (WelleLorApplication.isWellelor()) {
            baseLabel = String.format(getString(R.string.login_checkbox),
                    getString(R.string.login_terms),
                    getString(R.string.login_privacy_policy));
        } else if (WelleLorApplication.isDermTech()) {
            baseLabel = String.format(getString(R.string.dermtech_login_checkbox),
                    getString(R.string.login_terms), getString(R.string.login_consent_form),
                    getString(R.string.login_privacy_policy));
        } else {
            baseLabel = String.format(getString(R.string.login_checkbox_terms_privacy_consent),
                    getString(R.string.login_terms), getString(R.string.login_privacy_policy),
                    getString(R.string.login_consent_form));
        }

        SpannableString checkboxLabel = new SpannableString(baseLabel);
        addLinkSpan(baseLabel, R.string.login_terms, checkboxLabel, R.string.url_terms);
        addLinkSpan(baseLabel, R.string.login_privacy_policy, checkboxLabel, R.string.url_privacy);
        addLinkSpan(baseLabel, R.string.login_consent_form, checkboxLabel, R.string.url_consent);

        termsText = new TextView(this);
        termsText.setText(checkboxLabel);
        termsText.setLineSpacing(getResources().getDimension(R.dimen.text_margin), 1f);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        int margin = getResources().getDimensionPixelSize(R.dimen.text_margin);
        termsText.setPadding(margin, 0, margin, margin);

        checkboxLayout.setPadding(margin, 0, 0, 0);

        if (WelleLorApplication.isDermTechOrSkinApp()) {
            checkboxLayout.setBackgroundColor(Color.WHITE);
        }

        termsCheckBox = new CheckBox(new ContextThemeWrapper(this, R.style.checkboxStyle));
        termsCheckBox.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The listener goes through dispatchCheckChanged, so a null listener is ignored.
        termsCheckBox.setOnCheckedChangeListener((button, isChecked) -> dispatchCheckChanged(terms, button, isChecked));

        checkboxLayout.addView(termsCheckBox);
        checkboxLayout.addView(termsText);
        checkboxLayout.requestLayout();

        View nextButton = parent.findViewById(R.id.register_button);
        if (WelleLorApplication.isDermTechOrSkinApp()) {
            TextView termsHeader = new TextView(this);
            termsHeader.setTextAppearance(this, R.style.DermtechSectionTextStyle);
            int insertIndex = parent.indexOfChild(nextButton);
            if (WelleLorApplication.isDermTech()) {
                insertIndex -= 1;
            } else {
                String termsHeaderText = getString(R.string.login_terms_header);
                termsHeader.setText(termsHeaderText);
                scrollToView(termsHeader);
            }
            parent.addView(termsHeader, insertIndex);
            parent.addView(checkboxLayout, insertIndex + 1);
        } else {
            parent.addView(checkboxLayout);
        }
    }

    /**
     * Inflates the preference section, shrinks the title text after the
     * title_communication_preference prefix to 80% size, and then finds the three checkboxes. They
     * are looked up after addView because the lookup goes through parent.
     */
    protected void addCommunicationPreferences(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View communicationLayout = inflater.inflate(R.layout.activity_patient_information_preference, parent, false);

        TextView communicationTitle = (TextView) communicationLayout.findViewById(R.id.title_communication_preference);
        Spannable spannable = new SpannableString(getString(R.string.title_preference_communication_preference));
        spannable.setSpan(
                new RelativeSizeSpan(0.8f),
                getString(R.string.title_communication_preference).length(),
                spannable.length(),
                0
        );
        communicationTitle.setText(spannable);
        parent.addView(communicationLayout);
        smsCheckBox = parent.findViewById(R.id.checkbox_sms);
        emailCheckBox = parent.findViewById(R.id.checkbox_email);
        phoneCheckBox = parent.findViewById(R.id.checkbox_phone);
    }

    /**
     * The phone row must leave locationLayout before being added to contentLayout, because a view
     * with a parent cannot be added again.
     */
    protected void moveMobilePhoneToLayout() {
        locationLayout.removeView(mobilePhoneLayout);
        contentLayout.addView(mobilePhoneLayout);
        TextView fieldName = findViewById(R.id.mobilePhoneText);
        fieldName.setText(R.string.mobilePhone);
        mobilePhoneLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the register button, then, only for isDermTech(), adds a description above the account
     * header. Each required field then re-checks the submit button on every keystroke, and so do
     * the gender toggles and contact boxes when their state changes. setOnCheckedChangeListener
     * replaces any listener those buttons had before.
     */
    protected void setupRegistrationWatchers() {
        contentLayout.addView(registerButton);
        if (!WelleLorApplication.isDermTech()) {
            return;
        }

        View headerView = findViewById(R.id.account_info_header);
        View previousFields = findViewById(R.id.account_info_text);
        int textMargin = getResources().getDimensionPixelOffset(R.dimen.text_margin);
        previousFields.setPadding(textMargin * 2, textMargin, textMargin, textMargin);

        TextView description = new TextView(this, null, 0, R.style.SubtitleTextStyle);
        description.setText(R.string.account_fields_required_to_register);
        contentLayout.addView(description, contentLayout.indexOfChild(headerView));

        TextWatcher fieldWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        for (TextView textField : requiredFields) {
            if (textField != null) {
                textField.addTextChangedListener(fieldWatcher);
            }
        }

        CompoundButton[] toggleButtons = {femaleButton, maleButton, otherGenderButton, smsCheckBox, emailCheckBox, phoneCheckBox};
        for (CompoundButton button : toggleButtons) {
            if (button != null) {
                button.setOnCheckedChangeListener((view, value) -> onCheckChanged(view, value));
            }
        }
    }

    /**
     * Runs every check and reports through showFieldError; the return value is hasErrors, so true
     * means the form is invalid. Name fields are not enforced for patient modes. A required field
     * without a hint is skipped.
     */
    protected boolean validateForm() {
        hasErrors = false;
        firstInvalidView = null;
        errorMessages = "";

        for (TextView requiredField : requiredFields) {
            boolean profileCustomization = (formMode == FormMode.newPatient || formMode == FormMode.updatePatient)
                    && (requiredField == firstNameEdit || requiredField == lastNameEdit);

            if (isEmptyRequiredField(requiredField) && requiredField.getHint() != null && !profileCustomization) {
                String errorMessage = requiredField.equals(mobilePhoneEdit)
                        ? getString(R.string.error_phone)
                        : String.format(getString(R.string.error_field_required), requiredField.getHint());
                showFieldError(requiredField, errorMessage);
            }
        }

        if (formMode == FormMode.newAccount) {
            EditText tempPassword = null;
            // PasswordFormValidator gets no temporary-password field.
            PasswordFormValidator validator = new PasswordFormValidator(this, tempPassword, newPasswordEdit, confirmPasswordEdit);
            validator.validate();
        }

        // When the stored email contains "@", clearing the field is reported as an invalid email.
        // The domain checked is the text after the email's last dot.
        boolean isEmailValid = user != null && (user.getEmailAddress() != null && user.getEmailAddress().contains("@"));
        String email = emailField.getText().toString();
        String domain = lastSplitPart(emailField.getText().toString(), "\\.");

        // Required email first, then email format, then blocked domains
        if ((formMode == FormMode.newAccount || formMode == FormMode.updateAccount)
                && emailField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(email)) {
            showFieldError(emailField, String.format(getString(R.string.error_field_required), emailField.getHint()));
        } else if (isMalformedEmail(email, false) || (email.isEmpty() && isEmailValid)) {
            showFieldError(emailField, getString(R.string.error_invalid_email));
        } else if (isBlockedDomain(domain)) {
            showFieldError(emailField, getString(R.string.error_invalid_email_domain, domain));
        }

        // Country is required only for sign-ups outside US mode.
        if (formMode == FormMode.newAccount || formMode == FormMode.socialAccount) {
            if (countryAdapter.isEmpty() && !usingUnitedStates) {
                showFieldError(countryView, getString(R.string.error_country_required));
            }
        }

        // Province is required only while the spinner is on screen and its selection is null or
        // blank.
        if (WelleLorApplication.isDermTechOrSkinApp() && findViewById(provinceSpinner.getId()) != null &&
                (provinceSpinner.getSelectedItem() == null || provinceSpinner.getSelectedItem().equals(""))) {
            showFieldError(provinceView, String.format(getString(R.string.error_field_required), getString(R.string.form_province)));
        }

        if ((formMode == FormMode.newAccount || formMode == FormMode.socialAccount)
                && termsCheckBox != null && termsCheckBox.isShown() && !termsCheckBox.isChecked()) {
            showFieldError(termsText, String.format(getString(R.string.error_field_required), getString(R.string.login_terms)));
        }

        // Any non-empty mobile number must have exactly 10 digits: "(555) 123-4567" passes, while
        // "555-1234" has 7 and fails. In updateAccount, an address that
        // ActivityNavigator.isNumericCode rejects is reported as required.
        if (WelleLorApplication.isDermTech()) {
            String phoneNumber = mobilePhoneEdit.getText().toString();
            String phoneDigits = phoneNumber.replaceAll("[\\D]", "");
            if (!phoneDigits.isEmpty() && phoneDigits.length() != 10) {
                showFieldError(mobilePhoneEdit, getString(R.string.error_phone_invalid));
            }

            String address = addressEdit.getText().toString();
            if (formMode == FormMode.updateAccount && !ActivityNavigator.isNumericCode(address)) {
                showFieldError(addressEdit, String.format(getString(R.string.error_field_required), getString(R.string.form_address)));
            }
        }

        return hasErrors;
    }

    /**
     * Clears the title, locks the drawer closed, clears the session user except for social
     * sign-up, and caches the layout containers that arrangeFieldsForMode moves views between.
     * passwordLayout must already be set by initPasswordViews.
     */
    protected void setupToolbar() {
        setTitle("");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        invalidateOptionsMenu();
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        if (WelleLorApplication.isDermTechOrSkinApp()) {
            setTitleText(R.string.create_account_title);
        }
        if (formMode != FormMode.socialAccount) {
            SessionState.setUser(this, null);
        }
        contentLayout = (ViewGroup) findViewById(R.id.layout);
        locationLayout = (ViewGroup) findViewById(R.id.locationLayout);
        countryLayout = (ViewGroup) findViewById(R.id.countryLayout);
        genderLayout = (LinearLayout) findViewById(R.id.genderLayout);
        dobLayout = (LinearLayout) findViewById(R.id.dobLayout);
        registerButton = findViewById(R.id.register_button);
        passwordLayout.removeAllViews();
        findViewById(R.id.profilePictureLayout).setVisibility(View.GONE);
    }

    // True when the email is non-empty and malformed; with hasChanged false it must also differ from the stored address
    protected boolean isMalformedEmail(String email, boolean hasChanged) {
        boolean isEmpty = TextUtils.isEmpty(email);
        boolean isValid = !isEmpty && !email.matches("[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}");
        boolean emailChanged = user == null || !email.equals(user.getEmailAddress());
        return hasChanged ? isValid : isValid && emailChanged;
    }

    /**
     * Lays out the sign-up form. The skin app moves the gender, date of birth, email and password
     * views to fixed child positions 6 to 10 and removes the history and card sections; every
     * other variant empties contentLayout and re-adds its views in a fixed order. isDermTech()
     * then inserts date of birth after gender, moves the mobile row in and sets the focus order.
     * Variants other than skin app and Wellelor get registration watchers. The skin app and
     * isDermTech() get top padding; the rest get the terms row.
     */
    protected void arrangeFieldsForMode() {
        setupToolbar();
        contentLayout.removeView(findViewById(R.id.passwordButtonLayout));

        View headerView = findViewById(R.id.account_info_header);
        if (WelleLorApplication.isSkinApp()) {
            contentLayout.removeView(genderLayout);
            contentLayout.removeView(dobLayout);
            if (!genderFromIntent) {
                contentLayout.addView(genderLayout, 6);
            }
            contentLayout.addView(dobLayout, 7);
            contentLayout.removeView(emailField);
            contentLayout.addView(emailField, 8);
            contentLayout.addView(newPasswordEdit, 9);
            newPasswordEdit.setTypeface(Typeface.DEFAULT);
            contentLayout.addView(confirmPasswordEdit, 10);
            confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
            contentLayout.removeView(findViewById(R.id.layoutMelanomaHistory));
            contentLayout.removeView(findViewById(R.id.layoutNonMelanomaHistory));
            contentLayout.removeView(findViewById(R.id.layoutMelanomaFamilyHistory));
            contentLayout.removeView(findViewById(R.id.layout_card_views));
        } else {
            // countryLayout is detached from locationLayout first so that it can be re-added under
            // contentLayout.
            locationLayout.removeView(countryLayout);
            contentLayout.removeAllViews();
            if (headerView.getVisibility() == View.VISIBLE) {
                contentLayout.addView(headerView);
            }
            contentLayout.addView(firstNameEdit);
            contentLayout.addView(lastNameEdit);
            contentLayout.addView(emailField);
            contentLayout.addView(countryLayout);
            contentLayout.addView(genderLayout);
            contentLayout.addView(newPasswordEdit);
            newPasswordEdit.setTypeface(Typeface.DEFAULT);
            contentLayout.addView(confirmPasswordEdit);
            confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
        }
        if (WelleLorApplication.isDermTech()) {
            contentLayout.addView(dobLayout, contentLayout.indexOfChild(genderLayout) + 1);
            moveMobilePhoneToLayout();
            emailField.setNextFocusForwardId(R.id.newPassword);
            confirmPasswordEdit.setNextFocusForwardId(R.id.mobilePhoneField);
        }
        if (!WelleLorApplication.isWellelor() && !WelleLorApplication.isSkinApp()) {
            setupRegistrationWatchers();
        }
        if (WelleLorApplication.isSkinApp() || WelleLorApplication.isDermTech()) {
            scrollToView(findViewById(R.id.register_button));
        } else {
            addTermsCheckBox(contentLayout);
        }
    }

    /**
     * Request code 1 carries the country search result, request code 2 the camera result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String country = data.getStringExtra(getString(R.string.country));
            if (country != null) {
                // clear, add and notify make the adapter observer rebuild the province list for
                // the new country.
                countryAdapter.clear();
                countryAdapter.add(country);
                countryAdapter.notifyDataSetChanged();
                countryName = country;
                usingUnitedStates = country.equalsIgnoreCase(getString(R.string.united_states));
                updateInputType(country);
            }
            String countryCode = data.getStringExtra(getString(R.string.country_code));
            // With a field id the code goes only into that field; without one (-1) it fills all
            // three code fields.
            int codeFieldId = data.getIntExtra("country_code_type", -1);
            if (codeFieldId != -1) {
                View codeField = findViewById(codeFieldId);
                if (codeField instanceof EditText) {
                    setFieldValue((EditText) codeField, countryCode);
                }
            } else {
                setFieldValue(mobileCountryCodeEdit, countryCode);
                setFieldValue(workCountryCodeEdit, countryCode);
                setFieldValue(personalCountryCodeEdit, countryCode);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String picturePath = data.getStringExtra(getString(R.string.profile_picture));
            photoPath = picturePath;
            // Loads the picture only once per camera launch, scaled to header_image_size. It is
            // shown as a circle, and in update modes it is uploaded immediately.
            if (photoBytes == null && picturePath != null) {
                byte[] picture = BitmapUtils.loadScaledBytes(this, picturePath, (int) getResources().getDimension(R.dimen.header_image_size));
                photoBytes = picture;
                if (picture.length > 0) {
                    Bitmap image = BitmapUtils.cropToCircle(BitmapFactory.decodeByteArray(picture, 0, picture.length));
                    profilePictureView.setBackground(new BitmapDrawable(getResources(), image));
                    if (formMode == FormMode.updatePatient || formMode == FormMode.updateAccount) {
                        uploadProfilePhoto(photoPath);
                    }
                }
            }
        }
    }

    /**
     * In social sign-up, back signs out of the social login, marks the session logged out and
     * opens login with intent_new_session false. While the web view is showing, back keeps its
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        View webViewLayout = findViewById(R.id.web_view_layout);
        boolean webViewShown = webViewLayout != null && webViewLayout.getVisibility() == View.VISIBLE;
        if (formMode == FormMode.socialAccount && !webViewShown) {
            SocialLoginHelper.signOut(this);
            SessionPreferences.setLoggedIn(this, false);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(getString(R.string.intent_new_session), false);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A temporary-password login opens the password-change dialog at once.
        if (getIntent().getBooleanExtra("change_temp_password", false)) {
            changeTempPassword = true;
            changePassword(null);
        }
        allowedDomains = ThemeHelper.readStringArray(this, R.string.filename_domain_plist);
    }

    /**
     * Rebuilt on each invalidateOptionsMenu. The two account sign-up modes keep submit disabled
     * until the terms box is checked. In other non-new modes the submit item is hidden while
     * passwordLayout is visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_information, menu);
        MenuItem submitItem = menu.findItem(R.id.submitButton);
        if (isLoading && !WelleLorApplication.isDermTechOrSkinApp()) {
            ProgressBar progressBar = new ProgressBar(this);
            if (progressBar.getIndeterminateDrawable() != null) {
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);
            }
            submitItem.setActionView(progressBar);
        } else {
            submitItem.setActionView(null);
            if (formMode == FormMode.newAccount) {
                submitItem.setTitle(getString(R.string.register));
                if (termsCheckBox == null || !termsCheckBox.isChecked()) {
                    submitItem.setEnabled(false);
                }
            } else if (formMode == FormMode.newPatient) {
                submitItem.setTitle(getString(R.string.register_patient));
            } else if (formMode == FormMode.socialAccount) {
                submitItem.setTitle(getString(R.string.complete_registration));
                if (termsCheckBox == null || !termsCheckBox.isChecked()) {
                    submitItem.setEnabled(false);
                }
            } else if (passwordLayout.getVisibility() == View.VISIBLE) {
                submitItem.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the item.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.submitButton) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen clears any leftover loading spinner in the menu.
        isLoading = false;
        invalidateOptionsMenu();
    }

    /**
     * Never blocks for isDermTechOrSkinApp(), with no list, or for an empty domain. Otherwise the
     * domain is uppercased before lookup, so "io" is accepted only when the list holds "IO".
     */
    protected boolean isBlockedDomain(String domain) {
        if (WelleLorApplication.isDermTechOrSkinApp() || allowedDomains == null || allowedDomains.isEmpty() || domain.isEmpty()) {
            return false;
        }
        return !allowedDomains.contains(domain.toUpperCase());
    }

    /**
     * Works only on layouts with the dermtech_confirm_registration button. Any layout disables it
     * while a shown terms box is unchecked. isDermTech() also disables it when no gender is
     * selected, no contact preference is checked or a required field is empty.
     */
    protected void updateSubmitButton() {
        View submitButton = findViewById(R.id.dermtech_confirm_registration);
        if (submitButton == null || requiredFields == null) {
            return;
        }
        boolean requiredValue = termsCheckBox != null && termsCheckBox.isShown() && !termsCheckBox.isChecked();

        if (WelleLorApplication.isDermTech()) {
            requiredValue = requiredValue || noGenderSelected() || allCommunicationChecked();

            for (TextView textField : requiredFields) {
                if (isEmptyRequiredField(textField)) {
                    requiredValue = true;
                    break;
                }
            }
        }

        submitButton.setEnabled(!requiredValue);
    }

    /**
     * Parses dob_format in a US locale and displays the date in MEDIUM form for the device
     * language alone (the country is dropped). getFormattedDateOfBirth reverses this with the same
     * locale, so the two stay consistent. A failed parse is logged and the view keeps its old
     * text.
     */
    protected void formatDateOfBirth(String dob) {
        if (StringUtils.isBlank(dob) || dateOfBirthView == null || dob == null) {
            return;
        }
        DateFormat df = new SimpleDateFormat(getString(R.string.dob_format), Locale.US);
        try {
            Date dateOfBirth = df.parse(dob);
            Locale locale = new Locale(Locale.getDefault().getLanguage());
            DateFormat longFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
            dob = longFormat.format(dateOfBirth);
            dateOfBirthView.setText(dob);
        } catch (Exception e) {
            AppLogger.logWarning(this, e, getClass(), String.format("Exception: %s %s", dob, e.getMessage()),
                    -1, "",
                    AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT);
        }
    }

    /**
     * A null profile closes the screen. user is assigned first because refreshProvinceSpinner,
     * triggered when the country is added at the end, reads the profile's country and province.
     * Stored picture bytes are shown; otherwise a non-empty picture URL starts an async download
     * into the matching store.
     */
    public void fillForm(UserProfile userProfile) {
        if (userProfile == null) {
            finish();
            return;
        }
        this.user = userProfile;
        final byte[] fetchedPhoto = userProfile.getProfilePicture();
        if (fetchedPhoto.length > 0 && profilePictureView != null) {
            Bitmap picture = BitmapFactory.decodeByteArray(fetchedPhoto, 0, fetchedPhoto.length);
            picture = BitmapUtils.cropToCircle(picture);
            profilePictureView.setBackground((new BitmapDrawable(getResources(), picture)));
        } else if (userProfile.getProfilePictureUrl() != null && userProfile.getProfilePictureUrl().length() > 0) {
            if (this instanceof PatientInformationActivity) {
                PatientInformationActivity activity = (PatientInformationActivity) this;
                StringUtils.saveProfileImageAsync(this, activity.patientStore, userProfile, true);
            } else {
                StringUtils.saveProfileImageAsync(this, new DoctorDatabase(this), userProfile, true);
            }
        }
        // When the signed-in user views their own profile, emailField is swapped for the read-only
        // emailTextField view. Every later read of emailField then uses that view.
        if (emailField.getVisibility() == View.VISIBLE && SessionState.getUserId(this) == userProfile.getId()) {
            emailField.setVisibility(View.GONE);
            emailField = findViewById(R.id.emailTextField);
            emailField.setVisibility(View.VISIBLE);
        }

        // The email is shown when a patient is signed in, or when it contains "@".
        if (userProfile.getEmailAddress() != null &&
                (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT
                        || userProfile.getEmailAddress().contains("@"))) {
            emailField.setText(userProfile.getEmailAddress());
        }
        firstNameEdit.setText(userProfile.getFirstName());
        lastNameEdit.setText(userProfile.getLastName());

        if (userProfile.getGender() >= 0) {
            setToggleSelection3(userProfile.getGender(), femaleButton, maleButton, otherGenderButton);
        }

        formatDateOfBirth(userProfile.getDob());

        fillPhoneField(userProfile.getMobilePhone(), mobilePhoneEdit, mobileCountryCodeEdit);
        fillPhoneField(userProfile.getWorkPhone(), workPhoneEdit, workCountryCodeEdit);
        fillPhoneField(userProfile.getPersonalPhone(), personalPhoneEdit, personalCountryCodeEdit);

        View locationLayout = findViewById(R.id.locationLayout);
        if (locationLayout != null && locationLayout.getVisibility() == View.VISIBLE) {
            setTextIfValid(addressEdit, userProfile.getAddress());
            setTextIfValid(secondaryAddressEdit, userProfile.getSecondaryAddress());
            setTextIfValid(cityEdit, userProfile.getCity());
            setTextIfValid(postalCodeEdit, userProfile.getPostalCode());
        }

        if (!StringUtils.isBlank(userProfile.getCountry())) {
            countryAdapter.clear();
            countryAdapter.add(userProfile.getCountry());
            countryAdapter.notifyDataSetChanged();
            updateInputType(userProfile.getCountry());
        }
    }

    /**
     * Opens the date dialog with the current value in dob_format, under the "dob_tag" tag that
     * onDateSelected looks up.
     */
    public void setDateOfBirth(View button) {
        if (dateOfBirthView == null) {
            return;
        }
        dateOfBirthView.requestFocus();
        hideKeyboardAndTrimFields();
        DateSelectionFragment dobFragment = new DateSelectionFragment(DateSelectionFragment.DateRequestType.DATE_OF_BIRTH_REQUEST, this, getFormattedDateOfBirth());
        dobFragment.show(getSupportFragmentManager(), "dob_tag");
    }

    /**
     * The image type tells the camera screen whether the picture is a doctor or a patient profile.
     * Request code 2 routes the result to the picture branch of onActivityResult.
     */
    public void setProfilePicture(View button) {
        Intent intent = new Intent(this, CameraActivity.class);
        if (this instanceof DoctorInformationActivity) {
            intent.putExtra(getString(R.string.image_type), SnapItem.ImageType.PROFILE_DOCTOR.ordinal());
        } else {
            intent.putExtra(getString(R.string.image_type), SnapItem.ImageType.PROFILE_PATIENT.ordinal());
        }
        startActivityForResult(intent, 2);
        photoBytes = null;
    }

    /**
     * Returns the displayed date in dob_format, or null when there is no view, the field is empty
     * or the text does not parse.
     */
    protected String getFormattedDateOfBirth() {
        if (dateOfBirthView == null) {
            return null;
        }
        Locale locale = new Locale(Locale.getDefault().getLanguage());
        String dob = dateOfBirthView.getText().toString();
        if (dob.length() > 0) {
            try {
                DateFormat longFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                Date dateOfBirth = longFormat.parse(dateOfBirthView.getText().toString());
                DateFormat iso8601Format = new SimpleDateFormat(getString(R.string.dob_format), Locale.US);
                String dateString = iso8601Format.format(dateOfBirth);
                return dateString;
            } catch (ParseException e) {
                AppLogger.logWarning(this, e, getClass(), "Exception parsing date of birth string: " + dob,
                        -1, "",
                        AppLogger.ActionType.update, SyncedRecord.EntityType.PATIENT);
            }
        }
        return null;
    }

    /**
     * Selects exactly one of the three gender toggles, chosen by the id of the clicked view.
     */
    protected void toggleGender(View view) {
        if (view.getId() == R.id.fButton) {
            setSingleToggleSelected(femaleButton, maleButton, otherGenderButton);
        } else if (view.getId() == R.id.mButton) {
            setSingleToggleSelected(maleButton, femaleButton, otherGenderButton);
        } else if (view.getId() == R.id.gender_other_button) {
            setSingleToggleSelected(otherGenderButton, maleButton, femaleButton);
        }
    }

    /**
     * Zero height plus GONE keeps the placeholder row from taking any space in the dropdown.
     */
    protected View createEmptyDropdownView() {
        TextView emptyView = new TextView(this);
        emptyView.setHeight(0);
        emptyView.setVisibility(View.GONE);
        return emptyView;
    }


    protected String getNewPassword() {
        return ((EditText) findViewById(R.id.newPassword)).getText().toString();
    }

    /**
     * Joins code and number as "code-number", the form that fillPhoneField splits on the first
     * "-". Code "+1" and number "5551234567" give "+1-5551234567". In US mode an empty code
     * becomes form_country_code.
     */
    protected String buildPhoneNumber(ViewGroup layout, TextView phone, TextView code) {
        String phoneNumber = "";
        if (layout == null) {
            return null;
        }
        try {

            if (layout.getVisibility() == View.VISIBLE) {
                if (!phone.getText().toString().isEmpty()) {
                    phoneNumber = phone.getText().toString();
                    String countryCode = code.getText().toString();
                    countryCode = (countryCode.length() == 0 && usingUnitedStates) ? getString(R.string.form_country_code) : countryCode;
                    phoneNumber = countryCode + "-" + phone.getText().toString();

                }
            } else {
                phoneNumber = null;
            }
        } catch (Exception e) {
            AppLogger.logWarning(this,
                    e,
                    getClass(),
                    "caught exception while trying to set user phone in getUserPhoneNumber. Exception is: " + e.getMessage(),
                    user.getId(),
                    user.getUuid(),
                    AppLogger.ActionType.update,
                    SyncedRecord.EntityType.OTHER);
        }
        return phoneNumber;
    }

    /**
     * Trims each password, name, email, address and phone field and hides the keyboard from each
     * window. The email field is looked up by id, so the field trimmed is emailField from the
     * layout even after fillForm swaps the member. Setting the trimmed text also fires those
     * fields' text watchers.
     */
    protected void hideKeyboardAndTrimFields() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        EditText[] fields = {
                oldPasswordEdit, newPasswordEdit, confirmPasswordEdit, firstNameEdit, lastNameEdit, findViewById(R.id.emailField),
                addressEdit, secondaryAddressEdit, cityEdit, postalCodeEdit, personalPhoneEdit, workPhoneEdit, mobilePhoneEdit
        };
        for (EditText field : fields) {
            if (field != null && imm != null) {
                field.setText(field.getText().toString().trim());
                imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
            }
        }
    }

    /**
     * A field counts as empty only when it is still found by id on screen, is visible and has no
     * text, so fields removed by arrangeFieldsForMode never block.
     */
    protected boolean isEmptyRequiredField(TextView textField) {
        return textField != null && findViewById(textField.getId()) != null
                && textField.getVisibility() == View.VISIBLE
                && TextUtils.isEmpty(textField.getText().toString());
    }

    /**
     * Reached from the submit menu item and from the Done action on the confirm-password field.
     */
    public void submit() {
    }

    /**
     * Called from onActivityResult in update modes with the new picture's path.
     */
    void uploadProfilePhoto(String picturePath) {
    }

    public void toggle(View view) {
    }
}
