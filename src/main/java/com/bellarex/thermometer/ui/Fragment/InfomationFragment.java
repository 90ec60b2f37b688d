/*
 * Information screen that applies the app font and shows the installed app's version name as
 * "Version <name>".
 */
package com.bellarex.thermometer.ui.Fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.Tool;

public class InfomationFragment extends BaseFragment implements
        OnCheckedChangeListener {
    TextView tvVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_info, container,
                false);
        Tool.changeFonts(contentView, getActivity());
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvVersion = (TextView) view.findViewById(R.id.tv_version);

        initialize(view);
    }

    private void initialize(View view) {
        // Runs once, when the view is created. For example, a version name of 2.1 is displayed as
        // "Version 2.1".
        tvVersion.setText(String.format("Version %s", getVersionName(getActivity())));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }


    /**
     * Looks up this package's PackageInfo and returns its versionName. A lookup that throws
     * NameNotFoundException falls back to "0.0".
     */
    public String getVersionName(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String s = null;
        try {
            // The package manager comes from ctx, but the package name comes from getActivity().
            // The fragment must be attached when this is called.
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            // String.valueOf on a null versionName yields the text "null" rather than a null
            // result.
            s = String.valueOf(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            s = "0.0";
        }
        return s;
    }
}
