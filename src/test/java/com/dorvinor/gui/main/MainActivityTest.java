package com.dorvinor.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.grid.GridAdapter;
import com.dorvinor.gui.menu.MenuFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void launchShowsMenuAndPopularExploreUnpaid() throws Exception {
		GlobalSettings.getInstanceGlobalSettings(org.robolectric.RuntimeEnvironment.getApplication()).setBillingStatus(true);
		final MainActivity activity = launch();
		final GridView grid = (GridView) activity.findViewById(R.id.gridGalleryGridView);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame_id) instanceof MenuFragment);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());
		List<String> ids = new ArrayList<String>();
		for (Map<String, String> item : ((GridAdapter) grid.getAdapter()).getDataList()) {
			ids.add(item.get(GridAdapter.LIST_ID));
		}
		// The seed's public photos by likes, as the server orders Popular.
		assertEquals(Arrays.asList("103", "108", "101", "113", "105", "110", "109", "106", "102"), ids);
		// The billing stand-in's inventory holds no purchase.
		assertFalse(GlobalSettings.getInstanceGlobalSettings(activity).getBillingStatus());
	}

	@Test
	public void warningDialogOnFirstLaunchAndEverySixth() throws Exception {
		List<Integer> shown = new ArrayList<Integer>();
		for (int launch = 1; launch <= 7; launch++) {
			int before = ShadowDialog.getShownDialogs().size();
			launch();
			if (ShadowDialog.getShownDialogs().size() > before) {
				shown.add(launch);
			}
		}
		assertEquals(Arrays.asList(1, 7), shown);
	}

	@Test
	public void backReturnsToExploreThenTwiceBackLeaves() throws Exception {
		MainActivity activity = launch();
		activity.switchContent(MenuFragment.LEFT_MENU_ITEM_SETTINGS);
		waitUntil(() -> true);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());

		activity.onBackPressed();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
