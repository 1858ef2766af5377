/*
 * Shows the sign-in form as a standalone screen. It reuses the shared content frame layout, hides
 * its profile and search panes, adds an up arrow and the action bar background, and places one
 * login fragment under the tag login_frag.
 */
package com.dorvinor.gui.login;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dorvinor.R;
import com.dorvinor.gui.main.BaseFragment;

public class LoginActivity extends SherlockFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.content_frame);
        
        findViewById(R.id.profile_frame).setVisibility(View.GONE);
        findViewById(R.id.search_frame).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable background = getResources().getDrawable(R.drawable.action_bar_bg);
        getSupportActionBar().setBackgroundDrawable(background);
        
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is created only when this lookup returns null.
        BaseFragment fr = (BaseFragment) fm.findFragmentByTag("login_frag");
        if (fr == null) {
            fr = BaseFragment.newSigninInstance();
            fm.beginTransaction().replace(R.id.content_fragment, fr, "login_frag").commit();
        } else {
            fm.beginTransaction().attach(fr).commit();
        }
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
