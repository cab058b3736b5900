/*
 * Shows a title-less dialog with the body-map navigation layout, and its OK view dismisses it; the
 * activity given to the constructor is kept only so the app theme can be applied to that view.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drmolescope.R;

public class BodymapDialog extends Dialog implements android.view.View.OnClickListener {
    Activity activity;
    TextView okButton;
    public BodymapDialog(Activity a) {
        super(a);
        this.activity=a;




    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.ok_button) {


            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of the layout line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.navigate_dialog_bodymap_layout);

        okButton= (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);
        ThemeHelper.applyAppTheme(activity, okButton);
    }
}
