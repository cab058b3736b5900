/*
 * Binds an array of Question objects to a ListView as a form, one row per question, and writes the
 * user's answers back into those objects as they type, tap or drag. getView picks the editor by
 * question type: a text field for types 0, 1 and 6, a flow of checkable choices built by
 * buildChoices for multi-select questions and type 7, and a slider built from JSON notes for type
 * 10. isVisible checks each question against the rule of a controlling question, refreshVisibility
 * caches the results in visibleFlags, and the flags drive the question numbering; onClick,
 * onFocusChange, the slider listener and the text watcher re-run that check after an answer
 * changes and redraw the list when needed. A chosen other option is stored as index -1 in the
 * selected indices and drives a free-text field, whose visibility also depends on focusedPosition.
 * syncSection copies the answers back into the matching section of the QuestionSet page.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.drmolescope.R;
import com.google.android.material.slider.BaseOnSliderTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class QuestionAdapter2 extends ArrayAdapter<Question>
        implements TextView.OnEditorActionListener, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Static bridge so SliderValueListener, which only holds an adapter reference, can reach the
     * private label update; it forwards all arguments unchanged.
     */
    public static void updateSliderLabelStatic(QuestionAdapter2 adapter, TextView valueTextView,
                                               com.google.android.material.slider.Slider slider, float value, boolean fromUser) {
        adapter.updateSliderLabel(valueTextView, slider, value, fromUser);
    }

    /**
     * Single blank choice assigned to every type 7 question in getView, so buildChoices draws
     * exactly one checkable box for it.
     */
    private final String[] emptyValues = {" "};
    protected Context context;
    protected Question[] items;
    protected ContentView changeListener;
    protected QuestionSet page;
    /**
     * Holds the Question index, not the list position, of the question whose other choice was
     * tapped last; -1 means none. isOtherShown compares it with getIndex().
     */
    private int focusedPosition = -1;
    private ListView listView;
    /**
     * When true, rows whose visibility rule fails are still shown and counted in visibleFlags.
     */
    private boolean showHidden;
    /**
     * One flag per entry of items, in the same order; refreshVisibility rewrites it and
     * getDisplayNumber reads it.
     */
    private boolean[] visibleFlags;
    /**
     * Last answer field that gained focus; closeKeyboard and onClick use it to drop focus and hide
     * the soft keyboard.
     */
    private View focusedView;

    /**
     * Red asterisk appended to the text of required questions by applyIcons; it is drawn at the
     * origin with the text size from resources, and alpha and colour filters are ignored.
     */
    private Drawable requiredMarker = new Drawable() {
        @Override
        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setTextSize(getContext().getResources().getDimension(R.dimen.size_text));
            canvas.drawText("*", 0, 0, paint);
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

    @SuppressLint("ClickableViewAccessibility")
    QuestionAdapter2(Context context, int resource, Question[] items, QuestionSet page, ListView listView, ContentView changeListener) {
        super(context, resource, items);
        this.items = items;
        this.listView = listView;
        this.context = context;
        // Row dividers are removed for every application type except the one tested here.
        if (WelleLorApplication.appType != WelleLorApplication.AppType.DERM_TECH) {
            listView.setDivider(null);
        }
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, value, true);

        this.page = page;
        showHidden = false;
        this.changeListener = changeListener;
        visibleFlags = new boolean[items.length];

        // A vertical drag of more than 100 px from the touch-down point counts as scrolling: it
        // hides the keyboard and notifies changeListener. Returning false lets the ListView still
        // handle the gesture, so scrolling is not blocked.
        listView.setOnTouchListener(new View.OnTouchListener() {
            private PointF start = new PointF();
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        start.set(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getY() - start.y) > 100f) {
                            closeKeyboard();
                            QuestionAdapter2.this.changeListener.onLoadEnd();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Rebuilds the choice flow of a row from scratch on every bind: the Flow helper goes in as
     * child 0, each choice view follows at child i + 1, and then the check marks are restored from
     * the question's selected option ids. Types other than 2, 3, 4, 7, 11 and 12 leave the layout
     * untouched.
     */
    private void buildChoices(ConstraintLayout linearLayout, Question question, int position) {
        if (context == null || linearLayout == null || question == null)
            return;

        int margins = 0;

        int resId = 0;

        int width = listView.getWidth();
        ChoiceMode choiceMode = ChoiceMode.MULTIPLE;
        if (question.getType() == 11 || question.getType() == 12) {
            resId = R.layout.list_item_single_choice_buttons;
            margins = context.getResources().getDimensionPixelOffset(R.dimen.text_margin);
            // Button-style choices sit two per row; for example a 1000 px list with a 16 px margin
            // gives each button 1000 / 2 - 32 = 468 px.
            width = width / 2 - margins * 2;
            choiceMode = (question.getType() == 11) ? ChoiceMode.SINGLE : ChoiceMode.MULTIPLE;
        } else if (question.getType() == 2 || question.getType() == 3) {
            resId = R.layout.list_item_single_choice;
            choiceMode = ChoiceMode.SINGLE;
        } else if (question.getType() == 4 || question.getType() == 7) {
            resId = R.layout.list_item_multiple_choice;
            choiceMode = ChoiceMode.MULTIPLE;
        } else {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        linearLayout.removeAllViews();
        Flow flow = createFlow(margins);

        linearLayout.addView(flow);

        for (int i = 0; i < question.getChoices().length; i++) {
            String choice = question.getChoices()[i];
            View view = inflater.inflate(resId, null);

            CheckedTextView textView = view.findViewById(R.id.choice);
            textView.setText(choice);
            textView.setWidth(width);
            styleOtherChoice(textView, question);
            // The tag carries the row position, choice index and mode to onClick, which rebuilds
            // the selection from it.
            ChoiceTag tag = new ChoiceTag();
            tag.position = position;
            tag.choiceIndex = i;
            tag.mode = choiceMode;
            textView.setTag(tag);
            textView.setOnClickListener(this);
            view.setId(View.generateViewId());
            linearLayout.addView(view);
            flow.addView(view);
        }

        List<Integer> ids = question.getSelectedIndices();
        List<ServiceOption> serviceOptions = question.getOptions();
        // Option i is expected to match child i + 1, so the options list and the choices array
        // must have the same order and length.
        for (int i = 0; i < serviceOptions.size(); i++) {
            CheckedTextView checkedTextView = ((CheckedTextView) linearLayout.getChildAt(i + 1));
            if (ids.contains(serviceOptions.get(i).getId())) {
                checkedTextView.setChecked(true);
            } else {
                checkedTextView.setChecked(false);
            }
        }
        // Type 7 keeps its single box's state as the string "true" in the selected value, not in
        // the selected indices, so it is restored separately here.
        if (question.getType() == 7 && question.getSelectedValue().equals(String.valueOf(true))) {
            CheckedTextView checkedTextView = ((CheckedTextView) linearLayout.getChildAt(1));
            checkedTextView.setChecked(true);
        }
    }

    /**
     * The millimetre scale is shown only for the question whose condition name equals the size
     * question's internal name; each swatch is sized to its number of millimetres.
     */
    private void updateScaleVisibility(Question question, View scale) {
        if (question == null || scale == null) {
            return;
        }

        if (question.getConditionName() != null && question.getConditionName().equals(context.getString(R.string.size_question_internal_name))) {
            scale.setVisibility(View.VISIBLE);

            setScaleSize(scale.findViewById(R.id.scale_3), 3);
            setScaleSize(scale.findViewById(R.id.scale_5), 5);
            setScaleSize(scale.findViewById(R.id.scale_7), 7);
            setScaleSize(scale.findViewById(R.id.scale_9), 9);
            setScaleSize(scale.findViewById(R.id.scale_12), 12);

        } else {
            scale.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes visibleFlags for all items; isVisible may clear answers or restore a selection as
     * a side effect, so each call can change question state.
     */
    private void refreshVisibility() {
        for (int i = 0; i < items.length; i++) {
            Question question = items[i];
            if (!isVisible(question) && !showHidden) {
                visibleFlags[i] = false;
            } else {
                visibleFlags[i] = true;
            }
        }
    }


    private boolean isVisibilityChanged(Question old, Question updated) {
        return isVisible(updated) != isVisible(old);
    }

    /**
     * Empties the text answer, the selected choices and the other text, so a question hidden by
     * its rule keeps no stale answer.
     */
    private void clearAnswer(Question question) {
        question.setSelectedValue("");
        question.getSelectedIndices().clear();
        question.setOtherText("");
    }

    private void setScaleSize(View scaleView, int size) {
        if (context == null || scaleView == null)
            return;
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // pixels per millimetre
        double scaleDensity = dpi / 25.4;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scaleView.getLayoutParams();
        // Makes the swatch a square whose side is size millimetres; at 420 dpi one millimetre is
        // about 16.54 px, so size 5 gives 82 px.
        layoutParams.width = layoutParams.height = (int) (scaleDensity * size);
        scaleView.setLayoutParams(layoutParams);

        // SRC mode replaces the background pixels with the app colour entirely.
        scaleView.getBackground().setColorFilter(ThemeHelper.getAppColor(context), PorterDuff.Mode.SRC);

    }

    /**
     * Returns whole numbers without decimals and all others with one decimal, using US formatting
     * so the separator is always a dot: "3.0" gives "3" and "2.47" gives "2.5". Unparsable input
     * gives null.
     */
    private String formatNumber(String number) {
        Double value = ThemeHelper.parseDoubleOrNull(number);
        if(value == null)
            return null;
        if (value % 1 == 0) {
            return String.format(Locale.US, "%.0f", value);
        } else {
            return String.format(Locale.US, "%.1f", value);
        }
    }

    /**
     * Decides whether the other text field appears, for date-type questions only. It shows when
     * other text is already entered or this question holds focusedPosition, and it hides when a
     * type 11 question also has a real choice, that is any index other than -1.
     */
    private boolean isOtherShown(Question question) {
        if(!question.isDateType())
            return false;
        boolean hasOtherText = !StringUtils.isBlank(question.getOtherText());
        boolean hasChoiceSelected = false;
        for (Integer i : question.getSelectedIndices()) {
            if (i == -1)
                continue;
            hasChoiceSelected = true;
            break;
        }
        boolean isFocused = focusedPosition == question.getIndex();
        boolean shouldShow = hasOtherText || isFocused;
        boolean shouldHide = hasChoiceSelected && question.getType() == 11;
        return shouldShow && !shouldHide;
    }

    /**
     * For the skin condition question in the skin app, restores the saved selection and reports
     * true, which makes isVisible hide the question.
     */
    private boolean checkSkinCondition(Question question) {
        boolean isSkinConditionQuestion = WelleLorApplication.isSkinApp()
                && question != null
                && question.getConditionName() != null
                && question.getConditionName().equals(context.getString(R.string.internal_name_skin_condition));

        if (isSkinConditionQuestion) {
            question.restoreSelection(context);
        }
        return isSkinConditionQuestion;
    }

    private void updateSliderLabel(TextView valueTextView, com.google.android.material.slider.Slider slider, float value, boolean fromUser) {
        setFormattedText(valueTextView, String.valueOf(value));
    }

    /**
     * Runs when a drag ends: the formatted slider value becomes the answer, and the list is
     * redrawn only if that answer changed whether any question is shown.
     */
    private void onSliderChanged(com.google.android.material.slider.Slider slider, Question question) {
        question.setSelectedValue(formatNumber(String.valueOf(slider.getValue())));
        boolean[] oldFlags = visibleFlags.clone();
        refreshVisibility();

        boolean changed = false;
        for (int i = 0; i < visibleFlags.length; i++) {
            if (oldFlags[i] != visibleFlags[i]) {
                changed = true;
                break;
            }
        }

        if (changed) {
            listView.invalidateViews();
        }
    }

    private void setFormattedText(TextView textView, String value) {
        if (textView == null) {
            return;
        }
        textView.setText(formatNumber(value));
    }

    /**
     * The empty state set matches every view state, so the active track always takes the app
     * colour. The value label becomes visible at the same moment, so it stays hidden until the
     * user first touches the slider or an answer already exists.
     */
    private void applySliderTint(com.google.android.material.slider.Slider slider, View valueTextView) {
        valueTextView.setVisibility(View.VISIBLE);
        int[][] states = new int[][]{
                new int[]{}
        };
        int activeColor = ThemeHelper.getAppColor(context);
        int[] colors = new int[]{activeColor};
        ColorStateList tintList = new ColorStateList(states, colors);
        slider.setTrackActiveTintList(tintList);
    }

    /**
     * Builds the slider row from the JSON in the question's notes, with keys taken from string
     * resources. Missing keys fall back to the JSON defaults of 0, an empty string or NaN. Any
     * failure while parsing or building is logged together with the selected value, leaving the
     * container empty.
     */
    public void buildSlider(ViewGroup container, Question question) {
        // The container is cleared before the notes check, so a question without notes ends with
        // an empty row.
        container.removeAllViews();
        String notes = question.getNotes();
        if (context == null || notes == null) {
            return;
        }
        JSONObject sliderProperties;
        try {
            sliderProperties = new JSONObject(question.getNotes());
            int minValue = sliderProperties.optInt(context.getString(R.string.min_value));
            int maxValue = sliderProperties.optInt(context.getString(R.string.max_value));
            String minLabel = sliderProperties.optString(context.getString(R.string.min_label));
            String maxLabel = sliderProperties.optString(context.getString(R.string.max_label));
            float sliderStep = (float) sliderProperties.optDouble(context.getString(R.string.step));

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.list_item_slider, null);

            com.google.android.material.slider.Slider slider = view.findViewById(R.id.slider);
            slider.setValueFrom(minValue);
            slider.setValueTo(maxValue);
            slider.setStepSize(sliderStep);

            TextView valueTextView = view.findViewById(R.id.value);
            // The change listener keeps the label in step while dragging, while the touch listener
            // tints on touch start and stores the answer only on release.
            slider.addOnChangeListener(new SliderValueListener(this, valueTextView));
            slider.addOnSliderTouchListener(new com.google.android.material.slider.Slider.OnSliderTouchListener() {
                @Override
                public void onStopTrackingTouch(com.google.android.material.slider.Slider slider) {
                    onChanged(slider);
                }

                @Override
                public void onStartTrackingTouch(com.google.android.material.slider.Slider slider) {
                    applyTint(slider);
                }

                public void applyTint(com.google.android.material.slider.Slider slider) {
                    applySliderTint(slider, valueTextView);
                }

                public void onChanged(com.google.android.material.slider.Slider slider) {
                    onSliderChanged(slider, question);
                }
            });

            TextView minTextView = view.findViewById(R.id.value_from);
            TextView maxTextView = view.findViewById(R.id.value_to);
            TextView minTextLabel = view.findViewById(R.id.text_value_from);
            TextView maxTextLabel = view.findViewById(R.id.text_value_to);

            minTextView.setText(String.valueOf(minValue));
            maxTextView.setText(String.valueOf(maxValue));
            minTextLabel.setText(minLabel);
            maxTextLabel.setText(maxLabel);

            container.addView(view);

            Float value;
            // A saved answer is clamped into the range, so with min 0 and max 10 a saved "12"
            // becomes 10. Without an answer the midpoint is shown but not stored until the user
            // releases the slider.
            if (!StringUtils.isBlank(question.getSelectedValue())) {
                applySliderTint(slider, valueTextView);
                value = (float) minValue;
                float tempValue = Float.parseFloat(question.getSelectedValue());
                tempValue = Math.max(value, Math.min(maxValue, tempValue));
                value = tempValue;
            } else {
                value = (float) (minValue + maxValue) / 2;
            }

            // snap the value down onto the step grid
            float remainder = (value - minValue) % sliderStep;
            if (remainder != 0) {
                // With min 0, max 10 and step 3 the midpoint 5 leaves remainder 2 and becomes 3;
                // the clamped 10 leaves remainder 1 and becomes 9.
                value = value - remainder;
            }

            slider.setValue(value);
            setFormattedText(valueTextView, String.valueOf(value));
        } catch (Exception ex) {
            AppLogger.logWarning(context, ex, getClass(), String.format("Exception: %s %s", question.getSelectedValue(), ex.getMessage()), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.QUESTION);
        }
    }

    protected void applyIcons(Question question, ViewHolder vh) {
        if (question.isAnswered()) {
            // Required questions (isAnswered() holds the required flag) get a red asterisk at the
            // end of the text, with double right padding to leave room for it.
            vh.questionText.setCompoundDrawablesWithIntrinsicBounds(null, null, requiredMarker, null);
            int paddingPx = context.getResources().getDimensionPixelOffset(R.dimen.text_margin);
            vh.questionText.setCompoundDrawablePadding(paddingPx);
            vh.questionText.setPadding(paddingPx, paddingPx, paddingPx * 2, paddingPx);
        } else {
            vh.questionText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Works only on the last focused answer field; if no field has had focus there is nothing to
     * hide. Failures are logged, not thrown.
     */
    protected void closeKeyboard() {
        if (focusedView == null) {
            return;
        }
        try {
            focusedView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } catch (Exception ex) {
            AppLogger.logWarning(getContext(), ex, getClass(), "caught exception at closeKeyboard in QuestionAdapter2. Exception is: " + ex.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * Reuses row views through a ViewHolder, so listeners are attached only when a row is inflated
     * and every bind must reset each property a previous question may have changed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        Question question = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_item_question, null);
            vh = new ViewHolder();

            vh.container = convertView.findViewById(R.id.layout);
            vh.questionText = convertView.findViewById(R.id.list_question);
            vh.answerEdit = convertView.findViewById(R.id.list_answer_text);
            vh.scaleView = convertView.findViewById(R.id.scale);
            vh.answerEdit.addTextChangedListener(new FormFieldTextWatcher(vh.container));
            vh.answerEdit.setOnEditorActionListener(this);

            vh.choiceLayout = convertView.findViewById(R.id.list_choice_select);

            vh.answerEdit.setOnFocusChangeListener(this);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        if (question == null) {
            return convertView;
        }

        // Flags are refreshed before numbering, so the shown number skips questions hidden by
        // earlier answers.
        refreshVisibility();
        if (question.getAnswer() != null) {
            vh.questionText.setText(String.format("%d. %s", getDisplayNumber(position), question.getAnswer()));
        }
        updateScaleVisibility(question, vh.scaleView);
        applyIcons(question, vh);
        if (question.getType() == 7) {
            question.setChoices(emptyValues);
        }

        boolean visible = isVisible(question);
        if (visible || showHidden) {
            vh.container.setVisibility(View.VISIBLE);
            vh.questionText.setVisibility(View.VISIBLE);
        } else {
            vh.container.setVisibility(View.GONE);
            vh.questionText.setVisibility(View.GONE);
        }
        // A hidden question loses its text answer on each bind, even when showHidden keeps the row
        // on screen.
        if (!visible) {
            question.setSelectedValue("");
        }

        if (question.getType() == 0 || question.getType() == 1 || question.getType() == 6) {
            // The answer field copies the container's visibility, so it disappears with its row.
            vh.answerEdit.setVisibility(vh.container.getVisibility());
            vh.choiceLayout.setVisibility(View.GONE);
            vh.answerEdit.setText(question.getSelectedValue());
            vh.answerEdit.setMinLines(4);
            if (question.getType() == 6) {
                // Type 6 takes decimal numbers, type 0 takes single-line text and type 1 takes
                // multi-line text anchored to the top.
                vh.answerEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (question.getType() == 0) {
                vh.answerEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (question.getType() == 1) {
                vh.answerEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            vh.answerEdit.setSingleLine(question.getType() != 1);
            vh.answerEdit.setHint(R.string.enter_your_answer_here);
            vh.answerEdit.setBackgroundColor(context.getResources().getColor(R.color.background));
            vh.answerEdit.setTextColor(context.getResources().getColor(R.color.text_color));
            vh.answerEdit.setGravity(question.getType() == 1 ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        } else if (question.isMultiSelect() || question.getType() == 7) {
            // For choice questions the answer field becomes the other field, holding other text
            // rather than the selected value.
            if (question.isEnabled()) {
                vh.answerEdit.setText(question.getOtherText());
                vh.answerEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                vh.answerEdit.setSingleLine(true);
                vh.answerEdit.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) vh.answerEdit.getLayoutParams();
                int marginPx = context.getResources().getDimensionPixelOffset(R.dimen.text_margin);
                if (question.isDateType()) {
                    layoutParams.setMargins(marginPx, marginPx, marginPx, marginPx);
                } else {
                    layoutParams.setMargins(0, marginPx, 0, marginPx);
                }
                List<Integer> ids = question.getSelectedIndices();
                // The other option counts as chosen when -1 is the last selected index, which
                // setupOtherField appends.
                boolean otherSelected = !ids.isEmpty() && ids.get(ids.size() - 1) == -1;
                updateOtherField(vh.answerEdit, otherSelected, question);
            } else {
                vh.answerEdit.setVisibility(View.GONE);
            }
            vh.choiceLayout.setVisibility(vh.container.getVisibility());
            buildChoices(vh.choiceLayout, question, position);
        } else if (question.getType() == 10) {
            vh.answerEdit.setVisibility(View.GONE);
            buildSlider(vh.choiceLayout, question);
            vh.choiceLayout.setVisibility(vh.container.getVisibility());
        } else {
            // Unknown types hide the whole row.
            vh.container.setVisibility(View.GONE);
        }

        ThemeHelper.applyAppTheme(context, convertView);
        // The answer field is passed to UxCamTracker.occludeSensitiveView on every bind.
        UxCamTracker.occludeSensitiveView(context, vh.answerEdit);
        return convertView;
    }

    /**
     * Gives each choice vertical padding; for date-type questions it also hides the choice
     * labelled as other while the other text field is shown, and otherwise styles it with a
     * border.
     */
    protected void styleOtherChoice(CheckedTextView checkedTextView, Question question) {
        int paddingPx = (int) getContext().getResources().getDimension(R.dimen.text_margin);
        checkedTextView.setPadding(0, paddingPx, 0,  paddingPx);
        if(!question.isDateType())
            return;
        if(!checkedTextView.getText().toString().equals(context.getString(R.string.form_other)))
            return;
        if(isOtherShown(question))
            checkedTextView.setVisibility(View.GONE);
        else{
            checkedTextView.setBackgroundResource(R.drawable.border);
            checkedTextView.setTextColor(context.getResources().getColor(R.color.text_color));
            checkedTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flow with aligned wrapping lays the choices in a grid, left-aligned through bias 0; the
     * vertical gap equals the button margin, which is 0 for plain lists.
     */
    protected Flow createFlow(int verticalSpacing){
        Flow flow = new Flow(context);
        flow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        flow.setWrapMode(Flow.WRAP_ALIGNED);
        flow.setVerticalGap(verticalSpacing);
        flow.setHorizontalBias(0);
        return flow;
    }

    /**
     * A null page, a missing section list or an index past the last section returns the page
     * unchanged.
     */
    QuestionSet syncSection(int sectionIndex) {
        if (page == null)
            return page;
        List<ItemSet> sections = page.getSections();
        if (sections == null || sectionIndex >= sections.size())
            return page;
        List<Question> questions = sections.get(sectionIndex).getItems();
        int j = 0;
        for (Question question : questions) {
            // ItemSet questions are paired with items by order. Answers are copied only when the
            // indices match and the question is visible, and a hidden question has its answers
            // wiped. ItemSet entries beyond items.length are skipped.
            if (j < 0 || j >= items.length) {
                continue;
            }
            if (!(question.getIndex() == items[j].getIndex() && isVisible(question))) {
                if (!isVisible(question)) {
                    question.setSelectedValue("");
                    question.setOtherText("");
                }
            } else {
                question.setSelectedValue(items[j].getSelectedValue());
                question.setOtherText(items[j].getOtherText());
            }
            j++;
        }
        return page;
    }

    /**
     * Looks up a question by its getMaxLength value, which getPosition also returns, and falls
     * back to the array slot only when no question carries that value.
     */
    @Override
    public Question getItem(int i) {
        for (Question question : items) {
            if (question.getMaxLength() == i) {
                return question;
            }
        }
        return super.getItem(i);
    }

    @Override
    public int getPosition(Question question) {
        return question.getMaxLength();
    }

    public Question[] getItems() {
        return items;
    }

    /**
     * Applies a tap on a choice. The check marks are not changed here; the new selection is
     * written to the question and the list is redrawn, so buildChoices restores the marks from the
     * question.
     */
    @Override
    public void onClick(View view) {
        ChoiceTag tag = (ChoiceTag) view.getTag();
        ViewGroup parent = (ViewGroup) view.getParent();
        boolean otherItemSelected = false;
        Question question = getItem(tag.position);
        CheckedTextView checkedTextView = (CheckedTextView) view;

        if (question == null)
            return;
        if (question.getType() == 7) {
            // Type 7 flips its one box: tapping an unchecked box stores "true" and tapping a
            // checked one stores an empty string.
            otherItemSelected = !checkedTextView.isChecked();
            question.setSelectedValue(!checkedTextView.isChecked() ? String.valueOf(true) : "");
            if (question.isEnabled())
                otherItemSelected = !checkedTextView.isChecked();
        } else {
            List<ServiceOption> options = question.getOptions();
            List<Integer> selected = new ArrayList<>();
            // Tapping an unchecked single-choice option selects only it. Any other tap rebuilds
            // the set from the current marks with the tapped one flipped, so with A and C checked,
            // tapping B gives A, B, C, and tapping a checked single choice clears it.
            if (tag.mode == ChoiceMode.SINGLE && !checkedTextView.isChecked()) {
                selected.add(options.get(tag.choiceIndex).getId());
            } else {
                // child 0 is the Flow helper, choices start at index 1
                for (int i = 1; i < parent.getChildCount(); i++) {
                    CheckedTextView child = (CheckedTextView) parent.getChildAt(i);
                    int currentIndex = i - 1;
                    if (currentIndex == tag.choiceIndex && !child.isChecked()) {
                        selected.add(options.get(currentIndex).getId());
                    } else if (currentIndex != tag.choiceIndex && child.isChecked()) {
                        selected.add(options.get(currentIndex).getId());
                    }
                }
            }
            question.setSelectedIndices(selected);
        }
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        if (question.isEnabled()) {
            // The other field lives in the row that contains the choice layout, two parents up
            // from the tapped view.
            EditText otherEditText = ((ViewGroup) parent.getParent()).findViewById(R.id.list_answer_text);
            // focusedPosition marks this question only when the tapped choice's text equals the
            // other label, which keeps the other field open in isOtherShown.
            focusedPosition = (checkedTextView.getText().toString().equals(context.getString(R.string.form_other)))
                    ? question.getIndex()
                    : -1;
            updateOtherField(otherEditText, otherItemSelected, question);
        } else {
            focusedPosition = -1;
            closeKeyboard();
        }

        listView.invalidateViews();
        // changeListener is told after every tap so its own state can follow the new answers.
        changeListener.onLoadEnd();
    }

    /**
     * Handles only fields with at most one minimum line. Next drops focus, which triggers the save
     * in onFocusChange, while Done or Enter also hides the keyboard; returning true consumes the
     * action.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (TextViewCompat.getMinLines(v) <= 1
                && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NEXT)) {
            if(actionId == EditorInfo.IME_ACTION_NEXT) {
                v.clearFocus();
            }else{
                closeKeyboard();
            }
            listView.invalidateViews();
            return true;
        }

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        try {
            // Position is derived from the row's child index in the list, minus header views, plus
            // the first visible position.
            View listViewItem = (View) v.getParent();
            int viewIndex = listView.indexOfChild(listViewItem);

            int headerViewsCount = listView.getHeaderViewsCount();
            viewIndex -= headerViewsCount;
            int actualPosition = listView.getFirstVisiblePosition() + viewIndex;
            Question question = getItem(actualPosition);

            // On focus loss the field's text is saved into the question, and the list is redrawn
            // only if that answer changed any question's visibility.
            if (question != null && !hasFocus && listView.getChildCount() > 0) {
                // The typed text goes into a scratch Question that carries only the enabled flag,
                // used for logging. Visibility is compared against the flags from the last refresh.
                Question old = new Question();
                old.setEnabled(question.isEnabled());
                View textView = listViewItem.findViewById(R.id.list_answer_text);
                String enteredText = (textView instanceof TextView) ? ((TextView) textView).getText().toString()
                        : question.getSelectedValue();
                saveAnswer(old, enteredText);
                AppLogger.logResult(getContext(), String.format("in QuestionAdapter2, focus removed from question: %s - %s", question.getAnswer(), old.getSelectedValue()), AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER, question.getIndex(), question.getText(), "none", AppLogger.Severity.information);
                boolean[] oldFlags = visibleFlags.clone();
                saveAnswer(question, enteredText);
                refreshVisibility();
                boolean changed = !Arrays.equals(oldFlags, visibleFlags);
                if (changed) {
                    listView.invalidateViews();
                }
            } else if (hasFocus) {
                focusedView = v;
                if (question != null && question.isEnabled()) {
                    EditText editText = listViewItem.findViewById(R.id.list_answer_text);
                    updateOtherField(editText, question.getSelectedIndices().contains(-1), question);
                }
            }

        } catch (Exception ex) {
            AppLogger.logWarning(getContext(), ex, getClass(), "caught exception at onFocusChange in QuestionAdapter2. Exception is: " + ex.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    enum ChoiceMode {
        MULTIPLE, SINGLE
    }

    /**
     * Returns the 1-based display number, counting only visible items before position. For example, flags
     * [true, false, true] and position = 2 give 2.
     */
    public int getDisplayNumber(int position) {
        int number = 1;
        for (int index = 0; index < items.length; index++) {
            if (index == position)
                break;
            number += visibleFlags[index] ? 1 : 0;
        }
        return number;
    }

    /**
     * A question is visible when it has no rule or a rule value of zero or below. Otherwise the
     * rule value is matched against question indices in this adapter first and then in every
     * section of the page; the first match decides, and a failed match also clears the answer. A
     * rule whose controlling question is not found leaves the question visible.
     */
    boolean isVisible(Question question) {
        if (checkSkinCondition(question))
            return false;

        CouponDetails rule = question.getRule();
        if (rule == null ||  rule.getPercent() <= 0)
            return true;

        for (Question controllingQuestion : items) {
            if (controllingQuestion.getIndex() == rule.getPercent()) {
                boolean matches = question.matches(rule, controllingQuestion);
                if (!matches)
                    clearAnswer(question);
                return matches;
            }
        }

        for (ItemSet section : page.getSections()) {
            for (Question controllingQuestion : section.getItems()) {
                if (controllingQuestion.getIndex() == rule.getPercent()) {
                    boolean matches = question.matches(rule, controllingQuestion);
                    if (!matches)
                        clearAnswer(question);
                    return matches;
                }
            }
        }
        return true;
    }

    /**
     * Date-type questions use the focus-aware rules in setupOtherField; other questions show the
     * field exactly when the other option is chosen.
     */
    protected void updateOtherField(EditText etOther, boolean otherSelected, Question question){
        if(question.isDateType()){
            setupOtherField(etOther, otherSelected, question);
        }
        else {
            if (otherSelected) {
                etOther.setHint(R.string.form_other);
                etOther.setVisibility(View.VISIBLE);
            } else {
                etOther.setVisibility(View.GONE);
            }
        }
    }

    protected void setupOtherField(EditText etOther, boolean otherSelected, Question question){
        if(!isOtherShown(question))
            etOther.setVisibility(View.GONE);
        else {
            etOther.setHint(R.string.form_other);
            etOther.setVisibility(View.VISIBLE);
        }
        etOther.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.button_background_list_choice_other, null));
        etOther.setBackgroundTintList(ColorStateList.valueOf(ThemeHelper.getTransparentAppColor(context)));
        // A chosen or focused other field adds the -1 marker once, so the other option counts as
        // selected and survives the next bind.
        if (otherSelected || etOther.isFocused()) {
            List<Integer> choices = question.getSelectedIndices();
            if (!choices.contains(-1)) {
                choices.add(-1);
            }
            question.setSelectedIndices(choices);
        }
    }

    /**
     * Enabled questions keep typed text as other text and all others as the main answer; the same
     * text field serves both uses.
     */
    protected void saveAnswer(Question question, CharSequence s){
        if (question.isEnabled()) {
            question.setOtherText(s.toString());
        } else {
            question.setSelectedValue(s.toString());
        }
    }

    /**
     * Attached to each choice view so onClick knows which question and option was tapped and
     * whether single or multiple selection applies.
     */
    private class ChoiceTag {
        int position;
        int choiceIndex;
        ChoiceMode mode;
    }

    class ViewHolder {
        ViewGroup container;
        TextView questionText;
        EditText answerEdit;
        ConstraintLayout choiceLayout;
        View scaleView;
    }

    /**
     * Saves the answer on every edit. pgItem is the row container, used to find the row's list
     * position, which is -1 when the row is not attached.
     */
    private class FormFieldTextWatcher implements TextWatcher {
        private View pgItem;

        FormFieldTextWatcher(View pgItem){
            this.pgItem = pgItem;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            try{
                int position = listView.getPositionForView(pgItem);
                if (position != -1) {
                    position = position - listView.getHeaderViewsCount();
                    Question question = getItem(position);
                    saveAnswer(question, s);
                    if(question.isEnabled()) {
                        EditText otherEditText = pgItem.findViewById(R.id.list_answer_text);
                        // Typing into the other field of an enabled question counts as choosing
                        // the other option, so it stays visible.
                        updateOtherField(otherEditText, true, question);
                    }
                }
            }catch (Exception ex){
                AppLogger.logWarning(getContext(), ex, getClass(), "caught exception at afterTextChanged in FormFieldTextWatcher in QuestionAdapter2. Exception is: " + ex.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }
    }
}
