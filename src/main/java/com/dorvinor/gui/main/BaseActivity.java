package com.dorvinor.gui.main;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dorvinor.R;
import com.dorvinor.gui.menu.MenuFragment;
import com.dorvinor.utils.DialogForNot3Ddevices;
import com.dorvinor.utils.Utils;

/**
 * Host of the app's left menu. The menu is a MenuFragment in the container R.id.menu_frame_id,
 * laid over the left side of the content and hidden until toggle() or the action bar's home
 * button shows it.
 */
public class BaseActivity extends SherlockFragmentActivity {

	private static final int MENU_WIDTH_DP = 240;

	private View mMenuFrame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The grids call ImageLoader.getInstance() without setting it up.
		Utils.setupImageLoader(this);
		if (savedInstanceState == null) {
			DialogForNot3Ddevices.app_launched(this);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		FrameLayout root = new FrameLayout(this);
		getLayoutInflater().inflate(layoutResID, root);

		mMenuFrame = new FrameLayout(this);
		mMenuFrame.setId(R.id.menu_frame_id);
		mMenuFrame.setVisibility(View.GONE);
		int width = (int) (MENU_WIDTH_DP * getResources().getDisplayMetrics().density);
		root.addView(mMenuFrame, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		super.setContentView(root);

		if (getSupportFragmentManager().findFragmentById(R.id.menu_frame_id) == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame_id, new MenuFragment())
				.commit();
		}
	}

	/**
	 * Shows the left menu when it is hidden, hides it when it is shown.
	 */
	public void toggle() {
		mMenuFrame.setVisibility(mMenuFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/**
	 * With the sliding action bar enabled, the action bar's home button opens the menu.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
		getSupportActionBar().setHomeButtonEnabled(enabled);
	}

	/**
	 * Reloads the content. Does nothing here; subclasses with content override it.
	 */
	public void refresh() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh_button) {
			refresh();
		} else if (item.getItemId() == android.R.id.home) {
			toggle();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
