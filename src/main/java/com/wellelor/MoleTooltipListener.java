/*
 * Callback pair: check a view for a tooltip, and report the mole chosen for an image.
 */
package com.wellelor;

import android.view.View;

import java.util.List;

interface MoleTooltipListener {
    void checkIfShowingTooltip(View view);

    void onMolesSelected(SnapItem moleImage, BodypartMole selectedMole, List<BodypartMole>mole);
}
