package com.dorvinor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import com.dorvinor.global.GlobalSettings;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import photostub.PhotoServer;

/**
 * Starts the stub photo server with a fresh store for each test and points the JVM's HTTP and
 * HTTPS proxies at it, so the app's unchanged URLs reach it; the build's trust store is the
 * server's certificate. Robolectric's Conscrypt is off: the JDK's TLS serves both the app's side
 * and the stub's.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {

	protected PhotoServer server;

	@Before
	public void startServer() throws Exception {
		server = PhotoServer.start(0);
		proxyTo(server);
	}

	/** Points the JVM's HTTP and HTTPS proxies at the server. */
	protected static void proxyTo(PhotoServer server) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
	}

	/** Lets the test's pages and likes finish first, so that none ends in the next test. */
	@After
	public void stopServer() throws Exception {
		settle();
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

	/**
	 * Runs the main looper until no AsyncTask works in the background and nothing is queued, three
	 * checks 20 ms apart (a task just handed to the pool may not count as active yet). Fails after
	 * 20 s.
	 */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
			quiet = backgroundDone() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
		}
	}

	/** Whether the AsyncTasks' work is done; their results may still wait in the main queue. */
	public static boolean backgroundDone() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/**
	 * Points the app's HTTP and HTTPS at a socket that takes requests and never answers, so they
	 * stay running; closing it fails them with a connection error.
	 */
	protected static ServerSocket silence() throws IOException {
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
		return silent;
	}

	/**
	 * A seed user's uid and key from the stub server (every seed user's password is stereo123).
	 */
	public static ServerAPI.ServerSignInInfo account(String name) {
		return (ServerAPI.ServerSignInInfo) ServerAPI.getInstance(RuntimeEnvironment.getApplication())
				.signIn(name, "stereo123").asset;
	}

	/**
	 * Signs a seed user in and stores the key as LoginFragment does.
	 */
	public static GlobalSettings signIn(String name) {
		ServerAPI.ServerSignInInfo in = account(name);
		Context app = RuntimeEnvironment.getApplication();
		GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(app);
		gs.setLoginOK(in.uid, in.key, name);
		return gs;
	}

	/**
	 * Uploads a public side-by-side pair as ben and gives its id. Needs native graphics for a real
	 * JPEG.
	 */
	public static String upload(int w, int h) {
		ByteArrayOutputStream jps = new ByteArrayOutputStream();
		pair(w, h).compress(Bitmap.CompressFormat.JPEG, 95, jps);
		ServerAPI.ServerSignInInfo ben = account("ben");
		return (String) ServerAPI.getInstance(RuntimeEnvironment.getApplication()).uploadPhoto(ben.uid, ben.key,
				new ByteArrayInputStream(jps.toByteArray()), jps.size(), "", 2, ServerUtils.IMAGE_PRIVACY_PUBLIC, "", "Red and blue", "", "").asset;
	}

	/** A side-by-side pair, the left eye red and the right eye blue. */
	public static Bitmap pair(int w, int h) {
		Bitmap pair = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		pair.eraseColor(Color.RED);
		Canvas c = new Canvas(pair);
		c.clipRect(w / 2, 0, w, h);
		c.drawColor(Color.BLUE);
		return pair;
	}
}
