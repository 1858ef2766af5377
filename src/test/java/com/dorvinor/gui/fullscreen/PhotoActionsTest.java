/*
 * Robolectric tests that drive the full-screen photo viewer as a user would, starting from a tap
 * on Explore's Popular grid. open() builds MainActivity, waits for the grid to fill, taps a
 * position, builds FullScreenActivity from the intent the tap started, runs the surface callbacks
 * and opens the sliding drawer. Each test then taps buttons or tabs and checks toasts, started
 * intents, comment list contents, a file written to storage, or the stub server's recorded
 * reports, which are read through reflection. The viewer's controller is kept in a field so a test
 * can pause and resume the same screen after signing in.
 */
package com.dorvinor.gui.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.gui.abuse.AbuseActivity;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.server.ServerAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A photo's info and comments tabs, like, share, save and report abuse. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActionsTest extends AppTestCase {

	/**
	 * Set by open() and null before it runs; only the like test uses it, to put the viewer through
	 * pause and resume.
	 */
	private ActivityController<FullScreenActivity> viewer;

	/** A field of the stub server's store, which keeps what the app sent. */
	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class and not its superclasses, so a
		// field declared higher up throws NoSuchFieldException; setAccessible lets private fields
		// be read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps the photo at this place of Explore's Popular grid, then opens the viewer's drawer. */
	private FullScreenActivity open(int position) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.gridGalleryGridView);
		// The tap waits until the grid has an adapter holding at least one item, so the clicked
		// position exists.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// No item view is passed, and the id is set equal to the position; the viewer is then
		// built from the intent MainActivity started.
		grid.performItemClick(null, position, position);
		viewer = Robolectric.buildActivity(FullScreenActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		FullScreenActivity fs = viewer.get();
		// The host's part: SDK 35 under Robolectric creates no surface, so its callback is run here.
		SurfaceView view = (SurfaceView) ((ViewGroup) ((ViewGroup) fs.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Every registered callback gets surfaceCreated with the view's own holder, so setup tied
		// to surface creation happens before the drawer is used.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(view.getHolder());
		}
		View handle = fs.findViewById(R.id.fullscreen_handle);
		handle.performClick();
		// Advancing the main looper's clock by one second lets delayed work, such as the drawer's
		// open animation, finish before isOpened is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(((SlidingDrawer) handle.getParent()).isOpened());
		return fs;
	}

	/** The user taps the drawer's second tab, Info. */
	private static void showInfoTab(FullScreenActivity fs) throws Exception {
		((ViewGroup) ((ViewGroup) fs.findViewById(R.id.sliding_pager_indicator)).getChildAt(0)).getChildAt(1).performClick();
		// The condition is true at once, so any effect here comes only from what waitUntil does
		// before its first check.
		waitUntil(() -> true);
		// Index 1 is the pager's second page, matching the second child of the indicator's strip.
		assertEquals(1, ((ViewPager) fs.findViewById(R.id.sliding_pager)).getCurrentItem());
	}

	private static String text(Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void infoTabShowsDetailsAndAbuseNeedsSignIn() throws Exception {
		// Grid position 3 is the photo whose details follow; it starts with 2 likes, as the like
		// test shows.
		FullScreenActivity fs = open(3);
		showInfoTab(fs);
		assertEquals("Dunes under a hot sun.", text(fs, R.id.im_info_about));
		assertEquals("desert, dunes", text(fs, R.id.im_info_tags));
		assertEquals("Landscapes", text(fs, R.id.im_info_category));
		assertEquals("None", text(fs, R.id.im_info_awards));
		assertEquals("120", text(fs, R.id.im_info_views));

		// The user is signed out here, so the tap gives a toast and starts no abuse screen.
		fs.findViewById(R.id.im_info_abuse).performClick();
		assertEquals("Sign in to report abuse", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(fs).getNextStartedActivity());
	}

	@Test
	public void shareSendsThePhotosLink() throws Exception {
		// Position 0 is photo 103, as the shared link's last part and the comment tests' photo id
		// show.
		FullScreenActivity fs = open(0);
		fs.findViewById(R.id.fullscreen_share_bt).performClick();
		Intent chooser = shadowOf(fs).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real ACTION_SEND intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://photoshare.example/image/103", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void likeNeedsSignInThenLikesAndUnlikes() throws Exception {
		final FullScreenActivity fs = open(3);
		View like = fs.findViewById(R.id.fullscreen_like_bt);
		final TextView likes = (TextView) fs.findViewById(R.id.image_info_likes);
		ImageView icon = (ImageView) fs.findViewById(R.id.fullscreen_like_icon);
		like.performClick();
		assertEquals("Sign in to like photos", ShadowToast.getTextOfLatestToast());
		// The refused like leaves the count at 2.
		assertEquals("2", likes.getText().toString());

		// Signed in elsewhere, the user comes back to the viewer.
		signIn("carla");
		// Pausing and resuming puts the viewer through its resume step after the sign-in, as when
		// the user returns from another screen.
		viewer.pause().resume();
		like.performClick();
		// The first tap likes: 2 becomes 3 and the icon switches to like_hover.
		waitUntil(() -> likes.getText().toString().equals("3"));
		assertEquals(R.drawable.like_hover, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// A second tap undoes it: 3 goes back to 2 and the icon returns to like_normal.
		like.performClick();
		waitUntil(() -> likes.getText().toString().equals("2"));
		assertEquals(R.drawable.like_normal, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void likeTappedBeforeAnyPhotoShowsIsIgnored() throws Exception {
		signIn("carla");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.gridGalleryGridView);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		grid.performItemClick(null, 3, 3);
		// Pending requests from the grid are allowed to finish before answers are held back.
		settle();
		// While this socket is held, the viewer's requests get no answer, so no photo has shown
		// when like is tapped; it is closed afterwards and the late answers are let through.
		ServerSocket silent = silence();
		FullScreenActivity fs = Robolectric.buildActivity(FullScreenActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		fs.findViewById(R.id.fullscreen_like_bt).performClick();
		silent.close();
		// There are no asserts; the test passes as long as the early tap and the late answers
		// raise no exception.
		settle();
	}

	@Test
	public void commentsTabReadsPagesSignedOut() throws Exception {
		ServerAPI.ServerSignInInfo ben = account("ben");
		// Photo 103 already has 2 comments, so adding Comment 1 to Comment 11 makes 13 in all.
		for (int i = 1; i <= 11; i++) {
			ServerAPI.getInstance(RuntimeEnvironment.getApplication()).sendComment(ben.uid, ben.key, "103", "Comment " + i);
		}
		FullScreenActivity fs = open(0);
		// Signed out, the sign-in prompt shows and the own-comment row is INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, fs.findViewById(R.id.comm_login_lay).getVisibility());
		assertEquals(View.INVISIBLE, fs.findViewById(R.id.comm_my_comment_lay).getVisibility());
		final ListView list = (ListView) fs.findViewById(R.id.comm_listview);
		// The first page brings at least 10 of the 13 comments.
		waitUntil(() -> list.getAdapter().getCount() >= 10);
		// Scrolling to the end loads the next page.
		list.setSelection(9);
		// After the second page loads, item 0 is the oldest existing comment and item 12 is the
		// last one added.
		waitUntil(() -> list.getAdapter().getCount() == 13);
		assertEquals("Great depth on the towers!", ((Map<?, ?>) list.getAdapter().getItem(0)).get("comm_body"));
		assertEquals("Comment 11", ((Map<?, ?>) list.getAdapter().getItem(12)).get("comm_body"));
	}

	@Test
	public void signedInPostsACommentOfThreeOrMoreCharacters() throws Exception {
		signIn("ben");
		FullScreenActivity fs = open(0);
		final ListView list = (ListView) fs.findViewById(R.id.comm_listview);
		EditText comment = (EditText) fs.findViewById(R.id.comm_my_comm_text);
		View send = fs.findViewById(R.id.comm_send_bt);
		// Photo 103 starts with its 2 existing comments, so the new comment lands at index 2.
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.GONE, fs.findViewById(R.id.comm_login_lay).getVisibility());

		// Length checks step by step: empty is refused, "ab" with 2 characters is refused, and
		// "Wow" with 3 is accepted.
		send.performClick();
		assertEquals("Write a comment first", ShadowToast.getTextOfLatestToast());
		comment.setText("ab");
		send.performClick();
		assertEquals("A comment needs at least 3 characters", ShadowToast.getTextOfLatestToast());
		comment.setText("Wow");
		send.performClick();
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("Wow", ((Map<?, ?>) list.getAdapter().getItem(2)).get("comm_body"));
		assertEquals("ben", ((Map<?, ?>) list.getAdapter().getItem(2)).get("u_name"));
		// After a successful send the input box is emptied and the header count rises to 3.
		assertEquals("", comment.getText().toString());
		waitUntil(() -> text(fs, R.id.image_info_comm_num).equals("3 comments"));
	}

	@Test
	public void saveWritesTheWatermarkedPairUnderTheNextFreeNumber() throws Exception {
		// Saving needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Dorvinor");
		dir.mkdirs();
		// The highest number among the existing files is 41, so the next file is image00042.jps,
		// padded to five digits; imageX.jps has no number and does not count.
		for (String name : new String[] { "image00007.jps", "image00041.jps", "imageX.jps" }) {
			new File(dir, name).createNewFile();
		}
		FullScreenActivity fs = open(0);
		showInfoTab(fs);
		fs.findViewById(R.id.im_info_download).performClick();
		File saved = new File(dir, "image00042.jps");
		waitUntil(() -> ("Photo saved: " + saved.getCanonicalPath()).equals(ShadowToast.getTextOfLatestToast()));
		java.awt.image.BufferedImage image = ImageIO.read(saved);
		// The saved image holds two screen-sized frames side by side: twice the display width and
		// one display height.
		assertEquals(2 * fs.getResources().getDisplayMetrics().widthPixels, image.getWidth());
		assertEquals(fs.getResources().getDisplayMetrics().heightPixels, image.getHeight());
	}

	@Test
	public void abuseReportWithReasonAndAtMost1000Characters() throws Exception {
		signIn("dev");
		FullScreenActivity fs = open(0);
		showInfoTab(fs);
		fs.findViewById(R.id.im_info_abuse).performClick();
		AbuseActivity abuse = Robolectric.buildActivity(AbuseActivity.class, shadowOf(fs).getNextStartedActivity()).setup().get();
		abuse.findViewById(R.id.abuse_Reson_Button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
		assertEquals("Copyright infringement", text(abuse, R.id.abuse_Reson));
		// This list is read again after the report is sent, to check that exactly one report
		// arrived.
		List<?> reports = (List<?>) field(field(server, "store"), "reports");

		EditText body = (EditText) abuse.findViewById(R.id.abuse_Text);
		// A new char array is all NUL characters, so replacing them gives 1001 x's, one over the
		// limit, and the activity stays open.
		body.setText(new String(new char[1001]).replace('\0', 'x'));
		abuse.findViewById(R.id.abuse_Button).performClick();
		assertEquals("Please shorten!", ShadowToast.getTextOfLatestToast());
		assertFalse(abuse.isFinishing());

		// Exactly 1000 characters is accepted, and the screen finishes at once, before the server
		// has answered.
		body.setText(new String(new char[1000]).replace('\0', 'x'));
		abuse.findViewById(R.id.abuse_Button).performClick();
		assertTrue(abuse.isFinishing());
		waitUntil(() -> "Report sent. Thank you!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, reports.size());
		Object report = reports.get(0);
		assertEquals("103", field(report, "photo"));
		// The report names photo 103 and user 4, the uid of the signed-in account dev.
		assertEquals("4", field(report, "user"));
		assertEquals(4, field(report, "type"));
		assertEquals(1000, ((String) field(report, "body")).length());
	}
}
