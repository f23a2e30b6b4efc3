/*
 * Drives the first-run member screens and the member card under Robolectric against the backend
 * server. It checks both the server's stored member and the app's static user_data and
 * favorite_list. Each test starts with cleared preferences through start_new, or with a registered
 * member through start_member. It then waits for a MemberFragment with a given MEMBER_ID: 0 has
 * the invite field, 2 the transfer field, 3 the attribute form and 1 the card. Server settings
 * changed through setting are recorded on first change and put back after each test by
 * restore_settings. The lookup helpers walk the view tree and assert how many views match.
 */
package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer.Member;
import jp.gartador.petitemaison.fragment.GuideFragment;
import jp.gartador.petitemaison.fragment.MemberCardFragment;
import jp.gartador.petitemaison.fragment.MemberFragment;

/**
 * Member jobs from the app's start: registration with invite and transfer codes, the attribute
 * form with favourite shops (with and without a card number), the member card and the card number.
 */
public class MemberJobsTest extends AppTestCase {

	/**
	 * The value each server setting had before the test changed it, keyed by setting name. Only
	 * the first change of a name is recorded.
	 */
	private final Map<String, String> settings = new HashMap<String, String>();

	@After
	public void restore_settings() {
		for (Map.Entry<String, String> e : settings.entrySet()) {
			// JUnit runs @After even when the test fails, so a changed setting does not carry into
			// later tests.
			server.setting(e.getKey(), e.getValue());
		}
	}

	@Test
	public void register_records_the_invite_number_then_the_tutorial() throws Exception {
		// The inviter is registered first so its id can be typed as the invite number.
		String inviter = regist_member();
		// With users_property_on set to 0, the register button here leads straight to the guide.
		setting("users_property_on", "0");
		RootActivityImpl root = start_new();
		MemberFragment form = wait_for_layout(root, 0);

		entry_field(form).setText(inviter);
		button(form).performClick();

		GuideFragment guide = wait_for(root, GuideFragment.class);
		assertEquals(0, guide.getArguments().getInt("GUIDE_ID"));
		assertTrue(root.isFirstGuide);
		String id = prefs().getString("USER_ID", null);
		assertEquals(Integer.valueOf(id), RootActivityImpl.user_data.getUser_ID());
		assertEquals(Integer.parseInt(inviter), server.member(Integer.parseInt(id)).invitedBy);
		// The inviter ends with two stamps: the install stamp and one for the invite.
		assertEquals(2, server.stampCount(Integer.parseInt(inviter)));
	}

	@Test
	public void refused_invite_number_is_cleared_and_alerted() throws Exception {
		setting("users_property_on", "0");
		RootActivityImpl root = start_new();
		MemberFragment form = wait_for_layout(root, 0);
		EditText invite = entry_field(form);

		// An invite number the server refuses.
		invite.setText("9999999");
		button(form).performClick();

		wait_for(root, GuideFragment.class);
		// Registration still goes on to the guide. The field is emptied and disabled, and the new
		// member is stored with invitedBy 0.
		assertEquals("", invite.getText().toString());
		assertFalse(invite.isEnabled());
		assertEquals(root.getString(R.string.root_invite_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, server.member(Integer.valueOf(prefs().getString("USER_ID", null))).invitedBy);
	}

	@Test
	public void transfer_and_next_lead_to_attributes_and_favourites_being_saved() throws Exception {
		String id = regist_member();
		// Shop 1 is saved as a favourite on the server before the transfer, so the attribute form
		// shows it switched on.
		post(R.string.favorite_regist_request, "", "users_id=" + id + "&shops_id=1");
		// The member count is taken to check that the transfer adds no new member.
		int members = server.memberIds().size();
		RootActivityImpl root = start_new();
		MemberFragment form = wait_for_layout(root, 2);

		((EditText) form.getView().findViewById(R.id.member_move_text)).setText(id);
		button(form).performClick();

		// The transferred member's favourite shop is shown switched on.
		MemberFragment attr = wait_for_layout(root, 3);
		assertEquals(id, prefs().getString("USER_ID", null));
		assertEquals(members, server.memberIds().size());
		SeekBar shop1 = favorite_switch(attr, "札幌店");
		// A switch reads as on when its progress equals its maximum, as switch_favorite sets it.
		assertEquals(shop1.getMax(), shop1.getProgress());

		List<TextView> fields = attribute_fields(attr);
		// Positions 1, 2, 0 and 1 pick 女性, 30代, ショート and 2回目以上, the values asserted below.
		choose(root, fields.get(0), 1);
		choose(root, fields.get(1), 2);
		choose(root, fields.get(2), 0);
		choose(root, fields.get(3), 1);
		switch_favorite(shop1, false);
		switch_favorite(favorite_switch(attr, "福岡店"), true);
		button(attr).performClick();

		wait_for(root, GuideFragment.class);
		Member m = server.member(Integer.parseInt(id));
		assertEquals(Arrays.asList("女性", "30代", "ショート", "2回目以上"), Arrays.asList(m.gender, m.age, m.attr1, m.attr2));
		// With shop 1 switched off and 福岡店 (shop 5) switched on, only shop 5 is left, both on the
		// server and in the app's favorite_list.
		assertEquals(Arrays.asList(5), new ArrayList<Integer>(m.favorites.keySet()));
		assertEquals(Arrays.asList(5), RootActivityImpl.favorite_list.getFavorite_Ids());
		assertEquals("30代", RootActivityImpl.user_data.getUser_Age());
	}

	@Test
	public void saved_favourite_switched_off_and_on_again_meets_the_required_check() throws Exception {
		// With users_property_require set to 1, every attribute must be chosen, as
		// required_attribute_left_empty_shows_the_alert shows.
		setting("users_property_require", "1");
		String id = regist_member();
		post(R.string.favorite_regist_request, "", "users_id=" + id + "&shops_id=1");
		RootActivityImpl root = start_new();
		MemberFragment form = wait_for_layout(root, 2);
		((EditText) form.getView().findViewById(R.id.member_move_text)).setText(id);
		button(form).performClick();

		MemberFragment attr = wait_for_layout(root, 3);
		for (TextView field : attribute_fields(attr)) {
			choose(root, field, 0);
		}
		// Switching the saved shop off and on again must still count as a chosen favourite and
		// keep shop 1 saved.
		switch_favorite(favorite_switch(attr, "札幌店"), false);
		switch_favorite(favorite_switch(attr, "札幌店"), true);
		button(attr).performClick();

		wait_for(root, GuideFragment.class);
		assertEquals(Arrays.asList(1), new ArrayList<Integer>(server.member(Integer.parseInt(id)).favorites.keySet()));
	}

	@Test
	public void card_number_is_sent_with_the_attributes() throws Exception {
		RootActivityImpl root = start_new();
		MemberFragment form = wait_for_layout(root, 2);
		// meaca_flg is set before the next button is tapped, so the attribute form includes the
		// card number field.
		root.meaca_flg = true;
		button(form).performClick();

		MemberFragment attr = wait_for_layout(root, 3);
		// Here entry_field is the card number, since the invite field belongs to layout 0.
		entry_field(attr).setText("0123456789");
		choose(root, attribute_fields(attr).get(0), 0);
		// A shop switched on and off again is left out.
		switch_favorite(favorite_switch(attr, "札幌店"), true);
		switch_favorite(favorite_switch(attr, "札幌店"), false);
		switch_favorite(favorite_switch(attr, "福岡店"), true);
		button(attr).performClick();

		wait_for(root, GuideFragment.class);
		Member m = server.member(RootActivityImpl.user_data.getUser_ID());
		assertEquals("0123456789", m.cardNumber);
		// Position 0 of the gender choice is 男性.
		assertEquals("男性", m.gender);
		assertEquals(Arrays.asList(5), new ArrayList<Integer>(m.favorites.keySet()));
		assertEquals("0123456789", RootActivityImpl.user_data.getUser_Card_Number());
	}

	@Test
	public void required_attribute_left_empty_shows_the_alert() throws Exception {
		setting("users_property_require", "1");
		RootActivityImpl root = start_new();
		button(wait_for_layout(root, 2)).performClick();
		MemberFragment attr = wait_for_layout(root, 3);

		// Every field but the age, and a favourite shop.
		List<TextView> fields = attribute_fields(attr);
		choose(root, fields.get(0), 0);
		choose(root, fields.get(2), 1);
		choose(root, fields.get(3), 0);
		switch_favorite(favorite_switch(attr, "札幌店"), true);
		button(attr).performClick();
		// Idling lets the alert raised by the button be shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(root.getString(R.string.root_attr_alert), shadowOf(alert).getMessage());
		// The form stays current and nothing reaches the server: gender is still empty and no
		// favourite is saved.
		assertTrue(current(root) instanceof MemberFragment);
		Member m = server.member(RootActivityImpl.user_data.getUser_ID());
		assertEquals("", m.gender);
		assertTrue(m.favorites.isEmpty());
	}

	@Test
	public void member_card_shows_the_artwork_of_the_rank() throws Exception {
		// The shop fills the first card (6 stamps with the install stamp) and the member turns bronze.
		String id = regist_member();
		// num=5 plus the install stamp makes 6, and stamp_use then uses the full card, which
		// raises the member to bronze.
		post(R.string.stamp_add_request, "", "users_id=" + id + "&num=5");
		post(R.string.stamp_use_request, "", "users_id=" + id);
		RootActivityImpl root = start_member(id);

		// navigation_right opens the card: MemberFragment layout 1 when meaca_flg is false, the
		// card number screen when it is true.
		root.findViewById(R.id.navigation_right).performClick();

		MemberFragment card = wait_for_layout(root, 1);
		assertEquals("bronze", RootActivityImpl.user_data.getUser_StampRank());
		assertTrue(shows(root, card, R.drawable.member_member_bronze));
		assertFalse(shows(root, card, R.drawable.member_user_id));
		// The member id is shown zero-padded to seven digits, e.g. 42 as 0000042.
		assertTrue(text_shown(card, String.format("%07d", Integer.parseInt(id))));
	}

	@Test
	public void card_number_entered_on_the_card_screen_is_saved() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);
		root.meaca_flg = true;
		root.findViewById(R.id.navigation_right).performClick();
		MemberCardFragment screen = wait_for_card_screen(root);

		// only fails unless the screen holds exactly one EditText.
		EditText number = only(screen.getView(), EditText.class);
		number.setText("4567");
		// A single Enter key-down submits the number; the save is then polled for on the server.
		number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		wait_until("card number saved", () -> server.member(Integer.parseInt(id)).cardNumber.equals("4567"));

		// The screen's one image button goes on to the card, which then shows the member_card
		// artwork.
		only(screen.getView(), ImageButton.class).performClick();
		MemberFragment card = wait_for_layout(root, 1);
		assertTrue(shows(root, card, R.drawable.member_card));
	}

	@Test
	public void enter_on_an_empty_card_number_saves_nothing() throws Exception {
		String id = regist_member();
		// A card number saved beforehand is what the screen fills in, and it must survive the
		// empty Enter.
		post(R.string.user_update_request, "", "users_id=" + id + "&card_number=111");
		RootActivityImpl root = start_member(id);
		root.meaca_flg = true;
		root.findViewById(R.id.navigation_right).performClick();
		MemberCardFragment screen = wait_for_card_screen(root);

		EditText number = only(screen.getView(), EditText.class);
		assertEquals("111", number.getText().toString());
		number.setText("");
		// dispatchKeyEvent returns true, so Enter is handled even though nothing is saved.
		assertTrue(number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		// Nothing is sent, so there is no state to wait for. The test sleeps and idles to give any
		// request time to happen before checking.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("111", server.member(Integer.parseInt(id)).cardNumber);
		assertEquals("111", RootActivityImpl.user_data.getUser_Card_Number());
		assertTrue(current(root) instanceof MemberCardFragment);
	}

	@Test
	public void leaving_while_the_card_or_the_number_screen_loads_does_not_crash() throws Exception {
		String id = regist_member();
		// Leaves once from the card (false) and once from the card number screen (true), each on a
		// fresh activity.
		for (boolean card_number : new boolean[] { false, true }) {
			RootActivityImpl root = start_member(id);
			root.meaca_flg = card_number;
			root.findViewById(R.id.navigation_right).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// After one idle, the card number screen is already current only when meaca_flg is
			// true.
			assertEquals(card_number, current(root) instanceof MemberCardFragment);
			leave(root);
		}
	}

	// ------------------------------------------------------------------ helpers

	private void setting(String name, String value) {
		// server.setting returns the previous value. It is stored only on the first change of a
		// name, so later changes in the same test don't replace the original.
		String old = server.setting(name, value);
		if (!settings.containsKey(name)) {
			settings.put(name, old);
		}
	}

	/** Starts the app with no member stored. */
	private static RootActivityImpl start_new() {
		// Clearing the preferences removes the stored USER_ID, so the app starts at the
		// registration form.
		prefs().edit().clear().commit();
		return Robolectric.buildActivity(RootActivityImpl.class).setup().get();
	}

	/** Waits for a MemberFragment with this MEMBER_ID whose layout is built (after its delay). */
	private static MemberFragment wait_for_layout(RootActivityImpl root, int member_id) throws InterruptedException {
		// The MEMBER_ID check keeps an earlier MemberFragment from matching. More than one child
		// in member_frame means the layout has been built.
		wait_until("MemberFragment " + member_id, () -> current(root) instanceof MemberFragment
				&& current(root).getArguments().getInt("MEMBER_ID") == member_id
				&& ((ViewGroup) current(root).getView().findViewById(R.id.member_frame)).getChildCount() > 1);
		return (MemberFragment) current(root);
	}

	private static MemberCardFragment wait_for_card_screen(RootActivityImpl root) throws InterruptedException {
		wait_until("card number screen", () -> current(root) instanceof MemberCardFragment
				&& !find(current(root).getView(), v -> v instanceof EditText).isEmpty());
		return (MemberCardFragment) current(root);
	}

	private static List<View> find(View view, Predicate<View> match) {
		List<View> found = new ArrayList<View>();
		// Depth-first: the view itself is tested first, then each child subtree in order. A null
		// view gives an empty list.
		if (view != null && match.test(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), match));
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T only(View view, Class<T> type) {
		// The count check names the type when it fails. The unchecked cast holds because the
		// predicate is type::isInstance.
		List<View> found = find(view, type::isInstance);
		assertEquals(type.getSimpleName(), 1, found.size());
		return (T) found.get(0);
	}

	/** The form's register / next / start button. */
	private static ImageButton button(MemberFragment form) {
		return only(form.getView(), ImageButton.class);
	}

	/** The form's text field besides the (hidden or transfer) layout one: the invite number or the card number. */
	private static EditText entry_field(MemberFragment form) {
		// member_move_text is left out, and exactly one other EditText must remain.
		List<View> found = find(form.getView(), v -> v instanceof EditText && v.getId() != R.id.member_move_text);
		assertEquals(1, found.size());
		return (EditText) found.get(0);
	}

	/** Gender, age, attribute 1 and attribute 2: the tappable texts of the attribute form, in order. */
	private static List<TextView> attribute_fields(MemberFragment form) {
		List<TextView> fields = new ArrayList<TextView>();
		// getClass() == TextView.class leaves out subclasses such as EditText and Button, and the
		// click-listener check leaves out plain labels. Exactly four must be found, in tree order.
		for (View v : find(form.getView(), v -> v.getClass() == TextView.class && v.hasOnClickListeners())) {
			fields.add((TextView) v);
		}
		assertEquals(4, fields.size());
		return fields;
	}

	/** Taps a field and picks the choice at this position in the choice dialog it opens. */
	private static void choose(RootActivityImpl root, TextView field, int position) {
		field.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The choice dialog is the DialogFragment tagged "spinner"; its listView1 takes the click
		// by position.
		DialogFragment dialog = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("spinner");
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.listView1);
		// With a null view and id 0, performItemClick hands just the position to the list's item
		// click listener.
		list.performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The favourite switch in the row of the shop with this name. */
	private static SeekBar favorite_switch(MemberFragment form, String shop) {
		for (View row : find(form.getView(), v -> v instanceof TableRow)) {
			// A row matches when any TextView in it reads exactly the shop name, and that row must
			// hold a single SeekBar.
			if (!find(row, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(shop)).isEmpty()) {
				return only(row, SeekBar.class);
			}
		}
		throw new AssertionError("no switch for " + shop);
	}

	/** Drags the switch to one end and lets go. */
	private static void switch_favorite(SeekBar sw, boolean on) {
		sw.setProgress(on ? sw.getMax() : 0);
		// The listener is called through the shadow on stop-tracking, as a finger lifting would,
		// which is where the form reacts.
		shadowOf(sw).getOnSeekBarChangeListener().onStopTrackingTouch(sw);
	}

	/** Whether an image of the screen shows this drawable (scaled: its colour is the one the drawable decodes to). */
	private static boolean shows(RootActivityImpl root, MemberFragment screen, int drawable) {
		Bitmap art = BitmapFactory.decodeResource(root.getResources(), drawable);
		// Only the centre pixel is compared, so the artwork still matches after the screen scales
		// it.
		int colour = art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
		for (View v : find(screen.getView(), v -> v instanceof ImageView)) {
			// Only BitmapDrawables are compared, and the first matching image returns true.
			if (((ImageView) v).getDrawable() instanceof BitmapDrawable) {
				Bitmap shown = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
				if (shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean text_shown(MemberFragment screen, String text) {
		// True when any TextView under the screen shows exactly this text.
		return !find(screen.getView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)).isEmpty();
	}
}
