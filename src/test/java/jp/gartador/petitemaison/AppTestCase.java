package jp.gartador.petitemaison;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import backend.BackendServer;
import jp.gartador.petitemaison.fragment.TopFragment;

/**
 * Base of the tests that run the app: the backend stand-in in this JVM, no traffic beyond this
 * machine (Outside), the app started as RootActivityImpl under Robolectric, and bounded waits on
 * the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static BackendServer server;
	// Every request to a host other than 127.0.0.1 (maps, Twitter) goes to this stand-in.
	protected static Outside outside;

	@BeforeClass
	public static void start_server() throws Exception {
		server = BackendServer.start(-1);
		outside = Outside.start();
	}

	@AfterClass
	public static void stop_server() throws Exception {
		if (server != null) {
			// Null checks keep this teardown working when start_server failed part way.
			server.stop();
		}
		if (outside != null) {
			outside.stop();
		}
	}

	/** Starts the backend again from its data file, changed by edit (null: as it is). */
	protected static void restart_backend(UnaryOperator<String> edit) throws Exception {
		server.stop();
		// Clearing the property first makes a null edit start from the default data again.
		System.clearProperty("backend.data");
		if (edit != null) {
			File data = File.createTempFile("data", ".xml");
			data.deleteOnExit();
			String xml = new String(Files.readAllBytes(new File("stubs/server/backend/data.xml").toPath()), StandardCharsets.UTF_8);
			Files.write(data.toPath(), edit.apply(xml).getBytes(StandardCharsets.UTF_8));
			// The edited copy is a temporary file; the data file under stubs is never changed.
			System.setProperty("backend.data", data.getPath());
		}
		server = BackendServer.start(-1);
	}

	/** Runs the main looper until the condition holds (at most 15 s). */
	protected static void wait_until(String what, BooleanSupplier condition) throws InterruptedException {
		// 300 passes of 50 ms each give the 15 s limit, plus the time spent idling.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * The user leaves the app and the system ends the activity; then 600 ms pass (past the screens'
	 * 400 ms set-up) and what they posted runs.
	 */
	protected static void leave(RootActivityImpl root) throws InterruptedException {
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		system.callActivityOnPause(root);
		system.callActivityOnStop(root);
		system.callActivityOnDestroy(root);
		// Real time, not the looper clock, must pass the 400 ms delay before the posted work is
		// run below.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen shown in the content area. */
	protected static Fragment current(RootActivityImpl root) {
		return root.getSupportFragmentManager().findFragmentById(R.id.root_content);
	}

	/** Runs the main looper until the content area shows a screen of the given class. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T wait_for(RootActivityImpl root, Class<T> type) throws InterruptedException {
		wait_until(type.getSimpleName(), () -> type.isInstance(current(root)));
		return (T) current(root);
	}

	protected static SharedPreferences prefs() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The preference file's name is pref_key, then "_", then pallet_app_id; it must match the
		// app's so the member id is found.
		return ctx.getSharedPreferences(ctx.getString(R.string.pref_key) + "_" + ctx.getString(R.string.pallet_app_id),
				Context.MODE_PRIVATE);
	}

	/** POSTs a request to the backend as the app does (path resource + suffix); the reply's text. */
	protected static String post(int path, String suffix, String body) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		URL url = new URL(ctx.getString(R.string.base_url) + ctx.getString(path) + suffix);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		String auth = ctx.getString(R.string.user_id) + ":" + ctx.getString(R.string.user_pass);
		// The JVM's java.util.Base64 is used here, since this call runs outside the app's code.
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		OutputStream out = http.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
		return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** A member made on the backend as another device would, by USER_REGIST; its number. */
	protected static String regist_member() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		String xml = post(R.string.user_regist_url, "apps_id/" + ctx.getString(R.string.pallet_app_id), "device_type=android");
		// (?s) lets .* cross line ends. The greedy lead takes the last <id>, so
		// "<r>\n<id>42</id>\n</r>" gives "42". With no <id>, the whole reply comes back unchanged.
		return xml.replaceAll("(?s).*<id>([0-9]+)</id>.*", "$1");
	}

	/** Starts the app as a known member (registered and past the tutorial) and waits for the top screen. */
	protected static RootActivityImpl start_member(String id) throws Exception {
		// commit writes synchronously, so the activity reads the id when it starts.
		prefs().edit().putString("USER_ID", id).commit();
		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
		wait_for(root, TopFragment.class);
		return root;
	}

	/** The views of a type under a view, depth first in drawing order. */
	protected static <T extends View> List<T> find_all(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find_all(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The first TextView under a view showing exactly this text, or null. */
	protected static TextView find_text(View view, String text) {
		for (TextView t : find_all(view, TextView.class)) {
			// The text must match exactly, as a whole.
			if (text.equals(t.getText().toString())) {
				return t;
			}
		}
		return null;
	}

	/** Taps the view showing this text, then lets its press animation end. */
	protected static void click(View parent, String text) {
		View view = find_text(parent, text);
		assertNotNull("no view with " + text, view);
		view.performClick();
		animate();
	}

	/** Lets the running view animations (about a second) play to their end. */
	protected static void animate() {
		// Two seconds of looper time is more than the animations take.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
