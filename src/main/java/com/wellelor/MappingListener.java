/*
 * Callbacks for placing BodypartMole markings on an image: selection check, creation from image
 * coordinates, adding, removing and clearing.
 */
package com.wellelor;

interface MappingListener {
    public boolean isMarkingSelected(BodypartMole marking);
    public BodypartMole createMarking(float imageX, float imageY, int imageWidth, int imageHeight);
    public void onMarkingAdded(BodypartMole marking);
    public void clearMarkings();
    public void onMarkingRemoved(BodypartMole marking);
}
