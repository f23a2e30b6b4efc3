/*
 * Parses one coupon reply with CouponDataList: the coupon bases come first, then the member's
 * coupons that point at them by coupons_id. Each member coupon takes its type, title and period
 * from its base, but can carry its own dates and scratch flag. The assertions check which coupons
 * survive: a coupon is dropped if its base is missing or its base's period has ended.
 */
package jp.gartador.petitemaison.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.petitemaison.data.CouponDataList.COUPON_TYPE;
import jp.gartador.petitemaison.data.CouponDataList.CouponData;

@RunWith(RobolectricTestRunner.class)
public class CouponDataListTest {

	// COUPON_REQUEST: the coupon bases, then the member's coupons pointing at them
	private static final String COUPONS = """
			<root>
			  <coupons>
			    <resource><id>3</id><type>normal</type><title>10% off</title>
			      <start_date>2015-04-01 00:00:00</start_date><end_date>2099-01-01 00:00:00</end_date></resource>
			    <resource><id>4</id><type>birthday</type><start_date>2015-01-01 00:00:00</start_date>
			      <end_date>2015-01-02 00:00:00</end_date></resource>
			    <resource><id>5</id><type>promotion</type><start_date>2015-04-01 00:00:00</start_date></resource>
			    <resource><id>6</id><type>gift</type><start_date>2015-04-01 00:00:00</start_date></resource>
			    <resource><id>7</id><type>normal</type><start_date>2015-04-01 00:00:00</start_date>
			      <end_date>2015-05-01 00:00:00</end_date></resource>
			  </coupons>
			  <users_coupons>
			    <resource><id>17</id><coupons_id>3</coupons_id></resource>
			    <resource><id>18</id><coupons_id>4</coupons_id><start_date>2015-04-01 00:00:00</start_date>
			      <end_date>2015-04-01 00:00:00</end_date></resource>
			    <resource><id>19</id><coupons_id>4</coupons_id><start_date>2015-04-03 00:00:00</start_date></resource>
			    <resource><id>20</id><coupons_id>5</coupons_id><scratch>1</scratch></resource>
			    <resource><id>21</id><coupons_id>7</coupons_id></resource>
			    <resource><id>22</id><coupons_id>99</coupons_id></resource>
			    <resource><id>23</id><coupons_id>6</coupons_id></resource>
			  </users_coupons>
			</root>
			""";

	@Test
	public void couponsTakeTheirTypeAndPeriodAndOnlyUsableOnesAreListed() throws Exception {
		CouponDataList list = new CouponDataList();
		list.init_param();
		// init_param must run before Parse so the list starts empty.
		list.Parse(COUPONS);

		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (CouponData coupon : list.getCoupon_Data_List()) {
			ids.add(coupon.getCoupon_Id());
		}
		// 21 ended in 2015 and 22 has no base: both are left out
		assertEquals(Arrays.asList(17, 18, 19, 20, 23), ids);

		CouponData normal = list.getCoupon_Data_List().get(0);
		assertEquals(COUPON_TYPE.COUPON_NORMAL, normal.getCoupon_Base().getCoupon_Type());
		assertEquals("10% off", normal.getCoupon_Base().getCoupon_Title());
		// Coupon 17 sets no dates of its own, so its own start stays null.
		assertNull(normal.getCoupon_Start_Date());

		// birthday coupons keep their own period even after the base's has ended; an end equal
		// to the start, or none, means no end
		CouponData birthday = list.getCoupon_Data_List().get(1);
		assertEquals(COUPON_TYPE.COUPON_BIRTH, birthday.getCoupon_Base().getCoupon_Type());
		// Coupon 18 has an end equal to its start, so start and end are expected to match.
		assertEquals(birthday.getCoupon_Start_Date(), birthday.getCoupon_End_Date());
		CouponData open = list.getCoupon_Data_List().get(2);
		// Coupon 19 has a start but no end, and its end is expected to equal its start.
		assertEquals(open.getCoupon_Start_Date(), open.getCoupon_End_Date());

		CouponData promotion = list.getCoupon_Data_List().get(3);
		assertEquals(COUPON_TYPE.COUPON_PROMOTION, promotion.getCoupon_Base().getCoupon_Type());
		// A scratch value of 1 turns the promotion coupon's scratch flag on.
		assertTrue(promotion.getCoupon_Scratch());
		// Base 5 has no end_date, so its end stays null.
		assertNull(promotion.getCoupon_Base().getCoupon_End_Date());

		// an unknown type is shown as a normal coupon
		assertEquals(COUPON_TYPE.COUPON_NORMAL, list.getCoupon_Data_List().get(4).getCoupon_Base().getCoupon_Type());
	}
}
