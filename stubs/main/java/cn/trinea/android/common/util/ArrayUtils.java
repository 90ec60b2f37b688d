/*
 * Stand-in for the trinea android-common library (cn.trinea.android.common.util), which no
 * registry here serves: only the member this app calls.
 */
package cn.trinea.android.common.util;

import java.util.Collection;

public class ArrayUtils {

    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
