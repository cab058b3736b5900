/*
 * Serializable holder for a medication entry's label, note and two counts kept as raw text. The
 * count getters parse that text on each call and turn any parse failure, including null text, into
 * 0.
 */
package com.wellelor;

import java.io.Serializable;

public class CurrentMedication implements Serializable {
    private String countText;
    private String label;
    private String note;
    private String totalText;

    /**
     * Example: "3" gives 3, while "" or "3.5" gives 0.
     */
    public int getCountText() {
        try {
            return Integer.parseInt(countText);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public String getNote() {
        return note;
    }

    public String getLabel() {
        return label;
    }

    public int getTotalText() {
        try {
            return Integer.parseInt(totalText);
        }
        catch (Exception e) {
            return 0;
        }
    }

    public void setCountText(String countText) {
        this.countText = countText;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTotalText(String totalText) {
        this.totalText = totalText;
    }
}
