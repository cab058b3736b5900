/*
 * Forwards each Material Slider value change, with its fromUser flag, to
 * QuestionAdapter2.updateSliderLabelStatic along with the adapter and label fixed at construction.
 */
package com.wellelor;

public final class SliderValueListener implements com.google.android.material.slider.Slider.OnChangeListener {

    public final QuestionAdapter2 target;
    public final android.widget.TextView valueLabel;

    public SliderValueListener(QuestionAdapter2 target, android.widget.TextView valueLabel) {
        this.target = target;
        this.valueLabel = valueLabel;
    }

    @Override
    public final void onValueChange(com.google.android.material.slider.Slider slider, float value, boolean fromUser) {
        QuestionAdapter2.updateSliderLabelStatic(target, valueLabel, slider, value, fromUser);
    }
}
