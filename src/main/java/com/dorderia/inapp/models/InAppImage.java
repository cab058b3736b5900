/*
 * Models an image element parsed from JSON, where the uri is mandatory. Scale type, margin,
 * radius, border and an optional Android action describe how the image is shown. The JSON
 * constructor rejects a missing or null uri. When scale_type is present, it must be "both",
 * "height" or "width" in any letter case. writeToParcel and the Parcel constructor serialise the
 * same seven fields in a matching order, and a missing scale type is carried as a null string.
 */
package com.dorderia.inapp.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppImage implements Parcelable {

    public final String uri;
    public final ScaleType scaleType;
    public final int margin;
    public final int radius;
    public final String borderColor;
    public final int borderWidth;
    public final String action;

    public InAppImage(JSONObject json) throws JSONException {
        // isNull covers both an absent key and JSON null, so an image without a uri fails the
        // whole parse with JSONException.
        if (json.isNull("uri")) {
            throw new JSONException("'uri' is null for the image view");
        } else {
            uri = json.getString("uri");
        }
        // Only an absent key yields a null scale type; a present key with an unrecognised value
        // throws through parseScaleType instead of falling back to null.
        if (json.has("scale_type")) {
            scaleType = parseScaleType(json.getString("scale_type"));
        } else {
            scaleType = null;
        }
        margin = json.getInt("margin");
        radius = json.getInt("radius");
        borderColor = json.getString("border_color");
        borderWidth = json.getInt("border_width");
        if(json.has("action")) {
            action = json.getJSONObject("action").getString("android");
        } else {
            action = null;
        }
    }

    /**
     * Case-insensitive match: "Width" gives WIDTH and "BOTH" gives BOTH; any other string throws
     * JSONException.
     */
    public final ScaleType parseScaleType(String scaleType) throws JSONException {
        if (scaleType.equalsIgnoreCase("both")) {
            return ScaleType.BOTH;
        } else if (scaleType.equalsIgnoreCase("height")) {
            return ScaleType.HEIGHT;
        } else if (scaleType.equalsIgnoreCase("width")) {
            return ScaleType.WIDTH;
        } else {
            throw new JSONException("'scale_type' having invalid values");
        }
    }

    public enum ScaleType {
        BOTH, WIDTH, HEIGHT
    }

    //region - Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        // A null scale type is written as a null string so that the read side can restore null
        // instead of calling valueOf on it.
        if (scaleType != null) {
            dest.writeString(scaleType.name());
        } else {
            dest.writeString(null);
        }
        dest.writeString(borderColor);
        dest.writeString(action);
        // The ints go out as radius, margin, borderWidth, which differs from the field declaration
        // order; the Parcel constructor must read them in this same order.
        dest.writeInt(radius);
        dest.writeInt(margin);
        dest.writeInt(borderWidth);
    }

    public static final Creator<InAppImage> CREATOR = new Creator<InAppImage>() {
        @Override
        public InAppImage createFromParcel(Parcel source) {
            return new InAppImage(source);
        }

        @Override
        public InAppImage[] newArray(int size) {
            return new InAppImage[size];
        }
    };

    public InAppImage(Parcel parcel) {
        this.uri = parcel.readString();
        String scaleTypeName = parcel.readString();
        this.scaleType = scaleTypeName != null ? ScaleType.valueOf(scaleTypeName) : null;
        this.borderColor = parcel.readString();
        this.action = parcel.readString();
        this.radius = parcel.readInt();
        this.margin = parcel.readInt();
        this.borderWidth = parcel.readInt();
    }
    //endregion //- Parcelable
}
