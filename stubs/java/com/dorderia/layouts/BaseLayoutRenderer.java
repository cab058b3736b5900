// Stand-in for the Dorderia marketing SDK's BaseLayoutRenderer: builds the view of an in-app message from its
// layout (com.dorderia.R.layout.layout2 or layout4) and the message's parts: background colour, close button,
// cached image, title, body and buttons. A part that is missing stays hidden; a tap on the image, a button or the
// close button runs its action through ActionClickListener ("close" when it has none).
package com.dorderia.layouts;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderia.R;
import com.dorderia.cache.FileStorage;
import com.dorderia.inapp.models.InAppButton;
import com.dorderia.inapp.models.InAppMessage;

import java.io.File;

import dorderia.inapp.ActionClickListener;
import dorderia.inapp.InAppDialogFragment;

public abstract class BaseLayoutRenderer {

    public final Activity activity;
    public final InAppDialogFragment dialog;
    public final InAppMessage message;

    protected BaseLayoutRenderer(Activity activity, InAppDialogFragment dialog, InAppMessage message) {
        this.activity = activity;
        this.dialog = dialog;
        this.message = message;
    }

    /** The layout this renderer fills. */
    protected abstract int getLayoutResource();

    public View render(LayoutInflater inflater) {
        View layout = inflater.inflate(getLayoutResource(), null);
        bindBackground(layout);
        bindCloseButton(layout);
        if (message.image != null) bindImage(layout);
        if (message.primaryText != null) bindTitle(layout);
        if (message.secondaryText != null) bindBody(layout);
        if (message.primaryButton != null || message.secondaryButton != null) bindButtons(layout);
        return layout;
    }

    public void bindBackground(View layout) {
        if (message.background != null && message.background.color != null) {
            Integer color = parseColor(message.background.color);
            if (color != null) layout.setBackgroundColor(color);
        }
    }

    public void bindCloseButton(View layout) {
        View close = layout.findViewById(R.id.mkto_inapp_close);
        if (close == null) return;
        String action = message.closeButton != null ? message.closeButton.action : null;
        close.setOnClickListener(new ActionClickListener(action != null ? action : "close", message, dialog));
    }

    /** The image, when it is in the SDK's cache. */
    public void bindImage(View layout) {
        ImageView imageView = layout.findViewById(R.id.mkto_inapp_image);
        if (imageView == null || message.image == null || message.image.uri == null) return;
        File file = FileStorage.getInstance(activity.getPackageName()).getAssetFile(message.image.uri,
                String.valueOf(message.campaignId));
        if (file.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            imageView.setVisibility(View.VISIBLE);
            if (message.image.action != null) {
                imageView.setOnClickListener(new ActionClickListener(message.image.action, message, dialog));
            }
        }
    }

    public void bindTitle(View layout) {
        TextView title = layout.findViewById(R.id.mkto_inapp_title);
        if (title == null || message.primaryText == null) return;
        title.setText(message.primaryText.text);
        title.setVisibility(View.VISIBLE);
    }

    public void bindBody(View layout) {
        TextView body = layout.findViewById(R.id.mkto_inapp_body);
        if (body == null || message.secondaryText == null) return;
        body.setText(message.secondaryText.text);
        body.setVisibility(View.VISIBLE);
    }

    public void bindButtons(View layout) {
        bindButton((Button) layout.findViewById(R.id.mkto_inapp_primary_button), message.primaryButton);
        bindButton((Button) layout.findViewById(R.id.mkto_inapp_secondary_button), message.secondaryButton);
    }

    private void bindButton(Button view, InAppButton button) {
        if (view == null || button == null) return;
        view.setText(button.text);
        if (button.textSize > 0) view.setTextSize(TypedValue.COMPLEX_UNIT_SP, button.textSize);
        Integer textColor = parseColor(button.textColor);
        if (textColor != null) view.setTextColor(textColor);
        Integer color = parseColor(button.color);
        if (color != null) view.setBackgroundColor(color);
        view.setOnClickListener(new ActionClickListener(button.action != null ? button.action : "close", message, dialog));
        view.setVisibility(View.VISIBLE);
    }

    private static Integer parseColor(String color) {
        if (color == null) return null;
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
