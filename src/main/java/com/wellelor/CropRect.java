/*
 * Holds four integer edges of a rectangle (top, right, left and bottom), each read and written
 * through its own getter and setter, with no validation or ordering enforced between them.
 */
package com.wellelor;

class CropRect {
  private int top;
  private int right;
  private int left;
  private int bottom;

  public int getBottom() {
    return bottom;
  }

  public int getRight() {
    return right;
  }

  public int getLeft() {
    return left;
  }

  public int getTop() {
    return top;
  }

  public void setBottom(int bottom) {
    this.bottom = bottom;
  }

  public void setRight(int right) {
    this.right = right;
  }

  public void setLeft(int left) {
    this.left = left;
  }

  public void setTop(int top) {
    this.top = top;
  }
}
