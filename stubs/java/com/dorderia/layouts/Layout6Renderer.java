// Stand-in for the Dorderia marketing SDK's Layout6Renderer: the in-app message layout 6, shown with the
// close button, image, title, body and buttons (com.dorderia.R.layout.layout2).
package com.dorderia.layouts;

import android.app.Activity;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;

import dorderia.inapp.InAppDialogFragment;

public class Layout6Renderer extends BaseLayoutRenderer {

    public Layout6Renderer(Activity activity, InAppDialogFragment dialog, InAppMessage message) {
        super(activity, dialog, message);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout2;
    }
}
