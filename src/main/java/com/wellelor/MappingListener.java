package com.wellelor;

/**
 * Callbacks for creating, selecting, adding, removing and clearing lesion markings.
 */
interface MappingListener {
    public boolean isMarkingSelected(Lesion marking);
    public Lesion createMarking(float imageX, float imageY, int imageWidth, int imageHeight);
    public void onMarkingAdded(Lesion marking);
    public void clearMarkings();
    public void onMarkingRemoved(Lesion marking);
}
