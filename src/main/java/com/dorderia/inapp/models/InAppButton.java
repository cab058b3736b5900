/*
 * Describes a button parsed from JSON, either as an image button with a uri or as a styled button
 * with style, color, gradient and border. For an image button, style and color stay null and
 * gradient and border stay false. Text, text size, text color, bold, italic, underline and an
 * optional Android action are read in both cases. Instances cross Parcels through writeToParcel
 * and the Parcel constructor, which must agree on field order and on the five-flag boolean array.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppButton implements Parcelable {
    public final ButtonStyle style;
    public final String text;
    public final int textSize;
    public final String textColor;
    /**
     * Unlike every other field, color is not final, so it can be reassigned after construction.
     */
    public String color;
    public final String uri;
    public final boolean bold;
    public final boolean italic;
    public final boolean underline;
    public final String action;
    public final boolean gradient;
    public final boolean border;

    public InAppButton(JSONObject json) throws JSONException {
        // A missing or JSON-null "uri" selects the styled branch, where "style", "color",
        // "gradient" and "border" all become required keys.
        if (json.has("uri") && !json.isNull("uri")) {
            uri = json.getString("uri");
            style = null;
            color = null;
            gradient = false;
            border = false;
        } else {
            uri = null;
            style = parseStyle(json.getString("style"));
            color = json.getString("color");
            gradient = json.getBoolean("gradient");
            border = json.getBoolean("border");
        }
        text = json.getString("text");
        textSize = json.getInt("text_size");
        textColor = json.getString("text_color");
        bold = json.getBoolean("bold");
        italic = json.getBoolean("italic");
        underline = json.getBoolean("underline");
        if(json.has("action")) {
            action = json.getJSONObject("action").getString("android");
        } else {
            action = null;
        }
    }

    /**
     * Matching ignores case, so "Style2" gives STYLE2; any other string, including an empty one,
     * throws JSONException and aborts the constructor.
     */
    public final ButtonStyle parseStyle(String style) throws JSONException {
        if (style.equalsIgnoreCase("style1")) {
            return ButtonStyle.STYLE1;
        } else if (style.equalsIgnoreCase("style2")) {
            return ButtonStyle.STYLE2;
        } else if (style.equalsIgnoreCase("style3")) {
            return ButtonStyle.STYLE3;
        } else {
            throw new JSONException("'style' having invalid values");
        }
    }

    public enum ButtonStyle {
        STYLE1, STYLE2, STYLE3
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textSize);
        dest.writeString(text);
        dest.writeString(color);
        dest.writeString(uri);
        dest.writeString(textColor);
        dest.writeString(action);
        // style is null for image buttons, so it is written as a nullable name string; the Parcel
        // constructor maps null back to null and otherwise uses valueOf on the exact enum name.
        dest.writeString(style != null ? style.name() : null);
        // The five flags travel as one array in the fixed order bold, italic, underline, gradient,
        // border; the Parcel constructor reads them back by index 0 to 4 in that same order.
        dest.writeBooleanArray(new boolean[]{bold, italic, underline, gradient, border});
    }

    public static final Creator<InAppButton> CREATOR = new Creator<InAppButton>() {
        @Override
        public InAppButton createFromParcel(Parcel source) {
            return new InAppButton(source);
        }

        @Override
        public InAppButton[] newArray(int size) {
            return new InAppButton[size];
        }
    };

    public InAppButton(Parcel parcel) {
        // The array is pre-sized to the five flags written, because Parcel.readBooleanArray fills
        // a caller-supplied array whose length must match the stored length.
        boolean[] flags = new boolean[]{false, false, false, false, false};
        this.textSize = parcel.readInt();
        this.text = parcel.readString();
        this.color = parcel.readString();
        this.uri = parcel.readString();
        this.textColor = parcel.readString();
        this.action = parcel.readString();
        String styleName = parcel.readString();
        this.style = styleName != null ? ButtonStyle.valueOf(styleName) : null;
        parcel.readBooleanArray(flags);
        this.bold = flags[0];
        this.italic = flags[1];
        this.underline = flags[2];
        this.gradient = flags[3];
        this.border = flags[4];
    }
}
