package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text part of an in-app layout (the primary or secondary text), built from JSON or restored from
 * a Parcel. It carries the same text styling as InAppButton.
 */
public final class InAppText implements Parcelable {
    public final String text;
    public final int textSize;
    public final String textColor;
    public final boolean bold;
    public final boolean italic;
    public final boolean underline;

    /**
     * text, text_size, text_color, bold, italic and underline are all required.
     */
    public InAppText(JSONObject json) throws JSONException {
        text = json.getString("text");
        textSize = json.getInt("text_size");
        textColor = json.getString("text_color");
        bold = json.getBoolean("bold");
        italic = json.getBoolean("italic");
        underline = json.getBoolean("underline");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(textSize);
        dest.writeString(text);
        dest.writeString(textColor);
        // The three flags travel as one array, read back into an array of the same length.
        dest.writeBooleanArray(new boolean[]{bold, italic, underline});
    }

    public static final Creator<InAppText> CREATOR = new Creator<InAppText>() {
        @Override
        public InAppText createFromParcel(Parcel source) {
            return new InAppText(source);
        }

        @Override
        public InAppText[] newArray(int size) {
            return new InAppText[size];
        }
    };

    public InAppText(Parcel parcel) {
        boolean[] flags = new boolean[]{false, false, false};
        this.textSize = parcel.readInt();
        this.text = parcel.readString();
        this.textColor = parcel.readString();
        parcel.readBooleanArray(flags);
        this.bold = flags[0];
        this.italic = flags[1];
        this.underline = flags[2];
    }
}
