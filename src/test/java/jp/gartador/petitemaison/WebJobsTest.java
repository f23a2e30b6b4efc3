package jp.gartador.petitemaison;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.gartador.petitemaison.fragment.TopFragment;
import jp.gartador.petitemaison.fragment.WebFragment;

/**
 * The in-app web view and the top screen's bottom-centre tile in its payment and smart-reserve
 * cases.
 */
public class WebJobsTest extends AppTestCase {

	/** The web view of the screen, once its delayed set-up has run. */
	static WebView web_view(WebFragment web) {
		return (WebView) web.getView().findViewById(R.id.webView1);
	}

	/** The address the screen's web view last loaded (null before its set-up). */
	static String loaded(WebFragment web) {
		// getView is null until the fragment's view exists. Callers poll this value for non-null
		// as the sign of set-up.
		return web.getView() == null ? null : shadowOf(web_view(web)).getLastLoadedUrl();
	}

	/** The top screen's bottom-centre tile with these app settings on the backend; the page it opens. */
	private static WebFragment bottom_centre(RootActivityImpl root) throws Exception {
		// The tile is found by the text the current theme gives it.
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_BOTTOM_CENTER_TXT);
		WebFragment web = wait_for(root, WebFragment.class);
		wait_until("page", () -> loaded(web) != null);
		return web;
	}

	@Test
	public void payment_tile_opens_the_payment_page_with_the_client_headers() throws Exception {
		// setting returns the value it replaces. The finally block restores it so later tests see
		// the backend as before.
		String before = server.setting("payment_on", "1");
		try {
			RootActivityImpl root = start_member(regist_member());
			WebFragment web = bottom_centre(root);

			assertEquals("https://pay.example.invalid/", loaded(web));
			// The payment page is loaded with the client id and secret as extra request headers.
			assertEquals("client1", shadowOf(web_view(web)).getLastAdditionalHttpHeaders().get("X-Pallet-Client-Id"));
			assertEquals("secret1", shadowOf(web_view(web)).getLastAdditionalHttpHeaders().get("X-Pallet-Client-Secret"));
		} finally {
			server.setting("payment_on", before);
		}
	}

	@Test
	public void smart_reserve_tile_opens_the_booking_page_for_the_member() throws Exception {
		String smart = RuntimeEnvironment.getApplication().getString(R.string.smart_reserve_url);
		// With no phone number, the tile goes to the reservation address.
		String tel = server.setting("reserve_tel", "");
		String url = server.setting("reserve_url", smart);
		try {
			String id = regist_member();
			RootActivityImpl root = start_member(id);
			WebFragment web = bottom_centre(root);

			// The member number is zero-padded to 7 digits, so id 42 gives "0000042".
			assertEquals(smart + "?members=" + String.format("%07d", Integer.valueOf(id)), loaded(web));
		} finally {
			server.setting("reserve_tel", tel);
			server.setting("reserve_url", url);
		}
	}

	@Test
	public void move_web_opens_the_page_then_updates_the_one_shown() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		Bundle bundle = new Bundle();
		bundle.putString("MOVE_URL", "https://shop.example.invalid/one");
		bundle.putString("ACCESS", "1");
		// move_page takes the calling screen's name, the action and its arguments.
		root.move_page("NewsDetailFragment", "move_web", bundle);
		WebFragment web = wait_for(root, WebFragment.class);
		wait_until("page", () -> "https://shop.example.invalid/one".equals(loaded(web)));

		bundle.putString("MOVE_URL", "https://shop.example.invalid/two");
		// A second move_web while the web screen is showing reuses that screen. It adds no
		// back-stack entry, so the count stays 1.
		root.move_page("MenuDetailFragment", "move_web", bundle);
		// Let the fragment transaction and its animation finish.
		animate();
		assertSame(web, current(root));
		assertEquals("https://shop.example.invalid/two", loaded(web));
		assertEquals(1, root.getSupportFragmentManager().getBackStackEntryCount());

		// the header's back button (shown for ACCESS) returns to the top screen
		root.findViewById(R.id.navigation_left).performClick();
		wait_for(root, TopFragment.class);
	}

	/** Opens the web screen on a page, as a link from the top screen does. */
	private static WebFragment open_web(RootActivityImpl root, String url) throws InterruptedException {
		Bundle bundle = new Bundle();
		bundle.putString("MOVE_URL", url);
		root.move_page("TopFragment", "move_web", bundle);
		return wait_for(root, WebFragment.class);
	}

	@Test
	public void file_input_opens_a_picker_and_gets_the_picked_file() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		WebFragment web = open_web(root, "https://shop.example.invalid/form");
		wait_until("page", () -> loaded(web) != null);

		// the page's <input type=file> asks the web view's chrome client
		final List<Uri[]> answers = new ArrayList<Uri[]>();
		// true means the chrome client has taken the request and will answer through the callback.
		assertTrue(shadowOf(web_view(web)).getWebChromeClient().onShowFileChooser(web_view(web), new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				answers.add(value);
			}
		}, null));

		Intent picker = shadowOf(root).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		Uri file = Uri.parse("content://files/photo.png");
		shadowOf(root).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));

		// The callback is answered exactly once, with the picked file.
		assertEquals(1, answers.size());
		assertArrayEquals(new Uri[] { file }, answers.get(0));
	}

	@Test
	public void leaving_the_app_while_the_page_is_set_up() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		WebFragment web = open_web(root, "https://shop.example.invalid/one");

		leave(root);
		// Leaving before the delayed set-up runs must still detach the screen.
		assertNull(web.getActivity());
	}

	@Test
	public void open_outside_with_no_page_or_no_app_for_it_stays_on_the_screen() throws Exception {
		// reservations on with neither a number nor an address: the tile opens the screen with no page
		String tel = server.setting("reserve_tel", "");
		String url = server.setting("reserve_url", "");
		try {
			RootActivityImpl root = start_member(regist_member());
			click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_BOTTOM_CENTER_TXT);
			WebFragment web = wait_for(root, WebFragment.class);
			// No page loads here, so the chrome client being set is the sign that set-up has run.
			wait_until("set-up", () -> shadowOf(web_view(web)).getWebChromeClient() != null);
			View outside = web.getView().findViewById(R.id.imageButton3);

			outside.performClick();
			// With no page, tapping "outside" starts nothing.
			assertNull(shadowOf(root).getNextStartedActivity());

			// a page goes to the browser; with no app on the device to show it, nothing happens
			Bundle bundle = new Bundle();
			bundle.putString("MOVE_URL", "https://shop.example.invalid/one");
			root.move_page("TopFragment", "move_web", bundle);
			outside.performClick();
			assertEquals(Uri.parse("https://shop.example.invalid/one"), shadowOf(root).getNextStartedActivity().getData());
			// With activity checks on, no installed app resolves the page. The screen must still
			// stay current.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			outside.performClick();
			assertSame(web, current(root));
		} finally {
			server.setting("reserve_tel", tel);
			server.setting("reserve_url", url);
		}
	}
}
