/*
 * Drives the Settings screen reached from the left menu's last row. Rows are tapped or their
 * AlertDialog items picked, then the values stored in GlobalSettings and the row labels are
 * checked, often again after Back and reopening to show that they persist. The activity field is
 * replaced on each launch, so helpers always act on the latest MainActivity. Tests cover the
 * privacy, flip and parallax toggles, anaglyph type, cache clearing and size, 3D mode choice,
 * logout, language restart and the About version.
 */
package com.dorvinor.gui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.about.AboutActivity;
import com.dorvinor.gui.fullscreen.FullScreenImageCache;
import com.dorvinor.gui.fullscreen.FullScreenSurfaceView;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.server.ServerUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends AppTestCase {

	/**
	 * Set by launch; replaced on every relaunch, as the language test does after each restart.
	 */
	private MainActivity activity;
	/**
	 * Read after each action to check what the screen stored.
	 */
	private final GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(RuntimeEnvironment.getApplication());

	private void launch(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitUntil(() -> true);
	}

	/** Back (to Explore), then left menu → Settings, its last row. */
	private void reopenSettings() throws Exception {
		activity.onBackPressed();
		waitUntil(() -> true);
		openSettings();
	}

	/** Left menu → Settings, its last row. */
	private void openSettings() throws Exception {
		ListView menu = (ListView) activity.findViewById(R.id.left_menu_list);
		// Settings is found by count because the number of menu rows changes with the privacy
		// toggle (6 or 7).
		menu.performItemClick(null, menu.getCount() - 1, 0);
		// The privacy status view exists only once the Settings screen has been inflated.
		waitUntil(() -> activity.findViewById(R.id.setting_privacy_stat) != null);
	}

	private String label(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void pick(int row, int item) {
		activity.findViewById(row).performClick();
		// Taps the row, then clicks the item at that position in the latest AlertDialog's list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private void confirm(int row) throws Exception {
		activity.findViewById(row).performClick();
		// Accepts the confirmation with the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}

	@Test
	public void eachChoiceIsStoredAndShownAgain() throws Exception {
		// Signed in, so that the logout row shows; log out itself is the accounts tests' part.
		signIn("anna");
		launch(null);
		// A Popular thumbnail in Universal Image Loader's disc cache, a picture in the viewer's.
		final File thumb = ImageLoader.getInstance().getDiscCache().get(ServerUtils.getImageUrlFromId("103", ServerUtils.IMAGE_TYPE_THUMB, 0, 0));
		waitUntil(() -> thumb.exists());
		openSettings();
		// A second cache, in the imageCache folder and sized from the stored limit, gets an 8x8
		// bitmap for 103, so clearing can be checked to remove that folder too.
		FullScreenImageCache fullScreen = new FullScreenImageCache(activity, "imageCache", gs.getDiscCacheSizeByte());
		fullScreen.put("103", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

		ListView menu = (ListView) activity.findViewById(R.id.left_menu_list);
		// Each tap toggles privacy and the menu row count with it: 7, 6, then 7 after three taps,
		// which leaves privacy mode on.
		for (int rows : new int[] {7, 6, 7}) {
			activity.findViewById(R.id.setting_privacy_lay).performClick();
			assertEquals(rows, menu.getCount());
		}
		activity.findViewById(R.id.setting_flipped_mode_lay).performClick();
		activity.findViewById(R.id.setting_parallax_ctrl_lay).performClick();
		// Item 1 of the anaglyph list stores the color type.
		pick(R.id.setting_anaglyph_mode_lay, 1);
		assertEquals(GlobalSettings.ANAGLYPH_TYPE_COLOR, gs.getAnaglyphType());
		confirm(R.id.setting_clear_lay);
		assertEquals("The cache is cleared", ShadowToast.getTextOfLatestToast());
		assertFalse(thumb.exists());
		assertFalse(fullScreen.getCacheFolder().exists());
		// Logout is confirmed too; it clears the login, and the logout row is gone after
		// reopening.
		confirm(R.id.setting_logout_lay);
		assertFalse(gs.isLogin());

		reopenSettings();
		assertTrue(gs.getPrivacyMode() && gs.flippedTypeIsClick() && !gs.parallaxIsControl());
		assertEquals("All Side tap None Color", label(R.id.setting_privacy_stat) + " " + label(R.id.setting_flipped_mode_stat)
				+ " " + label(R.id.setting_parallax_ctrl_stat) + " " + label(R.id.setting_anaglyph_mode_stat));
		assertEquals(View.GONE, shown(R.id.setting_logout_lay));
	}

	@Test
	public void cacheSizeChoicesStoreBytesAndShowTheirLabel() throws Exception {
		launch(null);
		openSettings();
		assertEquals("50 MB", label(R.id.setting_disk_cache_stat));
		// Item i stores mb[i] megabytes in bytes, e.g. item 3: 250 * 1024 * 1024 = 262144000; the
		// last item, labelled Unlimited, stores 1024 MB, which still fits in an int.
		int[] mb = {10, 25, 50, 250, 1024};
		String[] labels = {"10 MB", "25 MB", "50 MB", "250 MB", "Unlimited"};
		for (int i = 0; i < mb.length; i++) {
			pick(R.id.setting_disk_cache_lay, i);
			assertEquals(mb[i] * 1024 * 1024, gs.getDiscCacheSizeByte());
			assertEquals(labels[i], label(R.id.setting_disk_cache_stat));
			// Back and reopen, to show that the label comes from the stored value.
			reopenSettings();
			assertEquals(labels[i], label(R.id.setting_disk_cache_stat));
		}
	}

	@Test
	public void nativeModeFallsBackToAnaglyphWithoutA3DScreen() throws Exception {
		launch(null);
		openSettings();
		assertEquals("Anaglyph", label(R.id.setting_3d_mode_stat));
		assertEquals(View.VISIBLE, shown(R.id.setting_anaglyph_mode_lay));

		// Item 4 stores parallel 2D, and the anaglyph row is hidden.
		pick(R.id.setting_3d_mode_lay, 4);
		assertEquals(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_PARALLEL, gs.get3DMode(0));
		assertEquals("Parallel", label(R.id.setting_3d_mode_stat));
		assertEquals(View.GONE, shown(R.id.setting_anaglyph_mode_lay));

		// Picking item 0 stores anaglyph and shows a toast, since this device has no native 3D
		// screen.
		pick(R.id.setting_3d_mode_lay, 0);
		assertEquals(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_ANAGLYPH, gs.get3DMode(0));
		assertEquals("Anaglyph", label(R.id.setting_3d_mode_stat));
		assertEquals("This device has no native 3D screen, so anaglyph is used", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, shown(R.id.setting_anaglyph_mode_lay));

		// Item 1 stores Google Cardboard, which hides the anaglyph row again.
		pick(R.id.setting_3d_mode_lay, 1);
		assertEquals(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D_GOOGLE_CARDBOARD, gs.get3DMode(0));
		assertEquals("Google Cardboard", label(R.id.setting_3d_mode_stat));
		assertEquals(View.GONE, shown(R.id.setting_anaglyph_mode_lay));
	}

	@Test
	public void languageChoiceRestartsMainActivityInThatLanguage() throws Exception {
		String[] explore = {"Explore", "Entdecken", "Explorar", "Explorer", "Обзор", "Odkrywaj"};
		String[] names = {"English", "Deutsch", "Español", "Français", "Русский", "Polski"};
		launch(null);
		// Items 1 to 5, then 0, so the last round goes back to English; each pick finishes the
		// activity and the test relaunches from the recorded intent.
		for (int item : new int[] {1, 2, 3, 4, 5, 0}) {
			openSettings();
			pick(R.id.settings_language_lay, item);
			assertTrue(activity.isFinishing());
			launch(shadowOf(activity).getNextStartedActivity());
			ListView menu = (ListView) activity.findViewById(R.id.left_menu_list);
			// Row 0's title is Explore in the chosen language, found by the item just picked.
			assertEquals(explore[item], ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.row_title)).getText());
			openSettings();
			assertEquals(names[item], label(R.id.setting_language_stat));
		}
	}

	@Test
	public void aboutShowsTheManifestVersion() throws Exception {
		launch(null);
		openSettings();
		// The About row starts AboutActivity, which is then built from the recorded intent.
		activity.findViewById(R.id.setting_about_lay).performClick();
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.about_lay_version)).getText().toString());
	}
}
