/*
 * Serializable holder for one form option's label, count, value and code, where the code is stored
 * as text and read back as a number.
 */
package com.wellelor;

import java.io.Serializable;

@SuppressWarnings("unused")
public class FormValue implements Serializable {
    private String label;
    private int count;
    private String value;
    private String code;

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns 0 when the code is null or not a plain integer; for example "12" gives 12, but "12a"
     * or a null code gives 0, the same result as a code of "0".
     */
    public int getCodeNumber() {
        try {
            return Integer.parseInt(code);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
