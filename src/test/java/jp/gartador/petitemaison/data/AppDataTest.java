/*
 * Parses fixed XML replies directly with the data classes, without starting the app. Settings, top
 * images, shops and maintenance come from the apps reply, and theme and button names come from the
 * base reply. Each object gets init_param before Parse, and some need a step afterwards:
 * do_image_sort for top images, set_main_shop then sort_param for shops.
 */
package jp.gartador.petitemaison.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data classes run under Robolectric so that Android classes they use are present.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

	// APPS_REQUEST: settings under root, top images and shops in their groups (the main shop last)
	private static final String APPS = """
			<?xml version="1.0" encoding="UTF-8"?>
			<root>
			  <app_name>Petite Maison</app_name><coupon>1</coupon><reserve>0</reserve>
			  <users_property_on>1</users_property_on><users_property_param1_values>Short,Long</users_property_param1_values>
			  <users_property_param2_values>Only</users_property_param2_values>
			  <payment_on>0</payment_on><favorite_shop_flag>1</favorite_shop_flag><theme_id>2</theme_id><button_id2>2</button_id2>
			  <maintenance_flg>1</maintenance_flg><maintenance_text>Back at noon</maintenance_text>
			  <top_images>
			    <resource><image_id>11</image_id><content>Summer</content><sort_order>2</sort_order></resource>
			    <resource><image_id>10</image_id><content>Spring</content><sort_order>1</sort_order></resource>
			  </top_images>
			  <shops>
			    <resource><id>2</id><shop_name>Ebina</shop_name><latitude>35.4</latitude><longitude>139.3</longitude></resource>
			    <resource><id>3</id><shop_name>Inzai</shop_name></resource>
			    <resource><id>1</id><shop_name>Main</shop_name><top_image_link>https://example.invalid/</top_image_link></resource>
			  </shops>
			</root>
			""";

	// BASE_REQUEST: the theme and button catalogue
	private static final String BASE = """
			<root>
			  <themes><resource><id>1</id><name>default</name></resource><resource><id>2</id><name>wood</name></resource></themes>
			  <buttons><resource><id>1</id><name>Reserve</name></resource><resource><id>2</id><name>Payment</name></resource></buttons>
			</root>
			""";

	@Test
	public void appsReplyFillsSettingsTopImagesShopsAndMaintenance() throws Exception {
		AppData app = new AppData();
		app.init_param();
		app.Parse(APPS);
		// Sorting after parsing puts image 10, with sort_order 1, ahead of image 11 despite the
		// reply order.
		app.do_image_sort();
		assertEquals("Petite Maison", app.getApp_Name());
		assertTrue(app.getApp_Coupon_Use());
		assertFalse(app.getApp_Reserve_Use());
		assertTrue(app.getApp_Favorite_Use());
		// A comma-separated choice list is split into its parts in order.
		assertEquals(Arrays.asList("Short", "Long"), app.getApp_Property_Choice1());
		// a single choice without a comma is not taken
		assertEquals(null, app.getApp_Property_Choice2());
		assertEquals(10, app.getTop_Images_Data().get(0).getTop_Image_ID());
		assertEquals("Summer", app.getTop_Images_Data().get(1).getTop_Content());

		ShopInfoData shops = new ShopInfoData();
		shops.init_param();
		shops.Parse(APPS);
		// The main shop, id 1 with its top image link, is picked out of the branches before they
		// are sorted.
		shops.set_main_shop();
		shops.sort_param();
		assertEquals(1, shops.getShop_ID());
		assertEquals("https://example.invalid/", shops.getShop_Image_Target());
		// Inzai is expected first and Ebina, with coordinates, second, which is the reverse of the
		// reply order.
		assertEquals("Inzai", shops.getShop_Branch().get(0).getShop_Name());
		// The latitude is parsed as a float, so it is compared within a small tolerance.
		assertEquals(35.4f, shops.getShop_Branch().get(1).getShop_Latitude(), 0.001f);

		MaintenanceData maintenance = new MaintenanceData();
		maintenance.init_param();
		maintenance.Parse(APPS);
		// A maintenance_flg of 1 reads as true.
		assertTrue(maintenance.getMaintenance_flg());
		assertEquals("Back at noon", maintenance.getMaintenance_text());
	}

	@Test
	public void baseReplyNamesTheAppsThemeAndButtons() throws Exception {
		AppData app = new AppData();
		app.init_param();
		app.Parse(APPS);
		BaseData base = new BaseData();
		base.init_param();
		base.Parse(BASE);
		// theme_id 2 names the "wood" theme in the base catalogue.
		assertEquals("wood", base.getThema_Name(app.getApp_Base_Thema()));
		// The bottom-centre button id 2 names "Payment" among the buttons.
		assertEquals("Payment", base.getButton_Thema_Name(app.getTop_BottomCenter_ID()));
		// An id that is not in the catalogue gives an empty string, not null.
		assertEquals("", base.getThema_Name("9"));
	}
}
