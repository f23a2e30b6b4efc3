package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import jp.gartador.petitemaison.fragment.GuideFragment;
import jp.gartador.petitemaison.fragment.MemberFragment;
import jp.gartador.petitemaison.fragment.TopFragment;

/**
 * Start-up of the app against the backend stand-in: a new member is led through registration to
 * the first-boot guide, a known member gets their data and the top screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RootActivityImplTest {

	private static BackendServer server;

	@BeforeClass
	public static void start_server() throws Exception {
		server = BackendServer.start(-1);
	}

	@AfterClass
	public static void stop_server() {
		server.stop();
	}

	/** Runs the main looper until the content area shows a screen of the given class. */
	private static Fragment wait_for(RootActivityImpl root, Class<?> type) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Fragment current = root.getSupportFragmentManager().findFragmentById(R.id.root_content);
			if (type.isInstance(current)) {
				return current;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	@Test
	public void new_member_registers_then_sees_the_guide() throws Exception {
		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class).setup().get();

		// Attributes are on in the backend's data: the form with "next" (MEMBER_ID 2).
		MemberFragment member = (MemberFragment) wait_for(root, MemberFragment.class);
		assertEquals(2, member.getArguments().getInt("MEMBER_ID"));
		assertEquals("default", RootActivityImpl.base_data.getThema_Name(RootActivityImpl.app_data.getApp_Base_Thema()));

		// The form's register button sends this event.
		Bundle bundle = new Bundle();
		bundle.putString("TRANSFER", " ");
		bundle.putString("INVITE", "-");
		bundle.putBoolean("ATTR_SET", false);
		root.send_event("MemberFragment", "member_regist", bundle);

		wait_for(root, GuideFragment.class);
		assertTrue(root.isFirstGuide);
		Integer id = RootActivityImpl.user_data.getUser_ID();
		assertNotNull(id);
		assertNotNull(server.member(id));
		assertEquals(String.valueOf(id), prefs().getString("USER_ID", null));
	}

	@Test
	public void known_member_gets_data_and_the_top_screen() throws Exception {
		String id = regist_member();
		prefs().edit().putString("USER_ID", id).commit();

		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class).setup().get();

		wait_for(root, TopFragment.class);
		assertEquals(Integer.valueOf(id), RootActivityImpl.user_data.getUser_ID());
		assertTrue(RootActivityImpl.coupon_list.getCoupon_Data_List().size() > 0);
		assertTrue(RootActivityImpl.menu_list.getShopMenuCategoryList().size() > 0);
		assertTrue(RootActivityImpl.stamp_data.getStamp_Dat_Size() > 0);
	}

	private static android.content.SharedPreferences prefs() {
		Context ctx = RuntimeEnvironment.getApplication();
		return ctx.getSharedPreferences(ctx.getString(R.string.pref_key) + "_" + ctx.getString(R.string.pallet_app_id),
				Context.MODE_PRIVATE);
	}

	/** A member made on the backend as another device would, by USER_REGIST; its number. */
	private static String regist_member() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		URL url = new URL(ctx.getString(R.string.base_url) + ctx.getString(R.string.user_regist_url) + "apps_id/"
				+ ctx.getString(R.string.pallet_app_id));
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		String auth = ctx.getString(R.string.user_id) + ":" + ctx.getString(R.string.user_pass);
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		OutputStream out = http.getOutputStream();
		out.write("device_type=android".getBytes(StandardCharsets.UTF_8));
		out.close();
		String xml = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return xml.replaceAll("(?s).*<id>([0-9]+)</id>.*", "$1");
	}
}
