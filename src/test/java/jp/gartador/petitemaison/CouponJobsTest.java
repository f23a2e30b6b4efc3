/*
 * Drives the coupon screens end to end against the test backend (`server`), from the footer tab to
 * the list, the detail card, the use and reserve buttons and the scratch seal. Most tests check
 * the app's screens and the backend's stored coupon maps together. Setup edits the backend before
 * the app starts: extra coupons are posted, an `end_date` is rewritten in place, or the backend is
 * restarted with an app setting emptied. The backend is brought back afterwards: `restart(null)`
 * after an emptied setting, a fresh `BackendServer` after a stop. Screens load on other threads,
 * so each step waits with `wait_until`/`wait_for` before asserting.
 */
package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import jp.gartador.petitemaison.fragment.CouponDetailFragment;
import jp.gartador.petitemaison.fragment.CouponFragment;
import jp.gartador.petitemaison.fragment.WebFragment;

/**
 * Coupons: the list and its pages, the detail with read mark and countdown, using a
 * coupon (confirmed, declined, expired, unreachable shop server), the scratch card, and reserving
 * from a coupon or the top screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponJobsTest extends AppTestCase {

	/** The footer's coupon tab, then the list once its rows are in. */
	private static CouponFragment open_list(RootActivityImpl root) throws Exception {
		// Pressing the footer tab again while a coupon screen is open still ends in a
		// `CouponFragment`; `wait_for` returns the one now shown.
		root.findViewById(R.id.footer_coupon).performClick();
		CouponFragment list = wait_for(root, CouponFragment.class);
		// "詳細" appears only once rows are drawn, so the text is a ready signal for the list and
		// not for any one coupon.
		wait_until("coupon rows", () -> find_text(list.getView(), "詳細") != null);
		return list;
	}

	/** Taps the list row of the coupon with this title and waits for its card. */
	private static CouponDetailFragment open_detail(RootActivityImpl root, String title) throws Exception {
		View row = find_text(open_list(root).getView(), title);
		// The title is a `TextView` nested inside the row, and only the `TableRow` itself has the
		// click handler, so the walk climbs parents until it reaches one. It assumes the title is
		// present, because a null `row` fails here.
		while (!(row instanceof TableRow)) {
			row = (View) row.getParent();
		}
		row.performClick();
		CouponDetailFragment detail = wait_for(root, CouponDetailFragment.class);
		// An ordinary card has the use and reserve `ImageButton`s while an unscratched promotion
		// card has only the seal, so either one shows that the card has been drawn.
		wait_until("coupon card", () -> find_all(detail.getView(), ImageButton.class).size() > 0 || scratch(detail) != null);
		return detail;
	}

	/** The scratch seal over a promotion coupon's card, or null. */
	private static View scratch(CouponDetailFragment card) {
		// Only the first seal is used. An empty result means the card is not a scratch card, or it
		// has already been revealed.
		List<CouponDetailFragment.ScratchView> seals = find_all(card.getView(), CouponDetailFragment.ScratchView.class);
		return seals.isEmpty() ? null : seals.get(0);
	}

	/** Rubs the seal, lifts the finger, then touches the rubbed spot. */
	private static void rub(View seal) {
		// All four events share one timestamp; only their kind and position matter to the seal's
		// touch handling.
		long t = SystemClock.uptimeMillis();
		float x = seal.getWidth() / 2f, y = seal.getHeight() / 2f;
		// The stroke runs 80 px across the centre, from 40 px left of it to 40 px right of it, so
		// the centre point lies under the rubbed line.
		seal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 40, y, 0));
		seal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + 40, y, 0));
		seal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 40, y, 0));
		// The final `ACTION_DOWN` lands on the centre, inside the rubbed strip; the tests then
		// expect the card to be revealed.
		seal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private static AlertDialog dialog() {
		// Robolectric keeps the most recently created dialog, so after a click this returns the
		// dialog that click produced, even if it has already been dismissed.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The member's issued coupon made from this base coupon. */
	private static Map<String, String> coupon(int id, int base) {
		// A member can hold several issued coupons, and each one points back to its base coupon
		// through `coupons_id`. The first match is returned, or null when the member holds none
		// from this base.
		for (Map<String, String> c : server.member(id).coupons) {
			if (c.get("coupons_id").equals(String.valueOf(base))) {
				return c;
			}
		}
		return null;
	}

	/** A member who also holds a birthday coupon (30 days) and a completed card's coupon (90 days). */
	private static int member_with_coupons() throws Exception {
		String id = regist_member();
		// Issues base coupon 3 (the birthday coupon) directly on the backend.
		post(R.string.coupon_add_request, "", "apps_id=1&users_id=" + id + "&coupons_id=3");
		post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=5");
		post(R.string.stamp_use_request, "", "apps_id=1&users_id=" + id);
		// Five shop stamps and then a stamp use complete the card, and completing it issues the
		// card's coupon. A new member already holds coupons 1 and 2, so this member has five in
		// total.
		return Integer.valueOf(id);
	}

	/** Starts the backend again from its data file, with this app setting left empty (null: as it is). */
	private static void restart(String empty) throws Exception {
		restart_backend(empty == null ? null : xml -> xml.replaceAll("<" + empty + ">[^<]*<", "<" + empty + "><"));
	}

	/** The page the web screen was asked to load. */
	private static String web_page(RootActivityImpl root) throws Exception {
		WebFragment web = wait_for(root, WebFragment.class);
		// The view and the WebView's last loaded URL both start out null while the fragment is
		// being built, so the wait checks both.
		wait_until("web page", () -> web.getView() != null
				&& shadowOf((WebView) web.getView().findViewById(R.id.webView1)).getLastLoadedUrl() != null);
		return shadowOf((WebView) web.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void list_shows_types_periods_and_pages() throws Exception {
		RootActivityImpl root = start_member(String.valueOf(member_with_coupons()));

		CouponFragment list = open_list(root);

		View view = list.getView();
		// Five coupons are shown four to a page, so the first page header reads 1–4 of 5. The
		// birthday coupon's 30 days shows as 29 days left because part of today has already
		// passed.
		assertNotNull(find_text(view, "1\uff5e4\uff08全5件\uff09"));
		assertNotNull(find_text(view, "お誕生日クーポン"));
		assertNotNull(find_text(view, "残り29日"));
		assertNotNull(find_text(view, "期限なし"));
		assertNotNull(find_text(view, "開始前"));
		// The first `ImageButton` is the previous-page arrow and the second is the next-page
		// arrow. Previous is disabled on page 1.
		List<ImageButton> paging = find_all(view, ImageButton.class);
		assertFalse(paging.get(0).isEnabled());
		// Page 2 holds only the fifth coupon, the completed card's coupon. On the last page, next
		// is disabled and previous is enabled.
		paging.get(1).performClick();
		assertNotNull(find_text(view, "5\uff5e5\uff08全5件\uff09"));
		assertNull(find_text(view, "お誕生日クーポン"));
		assertNotNull(find_text(view, "スタンプコンプリート"));
		assertFalse(paging.get(1).isEnabled());
		assertTrue(paging.get(0).isEnabled());
	}

	@Test
	public void detail_marks_read_and_counts_down() throws Exception {
		int id = member_with_coupons();
		RootActivityImpl root = start_member(String.valueOf(id));
		int coupon = Integer.valueOf(coupon(id, 3).get("id"));
		// The coupon starts out unread in the app's local data. Opening the card must mark it read
		// both on the server and locally.
		assertTrue(RootActivityImpl.user_data.check_unread_coupon(coupon));

		CouponDetailFragment detail = open_detail(root, "お誕生日クーポン");

		assertNotNull(find_text(detail.getView(), "カット20%オフ"));
		// The read mark is sent in the background, so the test polls the backend's `couponRead`
		// set instead of asserting right away.
		wait_until("read mark", () -> server.member(id).couponRead.contains(coupon));
		wait_until("unread list", () -> !RootActivityImpl.user_data.check_unread_coupon(coupon));
		TextView count = find_text(detail.getView(), "残り時間");
		// The countdown value is the second child of the label's parent. With 30 days granted it
		// has the form 29日HH:MM:SS.
		String first = ((TextView) ((ViewGroup) count.getParent()).getChildAt(1)).getText().toString();
		assertTrue(first, first.matches("29日\\d\\d:\\d\\d:\\d\\d"));
		// Waiting for the text to change shows that a timer is ticking, not just that one value
		// was drawn.
		wait_until("countdown", () -> !first.equals(((TextView) ((ViewGroup) count.getParent()).getChildAt(1)).getText().toString()));
		root.onBackPressed();
	}

	@Test
	public void countdown_goes_on_when_the_card_comes_back() throws Exception {
		RootActivityImpl root = start_member(String.valueOf(member_with_coupons()));
		CouponDetailFragment detail = open_detail(root, "お誕生日クーポン");

		// The reserve page, then back to the card (its view is built again).
		find_all(detail.getView(), ImageButton.class).get(1).performClick();
		web_page(root);
		// The spinner hides once the page has loaded. Going back before that would leave during
		// the load, which is what the crash test covers.
		wait_until("page shown", () -> root.findViewById(R.id.root_spinner).getVisibility() != View.VISIBLE);
		root.onBackPressed();
		// The card is the same fragment instance, but its view is new. `count` below must be
		// looked up again and must tick on the new view.
		wait_until("card again", () -> current(root) == detail && find_text(detail.getView(), "残り時間") != null);

		TextView count = find_text(detail.getView(), "残り時間");
		String first = ((TextView) ((ViewGroup) count.getParent()).getChildAt(1)).getText().toString();
		wait_until("countdown", () -> !first.equals(((TextView) ((ViewGroup) count.getParent()).getChildAt(1)).getText().toString()));
		root.onBackPressed();
	}

	@Test
	public void leaving_while_the_list_or_the_card_loads_does_not_crash() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);
		root.findViewById(R.id.footer_coupon).performClick();
		// One pass of the looper starts the list request. Leaving then ends the activity before
		// the request's result arrives.
		shadowOf(Looper.getMainLooper()).idle();
		leave(root);

		root = start_member(id);
		View row = find_text(open_list(root).getView(), "全メニュー10%オフ");
		while (!(row instanceof TableRow)) {
			row = (View) row.getParent();
		}
		row.performClick();
		// The card fragment is shown but its data is still loading when the activity leaves.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(root) instanceof CouponDetailFragment);
		leave(root);
	}

	@Test
	public void scratch_coupon_over_while_scratched_shows_no_card() throws Exception {
		int id = Integer.valueOf(regist_member());
		// Still listed when the app starts, over when it is scratched.
		LocalDateTime end = LocalDateTime.now().plusSeconds(3);
		// The backend stores dates as `yyyy-MM-dd HH:mm:ss` in local time. Changing the map
		// changes what the backend serves from then on.
		coupon(id, 2).put("end_date", end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		RootActivityImpl root = start_member(String.valueOf(id));
		CouponDetailFragment card = open_detail(root, "スクラッチクーポン");
		// This is a real-time wait, because the coupon's end is compared with the wall clock. It
		// waits one second past the end so that it is surely over.
		while (LocalDateTime.now().isBefore(end.plusSeconds(1))) {
			Thread.sleep(100);
		}

		// The reveal sends the scratch request and opens a new card page. Because the coupon is
		// now over, that page shows no buttons.
		rub(scratch(card));

		// The revealed coupon appears as a new `CouponDetailFragment`, so the test waits for one
		// that is not `card`.
		wait_until("its page", () -> current(root) != card && current(root) instanceof CouponDetailFragment);
		wait_until("loaded", () -> root.findViewById(R.id.root_spinner).getVisibility() != View.VISIBLE);
		// Without `ImageButton`s the coupon can be neither used nor reserved from this page.
		assertTrue(find_all(current(root).getView(), ImageButton.class).isEmpty());
	}

	@Test
	public void used_coupon_is_stamped_and_the_list_updated() throws Exception {
		int id = Integer.valueOf(regist_member());
		RootActivityImpl root = start_member(String.valueOf(id));

		CouponDetailFragment detail = open_detail(root, "全メニュー10%オフ");
		find_all(detail.getView(), ImageButton.class).get(0).performClick();
		// The first `ImageButton` is "use". Tapping it only asks for confirmation, and nothing is
		// sent before the positive button.
		assertEquals(root.getString(R.string.dialog_coupon_use), message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A new coupon's `used` is empty, and the backend fills it when the use arrives.
		wait_until("used on the server", () -> !coupon(id, 1).get("used").isEmpty());
		// Moving back to the list goes through a screen transition, which `animate()` runs to its
		// end.
		animate();
		CouponFragment list = wait_for(root, CouponFragment.class);
		wait_until("updated list", () -> find_text(list.getView(), "詳細") != null);
		assertNull(find_text(list.getView(), "全メニュー10%オフ"));
	}

	@Test
	public void declined_use_sends_nothing() throws Exception {
		int id = Integer.valueOf(regist_member());
		RootActivityImpl root = start_member(String.valueOf(id));

		CouponDetailFragment detail = open_detail(root, "全メニュー10%オフ");
		find_all(detail.getView(), ImageButton.class).get(0).performClick();
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		animate();

		// The dialog is gone, the card is still current, and `used` is still empty, which shows
		// that no request was made.
		assertFalse(dialog().isShowing());
		assertSame(detail, current(root));
		assertTrue(coupon(id, 1).get("used").isEmpty());
	}

	@Test
	public void expired_coupon_cannot_be_used() throws Exception {
		int id = member_with_coupons();
		// The birthday coupon's last seconds: still listed at start, over when opened.
		LocalDateTime end = LocalDateTime.now().plusSeconds(3);
		coupon(id, 3).put("end_date", end.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		RootActivityImpl root = start_member(String.valueOf(id));
		// The list is loaded while the coupon is still valid, so its row stays in the list after
		// the coupon expires.
		open_list(root);
		while (LocalDateTime.now().isBefore(end.plusSeconds(1))) {
			Thread.sleep(100);
		}

		CouponDetailFragment detail = open_detail(root, "お誕生日クーポン");
		// The countdown clamps at zero rather than going negative.
		assertNotNull(find_text(detail.getView(), "00:00:00"));
		find_all(detail.getView(), ImageButton.class).get(0).performClick();

		// The expiry is caught before any request is made: the invalid dialog shows and `used` on
		// the backend stays empty.
		assertEquals(root.getString(R.string.dialog_coupon_invalid), message(dialog()));
		assertTrue(coupon(id, 3).get("used").isEmpty());
		// Its countdown, already at zero, marks it over and goes back to the list.
		animate();
		CouponFragment updated = wait_for(root, CouponFragment.class);
		wait_until("updated list", () -> find_text(updated.getView(), "詳細") != null);
		assertNull(find_text(updated.getView(), "お誕生日クーポン"));
	}

	@Test
	public void use_is_retried_then_reported_when_the_server_is_unreachable() throws Exception {
		int id = Integer.valueOf(regist_member());
		RootActivityImpl root = start_member(String.valueOf(id));
		CouponDetailFragment detail = open_detail(root, "全メニュー10%オフ");

		// With the backend stopped, each use request fails to connect. The test only waits for the
		// final error dialog, however many attempts come before it.
		server.stop();
		try {
			find_all(detail.getView(), ImageButton.class).get(0).performClick();
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			wait_until("error dialog", () -> root.getString(R.string.dialog_coupon_use_error).equals(message(dialog())));
		} finally {
			// A fresh server replaces the stopped one even if the wait fails, so later tests still
			// have a backend.
			server = BackendServer.start(-1);
		}
		assertSame(detail, current(root));
	}

	@Test
	public void scratching_reveals_the_coupon() throws Exception {
		int id = Integer.valueOf(regist_member());
		RootActivityImpl root = start_member(String.valueOf(id));
		CouponDetailFragment card = open_detail(root, "スクラッチクーポン");

		rub(scratch(card));

		// The backend records a scratch as "1" on the issued coupon made from base 2.
		wait_until("scratched on the server", () -> coupon(id, 2).get("scratch").equals("1"));
		// As in the expired case, the revealed coupon is a new card page and not the seal's page.
		wait_until("coupon card", () -> current(root) != card && current(root) instanceof CouponDetailFragment);
		CouponDetailFragment detail = (CouponDetailFragment) current(root);
		wait_until("card drawn", () -> find_text(detail.getView(), "トリートメント無料") != null);
		assertNull(scratch(detail));
		// It ends in 2099: the countdown's seconds still move.
		TextView count = find_text(detail.getView(), "残り時間");
		String first = ((TextView) ((ViewGroup) count.getParent()).getChildAt(1)).getText().toString();
		// `replaceAll(".*:", ":")` is greedy, so it keeps only the seconds. For example,
		// "29日12:34:56" becomes ":56", and the wait ends once `first` no longer ends with the
		// current seconds. Only the seconds are compared because the day part of a far-off end
		// date is long.
		wait_until("seconds", () -> !first.endsWith(((TextView) ((ViewGroup) count.getParent()).getChildAt(1)).getText().toString()
				.replaceAll(".*:", ":")));
		root.onBackPressed();
	}

	@Test
	public void reserve_from_a_coupon_opens_the_reserve_page() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		CouponDetailFragment detail = open_detail(root, "全メニュー10%オフ");

		find_all(detail.getView(), ImageButton.class).get(1).performClick();

		// The second `ImageButton` is "reserve". With a reserve URL configured, it opens that page
		// in the web screen.
		assertEquals("https://reserve.example.invalid/", web_page(root));
	}

	@Test
	public void reserve_from_a_coupon_calls_the_shop_without_a_reserve_page() throws Exception {
		// Empties `reserve_url` so the reserve button falls back to calling the shop. Each test
		// here restores the data in `finally`.
		restart("reserve_url");
		try {
			RootActivityImpl root = start_member(regist_member());
			CouponDetailFragment detail = open_detail(root, "全メニュー10%オフ");

			find_all(detail.getView(), ImageButton.class).get(1).performClick();
			// The confirm text is the resource string followed by the shop's number, from the
			// backend's app settings.
			assertEquals(root.getString(R.string.dialog_call_confirm) + "0312345678", message(dialog()));
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			// Confirming starts a dial activity and does not place a call. Robolectric records it
			// as the next started activity.
			Intent dial = shadowOf(root).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:0312345678", dial.getDataString());
		} finally {
			// Restarts the backend from its data file unchanged, so the blanked setting does not
			// leak into other tests.
			restart(null);
		}
	}

	@Test
	public void reserve_tile_on_the_top_screen_calls_the_shop() throws Exception {
		RootActivityImpl root = start_member(regist_member());

		// The top screen's bottom centre tile is found by its label text, which comes from the
		// theme.
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_BOTTOM_CENTER_TXT);
		assertEquals(root.getString(R.string.dialog_call_confirm) + "0312345678", message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent dial = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0312345678", dial.getDataString());
	}

	@Test
	public void reserve_tile_without_a_number_opens_the_reserve_page() throws Exception {
		// With the phone number empty, the same tile opens the reserve page instead of the call
		// dialog.
		restart("reserve_tel");
		try {
			RootActivityImpl root = start_member(regist_member());

			click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_BOTTOM_CENTER_TXT);

			assertEquals("https://reserve.example.invalid/", web_page(root));
		} finally {
			restart(null);
		}
	}
}
