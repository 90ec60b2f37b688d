/*
 * Builds the built-in food presets once, at class load, from two resource string arrays and a
 * fixed icon table. Position i in foods, uuids and resources describes the same food, so uuids and
 * resources need at least as many entries as foods or the static block throws.
 */
package com.bellarex.thermometer.bean;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.App;
import com.bellarex.thermometer.entities.Food;

public class Configuration {
    public final static String[] foods = App.getInstance().getResources().getStringArray(R.array.defaultfood);
    public final static String[] uuids = App.getInstance().getResources().getStringArray(R.array.defaultuuid);

    public final static int resources[] = {R.drawable.ic_home_type_fish,
            R.drawable.ic_home_type_turkey, R.drawable.ic_home_type_beef,
            R.drawable.ic_home_type_chicken, R.drawable.ic_home_type_hamburg,
            R.drawable.ic_home_type_lamb, R.drawable.ic_home_type_pork,
            R.drawable.ic_home_type_veal};

    public static Food[] defaultFoods = new Food[foods.length];

    static {
        for (int i = 0; i < foods.length; i++) {
            Food f = new Food();
            f.Uid = uuids[i];
            f.Default = 1;
            f.Display = foods[i];
            // Positions 5 and 7 (the lamb and veal icons) get rare, medium-rare and medium
            // targets; the rest start as IllegalTemp.
            if (i == 5 || i == 7) {
                f.Rare = 56;
                f.MedRare = 60;
                f.Medium = 70;
            } else {
                f.Medium = Food.IllegalTemp;
                f.MedRare = Food.IllegalTemp;
                f.Rare = Food.IllegalTemp;
            }
            // This chain runs after the block above and can overwrite it: position 6 keeps Rare as
            // IllegalTemp but gets MedRare 63, Medium 65 and WellDone 71, while position 2
            // replaces all four values.
            if (i == 2) {
                f.WellDone = 68;
                f.Medium = 60;
                f.MedRare = 54;
                f.Rare = 52;
            } else if (i == 1 || i == 3) {
                f.WellDone = 83;
            } else if (i == 6) {
                f.WellDone = 71;
                f.Medium = 65;
                f.MedRare = 63;
            } else if (i == 4) {
                f.WellDone = 71;
            } else if (i == 0) {
                f.WellDone = 72;
            } else {
                // Reached by positions 5 and 7.
                f.WellDone = 77;
            }
            f.ResourceId = resources[i];
            defaultFoods[i] = f;
        }
    }
}
