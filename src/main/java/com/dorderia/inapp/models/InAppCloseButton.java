/*
 * Parses a close-button description from JSON and moves it through Parcels. Style, color and
 * layout alignment are required, and the Android action is optional. Unlike the other models, a
 * missing action becomes the empty string rather than null. After either constructor, style is
 * never null, because parseStyle throws instead of returning null and valueOf rejects unknown
 * names.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the close button property of the InApp message request.
 */
public final class InAppCloseButton implements Parcelable {

    public final CloseButtonStyle style;
    public final String color;
    public final String action;
    public final String layoutAlignment;

    public InAppCloseButton(JSONObject json) throws JSONException {
        style = parseStyle(json.getString("style"));
        color = json.getString("color");
        if (json.has("action")) {
            action = json.getJSONObject("action").getString("android");
        } else {
            // Here an empty string, not null, marks "no action", so code that reads this field has
            // to test for emptiness rather than for null.
            action = "";
        }
        layoutAlignment = json.getString("layout_alignment");
    }

    /**
     * Matching ignores case, so "STYLE5" and "style5" both give STYLE5; any value outside style1
     * to style5 throws JSONException.
     */
    public final CloseButtonStyle parseStyle(String style) throws JSONException {
        if (style.equalsIgnoreCase("style1")) {
            return CloseButtonStyle.STYLE1;
        } else if (style.equalsIgnoreCase("style2")) {
            return CloseButtonStyle.STYLE2;
        } else if (style.equalsIgnoreCase("style3")) {
            return CloseButtonStyle.STYLE3;
        } else if (style.equalsIgnoreCase("style4")) {
            return CloseButtonStyle.STYLE4;
        } else if (style.equalsIgnoreCase("style5")) {
            return CloseButtonStyle.STYLE5;
        } else {
            throw new JSONException("'style' having invalid values");
        }
    }

    public enum CloseButtonStyle {
        STYLE1, STYLE2, STYLE3, STYLE4, STYLE5
    }

    //region - Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written order is layoutAlignment, color, action, then the style name; style.name()
        // relies on style being non-null, which both constructors guarantee.
        dest.writeString(layoutAlignment);
        dest.writeString(color);
        dest.writeString(action);
        dest.writeString(style.name());
    }

    public static final Creator<InAppCloseButton> CREATOR = new Creator<InAppCloseButton>() {
        @Override
        public InAppCloseButton createFromParcel(Parcel source) {
            return new InAppCloseButton(source);
        }

        @Override
        public InAppCloseButton[] newArray(int size) {
            return new InAppCloseButton[size];
        }
    };

    public InAppCloseButton(Parcel parcel) {
        this.layoutAlignment = parcel.readString();
        this.color = parcel.readString();
        this.action = parcel.readString();
        // valueOf needs the exact enum name that writeToParcel stored and throws for anything
        // else.
        this.style = CloseButtonStyle.valueOf(parcel.readString());
    }
    //endregion //- Parcelable
}
