/*
 * Robolectric tests that start the app as a newly registered member against the test backend and
 * drive the news list, the menu list and the top banners as a user would, then check the screens,
 * the backend's records and the app's statics. open_news and open_menu wait until the first list
 * rows exist, because each list builds its rows after its fragment appears. paging, rows, colour
 * and tap_link read those screens: paging finds the page buttons and label, rows reads the list
 * table, colour samples a shown image and tap_link touches a link where it is drawn. One test
 * appends news items to the server's own list and removes them in its finally block, so later
 * tests still see the usual ten items.
 */
package jp.gartador.petitemaison;

import static jp.gartador.petitemaison.HistoryJobsTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import jp.gartador.petitemaison.common.cache.MemoryCache;
import jp.gartador.petitemaison.common.method.PageControl;
import jp.gartador.petitemaison.fragment.HistoryFragment;
import jp.gartador.petitemaison.fragment.MenuDetailFragment;
import jp.gartador.petitemaison.fragment.MenuFragment;
import jp.gartador.petitemaison.fragment.NewsDetailFragment;
import jp.gartador.petitemaison.fragment.NewsFragment;
import jp.gartador.petitemaison.fragment.ReserveFragment;
import jp.gartador.petitemaison.fragment.WebFragment;

/**
 * News, menu and the top banners, each from the app's start.
 */
public class NewsMenuJobsTest extends AppTestCase {

	// ---------------------------------------------------------------- news

	/** The top screen's news tile, then the list once its rows are built. */
	private static NewsFragment open_news(RootActivityImpl root) throws Exception {
		// Clicks whatever in the root content carries the theme's bottom-left tile text, so a
		// theme with a different label still reaches the news screen.
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_BOTTOM_LEFT_TXT);
		NewsFragment news = wait_for(root, NewsFragment.class);
		// The fragment exists before its table is filled, so tests that count rows straight after
		// opening rely on this wait.
		wait_until("news rows", () -> rows(news.getView()).size() > 0);
		return news;
	}

	/** The page buttons and label of a news or menu list: back, label, next. */
	private static View[] paging(View list) {
		// The page buttons are taken as the last two ImageButtons of the list, so the news tabs,
		// which come first, are skipped; a button placed after next in the layout would shift both
		// picks.
		List<ImageButton> buttons = find_all(list, ImageButton.class);
		View back = buttons.get(buttons.size() - 2);
		View next = buttons.get(buttons.size() - 1);
		ViewGroup parent = (ViewGroup) next.getParent();
		// The label is taken to be the sibling just before next in next's own parent, which gives
		// the order back, label, next that the tests index as 0, 1, 2.
		return new View[] { back, parent.getChildAt(parent.indexOfChild(next) - 1), next };
	}

	@Test
	public void news_list_pages_with_thumbnails() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		NewsFragment news = open_news(root);

		View[] paging = paging(news.getView());
		// Ten news at eight a page: page one shows items 1 to 8, and back is disabled there.
		assertEquals("1～8（全10件）", ((TextView) paging[1]).getText().toString());
		assertEquals(8, rows(news.getView()).size());
		assertNotNull(find_text(rows(news.getView()).get(0), "札幌店 夏季休業"));
		assertFalse(paging[0].isEnabled());

		// Next moves to items 9 to 10, which leaves two rows; next is then disabled because no
		// third page exists.
		paging[2].performClick();
		assertEquals("9～10（全10件）", ((TextView) paging[1]).getText().toString());
		List<TableRow> rows = rows(news.getView());
		assertEquals(2, rows.size());
		assertNotNull(find_text(rows.get(0), "札幌店リニューアル"));
		assertNotNull(find_text(rows.get(1), "2015/04/01"));
		assertTrue(paging[0].isEnabled());
		assertFalse(paging[2].isEnabled());
		// the thumbnails are the backend's images 41 and 40
		wait_until("thumbnails", () -> colour((ImageView) rows.get(0).getChildAt(0)) == 0xFFA0E0E0
				&& colour((ImageView) rows.get(1).getChildAt(0)) == 0xFFE0E0A0);
	}

	@Test
	public void back_on_the_first_page_keeps_the_page() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		NewsFragment news = open_news(root);

		View[] paging = paging(news.getView());
		// Back on the first page must leave the label, the rows and both buttons' states as they
		// were.
		paging[0].performClick();

		assertEquals("1～8（全10件）", ((TextView) paging[1]).getText().toString());
		assertEquals(8, rows(news.getView()).size());
		assertNotNull(find_text(rows(news.getView()).get(0), "札幌店 夏季休業"));
		assertFalse(paging[0].isEnabled());
		assertTrue(paging[2].isEnabled());
	}

	/** Starts the app as this member, whose favourite shop is 札幌店 (shop 1). */
	private static RootActivityImpl start_with_favourite(String id) throws Exception {
		// The favourite is registered with the backend before the app starts, so the favourite
		// list loaded at start already holds shop 1.
		post(R.string.favorite_regist_request, "", "apps_id=" + RuntimeEnvironment.getApplication().getString(R.string.pallet_app_id)
				+ "&users_id=" + id + "&shops_id=1");
		return start_member(id);
	}

	@Test
	public void favourite_tab_lists_the_favourite_shops_news() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_with_favourite(id);
		NewsFragment news = open_news(root);

		List<ImageButton> tabs = find_all(news.getView(), ImageButton.class);
		// Tab 0 lists every news item and tab 1 only the favourite shops' items; the chosen tab is
		// the disabled one.
		ImageButton all = tabs.get(0), favourite = tabs.get(1);
		favourite.performClick();

		List<TableRow> rows = rows(news.getView());
		assertEquals(2, rows.size());
		assertNotNull(find_text(rows.get(0), "札幌店 夏季休業"));
		assertNotNull(find_text(rows.get(1), "札幌店リニューアル"));
		assertEquals("1～2（全2件）", ((TextView) paging(news.getView())[1]).getText().toString());
		assertFalse(favourite.isEnabled());
		assertTrue(all.isEnabled());

		// The second favourite row is 札幌店リニューアル, whose detail text is checked below.
		rows.get(1).performClick();
		NewsDetailFragment detail = wait_for(root, NewsDetailFragment.class);
		assertNotNull(find_text(detail.getView(), "札幌店が新しくなりました。"));
	}

	@Test
	public void favourites_changed_in_settings_reach_the_backend_and_the_favourite_tab() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_with_favourite(id);
		AccessJobsTest.tab(root, R.id.footer_setting, 3);
		// The main looper is idled so the settings dialog is built before the latest alert dialog
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();

		// The switch sits in the row that holds the shop name, so it is found through the name's
		// parent: 福岡店 is switched on and 札幌店 off.
		swipe((View) find_text(dialog, "福岡店").getParent(), true);
		swipe((View) find_text(dialog, "札幌店").getParent(), false);
		BackendServer.Member member = server.member(Integer.valueOf(id));
		// Both the backend's record for this member and the app's favourite list must end up
		// holding only shop 5 before the news tab is checked.
		wait_until("favourites", () -> member.favorites.keySet().equals(Collections.singleton(5))
				&& RootActivityImpl.favorite_list.getFavorite_Ids().equals(Arrays.asList(5)));

		// The settings dialog is dismissed before the news tile is clicked.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		NewsFragment news = open_news(root);
		find_all(news.getView(), ImageButton.class).get(1).performClick();
		List<TableRow> rows = rows(news.getView());
		assertEquals(1, rows.size());
		assertNotNull(find_text(rows.get(0), "福岡店 夏のキャンペーン"));
	}

	/** Drags a favourite switch of this row from one end to the other (on: to the right) and lets go. */
	private static void swipe(View row, boolean on) {
		SeekBar bar = find_all(row, SeekBar.class).get(0);
		// Switching on drags from x 0 to the full width and switching off goes the other way, at
		// half the bar's height; for a bar 200 wide, on goes from 0 to 200.
		float from = on ? 0 : bar.getWidth(), to = bar.getWidth() - from, y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// All three events share one down time, with the move and the release 50 and 100 ms after
		// it, so they form a single gesture.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** News 1 (second page, last row): its detail. */
	private static NewsDetailFragment open_first_news(RootActivityImpl root) throws Exception {
		NewsFragment news = open_news(root);
		// News 1 is the oldest item, so it is the second row of the second page.
		paging(news.getView())[2].performClick();
		rows(news.getView()).get(1).performClick();
		return wait_for(root, NewsDetailFragment.class);
	}

	@Test
	public void opening_unread_news_shows_it_and_marks_it_read() throws Exception {
		int id = Integer.valueOf(regist_member());
		RootActivityImpl root = start_member(String.valueOf(id));
		// News 1 counts as unread until it is opened.
		assertTrue(RootActivityImpl.user_data.check_unread_news(1));

		NewsDetailFragment detail = open_first_news(root);

		View view = detail.getView();
		assertNotNull(find_text(view, "アプリをリリースしました"));
		assertNotNull(find_text(view, "2015/04/01"));
		assertNotNull(find_text(view, "アプリについて\nhttps://shop.example.invalid/app"));
		BackendServer.Member member = server.member(id);
		// Opening marks the item read on the backend and in the app's local data; news 2 staying
		// unread shows that only the opened item is marked.
		wait_until("read mark", () -> member.newsRead.contains(1) && !RootActivityImpl.user_data.check_unread_news(1));
		assertTrue(RootActivityImpl.user_data.check_unread_news(2));
		// The item's image is the second ImageView of the detail, and it loads after the text.
		wait_until("news image", () -> colour(find_all(view, ImageView.class).get(1)) == 0xFFE0E0A0);
	}

	@Test
	public void link_in_news_opens_the_web_view() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		NewsDetailFragment detail = open_first_news(root);

		// The tap lands on the link's first character inside the text view, so the touch goes
		// through the app's own link handling and no click is called directly.
		tap_link(find_text(detail.getView(), "スタンプとクーポンが使えます。https://shop.example.invalid/app"));

		WebFragment web = wait_for(root, WebFragment.class);
		wait_until("page", () -> "https://shop.example.invalid/app".equals(WebJobsTest.loaded(web)));
	}

	@Test
	public void coming_back_from_a_detail_keeps_the_news_page_and_the_day_shown() throws Exception {
		// 19 news: pages 1-8, 9-16 and 17-19 (the added ones are the oldest)
		List<Map<String, String>> all = field(server, "news");
		// Nine copies of the third news item get ids 100 to 108 and reserve_date values older than
		// the rest; (i + 1) runs from 1 to 9, so the single "0" gives a two-digit day.
		List<Map<String, String>> added = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 9; i++) {
			Map<String, String> n = new LinkedHashMap<String, String>(all.get(2));
			n.put("id", String.valueOf(100 + i));
			n.put("reserve_date", "2015-01-0" + (i + 1));
			added.add(n);
		}
		// The server's list is changed in place, so the finally block below must take these items
		// out again.
		all.addAll(added);
		try {
			String id = regist_member();
			// The reservation falls on day 12, which the RESERVE_DATE check below expects.
			Calendar day = HistoryJobsTest.next_month(12);
			HistoryJobsTest.add_reserve(id, day, "カラー");
			RootActivityImpl root = start_member(id);

			// Page 2, a news item, back: next then shows page 3
			NewsFragment news = open_news(root);
			paging(news.getView())[2].performClick();
			// Row 0 of page 2 is item 9; coming back must show page 2 again, so next then leads to
			// page 3.
			rows(news.getView()).get(0).performClick();
			wait_for(root, NewsDetailFragment.class);
			root.onBackPressed();
			wait_for(root, NewsFragment.class);
			View[] paging = paging(news.getView());
			assertEquals("9～16（全19件）", ((TextView) paging[1]).getText().toString());
			paging[2].performClick();
			// Nineteen items: the third page shows items 17 to 19, which is three rows.
			assertEquals("17～19（全19件）", ((TextView) paging[1]).getText().toString());
			assertEquals(3, rows(news.getView()).size());

			// A day with a reservation, the reserve screen, back: the day shows unselected and
			// nothing of it stays selected; tapping it selects it and takes its reservation.
			HistoryFragment history = HistoryJobsTest.open_history(root);
			HistoryJobsTest.arrows(history).get(1).performClick();
			HistoryJobsTest.tap_day(history, day);
			HistoryJobsTest.tap_reserve(root, history);
			root.onBackPressed();
			wait_for(root, HistoryFragment.class);
			// selected_on is read by reflection; it is the marker for the chosen day, and it must
			// stay hidden after the return from the reserve screen.
			assertEquals(View.INVISIBLE, ((ImageView) field(history, "selected_on")).getVisibility());
			HistoryJobsTest.assert_nothing_selected(HistoryJobsTest.tap_reserve(root, history));
			root.onBackPressed();
			wait_for(root, HistoryFragment.class);
			HistoryJobsTest.tap_day(history, day);
			assertEquals(View.VISIBLE, ((ImageView) field(history, "selected_on")).getVisibility());
			ReserveFragment reserve = HistoryJobsTest.tap_reserve(root, history);
			// Calendar months count from 0, hence the + 1 when the expected date string is built.
			assertEquals(day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/12", reserve.getArguments().getString("RESERVE_DATE"));
			assertEquals("カラー", ((EditText) field(reserve, "title_txt")).getText().toString());
		} finally {
			// Runs even when an assertion fails, so the extra news never leaks into later tests.
			all.removeAll(added);
		}
	}

	@Test
	public void leaving_the_app_while_the_news_list_is_built() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// The news screen is left before the open_news wait, while its rows may still be being
		// built.
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_BOTTOM_LEFT_TXT);
		NewsFragment news = wait_for(root, NewsFragment.class);

		leave(root);
		// Once the app is left, the fragment is detached from the activity.
		assertNull(news.getActivity());
	}

	// ---------------------------------------------------------------- menu

	private static MenuFragment open_menu(RootActivityImpl root) throws Exception {
		root.findViewById(R.id.footer_menu).performClick();
		MenuFragment menu = wait_for(root, MenuFragment.class);
		// Menu rows are filled after the fragment appears, just as news rows are.
		wait_until("menu rows", () -> rows(menu.getView()).size() > 0);
		return menu;
	}

	@Test
	public void menu_lists_each_category_by_pages() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		MenuFragment menu = open_menu(root);

		Spinner spinner = find_all(menu.getView(), Spinner.class).get(0);
		// Two categories with カット first; カット has two menus, so one page shows 1 to 2.
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("カット", spinner.getAdapter().getItem(0));
		// the header has room for its text
		TextView header = (TextView) spinner.getSelectedView();
		assertEquals("カット", header.getText().toString());
		// The header's content height, which is its height minus total top and bottom padding,
		// must be at least the text layout's height, so the text is not clipped.
		assertTrue(header.getHeight() - header.getTotalPaddingTop() - header.getTotalPaddingBottom() >= header.getLayout().getHeight());
		assertEquals(2, rows(menu.getView()).size());
		View[] paging = paging(menu.getView());
		assertEquals("1～2（全2件）", ((TextView) paging[1]).getText().toString());

		// the category dialog, then カラー
		spinner.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The category choice opens as a dialog fragment tagged "spinner"; item position 1 picks
		// the second category, カラー.
		ListView choices = (ListView) ((android.support.v4.app.DialogFragment) root.getSupportFragmentManager()
				.findFragmentByTag("spinner")).getDialog().findViewById(R.id.listView1);
		choices.performItemClick(null, 1, 1);
		// The list changes after the pick rather than at once, hence the wait: nine カラー menus give
		// 1 to 8 and then 9 to 9.
		wait_until("category", () -> "1～8（全9件）".equals(((TextView) paging[1]).getText().toString()));
		assertNotNull(find_text(rows(menu.getView()).get(0), "カラー"));

		paging[2].performClick();
		assertEquals("9～9（全9件）", ((TextView) paging[1]).getText().toString());
		assertNotNull(find_text(rows(menu.getView()).get(0), "メンズカラー"));
	}

	private static MenuDetailFragment open_cut(RootActivityImpl root) throws Exception {
		MenuFragment menu = open_menu(root);
		rows(menu.getView()).get(0).performClick();
		return wait_for(root, MenuDetailFragment.class);
	}

	@Test
	public void menu_detail_shows_its_image_and_text() throws Exception {
		// the detail image comes from the backend, not from an earlier test's memory cache
		if (MemoryCache.hasImage("51")) {
			MemoryCache.getImage("51").recycle();
		}
		RootActivityImpl root = start_member(regist_member());
		MenuFragment menu = open_menu(root);

		// Tapping the second カット row leaves the menu list as the current fragment, as the check
		// after the idle shows.
		rows(menu.getView()).get(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(menu, current(root));

		rows(menu.getView()).get(0).performClick();
		MenuDetailFragment detail = wait_for(root, MenuDetailFragment.class);
		View view = detail.getView();
		assertNotNull(find_text(view, "カット"));
		assertNotNull(find_text(view, "所要時間 約60分\n\n似合うスタイルをご提案します。https://shop.example.invalid/menu/cut"));
		// the detail image is the backend's image 51
		wait_until("detail image", () -> colour(find_all(view, ImageView.class).get(1)) == 0xFFA08060);
	}

	@Test
	public void link_in_menu_detail_opens_the_web_view() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		MenuDetailFragment detail = open_cut(root);

		tap_link(find_text(detail.getView(), "詳しくはこちら\nhttps://shop.example.invalid/menu/cut"));

		WebFragment web = wait_for(root, WebFragment.class);
		wait_until("page", () -> "https://shop.example.invalid/menu/cut".equals(WebJobsTest.loaded(web)));
	}

	@Test
	public void leaving_the_app_while_the_menu_opens_is_no_crash() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		root.findViewById(R.id.footer_menu).performClick();
		wait_for(root, MenuFragment.class);
		leave(root);
	}

	// ---------------------------------------------------------------- top banners

	@Test
	public void banners_show_their_images_and_the_dots_follow() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		View top = current(root).getView();
		ViewPager pager = (ViewPager) top.findViewById(R.id.viewPager);
		PageControl dots = find_all(top, PageControl.class).get(0);
		// Three banners, each with its own dot.
		assertEquals(3, dots.getChildCount());
		assertEquals(3, pager.getAdapter().getCount());
		// Banner images are tagged with their ids as strings; each check waits until the image has
		// loaded and then compares its centre colour.
		wait_until("first banner", () -> colour((ImageView) pager.findViewWithTag("10")) == 0xFFE8A0B0);
		assertNotNull(find_text(pager, "春の新メニュー"));
		assertTrue(selected(dots.getChildAt(0)));

		// A tap on dot 2 moves the pager to item 2 once the animation is run, and that dot alone
		// becomes the selected one.
		dots.getChildAt(2).performClick();
		animate();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(selected(dots.getChildAt(2)));
		assertFalse(selected(dots.getChildAt(0)));
		wait_until("third banner", () -> colour((ImageView) pager.findViewWithTag("12")) == 0xFFB8E0A0);
		assertNotNull(find_text(pager, "友だち紹介キャンペーン"));

		// Setting the pager's page directly must also move the selected dot.
		pager.setCurrentItem(1);
		animate();
		assertTrue(selected(dots.getChildAt(1)));
	}

	@Test
	public void tapping_a_banner_opens_its_link() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ViewPager pager = (ViewPager) current(root).getView().findViewById(R.id.viewPager);

		// The view tagged "10" is the first banner; its link opens in the web view.
		pager.findViewWithTag("10").performClick();

		WebFragment web = wait_for(root, WebFragment.class);
		wait_until("page", () -> "https://shop.example.invalid/spring".equals(WebJobsTest.loaded(web)));
	}

	// ---------------------------------------------------------------- helpers

	/** A page dot drawn in the theme's selected colour. */
	private static boolean selected(View dot) {
		// A dot's background is a layer list whose R.id.controller layer holds the colour; a dot
		// counts as selected when that layer's filter equals a SRC_IN filter of the theme's page
		// colour, so a layer with no filter counts as not selected.
		Drawable shape = ((LayerDrawable) dot.getBackground()).findDrawableByLayerId(R.id.controller);
		return new PorterDuffColorFilter(RootActivityImpl.thema.PAGE_CONTROL_COLOR, PorterDuff.Mode.SRC_IN)
				.equals(shape.getColorFilter());
	}

	/** The colour in the middle of the image shown (0 for none). */
	static int colour(ImageView image) {
		// A null view, a drawable that is not a bitmap, or a null bitmap all give 0; every colour
		// the tests expect has alpha FF, so 0 never matches one.
		if (image == null || !(image.getDrawable() instanceof BitmapDrawable)) {
			return 0;
		}
		android.graphics.Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The centre pixel is read, so a 100 by 60 bitmap is sampled at (50, 30).
		return bmp == null ? 0 : bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	/** Taps the first link of the text where it is drawn (down and up). */
	static void tap_link(TextView text) {
		assertNotNull(text);
		Spanned span = (Spanned) text.getText();
		// Only the first URLSpan counts; text with no link makes this index throw.
		URLSpan link = span.getSpans(0, span.length(), URLSpan.class)[0];
		Layout layout = text.getLayout();
		int line = layout.getLineForOffset(span.getSpanStart(link));
		int x = 0;
		// x steps one pixel at a time until the character under it reaches the link's start,
		// capped at the view's width; for a link that starts at offset 10 on its line, x stops at
		// the first pixel that maps to offset 10 or beyond.
		while (layout.getOffsetForHorizontal(line, x) < span.getSpanStart(link) && x < text.getWidth()) {
			x++;
		}
		// Layout coordinates leave out padding, so the total left and top padding are added to
		// turn them into view coordinates; y is the middle of the link's line.
		x += text.getTotalPaddingLeft();
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, form a plain tap.
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static List<TableRow> rows(View list) {
		// Only the first TableLayout under the view is read, and each of its children is cast to
		// TableRow, so any other child type would throw.
		List<TableLayout> tables = find_all(list, TableLayout.class);
		List<TableRow> rows = new ArrayList<TableRow>();
		// The isEmpty test in the loop condition makes a view with no table give an empty list
		// instead of an exception.
		for (int i = 0; !tables.isEmpty() && i < tables.get(0).getChildCount(); i++) {
			rows.add((TableRow) tables.get(0).getChildAt(i));
		}
		return rows;
	}
}
