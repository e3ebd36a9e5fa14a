/*
 * Rebuilds LogoType objects from a Parcel through LogoType's Parcel constructor, and allocates
 * typed arrays for Android's Parcelable machinery.
 */
package com.garletra.android.framework.types;

import android.os.Parcel;
import android.os.Parcelable;

class LogoTypeCreator implements Parcelable.Creator<LogoType> {
    @Override
    public LogoType createFromParcel(Parcel in) {
        return new LogoType(in);
    }

    @Override
    public LogoType[] newArray(int size) {
        return new LogoType[size]; 
    }
}
