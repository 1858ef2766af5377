/*
 * Hosts the about screen. It inflates the shared content frame, hides its profile and search
 * panes, and gives the action bar a custom background and an up arrow. It then places one about
 * fragment, looked up by tag, so a recreated activity reuses the existing fragment instead of
 * adding a second one.
 */
package com.dorvinor.gui.about;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dorvinor.R;
import com.dorvinor.gui.main.BaseFragment;

/**
 * Activity for contain about frag
 * 
 */
public class AboutActivity extends SherlockFragmentActivity {

    @ Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        // The shared layout also has profile and search panes, and only the content area is used
        // on this screen.
        findViewById(R.id.profile_frame).setVisibility(View.GONE);
        findViewById(R.id.search_frame).setVisibility(View.GONE);

        setTitle(getResources().getString(R.string.about_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Adjust action bar here.
        Drawable background = getResources().getDrawable(
                R.drawable.action_bar_bg);
        getSupportActionBar().setBackgroundDrawable(background);

        FragmentManager fm = getSupportFragmentManager();

        // Check does frag have been created?
        BaseFragment fr = (BaseFragment) fm
                .findFragmentByTag("about_frag");

        // A fragment found under "about_frag" survives from an earlier instance of this activity,
        // so it is attached again rather than replaced.
        if (fr == null) {
            // Create the fragment
            fr = BaseFragment.newAboutInstance();
            fm.beginTransaction()
                    .replace(R.id.content_fragment, fr,
                            "about_frag").commit();
        } else {
            fm.beginTransaction().attach(fr).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        // The up arrow enabled in onCreate simply finishes this screen instead of opening a parent
        // activity.
        case android.R.id.home:
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
