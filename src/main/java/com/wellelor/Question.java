/*
 * Models one questionnaire question: its text, type code, choices or options, and the answer state
 * held in selectedValue, selectedIndices and otherText. The type code decides how matches compares
 * answers: multi-select types by option ids, type 10 as numbers, all others as strings.
 * restoreSelection pre-fills the skin condition question from extras on the activity's intent,
 * using options set beforehand.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Question {
    private String text;

    private String hint;

    private int type;

    private String[] choices;

    private boolean answered;

    private String answer;

    private int maxLength;

    private double score;

    private int page;

    private String selectedValue;

    private String otherText;

    /**
     * May be null; read it through getSelectedIndices, which returns an empty list then.
     */
    private List<Integer> selectedIndices;

    private List<ServiceOption> options;

    private String conditionName;

    private CouponDetails rule;

    private boolean enabled;

    private String notes;

    private int index;

    /**
     * True only in the skin app and only for the question whose conditionName equals
     * internal_name_skin_condition.
     */
    private boolean matchesSkinCondition(Context context) {
        if(!WelleLorApplication.isSkinApp()) return false;
        return (conditionName != null && conditionName.equals(context.getString(R.string.internal_name_skin_condition)));
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setChoices(String[] choices) {
        this.choices = choices;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setRule(CouponDetails rule) {
        this.rule = rule;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setOptions(List<ServiceOption> options) {
        this.options = options;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Options are tried in order and the first match wins: an exact title match on the selected
     * value, or, when the condition extra equals the field_option_other string, an option whose
     * lower-cased title equals it. In the second case the selected value goes to otherText and the
     * answer becomes the other label.
     */
    public void restoreSelection(Context context) {
        if (!(context instanceof Activity) || !matchesSkinCondition(context)) return;
        Intent intent = ((Activity) context).getIntent();
        String condition = intent != null ? intent.getStringExtra(context.getString(R.string.selectedConditionKey)) : null;
        String selectedValue = intent != null ? intent.getStringExtra(context.getString(R.string.selectedConditionValue)) : null;

        if (condition != null && selectedValue != null) {
            for (ServiceOption opt : options) {
                if (opt.getTitle().equals(selectedValue)) {
                    this.selectedValue = selectedValue;
                    // singletonList is fixed-size, so later changes must go through
                    // setSelectedIndices rather than editing this list.
                    this.selectedIndices = Collections.singletonList(opt.getId());
                    break;
                } else if (condition.equals(context.getString(R.string.field_option_other)) && opt.getTitle().toLowerCase().equals(condition)) {
                    this.selectedValue = context.getString(R.string.field_option_other);
                    this.selectedIndices = Collections.singletonList(opt.getId());
                    this.otherText = selectedValue;
                    break;
                }
            }
            // With no option matched, the value is kept as free text under the other label and
            // selectedIndices is left as it was. This step is skipped if selectedValue was already
            // set before the call.
            if (StringUtils.isBlank(this.selectedValue)) {
                this.selectedValue = context.getString(R.string.field_option_other);
                this.otherText = selectedValue;
                AppLogger.logInfo(context, "Skin condition not in options: " + selectedValue);
            }
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Tests matchingQuestion, not this one. dependencyRule.getMinimum() is the operator and
     * dependencyRule.getDescription() the operand. Codes 0/1 mean equal/not equal, 2/3 mean contains/does
     * not contain, and 6 means any answer. Any other code returns false.
     */
    public boolean matches(CouponDetails dependencyRule, Question matchingQuestion) {
        List<Integer> selectedIndices = matchingQuestion.getSelectedIndices();
        Integer optionId = ThemeHelper.parseIntOrNull(dependencyRule.getDescription());
        // A description that is not an integer compares as option id 0.
        if (optionId == null) optionId = 0;

        if (matchingQuestion.isMultiSelect()) {
            // Equal here means exactly one selected id: with description "4", selection [4] passes
            // code 0 and [4, 7] passes code 1.
            if (dependencyRule.getMinimum() == 0 && selectedIndices.size() == 1 && selectedIndices.get(0).intValue() == optionId) {
                return true;
            }
            if (dependencyRule.getMinimum() == 1 && (selectedIndices.size() != 1 || selectedIndices.get(0).intValue() != optionId)) {
                return true;
            }
            if (dependencyRule.getMinimum() == 2 && selectedIndices.contains(optionId)) {
                return true;
            }
            if (dependencyRule.getMinimum() == 3 && !selectedIndices.contains(optionId)) {
                return true;
            }
            if (dependencyRule.getMinimum() == 6 && selectedIndices.size() > 0) {
                return true;
            }

        } else if (matchingQuestion.getType() == 10) {
            // Type 10 answers compare as numbers, so "2" equals "2.0"; two unparseable values
            // count as equal under Objects.equals, and codes 2 and 3 fall through to false.
            Double expectedValue = ThemeHelper.parseDoubleOrNull(dependencyRule.getDescription());
            Double selectedValue = ThemeHelper.parseDoubleOrNull(matchingQuestion.getSelectedValue());

            if (dependencyRule.getMinimum() == 0 && Objects.equals(selectedValue, expectedValue)) {
                return true;
            }
            if (dependencyRule.getMinimum() == 1 && !Objects.equals(selectedValue, expectedValue)) {
                return true;
            }
            if (dependencyRule.getMinimum() == 6 && selectedValue != null) {
                return true;
            }
        } else {
            // String answers: codes 0 and 1 ignore case, 2 and 3 test a case-sensitive substring,
            // and 6 needs a non-empty value.
            if (dependencyRule.getMinimum() == 0 && matchingQuestion.getSelectedValue().equalsIgnoreCase(dependencyRule.getDescription())) {
                return true;
            }
            if (dependencyRule.getMinimum() == 1 && !matchingQuestion.getSelectedValue().equalsIgnoreCase(dependencyRule.getDescription())) {
                return true;
            }
            if (dependencyRule.getMinimum() == 2 && matchingQuestion.getSelectedValue().contains(dependencyRule.getDescription())) {
                return true;
            }
            if (dependencyRule.getMinimum() == 3 && !matchingQuestion.getSelectedValue().contains(dependencyRule.getDescription())) {
                return true;
            }
            if (dependencyRule.getMinimum() == 6 && !matchingQuestion.getSelectedValue().equals("")) {
                return true;
            }
        }

        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSelectedValue() {
        return this.selectedValue;
    }

    public List<Integer> getSelectedIndices() {
        // A null list yields a fresh empty list that is not stored, so adding to it changes
        // nothing here.
        return this.selectedIndices == null ? new ArrayList<>() : this.selectedIndices;
    }

    public String getOtherText() {
        return this.otherText;
    }

    public String getNotes() {
        return notes;
    }

    public int getPage() {
        return page;
    }

    public String[] getChoices() {
        return this.choices;
    }

    public String getHint() {
        return hint;
    }

    public CouponDetails getRule() {
        return rule;
    }

    public String getAnswer() {
        return this.answer;
    }

    public List<ServiceOption> getOptions() {
        return this.options;
    }

    public String getConditionName() {
        return this.conditionName;
    }

    public boolean isAnswered() {
        return this.answered;
    }

    public double getScore() {
        return score;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public int getIndex() {
        return this.index;
    }

    public int getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }

    public boolean isDateType() {
        // Date types 11 and 12 are also multi-select, so matches compares them by selected ids.
        return type == 11 || type == 12;
    }

    public boolean isMultiSelect() {
        // These types make matches use getSelectedIndices instead of the string value.
        return type == 2
                || type == 3
                || type == 4
                || type == 11
                || type == 12;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    public void setSelectedIndices(List<Integer> selectedIndices) {
        this.selectedIndices = selectedIndices;
    }

    public void setOtherText(String otherText) {
        this.otherText = otherText;
    }
}
