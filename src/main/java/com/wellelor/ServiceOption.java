/*
 * Plain mutable holder for a service option's id, title and sort order, filled through setters and
 * read through the id and title getters.
 */
package com.wellelor;

public class ServiceOption {
    private int id;
    private String title;
    private int sortOrder;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
