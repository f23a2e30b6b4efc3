package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import jp.gartador.petitemaison.common.data.accessor.DataFileAccessor;
import jp.gartador.petitemaison.data.CouponDataList;
import jp.gartador.petitemaison.fragment.StampFragment;

/**
 * The stamp card (ST1-ST5): shown from the top screen's stamp tile, new stamps marked as seen,
 * redrawn when stamps arrive while it is shown, a full card used for a rank up, beacon stamps.
 */
public class StampJobsTest extends AppTestCase {

	/** The top screen's stamp tile, then the card once its stamps are drawn. */
	private static StampFragment open_stamp(RootActivityImpl root) throws Exception {
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_TOP_LEFT_TXT);
		StampFragment stamp = wait_for(root, StampFragment.class);
		wait_until("stamps drawn", () -> stamp.getView().findViewWithTag("STAMP_0") != null);
		return stamp;
	}

	@Test
	public void card_shows_stamps_and_marks_new_ones_seen() throws Exception {
		int id = Integer.valueOf(regist_member());
		RootActivityImpl root = start_member(String.valueOf(id));
		// Staff add a stamp at the counter while the app runs.
		post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=1");

		StampFragment stamp = open_stamp(root);

		View card = stamp.getView();
		assertNotNull(find_text(card, String.format("%07d", id)));
		assertNotNull(find_text(card, "6個集めるとクーポンをプレゼント！"));
		wait_until("added stamp drawn", () -> card.findViewWithTag("STAMP_1") != null);
		assertNull(card.findViewWithTag("STAMP_2"));
		assertTrue(root.isStamp);
		BackendServer.Member member = server.member(id);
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
		root.onNewIntent(visit);

		wait_until("new stamp drawn", () -> stamp.getView().findViewWithTag("STAMP_1") != null);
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
		assertEquals(0xFFF0C040, bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2));
		assertNotNull(DataFileAccessor.onImageLoad(root, "beacon.1"));
	}

	@Test
	public void full_card_ranks_up_and_gives_a_coupon() throws Exception {
		int id = Integer.valueOf(regist_member());
		post(R.string.stamp_add_request, "", "apps_id=1&users_id=" + id + "&author=shop&num=5");
		RootActivityImpl root = start_member(String.valueOf(id));

		// The sixth stamp completes the 3x2 card when its animation ends (the card may be used
		// before a check sees it).
		click(root.findViewById(R.id.root_content), RootActivityImpl.thema.BTN_TOP_LEFT_TXT);
		StampFragment stamp = wait_for(root, StampFragment.class);

		wait_until("rank up", () -> {
			animate();
			return "bronze".equals(RootActivityImpl.user_data.getUser_StampRank());
		});
		wait_until("new sheet", () -> find_text(stamp.getView(), "ブロンズ会員：9個でクーポン") != null);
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
}
