/*
 * Shows one questionnaire section at a time in the clinician flow, with a header holding a step
 * counter, a progress bar and, when a mole is found, spot thumbnails. onCreateView builds that
 * header, hides the activity toolbar and fills in the progress. Moving forward through
 * isItemEnabled logs the section's questions and refreshes the progress. bindAdapter binds at once
 * on the first section or while initSections runs. Otherwise it waits for the progress animation,
 * slides the old list out, and after a second delay slides the new one in and binds. The next
 * button's container is shown only when needsNextButton finds a question that is unanswered or has
 * a listed type.
 */
package com.wellelor;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;

import java.util.Arrays;
import java.util.List;

public class QuestionPageFragment extends BaseQuestionFragment {

    /**
     * Set in onCreateView and null before it. updateProgress and onSectionsRefreshed return early
     * while it is null.
     */
    private Activity activity;
    private int questionnaireId;
    /**
     * Held false while initSections runs, so any bind during setup is immediate and no progress
     * animator is started.
     */
    private boolean animateProgress;
    private TextView progressText;
    private ProgressBar headerProgressBar;
    /**
     * Question type codes that keep the next button visible whatever the answer state, because
     * needsNextButton returns true for them.
     */
    private final List<Integer> nonAnswerCodes = Arrays.asList(4, 2, 9, 0, 1, 6);

    QuestionPageFragment(CaseSubmission updatePolicy, FormType questionnaireType, String questionnaireRefId, int questionnaireId) {
        super(updatePolicy, questionnaireType, questionnaireRefId);
        this.questionnaireId = questionnaireId;
    }

    private void onBackClicked(View v) {
        activity.onBackPressed();
    }

    /**
     * Scans only currentSection and stops at the first match. An empty section returns false.
     */
    private boolean needsNextButton() {
        for (Question q : getQuestionsForSection(currentSection)) {
            // A question needs the next button if it is not required (isAnswered() false) or its
            // type is in nonAnswerCodes. One such question is enough.
            if (!q.isAnswered() || nonAnswerCodes.contains(q.getType())) {
                return true;
            }
        }
        return false;
    }

    private void scheduleSlideIn(View nextButtonContainer, boolean needsNextButton, int delay) {
        // Both views start sliding left at once. The new content is bound only after the delay, in
        // finishSlideIn.
        slidePage(questionsList, -1);
        slidePage(nextButtonContainer, -1);
        questionsList.postDelayed(() -> {
            finishSlideIn(nextButtonContainer, needsNextButton);
        }, delay);
    }

    private void finishSlideIn(View nextButtonContainer, boolean needsNextButton) {
        slidePage(questionsList, 1);
        slidePage(nextButtonContainer, 1);
        // Binds the new section's questions after the slide-in animations have been started, so
        // the list fills while it moves back into place.
        super.bindAdapter();
        nextButtonContainer.setVisibility(
                needsNextButton ? View.VISIBLE : View.GONE);
    }

    private void slidePage(View view, int direction) {
        // -1 slides the view out to the left, anything else slides it in from the right

        int screenWidthPx = activity.getResources().getDisplayMetrics().widthPixels;
        if (direction == -1) {
            view.animate().translationX(-screenWidthPx);
        }
        else {
            // The view is hidden while its offset jumps to one screen width to the right, then
            // shown again and animated back to zero.
            view.setVisibility(View.GONE);
            view.setTranslationX(screenWidthPx);
            view.setVisibility(View.VISIBLE);
            view.animate().translationX(0);
        }
    }

    private void updateProgress() {
        if (activity == null) {
            return;
        }

        // update progress
        if (questionnaire != null && questionnaire.getSections().size() > 0) {
            int numSteps = questionnaire.getSections().size();
            float step = (currentSection * 1.0f + 1);
            // Example: with 4 sections and currentSection 1, step is 2 and leftStep is 50. The bar
            // animates to 50 and the text reads "2/4". The last section gives 100, and the min
            // caps any overshoot at 100.
            int leftStep = (int) Math.min(step / numSteps * 100.0f, 100.0f);
            int progress = (int) Math.max(1.0f / numSteps, leftStep);
            progressText.setText(String.format("%s/%s", currentSection + 1, numSteps));

            // With animateProgress false, the counter text still updates but the bar is not
            // animated.
            if (animateProgress) {
                ObjectAnimator animator = ObjectAnimator.ofInt(headerProgressBar, "progress", progress);
                animator.setDuration(activity.getResources().getInteger(R.integer.duration_animation_progress));
                animator.start();
            }
        }

        // hide the header if we have a section title
        String sectionTitle = getCurrentSectionTitle();
        // Checks both the current title string and the title view field, so a missing view is
        // skipped rather than dereferenced.
        if (sectionTitle!= null && !sectionTitle.isEmpty() && this.sectionTitle != null) {
            this.sectionTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean hasNoneSelected(Question q) {
        // This is true only for exactly one selected index equal to -1.
        return (q.getSelectedIndices().size() == 1 && q.getSelectedIndices().get(0) == -1);
    }

    @Override
    protected String getIncompleteMessage(Context context, List<String> incompleteQuestionNumbers) {
        // show the last number with "and" rather than a comma
        String numbers = incompleteQuestionNumbers.size() > 1 ? TextUtils.join(", ",
                incompleteQuestionNumbers.subList(0, incompleteQuestionNumbers.size() - 1))
                .concat(" ").concat(context.getString(R.string.and)).concat(" ") : "";
        // The last number is always appended. A list ["2","5","7"] becomes "2, 5 " plus the "and"
        // string plus " 7", while ["3"] becomes "3". An empty list throws
        // IndexOutOfBoundsException here.
        numbers = numbers.concat(incompleteQuestionNumbers.get(incompleteQuestionNumbers.size() -1 ));

        // The list size picks the plural form, so one incomplete question and several get
        // different wording.
        return context.getResources().getQuantityString(R.plurals.error_answer_question_to_continue,
                incompleteQuestionNumbers.size(), numbers);
    }

    @Override
    protected String getErrorTitle(Context context) {
        return context.getString(R.string.question_incomplete);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        if (activity == null || view == null) {
            return view;
        }

        // Looks the mole up with questionnaireId as its ssid. Thumbnails are added to the header
        // only when a mole is found.
        Mole mole= MoleRepository.getInstance(activity).getMoleBySsid(questionnaireId);
        ViewGroup headerContainer = view.findViewById(R.id.section_header_layout);
        View progressHeader = inflater.inflate(R.layout.layout_questionnaire_header, headerContainer, false);
        headerProgressBar = progressHeader.findViewById(R.id.progress_bar);
        progressText = progressHeader.findViewById(R.id.progress_text);

        // Index 0 places the progress header above any existing children of the section header
        // layout.
        headerContainer.addView(progressHeader, 0);

        if (mole != null) {
            List<Answer> spotImages = ImageRepository.getInstance(activity)
                    .getAllImagesForMole(mole);
            ActivityNavigator.showSpotThumbnails(activity, mole, spotImages, progressHeader);
        }

        // hide the activity's own toolbar
        View mainToolBar = activity.findViewById(R.id.toolbar);
        if (mainToolBar != null) {
            mainToolBar.setVisibility(View.GONE);
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar_questionnaire_header);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        // This must run after headerProgressBar and progressText are bound above, since it writes to
        // them.
        updateProgress();

        return view;
    }

    @Override
    protected void onSectionsRefreshed(boolean sectionTitleVisible) {
        super.onSectionsRefreshed(sectionTitleVisible);

        if (activity == null) {
            return;
        }

        View headerContainer = activity.findViewById(R.id.section_header_layout);
        View mainToolBar = activity.findViewById(R.id.toolbar);
        View buttonContainer = activity.findViewById(R.id.navigation_buttons);

        if (headerContainer == null || mainToolBar == null || buttonContainer == null) {
            return;
        }

        // Hide the header if there isn't enough space for the questions
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        int headerHeight = headerContainer.getHeight();
        int buttonHeight = nextButton.getHeight();
        int mainToolbarHeight = mainToolBar.getHeight();
        // The header is hidden only when the superclass reports a visible section title and the
        // header, toolbar and button heights add up to more than half the screen. Example: with a
        // 2000 px screen and 1100 px in total, 1100 > 1000, so the header becomes GONE.
        sectionTitleVisible = sectionTitleVisible && (headerHeight + mainToolbarHeight + buttonHeight)
                > screen / 2;
        headerContainer.setVisibility(sectionTitleVisible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoadStart() {
        // The section check and needsNextButton are both evaluated before deciding whether to move
        // on without a tap.
        boolean sectionAnswered = checkSectionAnswers(currentSection, false);
        boolean needsNextButton = needsNextButton();

        if (!needsNextButton && sectionAnswered) {
            // Advances by itself when no question needs the next button and the section checks
            // out. The boolean result is not used here.
            isItemEnabled(1);
        }
    }

    @Override
    protected void createAdapter(Question[] questionsToDisplay) {
        questionAdapter = new OtherChoiceAdapter(getContext(), R.layout.list_item_question,
                questionsToDisplay, questionnaire, questionsList, this);
    }

    @Override
    protected void bindAdapter() {
        Context context = getActivity();
        if (context == null || questionnaire == null || questionnaire.getSections() == null) {
            return;
        }

        int animDuration = context.getResources().getInteger(R.integer.duration_animation_progress);
        // The parent of nextButton is shown only while needsNextButton() is true.
        View buttonContainer = (View) nextButton.getParent();
        boolean needsNextButton = needsNextButton();

        // The first section, and any bind during initSections, bind with no slide. Otherwise, with
        // a 300 ms duration, the slide-out starts at 300 ms and binding happens at about 600 ms.
        if (currentSection == 0 || !animateProgress) {
            super.bindAdapter();
            // The container is shown or hidden in the same step as binding, so it tracks the
            // section just bound.
            buttonContainer.setVisibility(
                    needsNextButton ? View.VISIBLE : View.GONE);
        }
        else {
            // slide the current section out and the next one in after the progress animation
            questionsList.postDelayed(() -> {
                scheduleSlideIn(buttonContainer, needsNextButton, animDuration);
            }, animDuration);
        }

    }

    @Override
    protected void initSections() {
        animateProgress = false;
        super.initSections();
        animateProgress = true;
    }

    @Override
    public boolean isItemEnabled(int offset) {
        // log each question of the current section when moving forward
        if (offset == 1) {
            int section = currentSection;

            // Guards against a negative section index before questions are fetched for logging.
            if (section >= 0) {
                Question[] questions = getQuestionsForSection(section);
                for (int i = 0; i < questions.length; i++) {
                    // Logs one "answer" event per question, using the adapter's display number for
                    // index i rather than the raw index.
                    UxCamTracker.logEventWithData(getContext(), "answer", "questionNumber", String.valueOf(questionAdapter.getDisplayNumber(i)));
                }
            }
        }

        // Progress is refreshed only when the superclass accepts the move, so a refused step
        // leaves the header as it was.
        boolean result = super.isItemEnabled(offset);
        if (result) {
            updateProgress();
        }

        return result;
    }

    @Override
    protected void onDataRefresh() {
        // Tags the screen with the analytics tracker each time the data refreshes.
        UxCamTracker.tagScreen(activity, "Medical Questions", "Submit Lesion");
    }

    @Override
    protected boolean isClinicianFlow() {
        return true;
    }
}
