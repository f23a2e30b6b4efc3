/*
 * Checks that FavoriteDataList, fed a favourites XML reply, lists the shop ids and names in reply
 * order, and that calling init_param before a second Parse leaves only the second reply's ids.
 */
package jp.gartador.petitemaison.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoriteDataListTest {

	@Test
	public void favoriteReplyGivesTheFavoriteShopIds() throws Exception {
		FavoriteDataList favorite = new FavoriteDataList();
		favorite.init_param();
		favorite.Parse("""
				<root>
				  <resource><id>1</id><shops_id>2</shops_id><shop_name>Ebina</shop_name></resource>
				  <resource><id>5</id><shops_id>4</shops_id><shop_name>Inage</shop_name></resource>
				</root>
				""");
		// The ids come from each record's shops_id, not its own id: 2 and 4 here, not 1 and 5.
		assertEquals(Arrays.asList(2, 4), favorite.getFavorite_Ids());
		assertEquals("Inage", favorite.getFavorite_Data().get(1).getFavorite_Shops_Name());

		// a new reply replaces the old one
		favorite.init_param();
		favorite.Parse("<root><resource><id>1</id><shops_id>3</shops_id></resource></root>");
		assertEquals(Arrays.asList(3), favorite.getFavorite_Ids());
	}
}
