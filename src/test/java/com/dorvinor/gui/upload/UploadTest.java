/*
 * Robolectric tests of the stereo upload form. They cover opening it from the main menu or from a
 * shared file, the signed-out path, accepting only .jps and .mpo files, and a full upload. Helpers
 * write stereo files into a TemporaryFolder from generated JPEGs and hand them to the form as a
 * share intent or as a chooser result. The upload service is then run on the test thread with the
 * intent the form started. Each result is read back through ServerAPI streams, so the checks
 * depend on the server the app talks to storing the new photo.
 */
package com.dorvinor.gui.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.grid.GridAdapter;
import com.dorvinor.gui.login.LoginActivity;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.gui.profile.ProfileActivity;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner runs the activities on the JVM with shadows, which is what lets shadowOf,
 * ShadowDialog and ShadowToast read started intents, dialogs and toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestCase {

	/**
	 * Each test gets a fresh directory that is deleted afterwards, so repeated file names such as
	 * "pair.mpo" never meet an earlier test's file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set in setUp; used for string resources, the package manager, ServerAPI and the notification
	 * service.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		// NotificationUtils keeps its first context's manager; each test has a new application.
		Field instance = NotificationUtils.class.getDeclaredField("instance");
		// getDeclaredField also finds a non-public field, and setAccessible lets it be written
		// whatever its access.
		instance.setAccessible(true);
		// The first null is the target, which a static field ignores; the second clears the kept
		// instance, so the next use binds to the application fetched below.
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		signIn("anna");
	}

	/** A small JPEG, 64x48 per eye, each eye one colour side by side. */
	private static byte[] jpeg(Color... eyes) throws IOException {
		// Each eye is 64x48, so two colours give a 128x48 side-by-side image. An .mpo's two
		// one-colour images, joined side by side, give the same 128x48 that
		// mpoIsStoredAsSideBySidePair expects.
		BufferedImage img = new BufferedImage(64 * eyes.length, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < eyes.length; i++) {
			g.setColor(eyes[i]);
			// Eye i fills x from 64*i to 64*i+63, so with two eyes the centres are at x 32 and 96,
			// the pixels the mpo test samples.
			g.fillRect(64 * i, 0, 64, 48);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG is lossy, so colours come back near the chosen ones rather than exact; the mpo test
		// therefore checks ranges, not equality.
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** A .jps is one side-by-side JPEG; an .mpo is the left and the right JPEG one after the other. */
	private File stereoFile(String name) throws IOException {
		File file = new File(folder.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The check ignores case, so "pair.MPO" gets the two-image layout; any other name,
			// including one that is neither .jps nor .mpo, gets two JPEGs.
			if (name.toLowerCase().endsWith(".jps")) {
				out.write(jpeg(Color.RED, Color.BLUE));
			} else {
				out.write(jpeg(Color.RED));
				out.write(jpeg(Color.BLUE));
			}
		}
		return file;
	}

	private static Intent shared(File file) {
		return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	}

	private static void choose(UploadActivity form, IntentForResult chooser, File file) {
		shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private static String fileName(UploadActivity form) {
		// When no file is accepted, this label holds the photo_choose text, which the rejection
		// test checks.
		return ((TextView) form.findViewById(R.id.upload_file_name_stat)).getText().toString();
	}

	private static void waitForThumb(UploadActivity form) throws Exception {
		ImageView thumb = (ImageView) form.findViewById(R.id.upload_main_thumb);
		// A BitmapDrawable appears only once the chosen file has been decoded into the thumbnail.
		waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
	}

	/** Clicks upload and runs the service the form started; returns the new photo's id. */
	private String upload(UploadActivity form) {
		form.findViewById(R.id.upload_main_bt).performClick();
		// The form finishes as soon as upload is clicked, before any upload work runs.
		assertTrue(form.isFinishing());
		Intent intent = shadowOf(form).getNextStartedService();
		// onHandleIntent is called directly on the test thread, so the upload request is done when
		// it returns. The newest photo in my stream is then taken to be the new one.
		Robolectric.buildIntentService(UploadFileService.class, intent).create().get().onHandleIntent(intent);
		return newestOf(ServerUtils.getStreamUrlMyPhotos(app));
	}

	private String newestOf(String stream) {
		// Offset 0 and count 1 ask for the newest photo only; an empty stream makes index 0 throw.
		return ((ServerAPI.ServerDataImageInfo[]) ServerAPI.getInstance(app).downloadPicsStream(stream, 0, 1).asset)[0].id;
	}

	@Test
	public void menuButtonOpensFormAndSignedOutFormClosesWithoutLogin() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.left_menu_add_lay).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(UploadActivity.class.getName(), started.getComponent().getClassName());
		UploadActivity form = Robolectric.buildActivity(UploadActivity.class, started).setup().get();
		// With no file given, the form opens a chooser at once, and the chooser wraps a
		// GET_CONTENT intent in EXTRA_INTENT.
		Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// Signed out, the same start intent now leads to LoginActivity instead of the chooser.
		GlobalSettings.getInstanceGlobalSettings(app).setLoginNOT();
		form = Robolectric.buildActivity(UploadActivity.class, started).setup().get();
		IntentForResult login = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Cancelling the login makes the form show the must-be-logged toast and close.
		shadowOf(form).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertEquals(app.getString(R.string.upload_must_be_logged), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
	}

	@Test
	public void sharedStereoFileOpensForm() throws Exception {
		Intent send = shared(stereoFile("beach.jps"));
		// Resolving through the package manager shows that the manifest's filter accepts a shared
		// JPEG for this activity.
		assertEquals(UploadActivity.class.getName(),
				app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		UploadActivity form = Robolectric.buildActivity(UploadActivity.class, send).setup().get();
		assertEquals("beach.jps", fileName(form));
		waitForThumb(form);
		// A shared file replaces the chooser, so no activity is started.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void uploadFromFormShowsInMyPhotosAndAlbum() throws Exception {
		UploadActivity form = Robolectric.buildActivity(UploadActivity.class).setup().get();
		choose(form, shadowOf(form).getNextStartedActivityForResult(), stereoFile("lake.jps"));
		assertEquals("lake.jps", fileName(form));
		((EditText) form.findViewById(R.id.upload_title_body)).setText("Lake");
		((EditText) form.findViewById(R.id.upload_tags_body)).setText("lake,water");
		((EditText) form.findViewById(R.id.upload_descr_body)).setText("Calm morning");
		form.findViewById(R.id.upload_visibility_bt).performClick();
		// Item 1 of the visibility list is the choice stored as privacy 3, as the field check
		// below shows; it keeps the photo out of Latest uploads.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

		// The album: a new one made in the album list, then picked.
		form.findViewById(R.id.upload_album_bt).performClick();
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		ShowAlbumsActivity albums = Robolectric.buildActivity(ShowAlbumsActivity.class, pick.intent).setup().get();
		GridView grid = (GridView) albums.findViewById(R.id.gridGalleryGridView);
		// The album grid holds two entries before the new album and three after it.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		albums.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.add_new_album_button)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
		assertEquals(app.getString(R.string.create_album_input_name), ShadowToast.getTextOfLatestToast());
		albums.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.add_new_album_button)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Lakes");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> grid.getAdapter().getCount() == 3);
		// Position 0 must be the new album; the form's album label confirms it after the result is
		// passed back.
		grid.performItemClick(null, 0, 0);
		shadowOf(form).receiveResult(pick.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
		assertEquals("Lakes", ((TextView) form.findViewById(R.id.upload_album_stat)).getText().toString());

		String id = upload(form);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 is taken as the upload's notification; the ticker joins the file name with the
		// server's message.
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("lake.jps Your photo \"Lake\" is uploaded.", done.tickerText.toString());

		// The notification opens my profile, whose photos start with the new one.
		Intent profile = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		ProfileActivity me = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
		GridView photos = (GridView) me.findViewById(R.id.content_fragment).findViewById(R.id.gridGalleryGridView);
		waitUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() > 0);
		assertEquals(id, ((GridAdapter) photos.getAdapter()).getDataList().get(0).get(GridAdapter.LIST_ID));

		// Stored with the form's fields in the album, by link, so not in Latest uploads.
		String album = ((ServerAPI.ServerDataFullAlbumInfo[]) ServerAPI.getInstance(app)
				.downloadUserAlbumStream(ServerUtils.getAlbumsStreamUrlMy(app), 0, 1).asset)[0].id;
		ServerAPI.ServerDataImageInfo p = ((ServerAPI.ServerDataImageInfo[]) ServerAPI.getInstance(app)
				.downloadPicsStream(ServerUtils.getStreamUrlMyAlbum(app, album), 0, 5).asset)[0];
		// All fields are joined into one string, so a single failure shows every stored value at
		// once.
		assertEquals(id + "|Lake|lake,water|Calm morning|3", p.id + "|" + p.title + "|" + p.tags + "|" + p.description + "|" + p.privacy);
		assertFalse(id.equals(newestOf(ServerUtils.getStreamUrlForExplore(3, app))));
	}

	@Test
	public void onlyMpoAndJpsFilesAreTaken() throws Exception {
		UploadActivity form = Robolectric.buildActivity(UploadActivity.class).setup().get();
		IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
		// An upper-case extension is accepted too.
		choose(form, chooser, stereoFile("pair.MPO"));
		assertEquals("pair.MPO", fileName(form));
		waitForThumb(form);

		// newFile makes an empty .jpg; it is rejected by its extension with the choose_mpo_or_jps
		// toast.
		choose(form, chooser, folder.newFile("photo.jpg"));
		String rejected = app.getString(R.string.choose_mpo_or_jps);
		assertEquals(rejected, ShadowToast.getTextOfLatestToast());
		// A rejection resets both the label and the thumbnail, so the earlier .mpo no longer
		// counts as chosen.
		assertEquals(app.getString(R.string.photo_choose), fileName(form));
		assertFalse(((ImageView) form.findViewById(R.id.upload_main_thumb)).getDrawable() instanceof BitmapDrawable);
		// The toast is cleared so that the next check can only pass if the click shows it again.
		ShadowToast.reset();
		form.findViewById(R.id.upload_main_bt).performClick();
		assertEquals(rejected, ShadowToast.getTextOfLatestToast());
		// Upload with no accepted file starts no service.
		assertNull(shadowOf(form).getNextStartedService());

		ShadowToast.reset();
		// A shared .txt is rejected when the form opens, with the same toast and label.
		form = Robolectric.buildActivity(UploadActivity.class, shared(folder.newFile("notes.txt"))).setup().get();
		assertEquals(rejected, ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.photo_choose), fileName(form));
	}

	@Test
	public void mpoIsStoredAsSideBySidePair() throws Exception {
		UploadActivity form = Robolectric.buildActivity(UploadActivity.class, shared(stereoFile("pair.mpo"))).setup().get();
		String id = upload(form);
		// Public, the form's default: it heads Latest uploads.
		assertEquals(id, newestOf(ServerUtils.getStreamUrlForExplore(3, app)));
		BufferedImage pair = ImageIO.read(new URL(ServerUtils.getImageUrlFromId(id, ServerUtils.IMAGE_TYPE_FULL, 2000, 2000)));
		// 128x48 means the .mpo's two 64x48 images were stored side by side at full size.
		assertEquals(128 + "x" + 48, pair.getWidth() + "x" + pair.getHeight());
		Color left = new Color(pair.getRGB(32, 24)), right = new Color(pair.getRGB(96, 24));
		// Red above 200 and blue below 60 at the left centre, and the reverse at the right, allow
		// for JPEG drift while still telling the two eyes apart.
		assertTrue(left.getRed() > 200 && left.getBlue() < 60);
		assertTrue(right.getBlue() > 200 && right.getRed() < 60);
	}
}
