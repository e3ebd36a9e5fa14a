package com.garletra.android.framework.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A website logo: its URL and its size (e.g. "92x24").
 */
public class LogoType implements Parcelable {

    public String URL;
    public String Size;

    public static final Parcelable.Creator<LogoType> CREATOR = new LogoTypeCreator();

    public LogoType() {
    }

    // Reads the fields in the order writeToParcel writes them.
    LogoType(Parcel in) {
        URL = in.readString();
        Size = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(URL);
        dest.writeString(Size);
    }
}
