package com.dorvinor.gui.commercial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.widget.GridView;
import android.widget.ListView;

import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.fullscreen.FullScreenActivity;
import com.dorvinor.gui.grid.GridAdapter;
import com.dorvinor.gui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpecialsTest extends AppTestCase {

	private final GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(RuntimeEnvironment.getApplication());
	private MainActivity activity;
	private GridView grid;

	/**
	 * With adult content on, launches MainActivity (the billing stand-in's inventory answers
	 * unpaid), sets the billing status to paid when asked, then opens Specials, the left menu's
	 * fourth row, and waits for its grid.
	 */
	private void openSpecials(boolean paid) throws Exception {
		gs.setPrivacyMode(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> true);
		if (paid) {
			gs.setBillingStatus(true);
		}
		((ListView) activity.findViewById(R.id.left_menu_list)).performItemClick(null, 3, 0);
		waitUntil(() -> activity.findViewById(R.id.gridGalleryGridView) != null);
		grid = (GridView) activity.findViewById(R.id.gridGalleryGridView);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// The server's paid stream, whose token it checked: the seed's adult photos, newest first.
		GridAdapter adapter = (GridAdapter) grid.getAdapter();
		assertEquals("112 111", adapter.getDataList().get(0).get(GridAdapter.LIST_ID) + " "
				+ adapter.getDataList().get(1).get(GridAdapter.LIST_ID));
	}

	@Test
	public void unpaidShowsBuyWindowAndBuyingIsRefused() throws Exception {
		openSpecials(false);
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad instanceof AdWindow && ad.isShowing());

		// Buy: openMarketWindow holds the orientation while the purchase flow runs, and frees it
		// when the billing stand-in answers with its failure.
		ad.findViewById(R.id.custom_dialog_positive_bt).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		waitUntil(() -> true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		assertFalse(ad.isShowing());
		assertFalse(gs.getBillingStatus());

		grid.performItemClick(null, 0, 0);
		Dialog again = ShadowDialog.getLatestDialog();
		assertNotSame(ad, again);
		assertTrue(again instanceof AdWindow && again.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void paidStatusOpensTheTappedPhoto() throws Exception {
		openSpecials(true);
		assertFalse(ShadowDialog.getLatestDialog() instanceof AdWindow);

		grid.performItemClick(null, 1, 0);
		assertEquals(FullScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
