package com.wellelor;

public class NamedItem {
    private int id;
    private int index;
    private String name;

    public int getIndex() {
        return index;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setId(int i) {
        id = i;
    }

    /**
     * Two items are equal when their ids match or their names match ignoring case. A null
     * argument, a non-NamedItem argument or a null name on the other item with a different id all
     * end in the catch and give false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            return ((this.id == ((NamedItem) obj).getId()) || (((NamedItem) obj).getName()).equalsIgnoreCase(this.name));
        } catch (Exception ex) {
            return false;
        }
    }

    public void setName(String s) {
        name = s;
    }

    /**
     * Equality matches on id or on name, so no field-based hash can agree with it; all items
     * share one hash.
     */
    @Override
    public int hashCode() {
        return 0;
    }
}
