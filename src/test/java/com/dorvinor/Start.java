/*
 * Drives one launch against the stub server and reports what a user would see. waitUntil holds the
 * test until Explore's grid has rows, printTexts walks the visible view tree depth first, and the
 * decor view is drawn into a bitmap saved as PNG.
 */
package com.dorvinor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvinor.gui.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): plays the host's part for the app. Starts the stub server, launches
 * MainActivity, waits for Explore's first page, prints the screen's visible texts and writes a
 * screenshot to target/start-screenshot.png. Surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {

	@Test
	public void start() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> {
			GridView grid = (GridView) activity.findViewById(R.id.gridGalleryGridView);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
		});
		// Thumbnails load on real threads, so a wall-clock pause lets them arrive. The
		// condition-free waitUntil then idles the main looper once to deliver their results before
		// anything is read.
		Thread.sleep(2000);
		waitUntil(() -> true);

		View root = activity.getWindow().getDecorView();
		System.out.println("=== Screen texts ===");
		printTexts(root);
		// A dialog has its own window outside the activity's decor view, so its texts would be
		// missed by the first walk.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("=== Dialog texts ===");
			printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		}

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start-screenshot.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is hidden, so hidden subtrees such as the
		// closed menu print nothing.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
