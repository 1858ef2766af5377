/*
 * Robolectric tests of sign-in, sign-up and sign-out, reached through the main menu's Profile and
 * Settings rows or through the LoginActivity that UploadActivity starts. Helpers open a menu row,
 * fill the sign-up fields and submit the form, waiting for the toast that ends it. After each
 * action, tests read GlobalSettings for the stored uid, key, sign-in and verify state. Some tests
 * hold back the server's answers with silence() to check the screen while a request is in flight,
 * then release them.
 */
package com.dorvinor.gui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.gui.upload.UploadActivity;
import com.dorvinor.server.ServerAPI;

import java.net.ServerSocket;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase {

	// Rows of the left menu while Specials is hidden.
	private static final int ROW_PROFILE = 3, ROW_SETTINGS = 5;

	/**
	 * The app-wide settings object where the signed-in uid, key and verify status are stored.
	 */
	private static GlobalSettings gs() {
		return GlobalSettings.getInstanceGlobalSettings(RuntimeEnvironment.getApplication());
	}

	/**
	 * The row is clicked with no view and id 0; the row numbers above assume the Specials row is
	 * hidden.
	 */
	private static MainActivity openMenuRow(int row) throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ListView) a.findViewById(R.id.left_menu_list)).performItemClick(null, row, 0);
		waitUntil(() -> true);
		return a;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the sign-up form and fills it in. */
	private static void fillSignUp(Activity a, String name, String mail) {
		a.findViewById(R.id.login_reg).performClick();
		type(a, R.id.registration_name, name);
		type(a, R.id.registration_mail, mail);
		type(a, R.id.registration_fullname, "Eva Lind");
		type(a, R.id.registration_pass, "pw");
	}

	/** Submits the sign-up form and waits until its request and any sign-in after it are done. */
	private static void signUp(Activity a, String name, String mail) throws Exception {
		fillSignUp(a, name, mail);
		// Clearing old toasts makes the wait below end on a toast from this submit, not an earlier
		// one.
		ShadowToast.reset();
		a.findViewById(R.id.registration_ok).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void signUpInProfileScreenSignsInAndNewAccountIsUnverified() throws Exception {
		final MainActivity a = openMenuRow(ROW_PROFILE);
		signUp(a, "eva", "eva@mail.example");

		assertEquals("You are signed in", ShadowToast.getTextOfLatestToast());
		// The stub server gives the first new account uid 1001.
		assertEquals("1001", gs().getUserUid());
		assertFalse(gs().getUserKey().isEmpty());
		waitUntil(() -> a.findViewById(R.id.profile_name) != null && text(a, R.id.profile_name).equals("Eva Lind"));
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_main_text) != null);
		// The notice gives the server's expiry date and the account's mail.
		ServerAPI.VerifyInfo verify = (ServerAPI.VerifyInfo) ServerAPI.getInstance(a).checkVerifyUser("1001", gs().getUserKey()).asset;
		String notice = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_main_text)).getText().toString();
		assertTrue(notice, notice.contains(DateFormat.getDateFormat(a).format(new Date(verify.expire)) + ". ")
				&& notice.contains("eva@mail.example"));
		assertFalse(gs().getUserVerifyStatus());
		// The menu's upload button now opens the upload form.
		a.findViewById(R.id.left_menu_add_lay).performClick();
		assertEquals(UploadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// While unverified, the app opens at the profile.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// An unverified account makes the app open on the Profile screen in standard navigation
		// mode rather than on Explore.
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, again.getSupportActionBar().getNavigationMode());
		assertEquals("Profile", again.getSupportActionBar().getTitle());
	}

	@Test
	public void formStaysLockedUntilTheSignInAfterSignUpEnds() throws Exception {
		final MainActivity a = openMenuRow(ROW_PROFILE);
		fillSignUp(a, "eva", "eva@mail.example");
		settle();
		a.findViewById(R.id.registration_ok).performClick();
		// The sign-up's answer waits in the main queue; the sign-in after it gets no answer.
		while (!backgroundDone() || shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(10);
		}
		ServerSocket silent = silence();
		waitUntil(() -> true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_progress).getVisibility());
		// While the sign-in is pending, the progress view shows and the submit button cannot be
		// clicked.
		assertFalse(a.findViewById(R.id.registration_ok).isClickable());
		// Releasing the socket lets the held request fail, and the progress view must then go
		// GONE.
		silent.close();
		waitUntil(() -> a.findViewById(R.id.login_progress).getVisibility() == View.GONE);
	}

	@Test
	public void backWhileSigningInLeavesCleanly() throws Exception {
		// A signed-out UploadActivity starts LoginActivity, and that intent is used here.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(Robolectric.buildActivity(UploadActivity.class).setup().get()).getNextStartedActivity()).setup();
		type(c.get(), R.id.login_mail, "anna");
		type(c.get(), R.id.login_pass, "stereo123");
		settle();
		ServerSocket silent = silence();
		c.get().findViewById(R.id.login_ok).performClick();
		c.get().onBackPressed();
		// The screen is paused, stopped and destroyed before any answer arrives.
		c.pause().stop().destroy();
		// The answer, here a connection error, comes after the screen is gone.
		silent.close();
		settle();
		// The connection error that arrives after the screen is gone leaves the user signed out.
		assertFalse(gs().isLogin());
	}

	@Test
	public void signInFromUploadInLoginActivityAndBrowserButtons() throws Exception {
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
		Intent login = shadowOf(upload).getNextStartedActivity();
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class, login).setup().get();

		// Recover and terms each open an ACTION_VIEW intent with an http link.
		a.findViewById(R.id.login_recover).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http", web.getData().getScheme());
		a.findViewById(R.id.login_reg).performClick();
		a.findViewById(R.id.registration_terms).performClick();
		web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http", web.getData().getScheme());
		a.findViewById(R.id.registration_cancel).performClick();

		// Signing in by mail works too; a successful sign-in finishes LoginActivity and stores
		// anna's uid 1.
		type(a, R.id.login_mail, "anna@mail.example");
		type(a, R.id.login_pass, "stereo123");
		a.findViewById(R.id.login_ok).performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals("1", gs().getUserUid());
	}

	@Test
	public void wrongPasswordAndTakenNameShowTheServersMessage() throws Exception {
		final MainActivity a = openMenuRow(ROW_PROFILE);
		// The server's own message is shown word for word, and nothing is stored.
		type(a, R.id.login_mail, "anna");
		type(a, R.id.login_pass, "nope");
		ShadowToast.reset();
		a.findViewById(R.id.login_ok).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Wrong name, mail or password.", ShadowToast.getTextOfLatestToast());
		assertFalse(gs().isLogin());

		// "Ben" differs from the existing account "ben" only in case, yet it is still refused as
		// taken.
		signUp(a, "Ben", "new@mail.example");
		assertEquals("This name is taken.", ShadowToast.getTextOfLatestToast());
		assertFalse(gs().isLogin());
		// After the refusal the sign-up form stays visible, so the user can correct the name.
		assertTrue(a.findViewById(R.id.registration_ok).isShown());
	}

	@Test
	public void logoutFromSettings() throws Exception {
		signIn("ben");
		MainActivity a = openMenuRow(ROW_SETTINGS);
		a.findViewById(R.id.setting_logout_lay).performClick();
		// The positive button confirms the sign-out prompt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);

		assertFalse(gs().isLogin());
		// Signing out empties the stored key and brings back the sign-in form.
		assertEquals("", gs().getUserKey());
		assertEquals("You are signed out", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.login_ok).isShown());
		// The upload button no longer opens the upload form.
		a.findViewById(R.id.left_menu_add_lay).performClick();
		// Signed out, tapping upload starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
