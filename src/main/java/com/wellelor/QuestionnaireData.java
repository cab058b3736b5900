/*
 * Holds a question set and its questions, copying the array on every set and get so callers never
 * share the stored array; a null array reads as empty.
 */
package com.wellelor;

class QuestionnaireData {


    private QuestionSet form;
    private Question[] questions;


    public QuestionSet getForm() {
        return form;
    }

    public void setForm(QuestionSet data) {
        this.form = data;
    }

    public Question[] getQuestions() {
        if (this.questions == null){
            this.questions = new Question[]{};
        }
        return this.questions.clone();
    }

    public void setQuestions(Question[] questions) {
        this.questions = questions.clone();
    }

}
