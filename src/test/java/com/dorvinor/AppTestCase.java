package com.dorvinor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

import photostub.PhotoServer;

/**
 * Starts the stub photo server with a fresh store for each test and points the JVM's HTTP proxy at
 * it, so the app's unchanged URLs reach it.
 */
public abstract class AppTestCase {

	protected PhotoServer server;

	@Before
	public void startServer() throws Exception {
		server = PhotoServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds; background work (AsyncTask, image loading)
	 * goes on in real threads meanwhile. Fails after 20 s.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
