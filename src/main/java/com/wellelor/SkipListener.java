package com.wellelor;

/**
 * Reports changes in loading state and delivers the listener that comes with the response.
 */
interface SkipListener {
    void onLoadingChanged(boolean isLoading);
    void onResponse(BaseQuestionFragment.FormType listener);
}
