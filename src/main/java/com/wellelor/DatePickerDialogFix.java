/*
 * Builds a date picker dialog that, only when the device runs API level 24 (Android 7.0), uses
 * reflection to replace the picker's internal delegate with the spinner delegate. It then
 * re-applies the requested date and this dialog as listener. Fields are located with findField, by
 * name first and then by type. Any reflection failure is logged, and the dialog keeps the picker
 * the superclass built.
 */
package com.wellelor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

class DatePickerDialogFix extends DatePickerDialog {
    DatePickerDialogFix(Context context, OnDateSetListener callBack, int year, int month, int day) {
        super(context, callBack, year, month, day);

        // On Android 7.0 swap the picker's delegate for the spinner delegate via reflection
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            try {
                // If findField returns null, the chained get throws a NullPointerException, which
                // the catch below logs like any other reflection failure.
                DatePicker picker = (DatePicker) findField(DatePickerDialog.class, DatePicker.class, "mDatePicker").get(this);
                Field delegateField = findField(DatePicker.class, Class.forName("android.widget.DatePicker$DatePickerDelegate"), "mDelegate");
                Object delegate = delegateField.get(picker);
                Class<?> spinnerDelegateClass = Class.forName("android.widget.DatePickerSpinnerDelegate");
                // When the delegate is already the spinner type, the picker is left untouched and
                // nothing below runs.
                if (delegate.getClass() != spinnerDelegateClass) {
                    delegateField.set(picker, null);
                    // Clears the views of the previous delegate so the spinner delegate is built
                    // inside an empty picker.
                    picker.removeAllViews();
                    Constructor spinnerDelegateConstructor = spinnerDelegateClass.getDeclaredConstructor(DatePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                    spinnerDelegateConstructor.setAccessible(true);
                    // No attribute set is passed, so the spinner takes its look from the default
                    // datePickerStyle theme attribute with no fallback style resource.
                    delegate = spinnerDelegateConstructor.newInstance(picker, context, null, android.R.attr.datePickerStyle, 0);
                    delegateField.set(picker, delegate);
                    // The new delegate holds no date or listener, so init re-applies year, month
                    // and day and registers this dialog to receive date changes.
                    picker.init(year, month, day, this);
                    picker.setCalendarViewShown(false);
                    picker.setSpinnersShown(true);
                }
            } catch (Exception e) {
                AppLogger.logWarning(context, e, getClass(), "Exception at DatePickerDialogFix constructor: " + e.getMessage(),
                        Integer.valueOf(-1), "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }
    }

    /**
     * Returns the field named name if it exists, otherwise the first declared field whose type
     * equals varClass, else null; either match is made accessible before it is returned.
     */
    private Field findField(Class clazz, Class varClass, String name){
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException ex) { // fall back to matching by type
        }
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getType() == varClass) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }
}
