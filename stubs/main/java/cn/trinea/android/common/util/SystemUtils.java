/*
 * Stand-in for the trinea android-common library (cn.trinea.android.common.util), which no
 * registry here serves: only the member this app calls.
 */
package cn.trinea.android.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class SystemUtils {

    /**
     * The display's size in pixels: {width, height}.
     */
    public static int[] getSystemDisplay(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
