/*
 * Plain data holder for one coupon. Setters fill a percent, a minimum, a code, a type, a label and
 * a description, while getters return only the percent, the minimum and the description; unset
 * fields stay zero or null.
 */
package com.wellelor;

/**
    * Stores some details of a coupon.
    */
public class CouponDetails {
    private int percent;

    public int getPercent() {
        return percent;
    }

    public int getMinimum() {
        return minimum;
    }

    public String getDescription() {
        return description;
    }

    private int minimum;

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    private String code;
    private int type;
    private String label;
    private String description;

}
