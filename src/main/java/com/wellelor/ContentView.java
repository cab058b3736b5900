package com.wellelor;

/**
 * Implemented by screens that load content and report their form type.
 */
interface ContentView {
    void setLoading(boolean status);
    void onLoadStart();
    void onLoadEnd();
    /**
     * The implementing screen decides what range of positions is valid.
     */
    boolean isItemEnabled(int position);
    BaseQuestionFragment.FormType getViewType();
}
