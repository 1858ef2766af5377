/*
 * Exercises the profile screens with anna signed in: her own header, counts and sub-screens
 * (albums, followers, following, favorites, full info), and another user's profile with follow,
 * unfollow and refresh. Sub-screens reuse the content grid, so helpers read its ids and wait until
 * they equal an exact ordered list. One test leaves the profile while the server is silent and
 * only checks that nothing throws.
 */
package com.dorvinor.gui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.server.ServerAPI;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestCase {

	/** Signs anna in, starts the app and opens the menu's Profile row (row 3 while Specials is hidden). */
	private static MainActivity annasProfile() throws Exception {
		signIn("anna");
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) a.findViewById(R.id.left_menu_list)).performItemClick(null, 3, 0);
		// The name text is filled only after the profile info has loaded.
		waitUntil(() -> text(a, R.id.profile_name).length() > 0);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> ids(Activity a) {
		// The grid may have no adapter yet; the ids list is then empty instead of the read
		// throwing.
		ListAdapter grid = ((GridView) a.findViewById(R.id.gridGalleryGridView)).getAdapter();
		List<String> ids = new ArrayList<String>();
		for (int i = 0; grid != null && i < grid.getCount(); i++) {
			ids.add(((Map<String, String>) grid.getItem(i)).get("id"));
		}
		return ids;
	}

	/** Waits until the content grid holds these ids, in this order. */
	private static void shows(final Activity a, String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		// If the wait fails with an AssertionError, assertEquals fails again in its place, so the
		// message shows the expected and actual id lists.
		try {
			waitUntil(() -> ids(a).equals(want));
		} catch (AssertionError e) {
			assertEquals(want, ids(a));
		}
	}

	/** Clicks a header button; its sub-screen's grid then holds these ids. */
	private static void open(Activity a, int button, String... expected) throws Exception {
		// The sub-screen loads asynchronously, so its grid is waited on before any check.
		a.findViewById(button).performClick();
		waitUntil(() -> true);
		shows(a, expected);
	}

	@Test
	public void leavingTheProfileBeforeItsInfoFailsKeepsTheAppRunning() throws Exception {
		signIn("anna");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		// The profile is opened while the server is silent and row 0 is clicked before its info
		// can come back; closing the socket afterwards lets the request end against a screen
		// already left.
		ServerSocket silent = silence();
		ListView menu = (ListView) a.findViewById(R.id.left_menu_list);
		menu.performItemClick(null, 3, 0);
		waitUntil(() -> true);
		menu.performItemClick(null, 0, 0);
		waitUntil(() -> true);
		silent.close();
		settle();
	}

	@Test
	public void myProfileHeaderAndSubScreens() throws Exception {
		final MainActivity a = annasProfile();
		assertEquals("Anna Berg", text(a, R.id.profile_name));
		assertEquals("3", text(a, R.id.profile_followers_num));
		assertEquals("2", text(a, R.id.profile_following_num));
		// Loading her own profile also stores her verified status in GlobalSettings.
		assertTrue(GlobalSettings.getInstanceGlobalSettings(a).getUserVerifyStatus());

		// Mine: the private photo 104 too.
		shows(a, "104", "103", "102", "101");
		open(a, R.id.profile_albums_bt, "12", "11");
		open(a, R.id.profile_followers_bt, "4", "3", "2");
		open(a, R.id.profile_following_bt, "3", "2");
		open(a, R.id.profile_favorites_bt, "113", "109", "108", "105", "103");
		// The avatar opens the full info view, whose username shows once loaded.
		a.findViewById(R.id.profile_avatar).performClick();
		waitUntil(() -> a.findViewById(R.id.user_full_info_username) != null
				&& text(a, R.id.user_full_info_username).equals("anna"));
		assertEquals("3", text(a, R.id.user_full_info_followers_counter));
		assertEquals("PRO", text(a, R.id.user_full_info_account_type));
	}

	@Test
	public void otherUsersProfileFollowUnfollowAndRefresh() throws Exception {
		MainActivity main = annasProfile();
		open(main, R.id.profile_following_bt, "3", "2");
		((GridView) main.findViewById(R.id.gridGalleryGridView)).performItemClick(null, 1, 0);
		final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		waitUntil(() -> text(a, R.id.profile_name).equals("Ben Ortiz"));
		assertEquals("2", text(a, R.id.profile_followers_num));
		assertEquals("Unfollow", text(a, R.id.profile_foll_status));
		// Another user's profile hides the favorites button.
		assertFalse(a.findViewById(R.id.profile_favorites_bt).isShown());
		// Open streams: not the photo 107 shared by link.
		shows(a, "106", "105");
		open(a, R.id.profile_albums_bt, "13");
		open(a, R.id.profile_followers_bt, "3", "1");

		// The follow button toggles: anna leaves ben's followers (2 to 1) and then joins again
		// (back to 2); the followers grid opened last follows each change.
		a.findViewById(R.id.profile_foll_bt).performClick();
		waitUntil(() -> text(a, R.id.profile_followers_num).equals("1") && text(a, R.id.profile_foll_status).equals("Follow"));
		shows(a, "3");
		a.findViewById(R.id.profile_foll_bt).performClick();
		waitUntil(() -> text(a, R.id.profile_followers_num).equals("2") && text(a, R.id.profile_foll_status).equals("Unfollow"));
		shows(a, "1", "3");

		// dev follows ben meanwhile; menu main's refresh shows it, as ActionBarSherlock hands the item over.
		ServerAPI.ServerSignInInfo dev = account("dev");
		ServerAPI.getInstance(a).setFollow(dev.uid, dev.key, "2", true);
		// A RoboMenuItem with the refresh id, wrapped in MenuItemWrapper, goes straight to
		// onOptionsItemSelected.
		a.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.refresh_button)));
		waitUntil(() -> text(a, R.id.profile_followers_num).equals("3"));
		// dev, user 4, now heads ben's followers.
		shows(a, "4", "1", "3");
		a.findViewById(R.id.profile_avatar).performClick();
		waitUntil(() -> a.findViewById(R.id.user_full_info_username) != null
				&& text(a, R.id.user_full_info_username).equals("ben"));
	}
}
