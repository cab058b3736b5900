/*
 * Carries one record made of a label, a float weight and an integer count, each set and read
 * independently through plain accessors with no checks.
 */
package com.wellelor;

class MeasurementEntry {
  private float weight;
  private int count;
  private String label;

  public String getLabel() {
    return label;
  }

  public float getWeight() {
    return weight;
  }

  public int getCount() {
    return count;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }

  public void setCount(int count) {
    this.count = count;
  }
}
