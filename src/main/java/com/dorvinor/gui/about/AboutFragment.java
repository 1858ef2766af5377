/*
 * Shows the about layout and fills its version line with the label string followed by the
 * installed package's version name, leaving the line blank if that lookup fails.
 */
package com.dorvinor.gui.about;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvinor.R;
import com.dorvinor.gui.main.BaseFragment;

/**
 * Show information about Dorvinor
 */
public class AboutFragment extends BaseFragment {
	
    @ Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.about_lay, null);
        
        TextView versionTv = (TextView) v.findViewById(R.id.about_lay_version);
        
        // Any exception thrown while reading the package info ends with an empty version text
        // rather than a crash.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            
            // Set app version
            versionTv.setText(getResources().getString(R.string.about_version)
                    + pInfo.versionName);
        } catch (Exception e) {
            // In the case of error set empty string
            versionTv.setText("");
        }
        
        return v;
    }
}
