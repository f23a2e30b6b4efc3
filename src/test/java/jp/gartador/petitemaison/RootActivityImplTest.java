package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import jp.gartador.petitemaison.fragment.GuideFragment;
import jp.gartador.petitemaison.fragment.MemberFragment;

/**
 * Start-up of the app against the backend stand-in: a new member is led through registration to
 * the first-boot guide, a known member gets their data and the top screen.
 */
public class RootActivityImplTest extends AppTestCase {

	@Test
	public void new_member_registers_then_sees_the_guide() throws Exception {
		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class).setup().get();

		// Attributes are on in the backend's data: the form with "next" (MEMBER_ID 2).
		MemberFragment member = wait_for(root, MemberFragment.class);
		assertEquals(2, member.getArguments().getInt("MEMBER_ID"));
		assertEquals("default", RootActivityImpl.base_data.getThema_Name(RootActivityImpl.app_data.getApp_Base_Thema()));
		wait_until("the form", () -> !spinning(root));

		// What the form's register button sends.
		Bundle bundle = new Bundle();
		bundle.putString("TRANSFER", " ");
		bundle.putString("INVITE", "-");
		bundle.putBoolean("ATTR_SET", false);
		root.send_event("MemberFragment", "member_regist", bundle);

		wait_for(root, GuideFragment.class);
		wait_until("the guide", () -> !spinning(root));
		assertTrue(root.isFirstGuide);
		Integer id = RootActivityImpl.user_data.getUser_ID();
		assertNotNull(server.member(id));
		assertEquals(String.valueOf(id), prefs().getString("USER_ID", null));
	}

	private static boolean spinning(RootActivityImpl root) {
		return root.findViewById(R.id.root_spinner).getVisibility() == View.VISIBLE;
	}

	@Test
	public void known_member_gets_data_and_the_top_screen() throws Exception {
		String id = regist_member();
		start_member(id);

		assertEquals(Integer.valueOf(id), RootActivityImpl.user_data.getUser_ID());
		assertTrue(RootActivityImpl.coupon_list.getCoupon_Data_List().size() > 0);
		assertTrue(RootActivityImpl.menu_list.getShopMenuCategoryList().size() > 0);
		assertTrue(RootActivityImpl.stamp_data.getStamp_Dat_Size() > 0);
	}
}
