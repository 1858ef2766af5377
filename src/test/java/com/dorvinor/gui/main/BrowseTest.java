/*
 * Drives MainActivity under Robolectric through the left menu, the Categories spinner, the search
 * box and tabs, the follow feed, profile albums and incoming dorvinor.com view links, then checks
 * each screen by reading item ids out of its adapter. Helpers launch the activity, click menu rows
 * and wait until a container's fragment shows a grid or list with an exact number of items. Each
 * assertion therefore runs only after the asynchronous load it depends on has filled the adapter.
 * Several tests cut or restore the server connection between steps, so the order of calls inside
 * them matters.
 */
package com.dorvinor.gui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.global.CustomDialog;
import com.dorvinor.global.GalleryLoaderCreator;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.albums.ShowAlbumActivity;
import com.dorvinor.gui.fullscreen.FullScreenActivity;
import com.dorvinor.gui.profile.ProfileActivity;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Categories, search, the follow feed, albums and dorvinor.com links, from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestCase {

	// Left-menu rows while Specials is hidden.
	private static final int ROW_CATEGORIES = 1, ROW_FEED = 2, ROW_PROFILE = 3, ROW_SEARCH = 4;

	/**
	 * Runs the activity through setup(), so the returned MainActivity is already created, started
	 * and resumed; the intent, such as a view link, reaches it at creation.
	 */
	private static MainActivity launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * No row view is supplied and the row is passed as both position and id, so only the list's
	 * item click listener sees the click.
	 */
	private static void menu(MainActivity a, int row) {
		((ListView) a.findViewById(R.id.left_menu_list)).performItemClick(null, row, row);
	}

	/** The grid or list of the fragment in the container, once it holds count items. */
	private static AdapterView<?> shown(final FragmentActivity a, final int container, final int count) throws Exception {
		// One-element array, because the lambda can only capture effectively final locals; it
		// hands the found view back out.
		final AdapterView<?>[] view = new AdapterView<?>[1];
		waitUntil(() -> {
			Fragment f = a.getSupportFragmentManager().findFragmentById(container);
			View v = f == null ? null : f.getView();
			// Content fragments show either a grid or a list, so the grid id is tried first and
			// the list id is the fallback; a fragment with neither yields null and the wait goes
			// on.
			view[0] = v == null ? null : (AdapterView<?>) (v.findViewById(R.id.gridGalleryGridView) != null
					? v.findViewById(R.id.gridGalleryGridView) : v.findViewById(R.id.listGalleryListView));
			// The count must match exactly: waiting for 0 succeeds as soon as an empty adapter is
			// attached, as the empty feed test relies on.
			return view[0] != null && view[0].getAdapter() != null && view[0].getAdapter().getCount() == count;
		});
		// Holds the view from the last poll, the one that met the condition.
		return view[0];
	}

	/**
	 * Items are read as maps keyed by "id"; the cast is unchecked because getItem returns Object,
	 * and any other item type fails here with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private static List<String> ids(Adapter adapter) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((Map<String, String>) adapter.getItem(i)).get("id"));
		}
		return ids;
	}

	/**
	 * Waits for exactly count items before reading, so the ids never come from a half-filled
	 * adapter.
	 */
	private static List<String> ids(FragmentActivity a, int container, int count) throws Exception {
		return ids(shown(a, container, count).getAdapter());
	}

	/**
	 * Depth-first search for the first Spinner in child order, or null if none is found; callers
	 * start from the window's decor view, so any spinner in the window is found.
	 */
	private static Spinner spinner(View v) {
		if (v instanceof Spinner) {
			return (Spinner) v;
		}
		// The instanceof test in the loop condition stops leaf views before any cast to ViewGroup.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Spinner s = spinner(((ViewGroup) v).getChildAt(i));
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void categoriesFromTheServerEachWithItsGrid() throws Exception {
		MainActivity a = launch(null);
		menu(a, ROW_CATEGORIES);
		// Six navigation items mean the category names have come from the server; only then is the
		// spinner read.
		waitUntil(() -> a.getSupportActionBar().getNavigationItemCount() == 6);
		Spinner list = spinner(a.getWindow().getDecorView());
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(list.getAdapter().getItem(i));
		}
		assertEquals(Arrays.asList("Architecture", "Landscapes", "Macro", "Nature", "People", "Still life"), names);
		// With no selection made yet, the grid shows the first category, Architecture, with its
		// one photo.
		assertEquals(Arrays.asList("103"), ids(a, R.id.content_fragment, 1));

		// Position 2 is Macro in the list asserted above; its grid replaces the previous one in
		// the same container.
		list.setSelection(2);
		assertEquals(Arrays.asList("109", "105"), ids(a, R.id.content_fragment, 2));
	}

	@Test
	public void categoriesServerErrorShowsItsToastThenSearchOpens() throws Exception {
		MainActivity a = launch(null);
		// The launch's Explore grid is loaded first, so the stop below hits the categories request
		// and not the first load.
		shown(a, R.id.content_fragment, 9);
		server.stop();
		menu(a, ROW_CATEGORIES);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection error"));

		// With no content left, Search still opens on all photos.
		startServer();
		menu(a, ROW_SEARCH);
		shown(a, R.id.content_fragment, 9);
	}

	@Test
	public void searchTextInPhotosPeopleAndTags() throws Exception {
		MainActivity a = launch(null);
		menu(a, ROW_SEARCH);
		// Search opens on all nine photos before any text is entered.
		shown(a, R.id.content_fragment, 9);
		EditText text = (EditText) a.findViewById(R.id.search_body);

		// Setting the text alone sends nothing; the search button sends the box's text to the
		// photo search.
		text.setText("garden");
		a.findViewById(R.id.search_button).performClick();
		assertEquals(Arrays.asList("106"), ids(a, R.id.content_fragment, 1));
		// The tags tab runs the same text against tags, which gives two matches.
		a.findViewById(R.id.search_tags).performClick();
		assertEquals(Arrays.asList("106", "105"), ids(a, R.id.content_fragment, 2));
		// A tab searches for the text in the box: "be" is in ben's name and in Anna Berg.
		text.setText("be");
		a.findViewById(R.id.search_peoples).performClick();
		assertEquals(Arrays.asList("1", "2"), ids(a, R.id.content_fragment, 2));
	}

	@Test
	public void followFeedNewestFirstWithWorkingRowButtons() throws Exception {
		signIn("anna");
		MainActivity a = launch(null);
		menu(a, ROW_FEED);
		// The feed is a list, not a grid; the cast holds because shown fell back to the list id.
		ListView feed = (ListView) shown(a, R.id.content_fragment, 5);
		// Public photos of ben and carla, whom anna follows.
		assertEquals(Arrays.asList("110", "109", "108", "106", "105"), ids(feed.getAdapter()));

		// getView with a null convertView inflates a new row for position 0, with its buttons
		// wired like a row on screen.
		View row = feed.getAdapter().getView(0, null, feed);
		row.findViewById(R.id.feed_horis_like_button).performClick();
		// The like is answered asynchronously; the row's data map then has like set to "1" and the
		// likes count raised to "2".
		waitUntil(() -> "1".equals(((Map<?, ?>) feed.getAdapter().getItem(0)).get("like")));
		assertEquals("2", ((Map<?, ?>) feed.getAdapter().getItem(0)).get("likes"));

		// The avatar opens ProfileActivity for the photo's owner, id 3, which the link test
		// resolves as carla.
		row.findViewById(R.id.feed_horis_avatar).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("3", profile.getBundleExtra(ProfileActivity.PARAMS_BUNDLE_NAME).getString(ProfileActivity.EXTRA_PROFILE_ID));

		// The comment button opens the full-screen viewer with comments shown and the time-offset
		// loader type, the loader the feed pages with.
		row.findViewById(R.id.feed_horis_comm_button).performClick();
		Bundle fs = shadowOf(a).getNextStartedActivity().getBundleExtra(FullScreenActivity.PARAMS_BUNDLE_NAME);
		assertTrue(fs.getBoolean(FullScreenActivity.PARAMS_SHOW_COMMENTS));
		assertEquals(FullScreenActivity.GALLERY_LOADER_TYPE_TIME_OFFSET, fs.getInt(FullScreenActivity.PARAMS_GALLERY_LOADER_TYPE));
	}

	/** Taps the like button of the feed's row at pos. */
	private static void like(ListView feed, int pos) {
		// Each call inflates a new row view for pos and clicks its like button.
		feed.getAdapter().getView(pos, null, feed).findViewById(R.id.feed_horis_like_button).performClick();
	}

	private static boolean liked(GlobalSettings gs, String id) {
		// Reads the like flag from the server through ServerAPI and the stored uid and key, so the
		// check does not depend on how the row redraws.
		return ((ServerAPI.ServerDataPhotoStatusInfo) ServerAPI.getInstance(RuntimeEnvironment.getApplication())
				.getPhotoStatusInfo(gs.getUserUid(), gs.getUserKey(), id, false).asset).like;
	}

	/** Taps the like button of the feed's row at pos; the server's flag flips and the row reloads. */
	private static void likeFlips(final GlobalSettings gs, ListView feed, int pos) throws Exception {
		// The id is read before the tap, because the reload after a like can change what sits at
		// pos.
		final String id = ids(feed.getAdapter()).get(pos);
		final boolean before = liked(gs, id);
		like(feed, pos);
		// Waits on the server's flag, not on the row, since the row reloads.
		waitUntil(() -> liked(gs, id) != before);
		settle();
	}

	@Test
	public void feedLikesGoOnAfterTheListIsRefreshedOrClosedUnderThem() throws Exception {
		GlobalSettings gs = signIn("anna");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		menu(a, ROW_FEED);
		ListView feed = (ListView) shown(a, R.id.content_fragment, 5);
		settle();
		// The like is answered after a refresh has emptied the list.
		like(feed, 0);
		// Sleeps in 10 ms steps until the server has the like on photo 110 and backgroundDone
		// returns true.
		while (!liked(gs, "110") || !backgroundDone()) {
			Thread.sleep(10);
		}
		// Refresh comes from the menu item; the test then waits for all five rows again before
		// liking.
		shadowOf(a).clickMenuItem(R.id.refresh_button);
		shown(a, R.id.content_fragment, 5);
		settle();
		// After the reload, row 3 is photo 106 in the feed order 110, 109, 108, 106, 105.
		likeFlips(gs, feed, 3);

		// The like fails after a refresh has emptied the list.
		ServerSocket silent = silence();
		like(feed, 2);
		shadowOf(a).clickMenuItem(R.id.refresh_button);
		silent.close();
		settle();
		// proxyTo(server) comes before the second refresh, so that refresh loads the five photos
		// again.
		proxyTo(server);
		shadowOf(a).clickMenuItem(R.id.refresh_button);
		shown(a, R.id.content_fragment, 5);
		settle();
		likeFlips(gs, feed, 3);

		// The like's answer comes after the screen has closed.
		silent = silence();
		like(feed, 4);
		// The activity is paused, stopped and destroyed while the like on row 4 is unanswered; the
		// test passes if the later settle throws nothing.
		c.pause().stop().destroy();
		proxyTo(server);
		silent.close();
		settle();
	}

	@Test
	public void emptyFollowFeedShowsItsText() throws Exception {
		GlobalSettings gs = signIn("dev");
		// dev unfollows user 1 through ServerAPI before launch, so the feed has no photos.
		ServerAPI.getInstance(RuntimeEnvironment.getApplication()).setFollow(gs.getUserUid(), gs.getUserKey(), "1", false);
		MainActivity a = launch(null);
		menu(a, ROW_FEED);
		// An attached empty adapter is waited for first; the info text fills in after it, so it is
		// waited on too.
		shown(a, R.id.content_fragment, 0);
		TextView info = (TextView) a.findViewById(R.id.listGalleryInfoText);
		waitUntil(() -> info.getText().length() > 0);
		assertEquals("Your feed is empty!", info.getText().toString());
	}

	@Test
	public void feedTimeCursorMovesToTheLastPhotosTime() throws Exception {
		signIn("anna");
		settle();
		// The stream's URL carries the key, so it goes by HTTPS: plain HTTP leads nowhere here.
		ServerSocket nowhere = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(nowhere.getLocalPort()));
		final List<List<String>> pages = new ArrayList<List<String>>();
		// Page size 2 over the follow feed: five photos give pages of two, two and one, then empty
		// pages.
		GalleryLoaderCreator.GalleryLoader loader = GalleryLoaderCreator.getNewInstanceWithTimeOffset(
				ServerUtils.getStreamUrlMyFollowFeed(RuntimeEnvironment.getApplication()), 2,
				new GalleryLoaderCreator.GalleryLoader.GalleryLoaderListener() {
					public void onDownloadPageDone(List<Map<String, String>> page) {
						List<String> ids = new ArrayList<String>();
						for (Map<String, String> photo : page) {
							ids.add(photo.get("id"));
						}
						pages.add(ids);
					}

					public void onDownloadPageStart() {
					}

					public void onDownloadPageError(String message) {
						// Any load error fails the test from inside the loader's callback.
						throw new AssertionError(message);
					}
				}, RuntimeEnvironment.getApplication());
		// After the empty page the cursor stays, so the stream does not start over.
		for (int i = 1; i <= 5; i++) {
			final int n = i;
			loader.downloadNewPage();
			// Each page is asked for only after the previous one has arrived, so that page's time
			// cursor is set before the next request.
			waitUntil(() -> pages.size() == n);
		}
		// 110 and 109, then 108 and 106, then 105; the fourth and fifth calls come back empty
		// instead of starting again at 110.
		assertEquals(Arrays.asList(Arrays.asList("110", "109"), Arrays.asList("108", "106"), Arrays.asList("105"),
				Arrays.asList(), Arrays.asList()), pages);
		nowhere.close();
	}

	@Test
	public void profileAlbumOpensWithMyPrivatePhotosAndRefreshes() throws Exception {
		signIn("anna");
		MainActivity a = launch(null);
		menu(a, ROW_PROFILE);
		// The albums button exists only once the profile screen has been inflated.
		waitUntil(() -> a.findViewById(R.id.profile_albums_bt) != null);
		a.findViewById(R.id.profile_albums_bt).performClick();
		AdapterView<?> albums = shown(a, R.id.content_fragment, 2);
		assertEquals(Arrays.asList("12", "11"), ids(albums.getAdapter()));

		// Row 0 is album 12; Robolectric only records the started intent, so ShowAlbumActivity is
		// built from it by hand.
		albums.performItemClick(null, 0, 0);
		ShowAlbumActivity album = Robolectric.buildActivity(ShowAlbumActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		assertEquals("City lights by anna", album.getTitle().toString());
		// 104 is anna's private photo.
		AdapterView<?> photos = shown(album, R.id.album_Fragment, 2);
		assertEquals(Arrays.asList("104", "103"), ids(photos.getAdapter()));

		// Refresh empties the album's adapter at once (count 0), then the same two photos load
		// again.
		shadowOf(album).clickMenuItem(R.id.refresh_button);
		assertEquals(0, photos.getCount());
		assertEquals(Arrays.asList("104", "103"), ids(album, R.id.album_Fragment, 2));
	}

	/** The intent of the screen that MainActivity starts for a link. */
	private static Intent opened(String url) throws Exception {
		// Launches with an ACTION_VIEW intent for the link, then waits until the activity has
		// asked to start another screen.
		final MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		// getNextStartedActivity takes the recorded intent off the queue, unlike the peek used in
		// the wait.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void linksOpenThePhotoTheAlbumAndTheProfile() throws Exception {
		Intent photo = opened("http://dorvinor.com/image/107");
		assertEquals(FullScreenActivity.class.getName(), photo.getComponent().getClassName());
		// 107 is shared by link only.
		assertEquals("107", ((List<Map<String, String>>) photo.getBundleExtra(FullScreenActivity.PARAMS_BUNDLE_NAME)
				.getSerializable(FullScreenActivity.PARAMS_DATA_LIST)).get(0).get("id"));

		// Album 12 held 104 and 103 for anna; with no one signed in, only 103 is loaded.
		ShowAlbumActivity album = Robolectric.buildActivity(ShowAlbumActivity.class, opened("http://dorvinor.com/album/12"))
				.setup().get();
		// Signed out, only the album's public photo.
		assertEquals(Arrays.asList("103"), ids(album, R.id.album_Fragment, 1));

		// A bare nick after the host is a profile link; carla resolves to id 3.
		Intent profile = opened("http://dorvinor.com/carla");
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("3", profile.getBundleExtra(ProfileActivity.PARAMS_BUNDLE_NAME).getString(ProfileActivity.EXTRA_PROFILE_ID));
	}

	@Test
	public void aLinkLoadsOnceWhenTheAppIsLeftAndResumedWhileItLoads() throws Exception {
		settle();
		ServerSocket silent = silence();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://dorvinor.com/carla"))).setup();
		// The pause and resume come while the server is silent, so the first load is still pending
		// when the activity resumes.
		c.pause().resume();
		silent.close();
		settle();
		int loads = 0;
		// Counts progress dialogs shown during the whole test; exactly one means the resume did
		// not start a second load.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			loads += d instanceof ProgressDialog ? 1 : 0;
		}
		assertEquals(1, loads);
	}

	@Test
	public void unknownPhotoOrNickShowsTheServersErrorInTheDialog() throws Exception {
		// Each case pairs a link with the server's error text that the dialog must show.
		String[][] cases = { { "http://dorvinor.com/image/999", "There is no such photo." },
				{ "http://dorvinor.com/nobody", "There is no such user." } };
		for (String[] link : cases) {
			MainActivity a = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
			// Only a showing CustomDialog ends the wait; any other latest dialog does not.
			waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
			TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_main_text);
			assertEquals(link[1], text.getText().toString());
			// No screen is started for an unknown photo or nick.
			assertNull(shadowOf(a).peekNextStartedActivity());
			// Dismissed so that in the next case isShowing is true only for the new dialog.
			ShadowDialog.getLatestDialog().dismiss();
		}
	}
}
