/*
 * Declares the callback the adapter fires after answers change or a drag.
 */
package com.wellelor;

interface QuestionnaireAdapterInterface {
    void onQuestionsUpdate();
}
