/*
 * Binds an array of form questions to list rows and writes what the user enters back into those
 * Question objects. getView builds each row from the question's type: a numbered title, a text
 * box, or a list of checkable choices. It decides whether the row shows through isQuestionShowing,
 * which finds the question a dependency points at, first in this adapter's array and then in every
 * form section, and runs checkDependencyRule on it. Input comes back through the text watcher and
 * focus listener for typed text and through onClick for choices. After a change the list views are
 * invalidated, and the listener's onQuestionsUpdate fires so dependent rows re-render.
 * questionVisibilities is filled during getView and feeds the row numbering and the
 * dependent-visibility checks.
 */
package com.wellelor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the focus, editor-action and click listener for every row, so one instance handles
 * input from all recycled row views. Each callback resolves its question through getItem.
 */
public class QuestionAdapter extends ArrayAdapter<Question>
        implements View.OnFocusChangeListener,
        TextView.OnEditorActionListener, View.OnClickListener
{
    private final String separator = "\n\n";

    /**
     * The live questions behind the list. getItem searches this array by order, and
     * getFormQuestionnaire pairs it by index with a section's fields.
     */
    private Question[] questions;
    private Form form;
    private Context context;
    private QuestionnaireAdapterInterface mListner;

    private ListView questionsListView;
    /**
     * When true, getView keeps dependent rows visible even when their rule fails, and
     * dependentVisibilityChanged counts them as visible.
     */
    private boolean showDependentQuestions;
    /**
     * Last answer field that gained focus; its window token is used to hide the keyboard during a
     * list drag. It is null until a field is focused, which the drag handler checks.
     */
    private View currentQuestionView;
    /**
     * Visibility of each position as recorded at its last bind, sized to the questions array.
     * Positions never bound stay false, which lowers later numbers in getVisibleIndex and affects
     * dependentVisibilityChanged.
     */
    private boolean[] questionVisibilities;

    /**
     * One blank label given to type-7 questions so the choice loop in getView inflates exactly one
     * checkable row.
     */
    private final String[] singleCheckboxChoices = {" "};

    // red asterisk marking mandatory questions
    private Drawable drawable;

    /**
     * Stores the shared state, builds the asterisk drawable and installs a drag listener on the
     * list, so questionsListView must be non-null.
     */
    QuestionAdapter(Context context, int resource,
                    Question[] questions, Form form, ListView questionsListView
            , QuestionnaireAdapterInterface listener){
        super(context, resource,questions);

        // Paints the asterisk in red at the drawable's origin with a new Paint on each draw,
        // taking the text size from resources. Alpha and colour-filter calls have no effect.
        drawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Paint p = new Paint();
                p.setColor(Color.RED);
                Resources r = getContext().getResources();
                p.setTextSize(r.getDimension(R.dimen.size_text));
                canvas.drawText("*", 0, 0, p);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        };

        this.questions = questions;
        this.questionsListView = questionsListView;

        this.context = context;
        // List dividers are removed for every app variant except DERM_TECH.
        if (WelleLorApplication.app != WelleLorApplication.App.DERM_TECH) {
            this.questionsListView.setDivider(null);
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute
                (android.R.attr.listPreferredItemHeightSmall, value, true);

        this.form = form;
        this.showDependentQuestions = false;
        this.mListner = listener;

        this.questionVisibilities = new boolean[questions.length];

        // Watches vertical drags. Once the pointer is more than 100 pixels above or below where it
        // went down, each further move event notifies the listener and hides the keyboard if a
        // field has had focus. Returning false leaves normal list scrolling intact.
        questionsListView.setOnTouchListener(new View.OnTouchListener() {
            private PointF start = new PointF();
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN: {
                        start.set(event.getX(), event.getY());

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Example: down at y=200 and a move to y=320 gives 120 > 100, so updates
                        // fire; a move to y=260 gives 60 and nothing happens.
                        if (Math.abs(event.getY() - start.y) > 100){
                            mListner.onQuestionsUpdate();

                            InputMethodManager inputManager = (InputMethodManager)
                                    getContext().
                                            getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (inputManager.isActive() && currentQuestionView!=null) {

                                closeKeyboard(inputManager);

                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    {
                        break;
                    }

                }

                return false;
            }
        });





    }

    /**
     * Returns the adapter's own array rather than a copy, so callers read and change the live
     * answers.
     */
    public Question[] getQuestions() {
        return this.questions;
    }

    /**
     * Copies answers from the adapter back into one section of the form and returns the form.
     * Fields are paired with the adapter array by index, not searched: field k is compared with
     * questions[k]. A null form or an out-of-range section index returns the form unchanged.
     */
    Form getFormQuestionnaire(int sectionIndex){
        if (form!=null){
            List<FormSection> sections = form.getSections();
            if (sections!=null && sectionIndex < sections.size()) {
                List<Question> sectionQuestiosn = sections.get(sectionIndex).getFields();
                int newSectionQIndex = 0;
                Question newQuestion;
                for (Question currentQuestion : sectionQuestiosn) {
                    newQuestion = questions[newSectionQIndex];
                    // Answers are copied only when the ssids match and the field is showing. A
                    // field that is not showing gets empty answer and other text. A showing field
                    // with a different ssid keeps its own values. Example: if field 2 and
                    // questions[2] both have ssid 15 and the field shows, questions[2]'s answers
                    // are copied.
                    if (currentQuestion.getSsid() == newQuestion.getSsid() &&
                            isQuestionShowing(currentQuestion)){
                        currentQuestion.setAnswer(newQuestion.getAnswer());
                        currentQuestion.setAnswerOther(newQuestion.getAnswerOther());
                    }
                    else if (!isQuestionShowing(currentQuestion)){
                        currentQuestion.setAnswer("");
                        currentQuestion.setAnswerOther("");
                    }
                    ++newSectionQIndex;
                }

            }
        }
        return form;
    }

    /**
     * Position p maps to the question whose getOrder() equals p, not to array index p. Only when
     * no order matches does it fall back to ArrayAdapter's element at index p.
     */
    @Override
    public Question getItem(int position) {
        for(Question question: questions) {
            if(question.getOrder() == position) {
                return question;
            }
        }
        return super.getItem(position);
    }

    /**
     * Inverse of getItem: a question's position is its order value.
     */
    @Override
    public int getPosition(Question item) {
        return item.getOrder();
    }

    /**
     * A question shows when it has no dependency or its dependency field id is 0 or less.
     * Otherwise the first question with a matching ssid, in this adapter and then in every form
     * section, decides through checkDependencyRule. A failing rule also clears the dependent
     * question's answers as a side effect. If no match is found, or any exception is thrown (it is
     * logged), the question shows.
     */
    boolean isQuestionShowing(final Question question){
        boolean result = true;
        FormDependency dependency;
        try {
            dependency = question.getDependency();
            if (dependency != null) {
                if (dependency.getField_id() > 0) {
                    // question depends on others being answered
                    final Question[] allQuestions = questions;
                    for (Question q : allQuestions) {
                        if (q.getSsid() == dependency.getField_id()) {
                            result = checkDependencyRule(dependency, q);
                            if (!result) {
                                clearQuestionAnswers(question);
                            }
                            return result;

                        }
                    }

                    // the dependency may be in a previous section

                    final List<FormSection> sections = form.getSections();

                    for (FormSection section : sections) {
                        final List<Question> fields = section.getFields();
                        for (Question q : fields) {
                            if (q.getSsid() == dependency.getField_id()) {
                                result = checkDependencyRule(dependency, q);
                                if (!result) {
                                    clearQuestionAnswers(question);
                                }
                                return result;

                            }
                        }
                    }
                }
            }
        } catch(Exception e){
            ParseUtils.log(getContext(), e, getClass(), "caught exception at isQuestionShowing in QuestionAdapter." +
                    " Exception is: " + e.getMessage(), question.getSsid(),
                    question.getUuid(), ParseUtils.ActionType.none, SyncEntity.Type.QUESTION);
        }
        return true;
    }

    /**
     * Reuses the recycled row and its ViewHolder tag, or inflates a row and attaches its listeners
     * once. Listeners are therefore tied to the row, not to a question, and must look the question
     * up when they fire. A null question returns the row without binding.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        Question question = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.list_item_question, null);
            viewHolder = new ViewHolder();
            viewHolder.layout = (ViewGroup) rowView.findViewById(R.id.layout);
            viewHolder.questionText = (TextView) rowView.findViewById(R.id.list_question);
            viewHolder.answerText = (TextView) rowView.findViewById(R.id.list_answer_text);
            viewHolder.scaleView = rowView.findViewById(R.id.scale);
            // The watcher holds only the row layout and resolves the question at edit time from
            // the list position, because a recycled row may now show a different question.
            viewHolder.answerText.addTextChangedListener
                    (new FormFieldTextWatcher(viewHolder.layout));
            viewHolder.answerText.setOnEditorActionListener(this);
            viewHolder.choiceSelection = (LinearLayout)
                    rowView.findViewById(R.id.list_choice_select);
            viewHolder.answerText.setOnFocusChangeListener(this);
            rowView.setTag(viewHolder);
        }
       else {
           rowView = convertView;
           viewHolder = (ViewHolder)convertView.getTag();
        }
        if (question == null) {
            return rowView;
        }


        if(question != null && question.getDescription() != null) {
            // The number counts only earlier rows recorded visible, so hidden questions take no
            // number. Example: rows 0 and 2 visible and row 1 hidden, so row 3 is titled 3.
            viewHolder.questionText.setText(String.format("%d. %s",
                    getVisibleIndex(position), question.getDescription()));
            if (question.getDescription()
                    .equals(context.getString(R.string.size_question_title))) {
                viewHolder.scaleView.setVisibility(View.VISIBLE);
                final double density = context.getResources().getDisplayMetrics().densityDpi;
                final double mm_per_inch = 25.4;
                // Pixels per millimetre from screen density. The four scale views are sized to 3,
                // 6, 9 and 12 mm. Example: at 254 dpi this is 10 px/mm, giving 30, 60, 90 and 120
                // px.
                final double pixels_per_mm = density / mm_per_inch;
                final View[] scales = {
                        viewHolder.scaleView.findViewById(R.id.scale_3),
                        viewHolder.scaleView.findViewById(R.id.scale_6),
                        viewHolder.scaleView.findViewById(R.id.scale_9),
                        viewHolder.scaleView.findViewById(R.id.scale_12),
                };
                for (int i = 0; i < scales.length; ++i) {
                    final View scaleImage = scales[i];
                    LinearLayout.LayoutParams layoutParams =
                            (LinearLayout.LayoutParams) scaleImage.getLayoutParams();
                    int sizeInPixels = (int) ((i + 1) * 3 * pixels_per_mm);
                    layoutParams.width = sizeInPixels;
                    layoutParams.height = sizeInPixels;
                    scaleImage.setLayoutParams(layoutParams);
                }
            } else {
                viewHolder.scaleView.setVisibility(View.GONE);
            }
        }
        // Mandatory questions get the asterisk as a right-hand compound drawable, with padding
        // taken from text_margin. Other questions have every compound drawable removed, so a
        // recycled row does not keep the marker.
        if (question.getIs_mandatory()) {
            viewHolder.questionText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            int offset = (int) getContext().getResources().getDimension(R.dimen.text_margin);
            viewHolder.questionText.setCompoundDrawablePadding(offset);
            viewHolder.questionText.setPadding(0, offset, offset, offset);
        }
        else {
            viewHolder.questionText.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        }

        // single check box
        if (question.getType() == 7 ){
            question.setChoices(singleCheckboxChoices);
        }
        // Visibility is recomputed on every bind. Hidden rows stay in the adapter but are set to
        // GONE, and the outcome is recorded in questionVisibilities for numbering and dependency
        // checks.
        boolean vis = isQuestionShowing(question);
        if (!vis && !showDependentQuestions) {
            viewHolder.layout.setVisibility(View.GONE);
            viewHolder.questionText.setVisibility(View.GONE);
            questionVisibilities[position] = false;

        } else {
            viewHolder.layout.setVisibility(View.VISIBLE);
            viewHolder.questionText.setVisibility(View.VISIBLE);
            questionVisibilities[position] = true;
        }

        // A failing rule blanks the answer even when showDependentQuestions keeps the row visible.
        if(!vis) {
            question.setAnswer("");
        }

        // text field, text area and number field
        if((question.getType() == 0)||(question.getType() == 1) || (question.getType() == 6)) {
            // The text box copies the layout's visibility so it hides together with a hidden row.
            // Types 0 and 6 are made single line, while type 1 keeps multiple lines.
            viewHolder.answerText.setVisibility(viewHolder.layout.getVisibility());
            viewHolder.choiceSelection.setVisibility(View.GONE);
            viewHolder.answerText.setText(question.getAnswer());
            viewHolder.answerText.setMinLines(4);

            if (question.getType() == 6){
                viewHolder.answerText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }else if (question.getType() == 0){
                viewHolder.answerText.setInputType(InputType.TYPE_CLASS_TEXT);
            }else if (question.getType() == 1){
                viewHolder.answerText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            //textarea can have text value specified multi line
            viewHolder.answerText.setSingleLine(question.getType() != 1);
        }else if (question.getType() == 3 || question.getType() == 2
                || question.getType() == 4 ||
                question.getType() == 7) {
            // For choice questions the text box holds the "other" text. It is shown only when the
            // last selected option id is -1; otherwise the other text is set to null and the box
            // is hidden.
            if (question.getAllows_other()){
                viewHolder.answerText.setText(question.getAnswerOther());
                viewHolder.answerText.setInputType(InputType.TYPE_CLASS_TEXT);
                viewHolder.answerText.setSingleLine(true);
                List<Integer> answerOptionIds = question.getAnswerOptionIds();
                //check that this is needed and field has been enabled.
                boolean showTextView = !answerOptionIds.isEmpty() &&
                        answerOptionIds.get(answerOptionIds.size() - 1) == -1;
                if (showTextView){
                    viewHolder.answerText.setVisibility(viewHolder.layout.getVisibility());
                }
                else{
                    question.setAnswerOther(null);
                    viewHolder.answerText.setVisibility(View.GONE);
                }

            }
            else{
                viewHolder.answerText.setVisibility(View.GONE);
            }



            viewHolder.choiceSelection.setVisibility(viewHolder.layout.getVisibility());
            // Types 3 and 2 use single-choice rows, and types 4 and 7 use multiple-choice rows.
            // The mode goes into each choice's tag so onClick knows how to rebuild the selection.
            ChoiceMode choiceMode = ChoiceMode.MULTIPLE;
            int id = 0;
            if (question.getType() == 3 || question.getType() == 2)
            {

                id = R.layout.list_item_single_choice;
                choiceMode = ChoiceMode.SINGLE;
            }
            else if (question.getType() == 4 || question.getType() == 7)
            {
                id = R.layout.list_item_multiple_choice;
                choiceMode = ChoiceMode.MULTIPLE;
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());

            // Choice rows are rebuilt on every bind because the recycled container may still hold
            // another question's choices. Each tag records the list position and choice index for
            // onClick.
            viewHolder.choiceSelection.removeAllViews();

            for (int j = 0; j < question.getChoices().length; j++) {
                View choiceView = inflater.inflate(id, null);
                CheckedTextView checkBox = (CheckedTextView) choiceView.findViewById(R.id.choice);
                String choiceText = question.getChoices()[j];
                checkBox.setText(choiceText);
                int offset = (int) getContext().getResources().getDimension(R.dimen.text_margin);
                checkBox.setPadding(0,offset,0,offset);
                ChoiceQuestionTag tag = new ChoiceQuestionTag();
                tag.questionIndex = position;
                tag.choiceIndex = j;
                tag.choiceMode = choiceMode;
                checkBox.setTag(tag);
                checkBox.setOnClickListener(this);

                viewHolder.choiceSelection.addView(choiceView);
            }
            viewHolder.choiceSelection.setDividerDrawable(getContext().getDrawable(R.drawable.divider));

            // Check marks come from the stored option ids: the child at index i is checked when
            // field option i's id is among the answer ids. Field options and choices must
            // therefore be in the same order, with no more options than choices.
            List<Integer> answerOptionIds = question.getAnswerOptionIds();

            List<FormOption> options = question.getField_options();


            for (int i = 0; i < options.size(); i++) {
                CheckedTextView checkBox = (CheckedTextView)
                        viewHolder.choiceSelection.getChildAt(i);
                checkBox.setChecked(answerOptionIds.contains(options.get(i).getId()));
            }
        // A single-checkbox question stores the string "true" as its answer instead of option ids,
        // so its one box is checked from the answer.
        if (question.getType() == 7 && question.getAnswer().equals(String.valueOf(true))){
            //must only have one checkbox for single check box. Check this box based on answer.
            CheckedTextView checkBox = (CheckedTextView)
                    viewHolder.choiceSelection.getChildAt(0);
            checkBox.setChecked(true);

            }
        }



        else{
            // Any other type hides the whole row layout.
            viewHolder.layout.setVisibility(View.GONE);
        }

        return rowView;
    }
    /**
     * Evaluates one dependency against the question it points to. For choice types 4, 3 and 2 the
     * dependency value is parsed as an option id and compared with the selected ids. For all other
     * types it is compared with the text answer: equality ignores case, but contains is
     * case-sensitive. Unknown rules, and any exception (it is logged), give false.
     */
    private boolean  checkDependencyRule(final FormDependency dependency, final  Question question){
        boolean result = false;
        try {
            // dependency rule:
            // 0 = EQUAL
            // 1 = NOT EQUAL
            // 2 = CONTAINS
            // 3 = NOT CONTAINS
            // 6 = has been answered
            List<Integer> answerOptionIds = question.getAnswerOptionIds();
            // The value is parsed only when something is selected. With no selection the id stays
            // -1, so EQUAL and CONTAINS fail while NOT EQUAL and NOT CONTAINS pass. A non-numeric
            // value with a selection throws and the rule fails.
            int dependencyOptionId = -1;
            if (answerOptionIds.size() > 0) {
                dependencyOptionId = Integer.parseInt(dependency.getValue());
            }

            if (question.getType() == 4 ||
                    question.getType() == 3 ||
                    question.getType() == 2) {

                // Example with value "12": selection [12] passes EQUAL, but [12, 15] fails because
                // EQUAL needs exactly one selected option; CONTAINS passes for both.
                if ((dependency.getRule() == 0) && (answerOptionIds.size()
                        == 1) && (answerOptionIds.get(0) == dependencyOptionId)) {
                    result = true;
                } else if ((dependency.getRule() == 1) && ((answerOptionIds.size()
                        != 1) || (answerOptionIds.get(0) != dependencyOptionId))) {
                    result = true;
                } else if ((dependency.getRule() == 2) && answerOptionIds
                        .contains(dependencyOptionId)) {
                    result = true;
                } else if ((dependency.getRule() == 3) && !answerOptionIds
                        .contains(dependencyOptionId)) {
                    result = true;
                } else if (dependency.getRule() == 6) {
                    if (answerOptionIds.size() > 0) {
                        result = true;
                    }
                }
            } else {
                // This branch also serves the single checkbox, whose answer is "true" or empty. A
                // null answer throws, so the rule fails.
                if (dependency.getRule() == 0) { // EQUAL
                    if (question.getAnswer().equalsIgnoreCase(dependency.getValue())) {
                        result = true;
                    }
                } else if (dependency.getRule() == 1) { // NOT EQUAL
                    if (!question.getAnswer().equalsIgnoreCase(dependency.getValue())) {
                        result = true;
                    }
                } else if (dependency.getRule() == 2) { // CONTAINS
                    if (question.getAnswer().contains(dependency.getValue())) {
                        result = true;
                    }
                } else if (dependency.getRule() == 3) { // NOT CONTAINS
                    if (!question.getAnswer().contains(dependency.getValue())) {
                        result = true;
                    }
                } else if (dependency.getRule() == 6) { // Has been answered
                    if (!question.getAnswer().equals("")) {
                        result = true;
                    }
                }
            }
        } catch (Exception e){
            ParseUtils.log(getContext(), e, getClass(), "caught exception at checkDependencyRule in QuestionAdapter." +
                    " Exception is: " + e.getMessage(), question.getSsid(),
                    question.getUuid(), ParseUtils.ActionType.none, SyncEntity.Type.QUESTION);
            result = false;
        }
        return result;
    }

    /**
     * Stored on each choice row so the shared onClick can find the question's position, which
     * choice was tapped and whether selection is single or multiple.
     */
    private class ChoiceQuestionTag{
        int questionIndex;
        int choiceIndex;
        ChoiceMode choiceMode;
    }

    enum ChoiceMode{
        MULTIPLE,
        SINGLE
    }

    /**
     * The CheckedTextView is not toggled here, so isChecked() gives the state before the tap. The
     * new selection is computed by inverting the tapped choice and stored on the question.
     * invalidateViews then re-binds the rows, and getView redraws the check marks from the stored
     * answer.
     */
    @Override
    public void onClick(View v) {
        ChoiceQuestionTag tag = (ChoiceQuestionTag) v.getTag();
        LinearLayout choiceLayout = (LinearLayout) v.getParent();
        Question question = getItem(tag.questionIndex);
        boolean showOtherEditText = false;
        CheckedTextView choiceView = (CheckedTextView) v;
        // A tap on an unchecked box makes the answer "true", and a tap on a checked box empties
        // it. The other box is shown when the box becomes checked.
        if (question.getType() == 7){
            //toggle the answer between "true" and empty
            showOtherEditText = !choiceView.isChecked();
            question.setAnswer(choiceView.isChecked() ? "" : String.valueOf(true));
            if (question.getAllows_other()) {
                showOtherEditText = !choiceView.isChecked();
            }
        }

        else{
            List<FormOption> field_options = question.getField_options();
            List<Integer> answerOptionIds = new ArrayList<>();
            // Example in multiple mode: with boxes 0 and 2 checked, tapping 1 gives the ids of
            // options 0, 1 and 2. Tapping 2 instead leaves only option 0.
            if (tag.choiceMode == ChoiceMode.SINGLE) {
                //must contain only the selected choice.
                answerOptionIds.add(field_options.get(tag.choiceIndex).getId());
            } else {
                for (int i = 0; i < choiceLayout.getChildCount(); ++i) {
                    CheckedTextView checkBox = (CheckedTextView) choiceLayout.getChildAt(i);
                    if (i == tag.choiceIndex && !checkBox.isChecked()) {
                        answerOptionIds.add(field_options.get(i).getId());
                    } else if (i != tag.choiceIndex && checkBox.isChecked()) {
                        answerOptionIds.add(field_options.get(i).getId());
                    }

                }
            }
            Question oldQuestion = new Question();
            oldQuestion.setAnswerOptionIds(question.getAnswerOptionIds());
            oldQuestion.setField_options(question.getField_options());

            //set new answer option ids - update dependent questions
            question.setAnswerOptionIds(answerOptionIds);
            // The last field option counts as "other", so its text box shows only while that
            // option's id is selected.
            if (question.getAllows_other()) {
                showOtherEditText = answerOptionIds.contains(question.getField_options()
                        .get(question.getField_options().size() - 1).getId());
            }
        }
        // The text box is found through the row layout, which is the choice container's parent.
        // Hiding it also nulls the other text. Questions without an other option hide the keyboard
        // instead.
        if (question.getAllows_other()) {
                //show/hide the other option textbox
                View textBox = ((ViewGroup) choiceLayout.getParent())
                        .findViewById(R.id.list_answer_text);

                if (showOtherEditText){
                    textBox.setVisibility(View.VISIBLE);
                }
                else{
                    question.setAnswerOther(null);
                    textBox.setVisibility(View.GONE);
                }
        }
        else{
            closeKeyboard(v);
        }

        // Re-binds every visible row so check marks, dependent rows and numbering reflect the new
        // answer, then notifies the listener.
        questionsListView.invalidateViews();

        mListner.onQuestionsUpdate();

    }

    /**
     * True when isQuestionShowing gives different results for the two questions. Each call can
     * clear answers on a question whose rule fails.
     */
    private boolean checkDependencyChanged(Question oldQuestion, Question newQuestion){

        boolean visibilityChanged = isQuestionShowing(newQuestion) !=
                isQuestionShowing(oldQuestion);

            return visibilityChanged;

    }

    /**
     * True when some question that depends on this one would now have a different visibility from
     * the one recorded at its last bind, counting rows that showDependentQuestions forces visible.
     * Example: a dependent at position 4 recorded hidden whose rule now passes returns true, so
     * the list is redrawn.
     */
    private boolean dependentVisibilityChanged(Question question) {
        for (int i = 0; i < questions.length; i++) {
            Question q = getItem(i);
            FormDependency dependency = q == null ? null : q.getDependency();
            if (dependency != null && dependency.getField_id() == question.getSsid()
                    && (checkDependencyRule(dependency, question) || showDependentQuestions)
                    != questionVisibilities[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * On focus loss the row's position is worked out from the field's parent: its child index,
     * minus headers, plus the first visible position. Example: child 2 with one header and first
     * visible 10 gives 11. The text is saved, and the list is redrawn only if visibility changed.
     * On focus gain the field is remembered for closing the keyboard.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            if ((!hasFocus) && (questionsListView.getChildCount()>0)) {
                View current = (View) v.getParent();
                int index = questionsListView.indexOfChild(current);
                index = index - questionsListView.getHeaderViewsCount();
                index = index + questionsListView.getFirstVisiblePosition();
                Question question = getItem(index);
                Question oldQuestion = new Question();
                oldQuestion.setAnswer(question.getAnswer());
                oldQuestion.setAnswerOther(question.getAnswerOther());
                ParseUtils.log(getContext(), "in QuestionAdapter, focus removed from question: " +
                        question.getDescription(), ParseUtils.ActionType.none, SyncEntity.Type.OTHER,
                        question.getSsid(), question.getUuid(), "none", ParseUtils.Level.information);
                setTextAnswer(question, ((EditText) v).getText());
                if (checkDependencyChanged(question, oldQuestion)
                        || dependentVisibilityChanged(question)) {
                    questionsListView.invalidateViews();
                }
            }
            else if (hasFocus){
                currentQuestionView = v;
            }
        } catch (Exception e){
            ParseUtils.log(getContext(), e, getClass(), "caught exception at onFocusChange in QuestionAdapter." +
                    " Exception is: " + e.getMessage(), -1,
                    "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    /**
     * Questions that allow "other" store typed text as the other text, so a choice question's text
     * box never overwrites its selection. All other questions store it as the answer.
     */
    private void setTextAnswer(Question question, Editable text){
        if (question.getAllows_other()){
            question.setAnswerOther(text.toString());
        }
        else{
            question.setAnswer(text.toString());
        }
    }

    /**
     * Hides the keyboard using the given view's window token; failures are logged rather than
     * thrown.
     */
    private void closeKeyboard(View v){
        try {
            InputMethodManager imm = (InputMethodManager) getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e){
            ParseUtils.log(getContext(), e, getClass(), "caught exception at closeKeyboard in QuestionAdapter." +
                    " Exception is: " + e.getMessage(), -1,
                    "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    /**
     * Used by the drag handler with the last focused field's token. If no field is set, the
     * exception stays inside the try and is only logged.
     */
    void closeKeyboard(InputMethodManager imm){
        try {
            imm.hideSoftInputFromWindow(currentQuestionView.getWindowToken(), 0);
        } catch (Exception e){
            ParseUtils.log(getContext(), e, getClass(), "caught exception at closeKeyboard in QuestionAdapter." +
                    " Exception is: " + e.getMessage(), -1,
                    "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }
    }

    /**
     * Acts only on fields whose minimum line count is one or less, so fields with a larger
     * minimum, such as the four-line text boxes getView sets up, fall through and the key is left
     * to the field.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (TextViewCompat.getMinLines(v) <= 1 &&
                (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_NULL ||
                actionId == EditorInfo.IME_ACTION_NEXT))
        {
            // Clearing focus fires onFocusChange, which saves the text. Next keeps the keyboard
            // open for the following field, and returning true consumes the action.
            v.clearFocus();
            if (actionId != EditorInfo.IME_ACTION_NEXT) {
                closeKeyboard(v);
            }

            questionsListView.invalidateViews(); //force update dependent questions
            return true;
        }
        return false;
    }

    private void clearQuestionAnswers(Question q) {
        //clear question answers as they are not showing.
        q.setAnswer("");
        q.getAnswerOptionIds().clear();
        q.setAnswerOther("");
    }

    /**
     * Cached child views of one row, kept as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        ViewGroup layout;
        TextView questionText;
        TextView answerText;
        LinearLayout choiceSelection;
        View scaleView;
    }

    /**
     * Saves the text on every change, to the question getItem gives for the list position minus
     * headers. INVALID_POSITION means the row is not attached, and the change is
     * ignored.
     */
    private class FormFieldTextWatcher implements TextWatcher {

        private View layout;

        FormFieldTextWatcher(View layout){
            this.layout = layout;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                int position = questionsListView.getPositionForView(layout);
                if (position != AdapterView.INVALID_POSITION) {
                    int questionNumber = position - questionsListView.getHeaderViewsCount();
                    Question question = getItem(questionNumber);
                    setTextAnswer(question, editable);
                }
            } catch (Exception e){
                ParseUtils.log(getContext(), e, getClass(), "caught exception at afterTextChanged in FormFieldTextWatcher in " +
                        "QuestionAdapter." +
                        " Exception is: " + e.getMessage(), -1,
                        "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            }
        }
    }




    /**
     * Gives the 1-based display number for a position: one plus the count of earlier positions
     * recorded visible. A position past the array returns one plus all visible entries.
     */
    private int getVisibleIndex(int position) {
        int count = 1;
        for (int i = 0; i < questions.length; i++) {
            if (i == position) {
                return count;
            }
            count += questionVisibilities[i] ? 1 : 0;
        }
        return count;
    }
}
