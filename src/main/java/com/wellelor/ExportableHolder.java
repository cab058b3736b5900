package com.wellelor;

import android.content.Context;

import org.json.JSONObject;

class ExportableHolder {

    private QuestionState[] items;
    private Form source;

    public JSONObject toJson(Context context) {

        if (WelleLorApplication.isSkinApp()) {
            if (source != null) {
                return source.buildAnswersJson(context);
            }
            return new JSONObject();
        }

        return QuestionnaireFragment2.buildAnswersJson(context, this.source, getClass());
    }

    public Form getSource() {
        return source;
    }

    /**
     * Never returns null. Callers get a copy, so edits to it do not reach the holder.
     */
    public QuestionState [] getItems() {
        if (items == null) {
            items = new QuestionState[0];
        }

        return items.clone();
    }

    public void setSource(Form form) {
        source = form;
    }

    /**
     * Stores a copy of the argument. A null array throws.
     */
    public void setItems(QuestionState[] items) {
        this.items = items.clone();
    }
}
