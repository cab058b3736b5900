// Stand-in for the Mobile Vision Barcode: a barcode's value, format and place in the frame; Parcelable, as the
// real one, so it can travel in an Intent.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {

    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;
    /** valueFormat of a barcode read as plain text. */
    public static final int TEXT = 7;

    public int format;
    public String rawValue;
    public String displayValue;
    public int valueFormat;
    public Rect boundingBox = new Rect();

    public Barcode() {
    }

    public Barcode(int format, String rawValue, String displayValue, int valueFormat, Rect boundingBox) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.valueFormat = valueFormat;
        this.boundingBox = boundingBox == null ? new Rect() : boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these five fields go into the parcel, while the real Barcode also parcels its
        // corner points and typed values such as email, phone, URL or Wi-Fi data.
        dest.writeInt(format);
        dest.writeString(rawValue);
        dest.writeString(displayValue);
        dest.writeInt(valueFormat);
        dest.writeParcelable(boundingBox, flags);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            return new Barcode(in.readInt(), in.readString(), in.readString(), in.readInt(),
                    in.readParcelable(Rect.class.getClassLoader()));
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
