package com.wellelor;

class QuestionnaireData {


    private Form form;
    private Question[] questions;


    public Form getForm() {
        return form;
    }

    public void setForm(Form data) {
        this.form = data;
    }

    /**
     * Never null: an unset array comes back empty. The clone copies only the array; the Question
     * objects are shared.
     */
    public Question[] getQuestions() {
        if (this.questions == null){
            this.questions = new Question[]{};
        }
        return this.questions.clone();
    }

    public void setQuestions(Question[] questions) {
        // Stores a copy of the array, so later changes to the caller's array are not seen. Null
        // input throws.
        this.questions = questions.clone();
    }

}
