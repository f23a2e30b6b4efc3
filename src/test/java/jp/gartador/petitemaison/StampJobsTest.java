package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import jp.gartador.petitemaison.common.cache.MemoryCache;
import jp.gartador.petitemaison.common.data.accessor.DataFileAccessor;
import jp.gartador.petitemaison.data.CouponDataList;
import jp.gartador.petitemaison.fragment.CouponFragment;
import jp.gartador.petitemaison.fragment.SettingTableFragment;
import jp.gartador.petitemaison.fragment.StampFragment;

/**
 * The stamp card: shown from the top screen's stamp tile, new stamps marked as seen,
 * redrawn when stamps arrive while it is shown, a full card used for a rank up, beacon stamps.
 */
public class StampJobsTest extends AppTestCase {

	/** The top screen's stamp tile, then the card once its stamps are drawn. */
	private static StampFragment open_stamp(RootActivityImpl root) throws Exception {
		// The stamp tile is found by the active theme's top-left button text.
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_TOP_LEFT_TXT);
		StampFragment stamp = wait_for(root, StampFragment.class);
		// STAMP_0 exists only once the card has drawn its stamps.
		wait_until("stamps drawn", () -> stamp.getView().findViewWithTag("STAMP_0") != null);
		return stamp;
	}

	/** Starts the backend again from its data file, with one text of it replaced (null: as it is). */
	private static void restart(String text, String by) throws Exception {
		// Passing null leaves the data file as it is; the finally blocks use this to undo a
		// replaced text.
		restart_backend(text == null ? null : xml -> xml.replace(text, by));
	}

	/** Where the card's view with this tag starts from the top of the card. */
	private static int top(View card, String tag) {
		// This assumes the tagged view is a child of a FrameLayout; slots in one row share a
		// topMargin.
		return ((FrameLayout.LayoutParams) card.findViewWithTag(tag).getLayoutParams()).topMargin;
	}

	@Test
	public void card_shows_stamps_and_marks_new_ones_seen() throws Exception {
		int id = Integer.valueOf(regist_member());
		RootActivityImpl root = start_member(String.valueOf(id));
		// Staff add a stamp at the counter while the app runs.
		post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=1");

		StampFragment stamp = open_stamp(root);

		View card = stamp.getView();
		// The member number is zero-padded to seven digits: id 42 shows as 0000042.
		assertNotNull(find_text(card, String.format("%07d", id)));
		assertNotNull(find_text(card, "6個集めるとクーポンをプレゼント！"));
		wait_until("added stamp drawn", () -> card.findViewWithTag("STAMP_1") != null);
		// A new member already has one stamp; with the one added, slots 0 and 1 are filled and
		// slot 2 does not exist.
		assertNull(card.findViewWithTag("STAMP_2"));
		assertTrue(root.isStamp);
		BackendServer.Member member = server.member(id);
		// Opening the card reports both stamps as seen to the backend.
		wait_until("stamps seen", () -> member.seenStamps == 2);
	}

	@Test
	public void beacon_visit_while_shown_redraws_the_card() throws Exception {
		int id = Integer.valueOf(regist_member());
		RootActivityImpl root = start_member(String.valueOf(id));
		StampFragment stamp = open_stamp(root);

		// The entrance beacon's alert opens the app with its UUID: its ad reports the visit.
		Intent visit = new Intent(root, RootActivityImpl.class);
		visit.putExtra("UUID", "B9407F30-F5F8-466E-AFF9-25556B57FE6D");
		// onNewIntent is called directly, as the system would for the running activity.
		root.onNewIntent(visit);

		wait_until("new stamp drawn", () -> stamp.getView().findViewWithTag("STAMP_1") != null);
		// The visit adds one stamp to the member's first, two in all.
		assertEquals(2, server.stampCount(id));
		BackendServer.Member member = server.member(id);
		wait_until("stamps seen", () -> member.seenStamps == 2);
	}

	@Test
	public void beacon_stamp_shows_the_beacon_image() throws Exception {
		String id = regist_member();
		post(R.string.beacon_notice_request, "", "apps_id=1&users_id=" + id + "&beacon_id=1");
		RootActivityImpl root = start_member(id);

		StampFragment stamp = open_stamp(root);

		ImageView image = (ImageView) stamp.getView().findViewWithTag("STAMP_1");
		wait_until("beacon image", () -> image.getDrawable() != null);
		Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The centre pixel shows whether the beacon's image was drawn rather than the default
		// stamp.
		assertEquals(0xFFF0C040, bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2));
		// The image is also kept in the app's file store under "beacon.1".
		assertNotNull(DataFileAccessor.onImageLoad(root, "beacon.1"));
	}

	@Test
	public void full_card_ranks_up_and_gives_a_coupon() throws Exception {
		int id = Integer.valueOf(regist_member());
		// With the member's first stamp this makes five of the six slots.
		post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=5");
		RootActivityImpl root = start_member(String.valueOf(id));

		// The sixth stamp completes the 3x2 card when its animation ends (the card may be used
		// before a check sees it).
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_TOP_LEFT_TXT);
		StampFragment stamp = wait_for(root, StampFragment.class);

		wait_until("rank up", () -> {
			// The animation is advanced on each check, because the rank up only follows its end.
			animate();
			return "bronze".equals(RootActivityImpl.user_data.getUser_StampRank());
		});
		wait_until("new sheet", () -> find_text(stamp.getView(), "ブロンズ会員：9個でクーポン") != null);
		// The bronze sheet starts empty; the used card's stamps are gone.
		assertNull(stamp.getView().findViewWithTag("STAMP_0"));
		assertEquals(root.getString(R.string.root_stamp_rankup),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		BackendServer.Member member = server.member(id);
		assertEquals("bronze", member.rank);
		assertEquals(0, server.stampCount(id));
		boolean coupon = false;
		for (CouponDataList.CouponData data : RootActivityImpl.coupon_list.getCoupon_Data_List()) {
			coupon |= data.getCoupon_Base().getCoupon_Type() == CouponDataList.COUPON_TYPE.COUPON_STAMP;
		}
		assertTrue(coupon);
	}

	@Test
	public void beacon_stamps_line_up_on_a_full_bronze_card() throws Exception {
		// The first card is used (bronze: 3x3), then seven shop stamps and a visit worth three.
		String id = regist_member();
		// Together with the first stamp these six fill the 3x2 card, which is then used.
		post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=5");
		post(R.string.stamp_use_request, "", "apps_id=1&users_id=" + id);
		post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=7");
		// The visit worth three is undone in finally even if the post fails.
		String stamps = server.setting("ibeacon_stamps", "3");
		try {
			post(R.string.beacon_notice_request, "", "apps_id=1&users_id=" + id + "&beacon_id=1");
		} finally {
			server.setting("ibeacon_stamps", stamps);
		}

		View card = open_stamp(start_member(id)).getView();

		// Slots 7 and 8 get the beacon image in the row of slot 6; the tenth stamp has no slot.
		wait_until("beacon images", () -> ((ImageView) card.findViewWithTag("STAMP_8")).getDrawable() != null);
		assertEquals(top(card, "STAMP_6"), top(card, "STAMP_7"));
		assertEquals(top(card, "STAMP_TEXT_6"), top(card, "STAMP_TEXT_7"));
		// Ten stamps on nine slots: the tenth has no view.
		assertNull(card.findViewWithTag("STAMP_9"));
	}

	@Test
	public void beacons_with_the_same_stamp_image_both_show_it() throws Exception {
		// The counter beacon gives stamps too, with the entrance beacon's stamp image.
		restart("<function>ad</function><image_files_id>32</image_files_id>",
				"<function>stamp</function><image_files_id>30</image_files_id>");
		try {
			String id = regist_member();
			post(R.string.beacon_notice_request, "", "apps_id=1&users_id=" + id + "&beacon_id=1");
			post(R.string.beacon_notice_request, "", "apps_id=1&users_id=" + id + "&beacon_id=2");

			View card = open_stamp(start_member(id)).getView();

			wait_until("beacon images", () -> ((ImageView) card.findViewWithTag("STAMP_1")).getDrawable() != null
					&& ((ImageView) card.findViewWithTag("STAMP_2")).getDrawable() != null);
			// The second beacon's slot shows its text too, even though both stamps use one image.
			assertEquals(View.VISIBLE, card.findViewWithTag("STAMP_TEXT_2").getVisibility());
		} finally {
			// The data file is restored even when the test fails, so later tests start from the
			// unchanged data.
			restart(null, null);
		}
	}

	@Test
	public void leaving_the_card_early_does_not_crash() throws Exception {
		String id = regist_member();
		post(R.string.beacon_notice_request, "", "apps_id=1&users_id=" + id + "&beacon_id=1");
		RootActivityImpl root = start_member(id);

		// A tab is tapped before the beacon stamp's image (not yet in this app) arrives.
		if (MemoryCache.hasImage("1")) {
			MemoryCache.getImage("1").recycle();
		}
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_TOP_LEFT_TXT);
		StampFragment stamp = wait_for(root, StampFragment.class);
		// This runs at most 300 main-looper tasks, 5 ms apart, and stops once the beacon slot
		// exists; it does not fail if the slot never appears.
		for (int i = 0; i < 300 && stamp.getView().findViewWithTag("STAMP_1") == null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(5);
		}
		root.findViewById(R.id.footer_coupon).performClick();
		CouponFragment list = wait_for(root, CouponFragment.class);
		wait_until("beacon image", () -> MemoryCache.hasImage("1"));
		wait_until("coupon rows", () -> find_text(list.getView(), "詳細") != null);

		// The app is left before the card is laid out.
		root.findViewById(R.id.footer_top).performClick();
		wait_until("top screen", () -> find_text(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_TOP_LEFT_TXT) != null);
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_TOP_LEFT_TXT);
		wait_for(root, StampFragment.class);
		// The activity is ended while the card is still being laid out; the test passes if nothing
		// throws.
		leave(root);
	}

	@Test
	public void card_used_at_the_counter_shows_the_smaller_sheet_on_return() throws Exception {
		// The shop's first card has 16 slots (4x4), the bronze one 9 (3x3).
		restart("<stamp>3×2</stamp>", "<stamp>4×4</stamp>");
		try {
			String id = regist_member();
			// With the first stamp this fills all 16 slots.
			post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=15");
			RootActivityImpl root = start_member(id);
			// The full card is used at the counter, and eleven stamps go on the bronze card.
			post(R.string.stamp_use_request, "", "apps_id=1&users_id=" + id);
			post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=11");

			StampFragment stamp = open_stamp(root);
			wait_until("bronze rank", () -> "bronze".equals(RootActivityImpl.user_data.getUser_StampRank()));
			// The settings' FAQ, then back to the card.
			AccessJobsTest.tab(root, R.id.footer_setting, 0);
			SettingTableFragment faq = wait_for(root, SettingTableFragment.class);
			wait_until("FAQ rows", () -> faq.getView() != null && faq.getView().findViewWithTag(1) != null);
			// Going back has to show the bronze 3x3 sheet rather than the 4x4 one the card held
			// before.
			root.onBackPressed();

			wait_until("bronze sheet", () -> current(root) == stamp
					&& find_text(stamp.getView(), "ブロンズ会員：9個でクーポン") != null);
			wait_until("stamps drawn", () -> stamp.getView().findViewWithTag("STAMP_8") != null);
			// Eleven stamps on a nine-slot sheet leave views for slots 0 to 8 only.
			assertNull(stamp.getView().findViewWithTag("STAMP_9"));
		} finally {
			restart(null, null);
		}
	}
}
