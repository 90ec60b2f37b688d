package com.bellarex.thermometer.bean;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts an activity of this app; request code -1 starts it plainly, any other code starts it for
 * a result with that code.
 */
public class IntentInterface {

    public static void IntentAll(Activity activity, Class<?> cls, Bundle bundle, int requestCode) {
        IntentAll(activity, cls, null, bundle, requestCode);
    }

    public static void IntentAll(Activity activity, Class<?> cls, String action, Bundle bundle,
                                 int requestCode) {
        Intent intent = new Intent(activity, cls);
        // A null action or bundle leaves the intent without one.
        if (action != null) {
            intent.setAction(action);
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // -1 is the only value that means no result; any other code, zero included, goes to
        // startActivityForResult.
        if (requestCode == -1) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
