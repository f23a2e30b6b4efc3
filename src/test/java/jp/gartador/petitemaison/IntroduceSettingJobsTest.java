/*
 * Drives the app under Robolectric through introducing a friend by SNS, the settings tab's FAQ and
 * how-to rows, and the guide pages. It checks the screens, dialogs, started intents and outgoing
 * requests that result. Each test starts from a registered member through inherited helpers, then
 * reaches the screen through the static helpers below. introduce opens the introduce screen,
 * share_dialog taps one of its three SNS buttons and waits for the dialog fragment tagged
 * "recover", and share taps that dialog's second image button. Network attempts are read from
 * outside.requests, cleared before the step under test, and failures from the latest alert
 * dialog's message.
 */
package jp.gartador.petitemaison;

import static jp.gartador.petitemaison.AccessJobsTest.collect;
import static jp.gartador.petitemaison.AccessJobsTest.find;
import static jp.gartador.petitemaison.AccessJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import com.facebook.Session;

import jp.gartador.petitemaison.common.method.CommonCrypt;
import jp.gartador.petitemaison.fragment.GuideFragment;
import jp.gartador.petitemaison.fragment.IntroduceFragment;
import jp.gartador.petitemaison.fragment.MemberFragment;
import jp.gartador.petitemaison.fragment.SettingDetailFragment;
import jp.gartador.petitemaison.fragment.SettingTableFragment;
import jp.gartador.petitemaison.fragment.TopFragment;

/**
 * Introducing a friend through LINE, Twitter and Facebook, the settings tab's FAQ and how-to,
 * and the tutorial.
 */
public class IntroduceSettingJobsTest extends AppTestCase {

	@Test
	public void line_shares_the_introduction_in_line() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ResolveInfo line = new ResolveInfo();
		line.activityInfo = new ActivityInfo();
		line.activityInfo.packageName = "jp.naver.line.android";
		line.activityInfo.name = "jp.naver.line.android.activity.SplashActivity";
		line.nonLocalizedLabel = "LINE";
		// Registering a launcher activity for the LINE package makes the package manager report
		// LINE as present, so the LINE button opens the share dialog rather than the install alert
		// seen in the next test.
		shadowOf(root.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), line);

		ViewGroup dialog = share_dialog(root, 0);
		// The predicate accepts any view, so this takes the dialog's EditText, the prefilled
		// message the test then sends.
		String message = ((EditText) find(dialog, EditText.class, v -> true)).getText().toString();
		// The prefilled text carries the introduction page and the member's number.
		assertTrue(message, message.contains("https://app.example.invalid/")
				&& message.contains("紹介番号：" + RootActivityImpl.user_data.getUser_ID()));
		// share runs the main looper after the click, so the started intent can be read right
		// away.
		share(dialog);

		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("line://msg/text/" + Uri.encode(message), intent.getDataString());
	}

	@Test
	public void line_not_installed_says_so() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// Without the launcher entry, tapping the first SNS button raises an alert, and the null
		// lookup of "recover" shows that no share dialog fragment was added.
		sns_buttons(introduce(root)).get(0).performClick();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(root.getString(R.string.dialog_install_line), shadowOf(alert).getMessage().toString());
		assertTrue(root.getSupportFragmentManager().findFragmentByTag("recover") == null);
	}

	@Test
	public void twitter_sign_in_shows_the_authorize_page_takes_the_pin_and_ends_in_its_error() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// Clearing after start-up means the CONNECT check below can only be met by the share
		// itself.
		outside.requests.clear();
		share(share_dialog(root, 1));

		// No stored tokens: the request token is asked for; Twitter can't be reached here.
		wait_for_alert(root.getString(R.string.twitter_share_error));
		// A CONNECT line for the API host on port 443 shows that an HTTPS connection was attempted
		// and recorded.
		assertTrue(outside.requests.contains("CONNECT api.twitter.com:443 HTTP/1.1"));

		// With a request token the sender hands the authorize page over (IntroduceFragment.get_request_token):
		// it opens in the browser and the PIN typed into the dialog goes to IntroduceFragment.get_tw_token.
		IntroduceFragment introduce = (IntroduceFragment) current(root);
		String url = "http://twitter.com/oauth/authorize?oauth_token=request1";
		// The authorize URL is passed in directly because no real request token can be obtained in
		// this run.
		introduce.get_request_token(url);
		assertEquals(url, shadowOf(root).getNextStartedActivity().getDataString());
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(pin).getView()).setText("1234567");
		// Cleared again so the next check counts only the request sent after the PIN is confirmed.
		outside.requests.clear();
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		wait_for_alert(root.getString(R.string.twitter_share_error));
		assertTrue(outside.requests.contains("CONNECT api.twitter.com:443 HTTP/1.1"));
	}

	@Test
	public void twitter_refuses_more_than_140_characters() throws Exception {
		// Tokens stored encrypted, as the sign-in leaves them.
		CommonCrypt crypt = new CommonCrypt(org.robolectric.RuntimeEnvironment.getApplication());
		// The tokens are encrypted, Base64 encoded and committed before the activity starts, so
		// they are already present when the share runs.
		prefs().edit().putString("OAUTH_TOKEN", Base64.encodeToString(crypt.encrypt("token1"), Base64.DEFAULT))
				.putString("OAUTH_TOKEN_SECRET", Base64.encodeToString(crypt.encrypt("secret1"), Base64.DEFAULT)).commit();
		RootActivityImpl root = start_member(regist_member());
		outside.requests.clear();

		ViewGroup dialog = share_dialog(root, 1);
		((EditText) find(dialog, EditText.class, v -> true)).setText(new String(new char[141]).replace('\0', 'あ'));
		share(dialog);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert appends the counted length after a newline, here 141. No request is recorded
		// because the length is checked before anything is sent.
		assertEquals(root.getString(R.string.twitter_share_error) + "\n文字数:141", shadowOf(alert).getMessage().toString());
		assertTrue(outside.requests.isEmpty());

		// 140 characters are posted with the stored tokens (and fail here, as Twitter can't be reached).
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog = share_dialog(root, 1);
		((EditText) find(dialog, EditText.class, v -> true)).setText(new String(new char[140]).replace('\0', 'あ'));
		share(dialog);
		wait_for_alert(root.getString(R.string.twitter_share_error));
		assertTrue(outside.requests.contains("CONNECT api.twitter.com:443 HTTP/1.1"));
	}

	@Test
	public void facebook_signs_in_and_posts() throws Exception {
		// Session is the SDK's static active session; clearing it makes the share start signed
		// out, so the sign-in path runs.
		Session.setActiveSession(null);
		RootActivityImpl root = start_member(regist_member());

		ViewGroup dialog = share_dialog(root, 2);
		assertNotNull(find_text(dialog, root.getString(R.string.dialog_introduce_facebook)));
		((EditText) find(dialog, EditText.class, v -> true)).setText("おすすめのお店です");
		share(dialog);

		wait_for_alert(root.getString(R.string.sns_share_success));
		// The active session left after the post holds publish_actions, which shows that the
		// sign-in asked for publish permission.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
	}

	@Test
	public void leaving_the_app_while_the_introduce_screen_opens_is_no_crash() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// leave ends the activity while the introduce screen may still be building its buttons.
		// The test passes as long as nothing throws.
		root.move_page("TopFragment", "move_introduce", -1);
		wait_for(root, IntroduceFragment.class);
		leave(root);
	}

	@Test
	public void settings_faq_opens_an_answer() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// Item 0 of the settings tab is the FAQ.
		ViewGroup table = setting_table(root, 0);
		assertNotNull(find_text(table, root.getString(R.string.setting_table_faq)));

		// Rows are found by integer tags. In the FAQ, tag 1 is a question and tag 2 its answer,
		// which stays hidden until the question is tapped.
		View answer = table.findViewWithTag(2);
		assertEquals(View.GONE, answer.getVisibility());
		table.findViewWithTag(1).performClick();
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertNotNull(find_text(answer, root.getString(R.string.faq_spec_text)));
		// The footer is not visible while the settings table is shown.
		assertFalse(root.findViewById(R.id.root_footer).getVisibility() == View.VISIBLE);
	}

	@Test
	public void settings_howto_opens_sections_and_the_history_links() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ViewGroup table = setting_table(root, 1);
		assertNotNull(find_text(table, root.getString(R.string.setting_table_howto)));

		// Tapping tag 1 opens its section (tag 2) but leaves tag 9 hidden. Tag 9 appears only
		// after tag 7 opens its own section.
		table.findViewWithTag(1).performClick();
		assertEquals(View.VISIBLE, table.findViewWithTag(2).getVisibility());
		assertEquals(View.GONE, table.findViewWithTag(9).getVisibility());
		table.findViewWithTag(7).performClick();
		assertEquals(View.VISIBLE, table.findViewWithTag(8).getVisibility());
		assertEquals(View.VISIBLE, table.findViewWithTag(9).getVisibility());
	}

	@Test
	public void settings_howto_link_opens_its_detail_and_back_returns() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		ViewGroup table = setting_table(root, 1);
		SettingTableFragment setting = (SettingTableFragment) current(root);
		table.findViewWithTag(7).performClick();
		// Tag 9 is the link inside the section that tag 7 opens; it leads to the detail with
		// SETTING_ID 1.
		table.findViewWithTag(9).performClick();

		SettingDetailFragment detail = wait_for(root, SettingDetailFragment.class);
		assertEquals(1, detail.getArguments().getInt("SETTING_ID"));
		// The detail adds its images after it appears, so the test polls until the frame holds
		// exactly two children.
		wait_until("the timeline how-to images",
				() -> ((ViewGroup) detail.getView().findViewById(R.id.setting_detail_frame)).getChildCount() == 2);

		// The navigation bar's left button goes back. Identity with the kept SettingTableFragment
		// shows the earlier instance returns, not a new one.
		root.fragment_navigation.getView().findViewById(R.id.navigation_left).performClick();
		wait_until("the how-to again", () -> current(root) == setting);
	}

	@Test
	public void first_guide_ends_on_the_top_screen() throws Exception {
		// Built directly rather than through start_member, so the app begins at the member form.
		RootActivityImpl root = org.robolectric.Robolectric.buildActivity(RootActivityImpl.class).setup().get();
		wait_for(root, MemberFragment.class);
		// The event is sent only once the spinner is no longer visible over the form.
		wait_until("the registration form", () -> root.findViewById(R.id.root_spinner).getVisibility() != View.VISIBLE);
		// The registration form's button sends this event.
		Bundle bundle = new Bundle();
		bundle.putString("TRANSFER", " ");
		bundle.putString("INVITE", "-");
		bundle.putBoolean("ATTR_SET", false);
		root.send_event("MemberFragment", "member_regist", bundle);

		GuideFragment guide = wait_for(root, GuideFragment.class);
		// Guide id 0 is the first-run guide; opened from settings it is 1, as
		// tutorial_from_settings_goes_back checks.
		assertEquals(0, guide.getGuideId());
		guide_button(guide).performClick();
		wait_for(root, TopFragment.class);
		// Finishing the first guide clears isFirstGuide and brings the footer back.
		assertFalse(root.isFirstGuide);
		assertEquals(View.VISIBLE, root.findViewById(R.id.root_footer).getVisibility());

		// The tutorial from settings then shows its four pages, each with its picture.
		tab(root, R.id.footer_setting, 2);
		GuideFragment again = wait_for(root, GuideFragment.class);
		// Called here to wait until the guide frame holds its button, so the pager and its pages
		// exist before they are read.
		guide_button(again);
		ViewPager pager = (ViewPager) again.getView().findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			pager.setCurrentItem(i);
			// Idling the main looper lets the pager attach the page for the new position before it
			// is looked up.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The page fragment is looked up by the android:switcher tag built from the pager id
			// and the position, e.g. "android:switcher:<id>:2" for the third page.
			Fragment page = root.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
			// Each page's view must sit directly in the pager and show a drawable in page_image.
			assertEquals(pager, page.getView().getParent());
			assertNotNull(((ImageView) page.getView().findViewById(R.id.page_image)).getDrawable());
		}
	}

	@Test
	public void tutorial_from_settings_goes_back() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// The TopFragment instance is kept so that going back can be checked by identity.
		TopFragment top = (TopFragment) current(root);
		tab(root, R.id.footer_setting, 2);

		GuideFragment guide = wait_for(root, GuideFragment.class);
		assertEquals(1, guide.getGuideId());
		// The left navigation button is visible on the guide opened from settings.
		assertEquals(View.VISIBLE, root.fragment_navigation.getView().findViewById(R.id.navigation_left).getVisibility());
		guide_button(guide).performClick();
		wait_until("the screen before", () -> current(root) == top);
	}

	// ------------------------------------------------------------------ helpers

	/** The introduce screen, as the top screen's introduce tile opens it; its frame once built. */
	static ViewGroup introduce(RootActivityImpl root) throws InterruptedException {
		root.move_page("TopFragment", "move_introduce", -1);
		IntroduceFragment introduce = wait_for(root, IntroduceFragment.class);
		// Waits until the view exists and exactly three image buttons are in the frame, so callers
		// can index LINE, Twitter and Facebook as 0, 1 and 2.
		wait_until("introduce buttons", () -> introduce.getView() != null
				&& sns_buttons((ViewGroup) introduce.getView().findViewById(R.id.introduce_frame)).size() == 3);
		return (ViewGroup) introduce.getView().findViewById(R.id.introduce_frame);
	}

	/** LINE, Twitter and Facebook. */
	static List<View> sns_buttons(ViewGroup frame) {
		List<View> list = new ArrayList<View>();
		// The list order is the order in which collect adds the ImageButtons, and the SNS indices
		// rely on that order.
		collect(frame, ImageButton.class, v -> true, list);
		return list;
	}

	/** Taps an SNS button (0 LINE, 1 Twitter, 2 Facebook) on the introduce screen; the share dialog's frame. */
	static ViewGroup share_dialog(RootActivityImpl root, int sns) throws InterruptedException {
		// Reuses the introduce screen when it is already current, as after a dismissed alert,
		// instead of moving to it again.
		ViewGroup frame = current(root) instanceof IntroduceFragment
				? (ViewGroup) current(root).getView().findViewById(R.id.introduce_frame) : introduce(root);
		sns_buttons(frame).get(sns).performClick();
		// The wait needs the fragment tagged "recover" to exist, its Dialog to be created and that
		// dialog to be showing.
		wait_until("share dialog", () -> {
			DialogFragment d = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("recover");
			return d != null && d.getDialog() != null && d.getDialog().isShowing();
		});
		DialogFragment d = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("recover");
		// The caller gets the dialog's sns_dialog_frame, whose EditText and image buttons the
		// tests use.
		return (ViewGroup) d.getDialog().findViewById(R.id.sns_dialog_frame);
	}

	/** The share button (after cancel) of the share dialog. */
	static void share(ViewGroup dialog) {
		sns_buttons(dialog).get(1).performClick();
		// Idling runs the work posted by the click, so alerts and started intents can be read
		// right after.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void wait_for_alert(String message) throws InterruptedException {
		// Matches only when the latest alert is showing with exactly this message. String.valueOf
		// turns a null message into "null" instead of throwing, so an alert without a message just
		// keeps the wait going.
		wait_until(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/** The settings tab's FAQ (0) or how-to (1), once its rows are built. */
	static ViewGroup setting_table(RootActivityImpl root, int item) throws InterruptedException {
		tab(root, R.id.footer_setting, item);
		SettingTableFragment setting = wait_for(root, SettingTableFragment.class);
		// Tag 1 is the first row; once it exists, the table is built.
		wait_until("setting rows", () -> setting.getView() != null && setting.getView().findViewWithTag(1) != null);
		return (ViewGroup) setting.getView();
	}

	/** The guide's skip / start button, added after its pages and dots. */
	static View guide_button(GuideFragment guide) throws InterruptedException {
		List<View> list = new ArrayList<View>();
		wait_until("guide button", () -> {
			// Cleared on each poll, so a frame read while partly built leaves no stale entries
			// behind.
			list.clear();
			if (guide.getView() != null) {
				collect(guide.getView().findViewById(R.id.guide_frame), ImageButton.class, v -> true, list);
			}
			return !list.isEmpty();
		});
		// The wait ends only when the list is non-empty, so the last index is at least 0.
		return list.get(list.size() - 1);
	}
}
