package com.wellelor;

/**
 * Reports changes in loading state and delivers the form type that comes with the response.
 */
interface SkipListener {
    void onLoadingChanged(boolean isLoading);
    void onResponse(BaseQuestionFragment.FormType formType);
}
