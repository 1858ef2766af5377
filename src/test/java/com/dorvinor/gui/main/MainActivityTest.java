/*
 * Checks MainActivity's launch and Explore streams: the menu fragment, list navigation, the
 * Popular order, paging and refresh of Latest uploads, the warning dialog over repeated launches,
 * and the Back sequence. A stream's fragment is found by its tag, the stream name plus
 * MAIN_ACTIVITY_FRAGMENT_TAG, and ids are read from GridAdapter's data list.
 */
package com.dorvinor.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestCase {

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void launchShowsMenuAndPopularExploreUnpaid() throws Exception {
		// Billing status is set true before launch; the last assertion finds it false, so
		// launching rechecks billing and stores the result.
		GlobalSettings.getInstanceGlobalSettings(org.robolectric.RuntimeEnvironment.getApplication()).setBillingStatus(true);
		final MainActivity activity = launch();
		final GridView grid = (GridView) activity.findViewById(R.id.gridGalleryGridView);
		// Waits for the first page of Popular, the stream shown on launch.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame_id) instanceof MenuFragment);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());
		// The seed's public photos by likes, as the server orders Popular.
		assertEquals(Arrays.asList("103", "108", "101", "113", "105", "110", "109", "106", "102"), ids(grid));
		// The billing stand-in's inventory holds no purchase.
		assertFalse(GlobalSettings.getInstanceGlobalSettings(activity).getBillingStatus());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void exploreStreamsNextPageOnScrollAndRefresh() throws Exception {
		// 62 more public photos make Latest uploads 71 long: a page of 70, then one.
		for (int i = 0; i < 62; i++) {
			upload(16, 8);
		}
		MainActivity activity = launch();
		// Navigation item 2 is Staff picks, 1 Featured and 3 Latest uploads, as the fragment tags
		// below show.
		activity.getSupportActionBar().setSelectedNavigationItem(2);
		final GridView grid = shownGrid(activity, "Staff picks", 3);
		assertEquals(Arrays.asList("106", "103", "102"), ids(grid));
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		assertEquals(Arrays.asList("108", "103", "101"), ids(shownGrid(activity, "Featured", 3)));

		activity.getSupportActionBar().setSelectedNavigationItem(3);
		final GridView latest = shownGrid(activity, "Latest uploads", 70);
		// Selecting index 69, the last item of the first page, starts the load of the next page.
		latest.setSelection(69);
		waitUntil(() -> latest.getAdapter().getCount() == 71);
		// The 71st item, at index 70, is photo 101.
		assertEquals("101", ids(latest).get(70));

		shadowOf(activity).clickMenuItem(R.id.refresh_button);
		// Refresh empties the adapter at once, before the reload brings back a first page of 70.
		assertEquals(0, latest.getAdapter().getCount());
		waitUntil(() -> latest.getAdapter().getCount() == 70);
	}

	private static GridView shownGrid(final MainActivity activity, String stream, final int count) throws Exception {
		// The grid is looked up again on each poll and once more afterwards, through the stream's
		// fragment tag.
		waitUntil(() -> {
			GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentByTag(
					stream + MainActivity.MAIN_ACTIVITY_FRAGMENT_TAG).getView().findViewById(R.id.gridGalleryGridView);
			return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
		});
		return (GridView) activity.getSupportFragmentManager().findFragmentByTag(
				stream + MainActivity.MAIN_ACTIVITY_FRAGMENT_TAG).getView().findViewById(R.id.gridGalleryGridView);
	}

	private static List<String> ids(GridView grid) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, String> item : ((GridAdapter) grid.getAdapter()).getDataList()) {
			ids.add(item.get(GridAdapter.LIST_ID));
		}
		return ids;
	}

	@Test
	public void warningDialogOnFirstLaunchAndEverySixth() throws Exception {
		List<Integer> shown = new ArrayList<Integer>();
		// Seven fresh launches; a rise in the shown dialog count marks a launch that showed the
		// warning, which comes on launches 1 and 7 only.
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
		// Opening Settings directly puts the action bar in standard navigation, with no stream
		// list.
		activity.switchContent(MenuFragment.LEFT_MENU_ITEM_SETTINGS);
		waitUntil(() -> true);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getSupportActionBar().getNavigationMode());

		activity.onBackPressed();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, activity.getSupportActionBar().getNavigationMode());
		assertFalse(activity.isFinishing());
		// Back from Settings returns to Explore; from there the first Back keeps the activity and
		// the second finishes it.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
