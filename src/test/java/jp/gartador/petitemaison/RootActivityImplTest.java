/*
 * Robolectric tests that start RootActivityImpl against the local BackendServer and drive it
 * through its public hooks: move_page, send_event, close_ad, header views and key events. They
 * then poll the main looper until the expected screen or dialog shows. The inherited server field
 * is shared state across tests. A test that stops the server or changes its maintenance or theme
 * setting restores it in a finally block, so a failed assertion does not leave later tests with an
 * altered backend. A hidden root_spinner is treated as the sign that a screen's requests have
 * finished.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import jp.gartador.petitemaison.data.ThemaData;
import jp.gartador.petitemaison.data.TimeLineDataList.TimeLineData;
import jp.gartador.petitemaison.fragment.AccessFragment;
import jp.gartador.petitemaison.fragment.CouponDetailFragment;
import jp.gartador.petitemaison.fragment.CouponFragment;
import jp.gartador.petitemaison.fragment.GuideFragment;
import jp.gartador.petitemaison.fragment.HistoryFragment;
import jp.gartador.petitemaison.fragment.IntroduceFragment;
import jp.gartador.petitemaison.fragment.MemberFragment;
import jp.gartador.petitemaison.fragment.MenuDetailFragment;
import jp.gartador.petitemaison.fragment.MenuFragment;
import jp.gartador.petitemaison.fragment.NewsDetailFragment;
import jp.gartador.petitemaison.fragment.NewsFragment;
import jp.gartador.petitemaison.fragment.ReserveFragment;
import jp.gartador.petitemaison.fragment.SettingDetailFragment;
import jp.gartador.petitemaison.fragment.StampFragment;
import jp.gartador.petitemaison.fragment.TimelineDetailFragment;
import jp.gartador.petitemaison.fragment.TimelineEditFragment;
import jp.gartador.petitemaison.fragment.TopFragment;
import jp.gartador.petitemaison.fragment.WebFragment;

/**
 * Start-up of the app against the backend stand-in: a new member is led through registration to
 * the first-boot guide, a known member gets their data and the top screen. Then navigation (back
 * key, header buttons, every move_page tag), maintenance and a failed request.
 */
public class RootActivityImplTest extends AppTestCase {

	@Test
	public void new_member_registers_then_sees_the_guide() throws Exception {
		// setup() takes the activity through create, start and resume, so the start-up requests
		// are already sent and the test only has to wait for their replies.
		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class).setup().get();

		// Attributes are on in the backend's data: the form with "next" (MEMBER_ID 2).
		MemberFragment member = wait_for(root, MemberFragment.class);
		// Checking the theme name right after the form appears shows the base data and app data
		// were loaded before the member form was built.
		assertEquals(2, member.getArguments().getInt("MEMBER_ID"));
		assertEquals("default", RootActivityImpl.base_data.getThema_Name(RootActivityImpl.app_data.getApp_Base_Thema()));
		// The register event is sent only once the form has finished loading, so the form's own
		// requests cannot race with the registration.
		wait_until("the form", () -> !spinning(root));

		// What the form's register button sends.
		Bundle bundle = new Bundle();
		bundle.putString("TRANSFER", " ");
		bundle.putString("INVITE", "-");
		bundle.putBoolean("ATTR_SET", false);
		// The sender name and event tag are passed as plain strings, the same way the form's
		// button would send them.
		root.send_event("MemberFragment", "member_regist", bundle);

		wait_for(root, GuideFragment.class);
		wait_until("the guide", () -> !spinning(root));
		assertTrue(root.isFirstGuide);
		// The id created by registration must exist on the server and be saved in preferences as a
		// decimal string. Under that key, a later start is treated as a known member.
		Integer id = RootActivityImpl.user_data.getUser_ID();
		assertNotNull(server.member(id));
		assertEquals(String.valueOf(id), prefs().getString("USER_ID", null));
	}

	/**
	 * The spinner is visible while a screen waits for replies, so this doubles as a "still
	 * loading" check for every wait below.
	 */
	private static boolean spinning(RootActivityImpl root) {
		return root.findViewById(R.id.root_spinner).getVisibility() == View.VISIBLE;
	}

	@Test
	public void known_member_gets_data_and_the_top_screen() throws Exception {
		String id = regist_member();
		start_member(id);

		// regist_member returns the id as a string; it is compared here as an Integer against the
		// id the app loaded.
		assertEquals(Integer.valueOf(id), RootActivityImpl.user_data.getUser_ID());
		assertTrue(RootActivityImpl.coupon_list.getCoupon_Data_List().size() > 0);
		assertTrue(RootActivityImpl.menu_list.getShopMenuCategoryList().size() > 0);
		assertTrue(RootActivityImpl.stamp_data.getStamp_Dat_Size() > 0);
	}

	@Test
	public void back_key_and_header_buttons_navigate() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// The ad is closed first so the navigation below starts from the bare top screen.
		root.close_ad();
		// The third argument of move_page is an Object. Here -1 is passed when the move carries no
		// data; elsewhere it is a Bundle, a String, an int tab index or null.
		root.move_page("TopFragment", "move_news", -1);
		NewsFragment news = wait_for(root, NewsFragment.class);
		root.move_page("NewsFragment", "move_news_detail", news_bundle());
		wait_for(root, NewsDetailFragment.class);

		// The header's back button, then the back key, each return one screen.
		Button left = (Button) root.findViewById(R.id.navigation_left);
		// The left header button reads as "back" only while a pushed screen is shown.
		assertEquals(root.getString(R.string.navigation_back), left.getText().toString());
		left.performClick();
		// assertSame proves the earlier NewsFragment instance is restored from the back stack
		// rather than rebuilt.
		assertSame(news, wait_for(root, NewsFragment.class));
		wait_until("the news", () -> !spinning(root));
		press_back(root);
		wait_for(root, TopFragment.class);

		// The header's top button leaves a pushed screen for the top screen, with nothing to go back to.
		root.move_page("TopFragment", "move_stamp", -1);
		wait_for(root, StampFragment.class);
		wait_until("the stamps", () -> !spinning(root));
		root.findViewById(R.id.navigation_right).performClick();
		wait_for(root, TopFragment.class);
		// An empty back stack is what lets the next back press finish the activity instead of
		// popping a screen.
		assertEquals(0, root.getSupportFragmentManager().getBackStackEntryCount());

		// Back on the top screen closes the app.
		press_back(root);
		assertTrue(root.isFinishing());
	}

	@Test
	public void maintenance_text_is_shown_once() throws Exception {
		// Storing USER_ID before start makes the app start as this known member while the server
		// answers with maintenance.
		prefs().edit().putString("USER_ID", regist_member()).commit();
		server.maintenance(true, "本日はメンテナンスのため休業です");
		try {
			RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
			wait_until("the maintenance text", () -> alerts("本日はメンテナンスのため休業です").size() > 0);
			// The first-boot registration also answered with maintenance, and a screen's image reports it too.
			root.send_event("MenuFragment", "maintenance", null);
			idle(1000);
			List<AlertDialog> shown = alerts(null);
			assertEquals(1, shown.size());
			assertEquals(root.getString(R.string.root_maintenance_title), shadowOf(shown.get(0)).getTitle().toString());
			assertNull(current(root));

			shown.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			wait_until("the app closed", () -> root.isFinishing());
		} finally {
			// Maintenance is switched off even if an assertion fails, so later tests see a working
			// backend.
			server.maintenance(false, null);
		}
	}

	@Test
	public void failed_request_says_so_and_retries() throws Exception {
		server.stop();
		// stopped tells the finally block whether a server still has to be started. It turns false
		// right after the restart so no second server is started.
		boolean stopped = true;
		try {
			RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
			String retry = root.getString(R.string.root_retry);
			// The retry dialog is found by its positive button's text, so its message can be
			// checked separately below.
			wait_until("the error", () -> retry_dialog(retry) != null);
			// The extra 500 ms gives a duplicate error dialog time to show, which makes the count
			// of one meaningful.
			idle(500);
			AlertDialog dialog = retry_dialog(retry);
			assertEquals(1, alerts(null).size());
			assertEquals(root.getString(R.string.root_network_error), shadowOf(dialog).getMessage().toString());
			assertFalse(spinning(root));

			// The server field is replaced before the retry click so the repeated request reaches
			// a running backend. With no USER_ID stored, the retry then leads to the member form.
			server = BackendServer.start(-1);
			stopped = false;
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			wait_for(root, MemberFragment.class);
		} finally {
			if (stopped) {
				server = BackendServer.start(-1);
			}
		}
	}

	@Test
	public void every_move_page_tag_opens_its_screen() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		root.close_ad();
		Bundle web = new Bundle();
		web.putString("MOVE_URL", "https://shop.example.invalid/");
		Bundle setting = new Bundle();
		setting.putInt("SETTING_ID", 0);
		Bundle menu = new Bundle();
		// The menu id is taken from the first item of category 0 of the loaded menu, matching
		// CATEGORY_ID 0.
		menu.putInt("MENU_ID", RootActivityImpl.menu_list.getShopMenuDataList(0).get(0).getMenu_ID());
		menu.putInt("CATEGORY_ID", 0);
		TimeLineData entry = RootActivityImpl.timeline_list.getTimeline_Data().get(0);
		Bundle editor = new Bundle();
		editor.putInt("TIMELINE_ID", entry.getTimeLine_ID());
		// The editor date uses the yyyy/MM/dd pattern of the entry's own date, so it matches the
		// chosen TIMELINE_ID.
		editor.putString("TIMELINE_DATE", new SimpleDateFormat("yyyy/MM/dd").format(entry.getTimeLine_Date()));
		Bundle timeline = new Bundle();
		timeline.putString("TIMELINE_DATE", "2025/4/1");
		timeline.putInt("TIMELINE_ID", -1);
		Bundle reserve = new Bundle();
		reserve.putString("RESERVE_DATE", "2025/4/1");
		reserve.putInt("RESERVE_ID", -1);
		Bundle coupon = new Bundle();
		coupon.putInt("COUPON_ID", RootActivityImpl.coupon_list.getCoupon_Data_List().get(0).getCoupon_Id());
		Bundle branch = new Bundle();
		branch.putInt("INFO_ID", 1);
		Bundle access = new Bundle();
		access.putInt("ACCESS_IMG", 1);
		access.putInt("INFO_ID", 1);

		// sender, tag, id, the screen it opens
		Object[][] moves = {
				{ "TopFragment", "move_stamp", -1, StampFragment.class },
				{ "TopFragment", "move_history", -1, HistoryFragment.class },
				{ "TopFragment", "move_news", -1, NewsFragment.class },
				{ "TopFragment", "move_introduce", -1, IntroduceFragment.class },
				{ "TopFragment", "move_web", web, WebFragment.class },
				{ "GuideFragment", "move_home", -1, TopFragment.class },
				{ "CustomPagerAdapter", "move_top_image", "10", WebFragment.class },
				{ "MemberCardFragment", "move_member", -1, MemberFragment.class },
				{ "SettingTableFragment", "move_setting_detail", setting, SettingDetailFragment.class },
				{ "MenuFragment", "move_menu_detail", menu, MenuDetailFragment.class },
				{ "NewsFragment", "move_news_detail", news_bundle(), NewsDetailFragment.class },
				{ "TimelineDetailFragment", "move_timeline_howto", null, SettingDetailFragment.class },
				{ "TimelineDetailFragment", "move_timeline_editor", editor, TimelineEditFragment.class },
				{ "HistoryFragment", "move_timeline", timeline, TimelineEditFragment.class },
				{ "HistoryFragment", "move_timeline_detail", null, TimelineDetailFragment.class },
				{ "HistoryFragment", "move_reserve", reserve, ReserveFragment.class },
				{ "CouponFragment", "move_coupon_detail", coupon, CouponDetailFragment.class },
				{ "CouponDetailFragment", "move_scratch", coupon, CouponDetailFragment.class },
				{ "AccessFragment", "move_branch", branch, AccessFragment.class },
				{ "ChoiceFragment", "move_access_branch", access, AccessFragment.class },
				{ "FooterFragment", "move_tab", 1, CouponFragment.class },
				{ "FooterFragment", "move_tab", 3, MenuFragment.class },
		};
		// Each move starts from the screen the previous one left, so order matters. For example,
		// move_scratch runs from the coupon detail opened just before it.
		for (Object[] move : moves) {
			// The current fragment is kept so a move that lands on the same class, such as
			// move_scratch or move_branch, still has to produce a new instance.
			Fragment before = current(root);
			root.move_page((String) move[0], (String) move[1], move[2]);
			Class<?> type = (Class<?>) move[3];
			wait_until(move[1] + " -> " + type.getSimpleName(), () -> current(root) != before && type.isInstance(current(root)));
			// A screen is built in full (the spinner over it gone) before the user can leave it.
			wait_until(type.getSimpleName() + " built", () -> !spinning(root));
		}
	}

	@Test
	public void colour_theme_gives_each_top_button_its_colour() throws Exception {
		// setting returns the previous value, which the finally block puts back.
		String before = server.setting("theme_id", "5");
		try {
			RootActivityImpl root = start_member(regist_member());
			ThemaData thema = RootActivityImpl.thema;
			assertEquals(ThemaData.TOP_BTN_BG_PATTERN.USE_COLOR, thema.BTN_BG_PATTERN);
			// Right after start_member the current fragment is the top screen, whose view holds
			// the five buttons.
			View top = current(root).getView();
			wait_until("the buttons", () -> !spinning(root));

			String[] texts = { thema.BTN_TOP_LEFT_TXT, thema.BTN_TOP_RIGHT_TXT, thema.BTN_BOTTOM_LEFT_TXT,
					thema.BTN_BOTTOM_CENTER_TXT, thema.BTN_BOTTOM_RIGHT_TXT };
			int[] colours = { thema.BTN_TOP_LEFT_COLOR, thema.BTN_TOP_RIGHT_COLOR, thema.BTN_BOTTOM_LEFT_COLOR,
					thema.BTN_BOTTOM_CENTER_COLOR, thema.BTN_BOTTOM_RIGHT_COLOR };
			for (int i = 0; i < texts.length; i++) {
				// Each button is found by its theme text. Its background is a LayerDrawable whose
				// button_color layer is a ColorDrawable holding the theme colour.
				LayerDrawable bg = (LayerDrawable) find_text(top, texts[i]).getBackground();
				// The button text is passed as the assertion message, so a failure names the
				// button whose colour differs.
				assertEquals(texts[i], colours[i], ((ColorDrawable) bg.findDrawableByLayerId(R.id.button_color)).getColor());
			}
		} finally {
			server.setting("theme_id", before);
		}
	}

	/** What NewsFragment's first row sends. */
	private static Bundle news_bundle() {
		Bundle bundle = new Bundle();
		bundle.putString("NEWS_DATE", "2025/4/1");
		// NEWS_ID comes from the first loaded news row, so this can only be built after the
		// member's data has arrived.
		bundle.putInt("NEWS_ID", RootActivityImpl.news_list.getNewsListData().get(0).getNews_ID());
		bundle.putInt("NEWS_CATEGORY", 1);
		return bundle;
	}

	private static void press_back(RootActivityImpl root) {
		// Both the down and up events are sent, as a real key press would, since the back handling
		// may act on either one.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Runs the main looper for a while (replies still on their way). */
	private static void idle(long millis) throws InterruptedException {
		// The deadline is fixed once and wait_until keeps the looper running until it passes,
		// unlike a plain sleep which would hold replies back.
		long end = System.currentTimeMillis() + millis;
		wait_until("time", () -> System.currentTimeMillis() > end);
	}

	/** The alert dialogs shown so far (with this message, when given). */
	private static List<AlertDialog> alerts(String message) {
		List<AlertDialog> out = new ArrayList<AlertDialog>();
		// getShownDialogs also keeps dialogs that were already dismissed, hence the isShowing
		// check.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& (message == null || message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))) {
				out.add((AlertDialog) dialog);
			}
		}
		return out;
	}

	private static AlertDialog retry_dialog(String retry) {
		for (AlertDialog dialog : alerts(null)) {
			if (retry.equals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString())) {
				return dialog;
			}
		}
		// Returns null when no showing alert has the retry button, which keeps the caller's wait
		// polling.
		return null;
	}
}
