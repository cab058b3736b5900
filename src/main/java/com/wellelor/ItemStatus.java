/*
 * Holds an item's index, a total, a count, an enabled flag and a label as plain mutable values,
 * with setters that do no checking, so keeping index, count and total consistent is up to callers.
 */
package com.wellelor;

public class ItemStatus {

    private int index;
    private int total;
    private int count;
    private boolean enabled;
    private String label;

    int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }

    int getCount() {
        return count;
    }

    boolean isEnabled() {
        return enabled;
    }

    String getLabel() {
        return label;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setLabel(String label) {
        this.label = label;
    }

    ItemStatus() {
    }

}
