package com.dorvinor.gui.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvinor.AppTestCase;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.grid.GridAdapter;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.gui.profile.ProfileActivity;
import com.dorvinor.utils.BitmapUtils;
import com.dorvinor.utils.Utils;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The viewer as a user runs it, from a tap on an Explore photo. The host's part: the SurfaceView's
 * surface is a 320x470 bitmap (ShadowScreen), created and destroyed as a display does
 * (show, hide), and time passes in frames while a page scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h470dp-mdpi", shadows = FullScreenActivityTest.ShadowScreen.class)
public class FullScreenActivityTest extends AppTestCase {

	/** The screen under a SurfaceView: drawn on between surfaceCreated and surfaceDestroyed. */
	@Implements(SurfaceView.class)
	public static class ShadowScreen extends ShadowSurfaceView {
		static Bitmap screen;
		private boolean created;
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return created ? new Canvas(screen) : null;
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private Context ctx;
	private GlobalSettings gs;

	@Before
	public void setUpScreen() {
		ShadowScreen.screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		ctx = RuntimeEnvironment.getApplication();
		gs = GlobalSettings.getInstanceGlobalSettings(ctx);
	}

	@Test
	public void gridPhotoOpensViewerThatPagesShowsAuthorAndLoadsNextPage() throws Exception {
		// 62 more public photos, with no likes, make Popular 71 long: a page of 70, then one.
		for (int i = 0; i < 62; i++)
			upload(16, 8);
		MainActivity main = explore();
		FullScreenActivity a = open(main, 0);
		assertEquals("City lights", text(a, R.id.image_info_text));
		assertEquals("4", text(a, R.id.image_info_likes));
		assertEquals("2 comments", text(a, R.id.image_info_comm_num));
		assertEquals(Utils.getDate(1393632000000L, a), text(a, R.id.image_info_date));
		assertEquals("anna", text(a, R.id.image_info_user_name));

		FullScreenSurfaceView v = surface(a);
		View window = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		touch(window, t, MotionEvent.ACTION_DOWN, 280);
		touch(window, t + 10, MotionEvent.ACTION_MOVE, 200);
		touch(window, t + 20, MotionEvent.ACTION_MOVE, 120);
		touch(window, t + 30, MotionEvent.ACTION_UP, 40);
		frames(1500);
		assertEquals("Building blocks", text(a, R.id.image_info_text));

		// Flipped mode: a tap on the right or left tenth pages, one elsewhere hides the handle.
		gs.setFlippedTypeAsClick(true);
		tap(window, 310);
		assertEquals("Alpine morning", text(a, R.id.image_info_text));
		tap(window, 10);
		assertEquals("Building blocks", text(a, R.id.image_info_text));
		View drawer = (View) a.findViewById(R.id.fullscreen_switch_mode_bt).getParent().getParent();
		tap(window, 160);
		assertEquals(View.GONE, drawer.getVisibility());

		a.findViewById(R.id.image_info_avatar).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("3", profile.getBundleExtra(ProfileActivity.PARAMS_BUNDLE_NAME).getString(ProfileActivity.EXTRA_PROFILE_ID));

		View modeButton = a.findViewById(R.id.fullscreen_switch_mode_bt);
		assertEquals("2D", text(a, R.id.fullscreen_switch_mode_text));
		modeButton.performClick();
		assertEquals("3D", text(a, R.id.fullscreen_switch_mode_text));
		assertEquals(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_LEFT, gs.getShowMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D));
		assertNotEquals(v, surface(a));
		modeButton.performClick();
		assertEquals("2D", text(a, R.id.fullscreen_switch_mode_text));
		assertEquals(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D, gs.getShowMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_LEFT));

		// The 70th photo is near the end of the list: the viewer loads the stream's next page.
		final FullScreenActivity last = open(main, 69);
		waitUntil(() -> surface(last).getDataList().size() == 71);
	}

	@Test
	public void cardboardPagesOnMagnetPullAndVolumeKeysMoveParallax() throws Exception {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(magnet);
		gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D_GOOGLE_CARDBOARD);
		MainActivity main = explore();
		FullScreenActivity a = open(main, 0);
		waitUntil(() -> px(2, 200) != Color.BLACK);

		// Each volume-up press moves the eyes apart by a pixel, behind black bars that wide.
		for (int i = 0; i < 3; i++)
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitUntil(() -> true);
		assertEquals(Color.BLACK, px(1, 200));
		assertNotEquals(Color.BLACK, px(4, 200));

		// A pull of the magnet ring: the field jumps and falls back within a second.
		long ns = 1000000000L;
		float[] field = { 40, 40, 40, 110, 40 };
		for (int i = 0; i < field.length; i++)
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet)
					.setValues(new float[] { field[i], 0, 0 }).setTimestamp(i * ns / 10).build());
		frames(700 + 1500);
		assertEquals("Building blocks", text(a, R.id.image_info_text));
		hide(a);

		// With parallax control off in Settings the volume keys leave the picture as it is.
		gs.setParallaxControl(false);
		a = open(main, 0);
		waitUntil(() -> px(2, 200) != Color.BLACK);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitUntil(() -> true);
		assertNotEquals(Color.BLACK, px(1, 200));
	}

	/**
	 * A photo whose left eye is red and right eye blue, seen in each mode: a screen-sized picture
	 * of one eye (2D, anaglyph), the eyes side by side (parallel, crossed, Cardboard squeezed),
	 * or one eye then the other (wiggle). A picture made once stays in FullScreenImageCache.
	 */
	@Test
	public void eachThreeDModeDrawsItsPicture() throws Exception {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);
		String id = upload(1280, 480);
		MainActivity main = explore();
		List<Map<String, String>> list = ((GridAdapter) grid(main).getAdapter()).getDataList();
		int pos = 0;
		while (!list.get(pos).get(GridAdapter.LIST_ID).equals(id))
			pos++;
		grid(main).performItemClick(null, pos, pos);
		Intent intent = shadowOf(main).getNextStartedActivity();
		final int red = Color.RED, blue = Color.BLUE, black = Color.BLACK;

		gs.setShowMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_LEFT);
		look(intent, 160, 235, red);
		gs.setShowMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D);
		// Dubois, red-blue, monochrome, color, half color, optimized.
		int[] anaglyph = { Color.rgb(111, 2, 255), Color.rgb(54, 0, 18), Color.rgb(54, 18, 18), Color.rgb(255, 0, 255),
				Color.rgb(54, 0, 255), Color.rgb(0, 0, 255) };
		gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_ANAGLYPH);
		for (int kind = 0; kind < 6; kind++) {
			gs.setAnaglyphType(kind);
			look(intent, 160, 235, anaglyph[kind]);
		}
		gs.setAnaglyphType(GlobalSettings.ANAGLYPH_TYPE_DUBOIS);
		// Native 3D where Stereoscope finds no device falls back to parallel.
		gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_NATIVE_3D);
		look(intent, 80, 235, red, 240, 235, blue, 80, 150, black);
		gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_PARALLEL);
		look(intent, 80, 235, red, 240, 235, blue, 80, 150, black);
		gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_CROSSED);
		look(intent, 80, 235, blue, 240, 235, red, 80, 150, black);
		gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D_GOOGLE_CARDBOARD);
		look(intent, 80, 150, red, 240, 150, blue);

		gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_WIGGLE);
		look(intent, 160, 235, red);
		frames(150);
		assertEquals(blue, px(160, 235));
		frames(150);
		assertEquals(red, px(160, 235));
		gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_SENSOR_WIGGLE);
		look(intent, 160, 235, red);
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, -10, 0 }).build());
		waitUntil(() -> true);
		assertEquals(blue, px(160, 235));
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, 10, 0 }).build());
		waitUntil(() -> true);
		assertEquals(red, px(160, 235));

		// A native screen that interlaces (NEO3DO, MasterImage) gets the eyes' columns in turn,
		// held either way.
		for (int[] screen : new int[][] { { 320, 470 }, { 470, 320 } }) {
			Bitmap columns = BitmapUtils.getInterlaceBitmap(pair(640, 240), screen[0], screen[1]);
			assertTrue(near(columns.getPixel(100, 160), red) && near(columns.getPixel(101, 160), blue));
		}
	}

	private FullScreenActivity last;

	/** Opens the viewer from intent and waits until each (x, y, colour) probe shows on the screen. */
	private void look(Intent intent, final int... probes) throws Exception {
		if (last != null)
			hide(last);
		last = show(Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get());
		waitUntil(() -> {
			for (int i = 0; i < probes.length; i += 3)
				if (!near(px(probes[i], probes[i + 1]), probes[i + 2]))
					return false;
			return true;
		});
	}

	private static boolean near(int c, int want) {
		return Math.abs(Color.red(c) - Color.red(want)) < 9 && Math.abs(Color.green(c) - Color.green(want)) < 9
				&& Math.abs(Color.blue(c) - Color.blue(want)) < 9;
	}

	private static int px(int x, int y) {
		int c = ShadowScreen.screen.getPixel(x, y);
		return near(c, Color.RED) ? Color.RED : near(c, Color.BLUE) ? Color.BLUE : c;
	}

	private static MainActivity explore() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> grid(main).getAdapter() != null && grid(main).getAdapter().getCount() > 0);
		return main;
	}

	private static GridView grid(MainActivity main) {
		return (GridView) main.findViewById(R.id.gridGalleryGridView);
	}

	/** A tap on the grid's photo at pos, then the viewer it starts, on a new surface. */
	private static FullScreenActivity open(MainActivity main, int pos) {
		grid(main).performItemClick(null, pos, pos);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return show(Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get());
	}

	private static FullScreenSurfaceView surface(FullScreenActivity a) {
		ViewGroup main = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0;; i++)
			if (main.getChildAt(i) instanceof FullScreenSurfaceView)
				return (FullScreenSurfaceView) main.getChildAt(i);
	}

	private static FullScreenActivity show(FullScreenActivity a) {
		ShadowScreen screen = Shadow.extract(surface(a));
		screen.created = true;
		for (SurfaceHolder.Callback c : screen.holder.getCallbacks())
			c.surfaceCreated(screen.holder);
		return a;
	}

	private static void hide(FullScreenActivity a) {
		ShadowScreen screen = Shadow.extract(surface(a));
		for (SurfaceHolder.Callback c : screen.holder.getCallbacks())
			c.surfaceDestroyed(screen.holder);
		screen.created = false;
	}

	private static String text(FullScreenActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lets time pass on the main thread in 16 ms frames; a running scroll posts itself each frame. */
	private static void frames(int ms) {
		ShadowLooper looper = ShadowLooper.shadowMainLooper();
		for (int t = 0; t < ms; t += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int i = 0; i < 10 && !looper.isIdle(); i++)
				looper.runOneTask();
		}
	}

	private static void touch(View v, long t, int action, int x) {
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 200, 0));
	}

	private static void tap(View v, int x) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, x);
		touch(v, t + 50, MotionEvent.ACTION_UP, x);
		frames(400);
	}
}
