/*
 * Holds a background definition parsed from a JSON object and carries it across Android Parcels.
 * The JSON constructor fills either an image uri or a color, never both, and reads the corner
 * radius, the border and an optional Android action. The Parcel constructor fills the same final
 * fields from data that writeToParcel produced, so the two must read and write in the same order.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the background property of the InApp message request.
 */
public final class InAppBackground implements Parcelable {

    public final String uri;
    public final String color;
    public final int radius; //corner radius
    public final String borderColor;
    public final int borderWidth;
    public final String action;

    public InAppBackground(JSONObject json) throws JSONException {
        // isNull is true both when "uri" is absent and when it is JSON null; either case falls
        // back to "color", which must then be present or getString throws JSONException.
        if (!json.isNull("uri")) {
            uri = json.getString("uri");
            color = null;
        } else {
            uri = null;
            color = json.getString("color");
        }
        radius = json.getInt("radius");
        borderColor = json.getString("border_color");
        borderWidth = json.getInt("border_width");
        // "action" is an object keyed by platform, and only its "android" entry is read; if
        // "action" exists but lacks "android", getString throws and the whole parse fails.
        if(json.has("action")) {
            action = json.getJSONObject("action").getString("android");
        } else {
            action = null;
        }
    }

    //region - Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written order is uri, color, borderColor, action, then radius and borderWidth; the
        // Parcel constructor reads in exactly this order, so a change here must be mirrored there.
        dest.writeString(uri);
        dest.writeString(color);
        dest.writeString(borderColor);
        dest.writeString(action);
        dest.writeInt(radius);
        dest.writeInt(borderWidth);
    }

    public static final Creator<InAppBackground> CREATOR = new Creator<InAppBackground>() {
        @Override
        public InAppBackground createFromParcel(Parcel source) {
            return new InAppBackground(source);
        }

        @Override
        public InAppBackground[] newArray(int size) {
            return new InAppBackground[size];
        }
    };

    public InAppBackground(Parcel parcel) {
        this.uri = parcel.readString();
        this.color = parcel.readString();
        this.borderColor = parcel.readString();
        this.action = parcel.readString();
        this.radius = parcel.readInt();
        this.borderWidth = parcel.readInt();
    }

    //endregion //- Parcelable
}
