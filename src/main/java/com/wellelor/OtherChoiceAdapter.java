/*
 * Adapts QuestionAdapter2 for pages whose choices include an "other" entry: it removes question
 * icons, checks and hides the built-in "other" choice, shows an editable field in its place, and
 * numbers questions by their order across the page's sections. Clicks go to the parent handler
 * first and are then reported through changeListener.onLoadEnd.
 */
package com.wellelor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.constraintlayout.helper.widget.Flow;

import com.drmolescope.R;

import java.util.List;

public class OtherChoiceAdapter extends QuestionAdapter2 {

    OtherChoiceAdapter(Context con, int resource, Question[] objects, QuestionSet page, ListView listView, ContentView contentView) {
        super(con, resource, objects, page, listView, contentView);
    }

    @Override
    protected void applyIcons(Question question, ViewHolder holder) {
        // Clears all four compound drawables so no icon appears beside the question text.
        holder.questionText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        return super.getView(position, v, parent);
    }

    @Override
    protected void styleOtherChoice(CheckedTextView choiceItemView, Question item) {
        super.styleOtherChoice(choiceItemView, item);
        // The choice is matched by its displayed text against the form_other string; a match is
        // checked and hidden, so the EditText shown in updateOtherField stands in for it.
        if (choiceItemView.getText().toString().equals(context.getString(R.string.form_other))) {
            choiceItemView.setChecked(true);
            choiceItemView.setVisibility(View.GONE);
        }
    }

    @Override
    protected Flow createFlow(int type) {
        // The type argument is ignored; the text_margin dimension in pixels is passed to the
        // parent's createFlow instead.
        return super.createFlow(context.getResources().getDimensionPixelOffset(R.dimen.text_margin));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        changeListener.onLoadEnd();
    }

    @Override
    public int getDisplayNumber(int position) {
        // Walks every question of every section in page order, matching when the running count
        // minus one equals position and the question's index equals that of items[position].
        // Example: with sections of 2 and 3 questions, position 3 matches the second question of
        // section two when questionNumber is 4, so 4 is returned. With no match the raw position
        // is returned; with no page or sections the result is 1.
        int questionNumber = 1;
        if (page != null && page.getSections() != null) {
            // Calculate the question number of the question at this position by looping through the sections and questions on the page
            for (ItemSet section : page.getSections()) {
                List<Question> questions = section.getItems();
                for (int i = 0; i < questions.size(); i++) {
                    Question question = questions.get(i);
                    Question currentItem = items[position];
                    // Validate both item's id and position
                    if (questionNumber - 1 == position && question.getIndex() == currentItem.getIndex()) {
                        return questionNumber;
                    }
                    questionNumber++;
                }
            }
            return position;
        }
        return 1;
    }

    @Override
    protected void updateOtherField(EditText other, boolean focused, Question question) {
        other.setVisibility(View.VISIBLE);
        other.setHint(R.string.form_other);
        // An empty field keeps the unselected choice look; any typed text switches to the
        // secondary button background with white text.
        boolean showBackgroundDrawable = other.getText().toString().isEmpty();

        @DrawableRes int background = showBackgroundDrawable ? R.drawable.list_item_choice_selector_multi : R.drawable.button_background_secondary;
        @ColorRes int textColor = showBackgroundDrawable ? R.color.text_color : R.color.white;

        other.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(context.getResources(), background, null));
        other.setTextColor(context.getResources().getColor(textColor));
        // -1 stands for the "other" choice in the selected indices; it is added only once while
        // the field is or becomes focused, and the list is then written back with
        // setSelectedIndices.
        if (focused || other.isFocused()) {
            List<Integer> selectedIndices = question.getSelectedIndices();
            // Add question "other" to selected indices
            if (!selectedIndices.contains(-1)) {
                selectedIndices.add(-1);
            }
            question.setSelectedIndices(selectedIndices);
        }
    }
}
