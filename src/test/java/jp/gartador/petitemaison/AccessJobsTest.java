/*
 * Robolectric tests that start the app as a newly registered member against the in-JVM backend,
 * open the footer's access tab and check what the access pages and the shop choice grid show and
 * what their taps start. Tests reach a screen through access_page or tap_tile, which tap the tab,
 * pick an item from the list dialog it opens, and run the main looper until the new screen has
 * built its views. Views are found by walking the tree: find_text for exact text, find and collect
 * for typed views, buttons for image buttons in drawing order. The static server and outside from
 * AppTestCase are shared, so the maintenance test restores the server in a finally block.
 */
package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.petitemaison.common.cache.MemoryCache;
import jp.gartador.petitemaison.fragment.AccessFragment;
import jp.gartador.petitemaison.fragment.ChoiceFragment;
import jp.gartador.petitemaison.fragment.WebFragment;

/**
 * Shop access and the shop choice grid, from the footer's access tab.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessJobsTest extends AppTestCase {

	@Test
	public void access_tab_shows_the_main_shop() throws Exception {
		// start_member stores the new member's number as USER_ID before building the activity, so
		// the app opens straight on the top screen.
		RootActivityImpl root = start_member(regist_member());
		// Item 0 of the access tab's list is the main shop; null as old lets any access page
		// count.
		ViewGroup page = access_page(root, null, 0);

		// Name, address, phone and the link rows of the main shop (the last of the backend's shops).
		assertNotNull(find_text(page, "プチメゾン本店"));
		assertNotNull(find_text(page, "100-0001\n東京都千代田区1-1"));
		assertNotNull(find_text(page, "0312345678"));
		for (String row : new String[] { "ホームページ", "メールを送る", "LINE", "Twitter", "Facebook", "Blog" }) {
			assertNotNull(row, find_text(page, row));
		}
		// Its branches are listed; the header shows the first top image (IMAGE_REQUEST).
		assertNotNull(find_text(page, "札幌店"));
		assertNotNull(find_text(page, "筑紫野店"));
		// The header image loads asynchronously, so its drawable is polled; it is child 0 of the
		// access frame.
		wait_until("header image", () -> ((ImageView) page.getChildAt(0)).getDrawable() != null);
		assertTrue(root.fragment_footer.getView().findViewById(R.id.footer_access).isSelected());
	}

	@Test
	public void call_asks_then_dials_the_shop() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ViewGroup page = access_page(root, null, 0);

		// Index 0 is the call button; collect visits views depth first, so the call button comes
		// before the map button.
		buttons(page).get(0).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("電話をかけますか？\n0312345678", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dial intent starts from the dialog's click handler, so the looper is idled before
		// the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent dial = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getDataString());
	}

	@Test
	public void map_loads_the_static_map_and_opens_a_map_app() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ViewGroup page = access_page(root, null, 0);

		// The static map comes through PalletImageData.request_map; img_callback rounds its bottom corners.
		ImageView map = (ImageView) find(page, ImageView.class, v -> v.getParent() != page && v.hasOnClickListeners()
				&& !(v instanceof ImageButton));
		wait_until("static map", () -> map.getDrawable() != null);
		Bitmap bmp = ((BitmapDrawable) map.getDrawable()).getBitmap();
		// Shifting the ARGB pixel right by 24 leaves only its alpha; 0 at the bottom-left corner
		// means the corner was cut away.
		assertEquals(0, bmp.getPixel(0, bmp.getHeight() - 1) >>> 24);
		// Masking with 0xFFFFFF drops the alpha so only the centre pixel's RGB is compared with
		// the colour Outside serves.
		assertEquals(Outside.MAP_COLOR, bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2) & 0xFFFFFF);
		// The request list becomes the failure message; the map URL must start with the shop's
		// coordinates and carry the key.
		assertTrue(outside.requests.toString(), outside.requests.stream().anyMatch(r -> r.startsWith(
				"POST http://maps.google.com/maps/api/staticmap?center=35.6812,139.7671&") && r.contains("key=petitemaison-map-key")));

		buttons(page).get(1).performClick();
		Intent geo = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// Uri.encode percent-encodes the shop name used as the map label.
		assertEquals("geo:35.6812,139.7671?q=35.6812,139.7671(" + android.net.Uri.encode("プチメゾン本店") + ")",
				geo.getDataString());
	}

	@Test
	public void link_rows_open_the_web_view() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ViewGroup page = access_page(root, null, 0);

		((View) find_text(page, "Twitter").getParent()).performClick();
		WebFragment web = wait_for(root, WebFragment.class);
		assertEquals("https://twitter.example.invalid/petitemaison", web.getArguments().getString("MOVE_URL"));
		assertEquals("1", web.getArguments().getString("ACCESS"));
	}

	@Test
	public void mail_row_opens_a_mail_app() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ViewGroup page = access_page(root, null, 0);

		((View) find_text(page, "メールを送る").getParent()).performClick();
		Intent mail = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@shop.example.invalid", mail.getDataString());
	}

	@Test
	public void branch_row_opens_the_branch_and_back_returns() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ViewGroup page = access_page(root, null, 0);
		// The main shop's fragment is kept so the branch page can be told apart from it and so the
		// back step can be checked against it.
		Fragment main = current(root);

		((View) find_text(page, "海老名店").getParent()).performClick();
		// Item -1 skips the tab; the wait ends only on an access page other than main.
		ViewGroup branch = access_page(root, main, -1);
		assertNotNull(find_text(branch, "0461234567"));
		// A branch page lists no further branches.
		assertNull(find_text(branch, "札幌店"));
		View back = root.fragment_navigation.getView().findViewById(R.id.navigation_left);
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		// Back must bring back the same fragment instance, not a rebuilt one.
		wait_until("main shop again", () -> current(root) == main);
	}

	@Test
	public void shop_choice_opens_the_shops_access_page() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		tap_tile(root, 1, 0);

		ViewGroup page = access_page(root, null, -1);
		AccessFragment access = (AccessFragment) current(root);
		// Tile 0 of the shop choice opens the page with INFO_ID 1.
		assertEquals(1, access.getArguments().getInt("INFO_ID"));
		assertNotNull(find_text(page, "札幌店"));
		assertNotNull(find_text(page, "0111234567"));
		// The bundled access image heads the page, and no branch list follows.
		assertNotNull(((ImageView) page.getChildAt(0)).getDrawable());
		assertNull(find_text(page, "海老名店"));
	}

	@Test
	public void shop_site_choice_opens_the_shops_site() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// Item 2 is the site choice; tile 4 opens the fukuoka_url resource in the web view.
		tap_tile(root, 2, 4);

		WebFragment web = wait_for(root, WebFragment.class);
		assertEquals(root.getString(R.string.fukuoka_url), web.getArguments().getString("MOVE_URL"));
	}

	@Test
	public void shop_without_phone_number_says_so_and_dials_nothing() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// Tile 5 is the shop without a phone number, shown as "-".
		tap_tile(root, 1, 5);
		ViewGroup page = access_page(root, null, -1);
		assertNotNull(find_text(page, "筑紫野店"));
		assertNotNull(find_text(page, "-"));

		buttons(page).get(0).performClick();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(root.getString(R.string.dialog_call_error), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No started activity after the error dialog means nothing was dialled.
		assertNull(shadowOf(root).getNextStartedActivity());
	}

	@Test
	public void header_image_not_served_leaves_the_header_empty() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// The header is the first banner (image 10): out of the caches it is asked for again, and
		// the server in maintenance serves no image.
		wait_until("first banner", () -> MemoryCache.hasImage("10"));
		// Recycling the memory copy and clearing the disk cache forces a new request for image 10,
		// which maintenance mode leaves unserved.
		MemoryCache.getImage("10").recycle();
		root.disk_cache.clearCache();
		server.maintenance(true, null);
		try {
			ViewGroup page = access_page(root, null, 0);
			// Waiting until no loaders run means the failed image request has finished before the
			// empty header is checked.
			wait_until("the images", () -> !root.getSupportLoaderManager().hasRunningLoaders());
			assertNull(((ImageView) page.getChildAt(0)).getDrawable());
			assertNotNull(find_text(page, "プチメゾン本店"));
		} finally {
			server.maintenance(false, null);
		}
	}

	@Test
	public void leaving_the_app_while_a_page_opens_is_no_crash() throws Exception {
		// The access page, then the shop choice: the member leaves before their layout is posted.
		RootActivityImpl root = start_member(regist_member());
		// The member leaves as soon as the fragment is shown, before its delayed layout is posted;
		// the test passes if nothing throws.
		tab(root, R.id.footer_access, 0);
		wait_for(root, AccessFragment.class);
		leave(root);

		root = start_member(regist_member());
		tab(root, R.id.footer_access, 1);
		wait_for(root, ChoiceFragment.class);
		leave(root);
	}

	// ------------------------------------------------------------------ helpers

	/** Taps a footer tab, then the item of the list the tab offers. */
	static void tab(RootActivityImpl root, int tab_id, int item) throws InterruptedException {
		// The previous dialog is kept so the tab's new list dialog can be told apart by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		root.fragment_footer.getView().findViewById(tab_id).performClick();
		wait_until("the tab's list", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * From the access tab's item (or, with item -1, after the page was already asked for), waits for
	 * an access page other than `old` to be built; its frame.
	 */
	static ViewGroup access_page(RootActivityImpl root, Fragment old, int item) throws InterruptedException {
		// A negative item means the page was already requested elsewhere, so the tab is not
		// tapped.
		if (item >= 0) {
			tab(root, R.id.footer_access, item);
		}
		// The frame must have children as well, because pages build their layout after a delay.
		wait_until("access page", () -> current(root) instanceof AccessFragment && current(root) != old
				&& current(root).getView() != null
				&& ((ViewGroup) current(root).getView().findViewById(R.id.access_frame)).getChildCount() > 0);
		return (ViewGroup) current(root).getView().findViewById(R.id.access_frame);
	}

	/** Opens the access tab's shop choice (item 1) or site choice (item 2) and taps a tile (0-5). */
	static void tap_tile(RootActivityImpl root, int item, int tile) throws InterruptedException {
		tab(root, R.id.footer_access, item);
		ChoiceFragment choice = wait_for(root, ChoiceFragment.class);
		// The access tab stays selected only for the shop choice (item 1); the site choice leaves
		// it unselected.
		assertEquals(item == 1, root.fragment_footer.getView().findViewById(R.id.footer_access).isSelected());
		GridView grid = (GridView) choice.getView().findViewById(R.id.gridView1);
		wait_until("the tiles", () -> {
			// Each poll advances the looper clock 20 ms so the grid can lay out all six tiles.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return grid.getChildCount() == 6;
		});
		// The tap goes to the first ImageButton inside the chosen tile.
		View button = find((ViewGroup) grid.getChildAt(tile), ImageButton.class, v -> true);
		button.performClick();
		// The tile's press animation runs on the next frames; the move follows its end.
		Fragment shown = current(root);
		wait_until("the tile's page", () -> {
			// Steps of 100 ms let the press animation run to its end, which triggers the move.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return current(root) != shown;
		});
	}

	/** The call and map buttons. */
	static List<View> buttons(ViewGroup page) {
		List<View> list = new ArrayList<View>();
		// Every ImageButton matches, in depth-first drawing order.
		collect(page, ImageButton.class, v -> true, list);
		return list;
	}

	static View find(View root, Class<?> type, java.util.function.Predicate<View> match) {
		List<View> list = new ArrayList<View>();
		collect(root, type, match, list);
		// Null when no view matches; otherwise the first in depth-first order.
		return list.isEmpty() ? null : list.get(0);
	}

	static void collect(View view, Class<?> type, java.util.function.Predicate<View> match, List<View> list) {
		// A view is added before its children are visited, so parents precede descendants in the
		// list.
		if (type.isInstance(view) && match.test(view)) {
			list.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, match, list);
			}
		}
	}
}
