/*
 * Base for Robolectric tests that drive the app end to end. Before each test it starts StubServer,
 * points the app's SERVER_URL preference at it, turns NFC on, and clears StandInCard state and the
 * static session. After each test the server stops. launch, next and start follow the activities
 * the app starts by building each from its intent. waitUntil polls for the results of server calls
 * made on other threads, and card and login set up the usual preconditions.
 */
package ru.caldevel.transport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ru.bm.transport.stub.StubServer;
import ru.bm.transport.stub.card.StandInCard;

/**
 * Runs the app in its host as its users do: the stand-in server on a free loopback port, the
 * app's SERVER_URL setting pointed at it, NFC on, activities followed as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	protected StubServer server;
	protected BM_App app;

	@Before
	public void startServer() throws Exception {
		// baseUrl is read after start, so the preference gets the port the server actually bound.
		server = StubServer.start(0);
		app = (BM_App) RuntimeEnvironment.getApplication();
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the app sees the URL before any
		// activity is built.
		app.getSharedPreferences("BM_SETTINGS", 0).edit().putString("SERVER_URL", server.baseUrl()).commit();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Setting both makes NfcAdapter.getDefaultAdapter return an adapter that reports itself
		// enabled.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		StandInCard.clear();
		// the app's state is static and would outlive a test, as would an earlier test's session timer
		BM_App.clearSession();
		if (BM_App.getSessionTimer().timer != null) BM_App.getSessionTimer().timer.cancel();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the app from its launcher and returns the activity in front. */
	protected Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity launcher = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
		return next(launcher);
	}

	/** Builds the activities the app has started since, oldest first, and returns the last one. */
	protected Activity next(Activity current) {
		java.util.LinkedList<Intent> started = new java.util.LinkedList<>();
		Intent intent;
		// Robolectric hands the newest intent first
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// addFirst reverses that order, so activities are built oldest first and the last one
			// built is the one in front.
			started.addFirst(intent);
		}
		Activity last = current;
		for (Intent each : started) {
			last = start(each);
		}
		return last;
	}

	/** Builds the activity of the intent as the system would: on top of the task unless the intent starts a new one. */
	protected Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			// Without FLAG_ACTIVITY_CLEAR_TASK the activity is marked as not the task root, as if
			// it sat on top of the earlier ones.
			shadowOf(c.get()).setIsTaskRoot((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
			c.setup();
			// Idling after setup lets work posted from onCreate and onResume run before the test
			// inspects the activity.
			idle();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper and the background tasks run. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app until the condition holds (server calls run on real threads). */
	protected static void waitUntil(BooleanSupplier done) {
		// Waits up to fifteen seconds in 20 ms steps. Each round drains the main looper first, so
		// results posted back by background threads become visible.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** A transport card known to the server, in the stand-in card's memory, ready to tap. */
	protected StandInCard card(byte[] id, byte[]... tickets) {
		StandInCard card = StandInCard.put(id);
		for (Map.Entry<Integer, byte[][]> sector : server.putCard(id, tickets).entrySet()) {
			for (int i = 0; i < sector.getValue().length; i++) {
				// Blocks are stored as upper-case hex, the form the card layer reads and writes.
				// server.putCard returns the sector-to-blocks map it registered for this id.
				card.setBlock(sector.getKey(), i, java.util.HexFormat.of().withUpperCase().formatHex(sector.getValue()[i]));
			}
		}
		return card;
	}

	/** Writes a PNG of the activity's screen to target/screens/NAME.png. */
	protected static void screenshot(Activity activity, String name) throws Exception {
		screenshot(activity.getWindow().getDecorView(), name);
	}

	/** Writes a PNG of the dialog's window to target/screens/NAME.png. */
	protected static void screenshot(android.app.Dialog dialog, String name) throws Exception {
		screenshot(dialog.getWindow().getDecorView(), name);
	}

	/** Writes a PNG of the view to target/screens/NAME.png. */
	protected static void screenshot(View view, String name) throws Exception {
		// createBitmap rejects a zero size, so a view not yet laid out still yields a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Signs in from the app's start as the user would (the user must be known to the server); returns AuthMainActivity. */
	protected AuthMainActivity login(String phone, String password) {
		TransportHelper.setShowDemoScreen(false);
		StartActivity start = (StartActivity) launch();
		start.onClickLoginBank(null);
		return login((LoginActivity) next(start), phone, password);
	}

	/** Signs in on the login screen and returns the signed-in home it opens. */
	protected AuthMainActivity login(LoginActivity login, String phone, String password) {
		login.loginField.setText(phone);
		login.passwordField.setText(password);
		login.onClickLogin(null);
		// The sign-in result arrives after a server call on another thread, so the test waits
		// until the app has queued the next activity before building it.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return (AuthMainActivity) next(login);
	}
}
