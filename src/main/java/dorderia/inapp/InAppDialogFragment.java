/*
 * Shows an in-app message as a dialog. onCreate reads the message from the "inapp" parcelable
 * argument, so the fragment must be created with that argument set. onCreateView picks a renderer
 * by the message's layout type and builds the view. onDismiss clears the inAppShowing flag on the
 * shared Prefs instance; ActionClickListener dismisses dialogs of this type.
 */
package dorderia.inapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorderia.R;
import com.dorderia.inapp.models.InAppMessage;

import com.dorderia.layouts.BaseLayoutRenderer;
import com.dorderia.layouts.Layout1Renderer;
import com.dorderia.layouts.Layout2Renderer;
import com.dorderia.layouts.Layout3Renderer;
import com.dorderia.layouts.Layout4Renderer;
import com.dorderia.layouts.Layout5Renderer;
import com.dorderia.layouts.Layout6Renderer;

import com.dorderia.manager.Prefs;

@TargetApi(11)
public class InAppDialogFragment extends DialogFragment {

    public InAppMessage message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments bundle this throws. A message that is null or missing fails later,
        // inside the try in onCreateView.
        message = (InAppMessage) getArguments().getParcelable("inapp");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when there is no activity, when rendering throws or when no case matches,
        // leaving the dialog without a content view.
        View inAppLayout = null;
        Activity activity = getActivity();
        if (activity != null) {
            try {
                switch (message.layoutType) {
                    case LAYOUT_1:
                        inAppLayout = new Layout1Renderer(activity, this, message).render(inflater);
                        break;

                    // Layouts 2 and 4 are bound part by part instead of through render, so only
                    // the parts present on the message are filled, e.g. a message with no primary
                    // button gets no buttons bound.
                    case LAYOUT_2: {
                        BaseLayoutRenderer renderer = new Layout2Renderer(activity, this, message);
                        // Inflated with a null root, so layout params declared on the XML root are
                        // not applied.
                        View layout = inflater.inflate(R.layout.layout2, null);
                        if (renderer.message.image != null) {
                            renderer.bindImage(layout);
                        }
                        if (renderer.message.primaryText != null) {
                            renderer.bindTitle(layout);
                        }
                        if (renderer.message.secondaryText != null) {
                            renderer.bindBody(layout);
                        }
                        if (renderer.message.primaryButton != null) {
                            renderer.bindButtons(layout);
                        }
                        inAppLayout = layout;
                        break;
                    }

                    case LAYOUT_3:
                        inAppLayout = new Layout3Renderer(activity, this, message).render(inflater);
                        break;

                    // Only the title and body are bound for this layout.
                    case LAYOUT_4: {
                        BaseLayoutRenderer renderer = new Layout4Renderer(activity, this, message);
                        View layout = inflater.inflate(R.layout.layout4, null);
                        if (renderer.message.primaryText != null) {
                            renderer.bindTitle(layout);
                        }
                        if (renderer.message.secondaryText != null) {
                            renderer.bindBody(layout);
                        }
                        inAppLayout = layout;
                        break;
                    }

                    case LAYOUT_5:
                        inAppLayout = new Layout5Renderer(activity, this, message).render(inflater);
                        break;

                    case LAYOUT_6:
                        inAppLayout = new Layout6Renderer(activity, this, message).render(inflater);
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                Log.w("MKTO", e.getMessage());
            }
        }
        return inAppLayout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every dismissal, including those triggered from ActionClickListener.
        Prefs.getInstance(null).inAppShowing = false;
    }
}
