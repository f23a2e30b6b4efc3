/*
 * Parses one stamp reply that has a regular sheet, a bronze sheet and two stamp records. It then
 * checks the sheet size, card image and explanation picked for each rank, that the stamps keep
 * reply order, and that a rank-up reply is read.
 */
package jp.gartador.petitemaison.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.petitemaison.R;

@RunWith(RobolectricTestRunner.class)
public class StampDataTest {

	// STAMP_REQUEST: the sheets for the regular and bronze ranks, then one record per stamp
	private static final String STAMPS = """
			<root><stamp>3×3</stamp><stamp_explain>Collect 9</stamp_explain>
			  <stamp_bronze>10</stamp_bronze><stamp_bronze_seet>5×2</stamp_bronze_seet><stamp_bronze_explain>Collect 10</stamp_bronze_explain>
			  <resource><author>install</author><created>2015-04-01 10:00:00</created></resource>
			  <resource><author>beacon.1</author><created>2015-04-02 15:30:00</created></resource>
			</root>
			""";

	private static StampData parsed() throws Exception {
		StampData stamp = new StampData();
		stamp.init_base_param();
		stamp.init_param();
		stamp.Parse(STAMPS);
		return stamp;
	}

	@Test
	public void stampReplyGivesTheSheetPerRankAndTheStampsInOrder() throws Exception {
		StampData stamp = parsed();
		// Before any set_use_stamp call, the regular sheet counts: 3×3 gives 9.
		assertEquals("9", stamp.getStamp_Use());
		// The regular rank is passed as an empty string. The 3×3 sheet maps to stamp_cardbase3_3
		// and the bronze 5×2 sheet to its _bronze drawable.
		assertEquals(R.drawable.stamp_cardbase3_3, stamp.get_stamp_sheet(""));
		assertEquals(R.drawable.stamp_cardbase5_2_bronze, stamp.get_stamp_sheet("bronze"));
		assertEquals("Collect 10", stamp.get_stamp_explain("bronze"));
		assertEquals(2, stamp.getStamp_Dat_Size());
		assertEquals("beacon.1", stamp.getStamp_Dat_List(1));
		// The created timestamp 2015-04-02 15:30:00 is expected back as month and day only.
		assertEquals("04/02", stamp.getStamp_Data(1).getStamp_Created());
	}

	@Test
	public void rankWithoutItsOwnSheetCountsTheDefaultSheet() throws Exception {
		StampData stamp = parsed();
		stamp.set_use_stamp("bronze");
		assertEquals("10", stamp.getStamp_Use());
		// the reply has no gold sheet: the 5×5 card, as the card is drawn
		stamp.set_use_stamp("gold");
		// The reply has no gold sheet, so the count falls back to 25, the 5×5 default, not to the
		// regular 9.
		assertEquals("25", stamp.getStamp_Use());
	}

	@Test
	public void rankUpReplyGivesTheNewRank() throws Exception {
		RankUpData rankup = new RankUpData();
		rankup.init_param();
		rankup.Parse("<root><rankup>1</rankup><stamp_rank>bronze</stamp_rank><rankup_count>0</rankup_count></root>");
		assertTrue(rankup.getRankup());
		assertEquals("bronze", rankup.getRank());
	}
}
