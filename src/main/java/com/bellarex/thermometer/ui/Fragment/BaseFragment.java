/*
 * Common parent for the app's fragments; it adds nothing beyond the support-library Fragment.
 */
package com.bellarex.thermometer.ui.Fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseFragment() {
        super();
    }
}
