/*
 * Holds one food's target temperatures for four doneness levels and tracks which level is
 * selected. cur_ picks the level: 1 Rare, 2 MedRare, 3 Medium, 4 WellDone, with 4 by default.
 * getCurName, getCurValueInt and getCurValue all read it. Parceling copies the eight public fields
 * but not cur_, so an unparceled Food starts again at WellDone.
 */
package com.bellarex.thermometer.entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.App;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.util.Utils;

public class Food implements Parcelable {
    /**
     * Marks an unset temperature; getCurValue shows it as "--" because it is below -1000.
     */
    public static final int IllegalTemp = -65535;

    public String Uid;
    public String Display;
    public int Rare = IllegalTemp;
    public int MedRare = IllegalTemp;
    public int Medium = IllegalTemp;
    public int WellDone = IllegalTemp;
    /**
     * Not stored in the database; both loaders set it to 0.
     */
    public int Default = 0;
    public int ResourceId;
    private int cur_ = 4;

    public Food() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * assigns values to the wrong fields.
     */
    public Food(Parcel in) {
        Uid = in.readString();
        Display = in.readString();
        Rare = in.readInt();
        MedRare = in.readInt();
        Medium = in.readInt();
        WellDone = in.readInt();
        Default = in.readInt();
        ResourceId = in.readInt();
    }

    public static final Creator<Food> CREATOR = new Creator<Food>() {
        public Food createFromParcel(Parcel source) {
            return new Food(source);
        }

        public Food[] newArray(int size) {
            return new Food[size];
        }
    };

    public void setCur(int cur) {
        cur_ = cur;
    }

    public String getCurName(Context context) {
        // Any cur_ outside 1 to 4 gives an empty string.
        return cur_ == 1 ? context.getString(R.string.temp_rare) : cur_ == 2 ? context.getString(R.string.temp_medrare) : cur_ == 3 ? context.getString(R.string.temp_medinum) : cur_ == 4 ? context.getString(R.string.temp_welldone) : "";
    }

    /**
     * Example: with cur_ 2 and MedRare 145 this returns 145; a cur_ outside 1 to 4 returns 0.
     */
    public int getCurValueInt() {
        int res_value = 0;
        if (cur_ == 1)
            res_value = Rare;
        else if (cur_ == 2)
            res_value = MedRare;
        else if (cur_ == 3)
            res_value = Medium;
        else if (cur_ == 4)
            res_value = WellDone;

        return res_value;
    }

    /**
     * Converts the selected temperature with Utils.getTempValue for the current unit and appends
     * that unit's string. A cur_ outside 1 to 4 yields 0, which is formatted as a number rather
     * than shown as "--".
     */
    public String getCurValue() {

        // unit 1 is Fahrenheit
        return getCurValueInt() < -1000 ? "--" : String
                .format("%d%s",
                        Utils.getTempValue(SettingUtility.getTemperatureUnit(),
                                getCurValueInt()),
                        SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? App
                                .getInstance().getResources()
                                .getString(R.string.temp_unit_f) : App
                                .getInstance().getString(R.string.temp_unit_c));
    }

    public int getCur() {
        return cur_;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Uid);
        dest.writeString(Display);
        dest.writeInt(Rare);
        dest.writeInt(MedRare);
        dest.writeInt(Medium);
        dest.writeInt(WellDone);
        dest.writeInt(Default);
        dest.writeInt(ResourceId);
    }


}
