package com.wellelor;

/**
 * ImageData is used as an intermediate holder for an image's coordinates, bytes, id, label, text
 * and scale.
 */
public class ImageData {
  /**
   * Both arrays are stored and returned by reference, so every holder sees changes made through a
   * getter.
   */
  private float[] coordinates;
  private byte[] data;
  private int id;
  private String label;
  private float scale;
  private String text;

  /**
   * scale stays 0 and label and text stay null until they are set.
   */
  ImageData(float[] coordinates, byte[] data, int id) {
    this.coordinates = coordinates;
    this.data = data;
    this.id = id;
  }

  float getScale() {
    return scale;
  }

  public byte[] getData() {
    return data;
  }

  public String getLabel() {
    return label;
  }

  public int getId() {
    return id;
  }

  public String getText() {
    return text;
  }

  public float[] getCoordinates() {
    return coordinates;
  }

  void setScale(float scale) {
    this.scale = scale;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * Creates ImageData.
   *
   * @param coordinates coordinates.
   * @param data byte array.
   * @param id ID.
   * @param label label.
   */
  ImageData(float[] coordinates, byte[] data, int id, String label) {
    this.coordinates = coordinates;
    this.data = data;
    this.id = id;
    this.label = label;
  }
}
