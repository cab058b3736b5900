/*
 * Keeps a question set and a private copy of a question array, and turns the set's answers into
 * JSON with the builder that matches the app variant.
 */
package com.wellelor;

import android.content.Context;

import org.json.JSONObject;

class ExportableHolder {

    private Question[] items;
    private QuestionSet source;

    /**
     * With the skin-app check on, returns the set's own JSON, or an empty object when no set is
     * held. Otherwise the static fragment builder gets the set and this runtime class.
     */
    public JSONObject toJson(Context context) {

        if (WelleLorApplication.isSkinApp()) {
            if (source != null) {
                return source.buildAnswersJson(context);
            }
            return new JSONObject();
        }

        return BaseQuestionFragment.buildAnswersJson(context, this.source, getClass());
    }

    public QuestionSet getSource() {
        return source;
    }

    /**
     * Creates an empty array on first use and always returns a copy, so callers never change the
     * stored array.
     */
    public Question [] getItems() {
        if (items == null) {
            items = new Question[0];
        }

        return items.clone();
    }

    public void setSource(QuestionSet form) {
        source = form;
    }

    public void setItems(Question[] items) {
        this.items = items.clone();
    }
}
