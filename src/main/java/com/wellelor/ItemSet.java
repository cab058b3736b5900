/*
 * Plain holder, filled through setters, for a named group of questions with a score, description
 * and rank.
 */
package com.wellelor;

import java.util.List;

public class ItemSet {
    private List<Question> items;
    private double score;
    private String description;
    private int rank;
    private String name;

    public List<Question> getItems() {
        return items;
    }

    public double getScore() { return score; }

    public String getDescription() { return description; }

    public String getName() { return name; }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setItems(List<Question> items) {
        this.items = items;
    }

    public void setRank(int rank) { this.rank = rank; }

    public void setScore(double score) { this.score = score; }

    public void setDescription(String description) { this.description = description; }

    public void setName(String name) { this.name = name; }

}
