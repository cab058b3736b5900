package com.wellelor;

/**
 * Callbacks from the body map to its host for creating, selecting and deselecting lesions.
 */
interface MappingInterface {
    // Creates a lesion at the given position ratios and pixel offsets.
    BodyPartMole createNewLesion(float xRatio, float yRatio, int offset_h_px, int offset_v_px);
    void addToSelectedLesions(BodyPartMole mBodyPartMole);
    void removeFromSelectedLesions(BodyPartMole mBodyPartMole);
    // Returns whether this lesion is able to be selected or not.
    boolean mappedLesionTapped(BodyPartMole bodyPartMole);
    void showErrorMappedLesionSelected();
}
