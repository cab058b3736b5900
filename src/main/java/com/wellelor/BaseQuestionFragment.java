/*
 * Runs a questionnaire screen that shows one section at a time in a list through a
 * QuestionAdapter2, checks answers when the user moves forward, skips sections with no visible
 * questions, and hands the finished form to the host activity or listener that applies. The Next
 * and Back buttons and the toolbar arrow all go through moveToSection, which checks the current
 * section and steps in the chosen direction. It then calls showSection or, past the last section,
 * validateAllSections and finishForm. Answers live in the adapter until checkSectionAnswers syncs
 * them into questionnaire or formSession, so that sync runs before questions are read for checking
 * or submission. A static helper turns a QuestionSet into JSON keyed by section name and question
 * text.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;
import com.wellelor.AppLogger.Severity;
import com.wellelor.AppLogger.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

public class BaseQuestionFragment extends QuestionnaireBaseFragment implements ContentView {
    /**
     * Static and public, and reset to false each time a view is created; nothing else in this
     * class reads it.
     */
    public static boolean sRefreshing = false;

    /**
     * The form kind decides where answers are stored (IntakeForm goes to setIntakeForm), which
     * host callback finishForm calls, whether a skip button is shown, and whether the screen runs
     * as a clinician flow (ConsentForm).
     */
    enum FormType {
        ConsentForm,
        SpotSubmission,
        Referral,
        DermTechSpotSubmission,
        IntakeForm,
        ClinicalStudyForm
    }

    protected FormType formType;
    protected QuestionSet questionnaire;
    /**
     * Called by finishForm only when the host is none of the activity types it checks for; a host
     * activity that implements the listener replaces any value set earlier.
     */
    private DiagnosisSubmitter.DiagnosisListener formListener;

    protected ListView questionsList;
    protected TextView sectionTitle;
    protected Button nextButton;
    private Button backButton;
    private RelativeLayout progressBarView;
    private ProgressBar progressBar;

    /**
     * Set by validateAllSections and read later by the dialog callback goToFirstIncompleteSection,
     * so it must hold its value until the user dismisses that dialog.
     */
    private int firstIncompleteSection;
    /**
     * Index of the section now shown; showFirstSection sets it to -1 briefly so that moving
     * forward by one lands on section 0.
     */
    protected int currentSection;

    /**
     * Rebuilt for each shown section, and the visibility checks in sectionHasErrors ask this
     * adapter about questions from any section, so it must be created before navigation runs.
     */
    protected QuestionAdapter2 questionAdapter;
    private View layoutView;

    /**
     * May be null when the fragment was built from a bare QuestionSet; then checked answers are
     * kept only in questionnaire.
     */
    private CaseSubmission formSession;
    /**
     * When set and non-empty, it becomes the Next button label on the last visible section.
     */
    private String formTitle;

    public BaseQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the form from the session at once, so formSession must not be null here.
     */
    BaseQuestionFragment(CaseSubmission formSession, FormType formType) {
        this.formType = formType;
        this.formSession = formSession;
        questionnaire = formSession.getForm();
    }

    BaseQuestionFragment(CaseSubmission formSession, FormType formType, String formTitle) {
        this.formType = formType;
        this.formSession = formSession;
        questionnaire = formSession.getForm();
        this.formTitle = formTitle;
    }

    /**
     * Builds a fragment with no session; finishForm then passes a null session to any host
     * callback that takes one.
     */
    BaseQuestionFragment(QuestionSet questionnaire, String formTitle, FormType formType) {
        this.formType = formType;
        this.questionnaire = questionnaire;
        this.formTitle = formTitle;
    }

    BaseQuestionFragment(CaseSubmission formSession, QuestionSet questionnaire, String formTitle, FormType formType) {
        this.formType = formType;
        this.formSession = formSession;
        this.questionnaire = questionnaire;
        this.formTitle = formTitle;
    }

    public void setFormListener(DiagnosisSubmitter.DiagnosisListener l) {
        formListener = l;
    }

    /**
     * True for every role except patient, and also for a consent form whatever the role;
     * initSections uses this to decide whether to resume near the end.
     */
    protected boolean isClinicianFlow() {
        return LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT || formType == FormType.ConsentForm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no attached activity the bare layout is returned, with no listeners, adapter or
        // toolbar set up.
        View view = inflater.inflate(R.layout.fragment_questionnaire, container, false);
        final Activity activity = getActivity();
        if (activity == null) {
            return view;
        }

        if (activity instanceof DiagnosisSubmitter.DiagnosisListener) {
            formListener = (DiagnosisSubmitter.DiagnosisListener) activity;
        }

        layoutView = view.findViewById(R.id.layout);
        questionsList = (ListView) view.findViewById(R.id.questionsList);
        nextButton = (Button) view.findViewById(R.id.questionnaire_next_btn);
        backButton = (Button) view.findViewById(R.id.questionnaire_back_btn);

        progressBarView = (RelativeLayout) view.findViewById(R.id.questionnaire_progress_bar_view);
        progressBar = (ProgressBar) view.findViewById(R.id.questionnaire_progress_bar);

        questionsList.setVisibility(View.VISIBLE);

        sectionTitle = (TextView) view.findViewById(R.id.section_title);

        // Three layouts: the skin app keeps the back button INVISIBLE (it still takes room) and
        // gives it weight 1.5 against Next's 0.5; doctors get the toolbar; everyone else loses the
        // back button and gets a full-width Next.
        if (WelleLorApplication.isSkinApp()) {
            backButton.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams nextLayoutParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
            LinearLayout.LayoutParams backLayoutParams = (LinearLayout.LayoutParams) backButton.getLayoutParams();
            nextLayoutParams.weight = 0.5f;
            backLayoutParams.weight = 1.5f;
            nextButton.setLayoutParams(nextLayoutParams);
            backButton.setLayoutParams(backLayoutParams);
        } else if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            setupToolbar(activity, toolbar);
        } else {
            setNextButtonFullWidth();
        }

        // Both buttons go through isItemEnabled, so -1 moves back without checking and 1 checks
        // the current section before moving on or finishing.
        backButton.setOnClickListener(this::onBackClicked);
        nextButton.setOnClickListener(this::onNextClicked);

        sRefreshing = false;
        // The buttons, list and title view must already be looked up, because initSections creates
        // the adapter and may show a section straight away.
        initSections();

        // Tied to the view lifecycle, so the callback stops when the view is destroyed and cannot
        // touch questionsList after that.
        KeyboardVisibilityEvent.setEventListener(activity, getViewLifecycleOwner(), this::onKeyboardStateChanged);
        ThemeHelper.applyAppTheme(activity, view);
        return view;
    }

    /**
     * Returns true when the current adapter reports at least one question of the section as
     * visible; an empty array from an out-of-range section, or a null adapter, gives false. That
     * false is what ends the stepping loop in moveToSection.
     */
    private boolean sectionHasErrors(int section) {
        Question[] questions = getQuestionsForSection(section);
        if (questions == null || questionAdapter == null) {
            return false;
        }
        for (Question q : questions) {
            if (questionAdapter.isVisible(q)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks every section in order without per-section dialogs and stops at the first that fails.
     * Each call also syncs that section's answers back into the form. Only a BaseActivity host
     * gets the dialog and the false result.
     */
    private boolean validateAllSections() {
        final Activity activity = getActivity();
        boolean complete = true;
        firstIncompleteSection = 0;
        for (int i = 0; i < questionnaire.getSections().size(); i++) {
            if (!(complete = checkSectionAnswers(i, false))) {
                firstIncompleteSection = i;
                break;
            }
        }
        if (!complete && activity instanceof BaseActivity) {
            AppLogger.logInfo(activity, "Question in other section not completed: " + firstIncompleteSection);
            ((BaseActivity) activity).buildClickDialog(getString(R.string.section_not_completed), getString(R.string.error), this::goToFirstIncompleteSection);
            return false;
        }
        return true;
    }

    /**
     * Dialog callback: jumps to the section that validateAllSections recorded, so the user lands
     * where the first missing answer is.
     */
    private void goToFirstIncompleteSection(DialogInterface dialog, int which) {
        currentSection = firstIncompleteSection;
        showSection(currentSection);
    }

    /**
     * errorSection is the list position worked out in checkSectionAnswers, header rows included.
     * Calling notifyDataSetChanged rebinds the rows after scrolling.
     */
    private void scrollToErrorSection(int errorSection, DialogInterface dialog, int which) {
        questionsList.smoothScrollToPosition(errorSection);
        // Notify the adapter that data has changed
        questionAdapter.notifyDataSetChanged();
    }

    private void closeKeyboard(View v) {
        try {
            // Any exception, including the one thrown when the fragment has no context, is logged
            // rather than thrown, so navigation goes on.
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            AppLogger.logWarning(getContext(), ex, this.getClass(),
                    "caught exception at closeKeyboard in QuestionAdapter2. Exception is: " + ex.getMessage(),
                    -1, "", ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    private void onBackClicked(View v) {
        isItemEnabled(-1);
    }

    private void onNextClicked(View v) {
        isItemEnabled(1);
    }

    /**
     * Set up only when the host implements SkipListener, so the cast holds; the form type tells
     * the host which form was skipped.
     */
    private void onSkipClicked(Activity activity, View view) {
        ((SkipListener) activity).onResponse(formType);
    }

    /**
     * A true result means an earlier section with visible questions was shown. A false result
     * means there is none before it, or no questionnaire, and then the activity's own back
     * handling runs.
     */
    private void onToolbarBackClicked(Activity activity, View view) {
        if (isItemEnabled(-1)) {
            // Don't close the activity
            return;
        }
        activity.onBackPressed();
    }

    /**
     * Shows the next/continue label while a later section still has visible questions. On the last
     * visible one it shows formTitle if given, then submit for doctors, and otherwise the same
     * next/continue label.
     */
    private void updateNextButtonText() {
        boolean sectionsAvailable = hasErrorsAfter(currentSection);
        // action_next for the skin app, the Wellelor app or a doctor; all other cases get
        // continue_notification.
        int nextIndex = WelleLorApplication.isSkinApp() || WelleLorApplication.isWellelor() || LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR ? R.string.action_next : R.string.continue_notification;
        if (sectionsAvailable) {
            nextButton.setText(nextIndex);
        } else {
            if (formTitle != null && !formTitle.isEmpty()) {
                nextButton.setText(formTitle);
            } else {
                nextButton.setText(LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR ? R.string.submit : nextIndex);
            }
        }
    }

    private void setupToolbar(Activity activity, Toolbar toolbar) {
        final String title;
        // Patients never get a toolbar, even though onCreateView only calls this for doctors.
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT || activity == null || toolbar == null) {
            return;
        } else if (formSession != null && formSession.getForm() != null) {
            title = formSession.getForm().getTitle();
        } else if (questionnaire != null) {
            title = questionnaire.getTitle();
        } else {
            title = "";
        }
        // An intake form gets a skip button only when the host can take the skip callback; intake
        // and clinical study forms also drop the back button for a full-width Next.
        if (formType == FormType.IntakeForm && activity instanceof SkipListener) {
            View skipButton = toolbar.findViewById(R.id.button_skip);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(v -> onSkipClicked(activity, v));
            setNextButtonFullWidth();
        } else if (formType == FormType.ClinicalStudyForm) {
            setNextButtonFullWidth();
        }
        ThemeHelper.styleToolbar(activity, toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(v -> onToolbarBackClicked(activity, v));

        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        if (textView != null && !StringUtils.isBlank(title)) {
            textView.setSingleLine();
            textView.setText(title);
        }
    }

    @Override
    public void onLoadStart() {
    }

    /**
     * Refreshes the button label once loading ends, since visibility, and so hasErrorsAfter, may
     * have changed.
     */
    @Override
    public void onLoadEnd() {
        updateNextButtonText();
    }

    protected void onSectionsRefreshed(boolean shown) {
        // Do nothing here. Derived instances can add functionality
    }

    /**
     * When the keyboard hides, every row is redrawn; subclasses get the state through
     * onSectionsRefreshed either way.
     */
    private void onKeyboardStateChanged(boolean shown) {
        if (!shown) {
            questionsList.invalidateViews();
        }
        onSectionsRefreshed(shown);
    }

    /**
     * currentSection is set before bindAdapter because bindAdapter updates the button label, which
     * looks for visible sections after currentSection using the new adapter. If createAdapter
     * finds no questions it finishes the activity and keeps the old adapter.
     */
    private void showSection(int sectionNo) {
        Question[] questions = getQuestionsForSection(sectionNo);
        createAdapter(questions);
        currentSection = sectionNo;
        bindAdapter();
        String title = getCurrentSectionTitle();
        if (title != null && !title.isEmpty()) {
            sectionTitle.setVisibility(View.VISIBLE);
            sectionTitle.setText(title);
        } else {
            sectionTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the finished form to exactly one target, picked by host type: DiagnosisActivity, then
     * SubmissionWizardActivity (by form type), then a PatientInformationActivity whose form
     * fragment is added, and only then formListener. A null context does nothing.
     */
    private void finishForm() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (context instanceof DiagnosisActivity) {
            // Disables Next before handing over the referral, so a second tap can't send it twice.
            nextButton.setEnabled(false);
            ((DiagnosisActivity) context).setDoctorReferral(formSession);
        } else if (context instanceof SubmissionWizardActivity) {
            if (formType == FormType.SpotSubmission) {
                ((SubmissionWizardActivity) context).onPolicyUpdated(formSession);
                SpotNavigator.trackSpotQuestionnaireCompleted();
                MarketingEvents.reportQuestionsComplete(context);
            } else if (formType == FormType.IntakeForm) {
                ((SubmissionWizardActivity) context).onPolicyUpdated(formSession);
                SpotNavigator.trackIntakeFormCompleted(context);
            } else if (formType == FormType.ConsentForm) {
                ((SubmissionWizardActivity) context).setConsentSignature(questionnaire);
            }
        } else if (context instanceof PatientInformationActivity && ((PatientInformationActivity) context).questionnaireFormFragment.isAdded()) {
            ((PatientInformationActivity) context).questionnaireFormFragment.onQuestionnaireSubmitted(questionnaire);
        } else if (formListener != null) {
            // Callback
            formListener.onFinished();
        }
    }

    /**
     * Builds {sectionName: {questionText: answer}} and leaves out unanswered questions and empty
     * sections. For example, a type 0 question "Smoker?" with value "Yes" in section "History"
     * gives {"History":{"Smoker?":"Yes"}}. accumulate turns a repeated key into a JSON array, so
     * two questions with the same text both survive.
     */
    static JSONObject buildAnswersJson(Context context, QuestionSet questions, Class sender) {
        JSONObject jsonForm = new JSONObject();
        try {
            for (ItemSet section : questions.getSections()) {
                JSONObject jsonSection = new JSONObject();
                for (Question question : section.getItems()) {
                    try {
                        // A question counts as unanswered only when it has both an empty selected
                        // value and no selected indices.
                        if (question.getSelectedValue().isEmpty() && question.getSelectedIndices().size() == 0) {
                            // None answered
                            continue;
                        }
                        List<Integer> indices = question.getSelectedIndices();
                        // Type 7 is stored as true, and types 0, 1, 6 and 10 as their selected
                        // value string. Of the other types only multi-select ones are written, and
                        // single-select answers of those types are left out.
                        if (question.getType() == 7) {
                            jsonSection.accumulate(question.getText(), true);
                        } else if (question.getType() == 0
                                || question.getType() == 1
                                || question.getType() == 6
                                || question.getType() == 10) {
                            jsonSection.accumulate(question.getText(), question.getSelectedValue());
                        } else if (question.isMultiSelect()) {
                            // multiple choice input questions
                            JSONArray jsonList = new JSONArray();
                            // Only indices above zero are written, so both 0 and the -1 marker are
                            // left out of the list.
                            for (Integer index : indices) {
                                if (index > 0) {
                                    jsonList.put(index);
                                }
                            }
                            // include additional info for "other" if present
                            if (question.isEnabled() && question.getSelectedIndices().contains(-1)) {
                                JSONObject otherJson = new JSONObject();
                                otherJson.put(context.getString(R.string.field_option_other),
                                        question.getOtherText() != null ? question.getOtherText() : "");
                                jsonList.put(otherJson);
                            }

                            if (jsonList.length() > 0) {
                                jsonSection.accumulate(question.getText(), jsonList);
                            }
                        }
                    } catch (JSONException jex) {
                        AppLogger.logWarning(context, jex, sender, "caught JSONException while editing policy json form object. Exception is: " + jex.getMessage(), question.getIndex(), question.getText(),
                                ActionType.none, SyncedRecord.EntityType.QUESTION);
                    }

                    try {
                        AppLogger.logResult(context, "in Diagnosis Activity, answered question: " + question.getAnswer(),
                                ActionType.none, SyncedRecord.EntityType.QUESTION, question.getIndex(), question.getText(), "success", Severity.information);
                    } catch (Exception ex) {
                        AppLogger.logWarning(context, ex, sender, "caught exception while accessing question fields in questionnaire. Exception is: " + ex.getMessage(), -1, "", ActionType.none, SyncedRecord.EntityType.QUESTION);
                    }
                }
                if (jsonSection.length() > 0) {
                    jsonForm.accumulate(section.getName(), jsonSection);
                }
            }
        } catch (Exception ex) {
            AppLogger.logWarning(context, ex, sender, "caught exception while creating the Questionnaire form json object. Exception is: " + ex.getMessage(), -1, "", ActionType.none, SyncedRecord.EntityType.OTHER);
        }
        return jsonForm;
    }

    /**
     * Only sections after the given one are looked at, so on the last visible section this returns
     * false and the button shows the final label.
     */
    private boolean hasErrorsAfter(int currentSection) {
        int total = questionnaire.getSections().size();
        for (int i = currentSection + 1; i < total; i++) {
            if (sectionHasErrors(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses isBlank, so a value of only spaces counts as unanswered here, while buildAnswersJson
     * only checks isEmpty.
     */
    protected boolean hasAnsweredQuestions(QuestionSet questions) {
        for (ItemSet section : questions.getSections()) {
            for (Question question : section.getItems()) {
                if (!StringUtils.isBlank(question.getSelectedValue()) || !question.getSelectedIndices().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The dialog-showing form of the check, used before moving forward.
     */
    protected boolean validateSection(int section) {
        return checkSectionAnswers(section, true);
    }

    /**
     * Syncs the adapter's answers for the section, then flags each question that isAnswered(), is
     * visible and is either empty or has "other" picked with no text. Errors are reported and
     * block only when the context is a BaseActivity; a negative section or null adapter passes at
     * once.
     */
    protected boolean checkSectionAnswers(int nSection, boolean displayDialog) {
        if (questionAdapter == null || nSection < 0) {
            // Nothing to do here
            return true;
        }
        questionAdapter.closeKeyboard();
        // With a session, and not for an intake form, the answers go into the session's question
        // list and form, and the questionnaire field is not reassigned. Otherwise the synced set
        // replaces questionnaire, and an intake form also goes to the session.
        if (formSession != null && formType != FormType.IntakeForm) {
            formSession.setQuestions(questionAdapter.getItems());
            QuestionSet form = questionAdapter.syncSection(nSection);
            formSession.setForm(form);
        } else {
            questionnaire = questionAdapter.syncSection(nSection);
            if (formSession != null && formType == FormType.IntakeForm) {
                formSession.setIntakeForm(questionnaire);
            }
        }
        Question[] questions = getQuestionsForSection(nSection);
        if (questions == null) {
            // Nothing to check
            return true;
        }
        List<String> arErrors = new ArrayList<>();
        int firstIncompleteQuestion = -1;
        for (int i = 0; i < questions.length; i++) {
            Question question = questions[i];
            // Trimmed, so a value of only spaces with no selected index counts as empty.
            boolean empty = question.getSelectedValue().trim().equals("") && question.getSelectedIndices().size() == 0;
            // Catches the case where "other" (index -1) is picked but its text is still null or
            // empty.
            boolean partial = question.isEnabled() && hasNoneSelected(question)
                    && (question.getOtherText() == null || question.getOtherText().isEmpty());
            boolean error = empty || partial;
            if (question.isAnswered() && questionAdapter.isVisible(question) && error) {
                // The adapter's display number is shown to the user, not the array index, since
                // hidden questions may change the numbering.
                int questionNumber = questionAdapter.getDisplayNumber(i);
                arErrors.add(String.valueOf(questionNumber));
                if (firstIncompleteQuestion < 0) {
                    // List position of the first error, shifted past header rows; for example,
                    // with one header, the question at index 2 scrolls to position 3.
                    firstIncompleteQuestion = i + questionsList.getHeaderViewsCount();
                }
            }
        }
        final Context context = getContext();
        if (context instanceof BaseActivity && !arErrors.isEmpty()) {
            String errorText = getIncompleteMessage(context, arErrors);
            AppLogger.logResult(context, "in checkQuestionAnswers: " + errorText,
                    ActionType.none, SyncedRecord.EntityType.QUESTION, -1, "", "failure", Severity.warning);
            if (displayDialog) {
                // Copied into an effectively final local so the dialog lambda can capture it.
                int scrollIndex = firstIncompleteQuestion;
                ((BaseActivity) context).buildClickDialog(errorText, getErrorTitle(context), (dialog, which) -> scrollToErrorSection(scrollIndex, dialog, which));
            }
            return false;
        }
        return true;
    }

    /**
     * True when the -1 "other" marker is among the selected indices; subclasses can override it to
     * change what counts as a partial answer.
     */
    protected boolean hasNoneSelected(Question question) {
        List<Integer> indices = question.getSelectedIndices();
        return indices.contains(-1);
    }

    /**
     * The list of failing question numbers is passed in but not used here; subclasses can override
     * this to name them.
     */
    protected String getIncompleteMessage(Context context, List<String> indices) {
        return context.getString(R.string.section_not_completed);
    }

    protected String getErrorTitle(Context context) {
        return context.getString(R.string.error);
    }

    /**
     * Copies the questions of the given section out into an array
     *
     * @return array of questions for the section
     */
    protected Question[] getQuestionsForSection(int section) {
        Question[] questions;
        try {
            // With no questionnaire, all of the session's questions are returned whatever section
            // is asked for.
            if (questionnaire == null && formSession != null && formSession.getQuestions() != null) {
                questions = formSession.getQuestions();
                return questions;
            }
            if (questionnaire != null) {
                List<ItemSet> sections = questionnaire.getSections();
                // A section past the end gives an empty array rather than an exception; a negative
                // index throws, and the catch below logs it and returns an empty array.
                if (sections == null || section >= sections.size()) {
                    return new Question[0];
                }
                List<Question> sectionQuestions = sections.get(section).getItems();
                questions = new Question[sectionQuestions.size()];
                sectionQuestions.toArray(questions);
                return questions;
            }
        } catch (Exception ex) {
            AppLogger.logWarning(getActivity(), ex, this.getClass(), "caught exception in getQuestions. Exception is: " + ex.getMessage(), -1, "",
                    ActionType.none, SyncedRecord.EntityType.QUESTION);
        }
        return new Question[0];
    }

    /**
     * The section's description, not its name, is used as the visible title; out of range gives
     * null, which hides the title view.
     */
    protected String getCurrentSectionTitle() {
        if (questionnaire == null) {
            return null;
        }
        List<ItemSet> sections = questionnaire.getSections();
        if (sections == null || currentSection >= sections.size()) {
            return null;
        }
        ItemSet section = sections.get(currentSection);
        return section != null ? section.getDescription() : null;
    }

    @Override
    public FormType getViewType() {
        return formType;
    }

    /**
     * The index is a direction here: -1 goes back, 1 goes forward and finishes the form past the
     * last section.
     */
    @Override
    public boolean isItemEnabled(int index) {
        return moveToSection(index, true);
    }

    /**
     * Steps in the given direction until it finds a section with a visible question or leaves the
     * range. For example, from section 1 of 4 going forward, with section 2 all hidden, it lands
     * on 3. Reaching the end checks every section and finishes only if finishAllSections is set;
     * going below 0 returns false.
     */
    protected boolean moveToSection(int navigationDirection, boolean finishAllSections) {
        if (questionnaire == null) {
            return false;
        }
        closeKeyboard(getView());
        // Moving back never checks, so the user can leave an incomplete section going back.
        if (navigationDirection != -1) {
            if (!validateSection(this.currentSection)) {
                return false;
            }
        }
        int currentSection = this.currentSection;
        do {
            currentSection += navigationDirection;
        } while (!sectionHasErrors(currentSection) && currentSection >= 0 && currentSection < questionnaire.getSections().size());
        if (currentSection == questionnaire.getSections().size()) {
            if (!validateAllSections()) {
                return false;
            }
            // Initial display calls pass false, so a form whose sections are all hidden is not
            // submitted when it is opened.
            if (finishAllSections) {
                finishForm();
            } else {
                return false;
            }
        } else if (currentSection == 0) {
            // Section 0 has nothing before it, so Back is disabled there and enabled on every
            // later section.
            backButton.setEnabled(false);
            showSection(currentSection);
        } else if (currentSection < 0) {
            return false;
        } else {
            backButton.setEnabled(true);
            showSection(currentSection);
        }
        return true;
    }

    protected void hideLayout() {
        if (layoutView == null) {
            return;
        }
        layoutView.setVisibility(View.GONE);
    }

    /**
     * The adapter for section 0 must exist before moving, because sectionHasErrors returns false
     * with a null adapter. Starting at -1 makes the forward step land on 0, and
     * checkSectionAnswers passes any negative section.
     */
    protected void showFirstSection() {
        currentSection = -1;
        Question[] questions = getQuestionsForSection(0);
        createAdapter(questions);
        moveToSection(1, false);
    }

    /**
     * A clinician flow with saved answers and more than one section resumes by checking the
     * second-to-last section and stepping forward. For example, with 5 sections it starts at 3 and
     * moves to 4. Any failure on that path falls back to the first section.
     */
    protected void initSections() {
        boolean skipSection = false;
        try {
            boolean resumeSection = isClinicianFlow() && hasAnsweredQuestions(questionnaire) && questionnaire.getSections().size() > 1;
            if (resumeSection) {
                // Continue from the second-to-last section
                currentSection = questionnaire.getSections().size() - 2;
                Question[] questions = getQuestionsForSection(currentSection);
                createAdapter(questions);
                moveToSection(1, false);
            }
            skipSection = resumeSection;
        } catch (Exception ex) {
            AppLogger.logException(getContext(), ex, this.getClass(), ex.getMessage(), "", ActionType.none, "", "");
        }
        if (!skipSection) {
            showFirstSection();
        }
    }

    /**
     * An empty question list ends the whole activity, and the previous adapter, if any, is kept.
     */
    protected void createAdapter(Question[] questions) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        } else if (questions.length == 0) {
            AppLogger.logEvent(activity, "Questions list empty", ActionType.read, SyncedRecord.EntityType.OTHER, Severity.warning, "");
            activity.finish();
            return;
        }
        questionAdapter = new QuestionAdapter2(activity, R.layout.list_item_question, questions, questionnaire, questionsList, this);
    }

    /**
     * Setting the adapter before updateNextButtonText makes the label's visibility check use the
     * new adapter.
     */
    protected void bindAdapter() {
        questionsList.setAdapter(questionAdapter);
        updateNextButtonText();
    }

    /**
     * Uses GONE rather than INVISIBLE, so the back button takes no room and Next can fill the row.
     */
    private void setNextButtonFullWidth() {
        backButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        nextButton.setLayoutParams(params);
    }

    @Override
    public void setLoading(boolean isLoading) {
        // The overlay view and the progress bar inside it are switched together.
        progressBarView.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        if (isLoading) {
            HttpRequest.setProgressVisible(progressBar, true);
        } else {
            HttpRequest.setProgressVisible(progressBar, false);
        }
    }

}
