/*
 * Parcelable timer record whose state uses three constants: 0 running, 1 stopped and 2 reset. A
 * new timer starts in reset with zero total and current. Only Uid, state, total and current cross
 * a Parcel, so index returns to 1 after unparceling.
 */
package com.bellarex.thermometer.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class GrillTimer implements Parcelable {

    public static final int Runing = 0;
    public static final int Stoped = 1;
    public static final int Reset = 2;

    public String Uid;
    public int state = Reset; // 0 running, 1 stop, 2 reset
    public int total = 0;
    /**
     * Neither parceled nor stored in the Timer table.
     */
    public int index = 1;
    public int current = 0;

    public GrillTimer() {

    }

    /**
     * Field order must match writeToParcel: Uid, state, total, current.
     */
    public GrillTimer(Parcel in) {
        Uid = in.readString();
        state = in.readInt();
        total = in.readInt();
        current = in.readInt();
    }

    public static final Creator<GrillTimer> CREATOR = new Creator<GrillTimer>() {
        public GrillTimer createFromParcel(Parcel source) {
            return new GrillTimer(source);
        }

        public GrillTimer[] newArray(int size) {
            return new GrillTimer[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Uid);
        dest.writeInt(state);
        dest.writeInt(total);
        dest.writeInt(current);
    }

}
