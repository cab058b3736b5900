// Stand-in for the Dorderia marketing SDK's Layout4Renderer: the in-app message layout 4, shown with the
// close button, image, title and body (com.dorderia.R.layout.layout4).
package com.dorderia.layouts;

import android.app.Activity;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;

import dorderia.inapp.InAppDialogFragment;

public class Layout4Renderer extends BaseLayoutRenderer {

    public Layout4Renderer(Activity activity, InAppDialogFragment dialog, InAppMessage message) {
        super(activity, dialog, message);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout4;
    }
}
