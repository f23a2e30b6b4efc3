package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import jp.gartador.petitemaison.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.petitemaison.beacon.service.iBeaconIntentService;
import jp.gartador.petitemaison.beacon.service.iBeaconService;
import jp.gartador.petitemaison.beacon.service.iBeaconServiceInterface;
import jp.gartador.petitemaison.common.data.accessor.DataFileAccessor;
import jp.gartador.petitemaison.fragment.BeaconAdDialogFragment;
import jp.gartador.petitemaison.fragment.CouponFragment;
import jp.gartador.petitemaison.fragment.GuideFragment;
import jp.gartador.petitemaison.fragment.MemberFragment;
import jp.gartador.petitemaison.fragment.TopFragment;

/**
 * iBeacon notices and ads: the scan service started with the app, a scanned beacon
 * due by its schedule shown as its ad or sent as a notice, the ad opened for a beacon's UUID
 * (the visit reported to the backend), and the ad always shown after the first-boot tutorial.
 */
public class BeaconJobsTest extends AppTestCase {

	/** The backend's beacon 1 (data.xml, major 1, minor 1): a stamp beacon of every day, 09:00-21:00, twice a day. */
	private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

	private TimeZone zone;

	/** Local time is about noon, inside beacon 1's schedule, whenever the tests run. */
	@Before
	public void noon() throws Exception {
		zone = TimeZone.getDefault();
		// The zone is shifted so local time is near 12:00. For example, at 03:xx UTC it becomes
		// GMT+9, and at 20:xx UTC GMT-8. Minutes are unchanged.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
	}

	@After
	public void restore_zone() {
		// The default zone is shared by the JVM, so later tests get theirs back.
		TimeZone.setDefault(zone);
	}

	/**
	 * The device's part in the app's start: Bluetooth is on, and iBeaconService, when the app
	 * starts and binds it, is created and started from the app's intent with its binder handed over.
	 */
	private ActivityController<RootActivityImpl> start_with_scanner(String id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Bluetooth is switched on so the service can start scanning.
		shadowOf(adapter).setEnabled(true);
		ServiceController<iBeaconService> service = Robolectric.buildService(iBeaconService.class);
		Intent bind = new Intent(app, iBeaconService.class).setAction(iBeaconServiceInterface.class.getName());
		// The binder is registered so the app's bindService reaches this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iBeaconService.class), service.get().onBind(bind));

		prefs().edit().putString("USER_ID", id).commit();
		ActivityController<RootActivityImpl> root = Robolectric.buildActivity(RootActivityImpl.class).setup();
		wait_for(root.get(), TopFragment.class);
		// The app must have started iBeaconService itself. Its own intent is then used to start
		// the service here.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(iBeaconService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).create().startCommand(0, 1);
		return root;
	}

	/** An iBeacon advertisement of the UUID with major 1, minor 1, handed to the scans running now. */
	private static void scan(String uuid) throws Exception {
		advertise(uuid);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The advertisement, handed over once a scan runs; the main looper is left as it is. */
	private static void advertise(String uuid) throws Exception {
		byte[] record = new byte[62];
		byte[] head = { 0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 };
		System.arraycopy(head, 0, record, 0, head.length);
		String hex = uuid.replace("-", "");
		// Bytes 9 to 24 take the UUID's 32 hex digits, two per byte; for example, "B9" puts 0xB9
		// at index 9.
		for (int i = 0; i < 16; i++) {
			record[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		record[26] = 1;
		record[28] = 1;
		record[29] = (byte) 0xc5;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		List<BluetoothAdapter.LeScanCallback> scans = new ArrayList<BluetoothAdapter.LeScanCallback>();
		// The service's threads scan 2 s in every 7 s.
		for (int i = 0; scans.isEmpty(); i++) {
			assertTrue("a scan", i < 300);
			Thread.sleep(i == 0 ? 0 : 50);
			try {
				scans.addAll(shadowOf(adapter).getLeScanCallbacks());
			} catch (RuntimeException e) {
				scans.clear();
			}
		}
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			// Every running scan gets the same record from one fixed device at RSSI -60.
			scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);
		}
	}

	private static BeaconAdDialogFragment ad(RootActivityImpl root) {
		BeaconAdDialogFragment ad = (BeaconAdDialogFragment) root.getSupportFragmentManager().findFragmentByTag("BeaconAdDialogFragment");
		// Null unless the ad's dialog is actually showing.
		return ad != null && ad.getDialog() != null && ad.getDialog().isShowing() ? ad : null;
	}

	/** Waits for the ad dialog opened with these arguments. */
	private static BeaconAdDialogFragment wait_for_ad(RootActivityImpl root, String uuid, String id) throws InterruptedException {
		// Both arguments must match, so an earlier ad left open does not satisfy the wait.
		wait_until("ad " + uuid + " " + id, () -> ad(root) != null && uuid.equals(ad(root).getArguments().getString("NEWS_UUID"))
				&& id.equals(ad(root).getArguments().getString("NEWS_ID")));
		return ad(root);
	}

	/** The texts the ad shows. */
	private static List<String> texts(BeaconAdDialogFragment ad) {
		List<String> texts = new ArrayList<String>();
		for (TextView text : find_all(ad.getDialog().findViewById(R.id.ibeacon_ad_frame), TextView.class)) {
			texts.add(text.getText().toString());
		}
		return texts;
	}

	/** Waits for the button (screens build their layout after a delay) and taps it. */
	private static void tap_button(View view) throws InterruptedException {
		wait_until("button", () -> !find_all(view, ImageButton.class).isEmpty());
		find_all(view, ImageButton.class).get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanned_beacon_opens_its_ad_while_the_app_runs() throws Exception {
		String id = regist_member();
		ActivityController<RootActivityImpl> controller = start_with_scanner(id);
		RootActivityImpl root = controller.get();
		// The member leaves the top screen for a tab, then presses Home: the app still runs.
		root.findViewById(R.id.footer_coupon).performClick();
		wait_for(root, CouponFragment.class);
		controller.pause().stop();

		// One sighting uses one of the day's two notices; its ad waits for the member's return,
		// and the visit goes out with the app's requests then (the activity's loaders are stopped).
		scan(UUID);
		// The stored line is checked right after the sighting, while the activity is still
		// stopped.
		assertTrue(DataFileAccessor.onFileLoad(root, "beacon.dat").contains(UUID + ",2,1,"));
		controller.restart().resume();
		BeaconAdDialogFragment ad = wait_for_ad(root, UUID, "-1");
		assertTrue(texts(ad).contains("ようこそ"));
		assertTrue(texts(ad).contains("スタンプを1個プレゼント！"));
		// Exactly one visit reaches the backend for the sighting.
		wait_until("visit", () -> server.member(Integer.parseInt(id)).notices.size() == 1);
		wait_until("stamps", () -> RootActivityImpl.stamp_data.getStamp_Dat_Size() == 2);

		// The next one opens the ad again.
		tap_button(ad.getDialog().findViewById(R.id.ibeacon_ad_frame));
		scan(UUID);
		wait_for_ad(root, UUID, "-1");
	}

	@Test
	public void scanned_beacon_is_notified_after_the_app_closes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<RootActivityImpl> root = start_with_scanner(regist_member());
		// The member closes the ad shown at start and then the app; the started service scans on.
		tap_button(wait_for_ad(root.get(), "-1", "3").getDialog().findViewById(R.id.ibeacon_ad_frame));
		// After destroy only the started service is left to scan.
		root.pause().stop().destroy();

		scan(UUID);
		// GcmBroadcastReceiver hands the notice to iBeaconIntentService.
		Notification notice = PushJobsTest.run_service(iBeaconIntentService.class);
		assertEquals("ご来店スタンプをどうぞ", shadowOf(notice).getContentText());

		// iBeaconReciever opens the alert; "open" starts the app for the beacon.
		iBeaconAlertDialogActivity alert = Robolectric.buildActivity(iBeaconAlertDialogActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ご来店スタンプをどうぞ", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(alert).getNextStartedActivity();
		assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
		assertEquals(UUID, open.getStringExtra("UUID"));

		// The member opens the app again while the beacon keeps advertising, after each task of
		// the main thread: the closed activity's callback leaves the sighting to the new activity,
		// which shows the ad once it has bound, using the day's last notice.
		RootActivityImpl again = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
		// Up to 3000 passes, advertising before each main-thread task, so the sighting falls
		// between any two tasks. The loop ends once the new activity shows the beacon's ad.
		for (int i = 0; i < 3000 && !(ad(again) != null && UUID.equals(ad(again).getArguments().getString("NEWS_UUID"))); i++) {
			advertise(UUID);
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(5);
		}
		wait_for_ad(again, UUID, "-1");
		// After this second sighting, the third field of the stored line reads 0.
		assertTrue(DataFileAccessor.onFileLoad(app, "beacon.dat").contains(UUID + ",2,0,"));
	}

	@Test
	public void ad_for_a_beacon_reports_the_visit_and_closes() throws Exception {
		String id = regist_member();
		prefs().edit().putString("USER_ID", id).commit();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class).putExtra("UUID", UUID);
		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class, open).setup().get();

		BeaconAdDialogFragment ad = wait_for_ad(root, UUID, "-1");
		assertTrue(texts(ad).contains("ようこそ"));
		// BEACON_NOTICE_REQUEST: the backend records the visit and gives the beacon's stamp.
		wait_until("notice", () -> server.member(Integer.parseInt(id)).notices.size() == 1);
		assertEquals("1", server.member(Integer.parseInt(id)).notices.get(0).get("beacons_id"));
		// The backend holds two stamps after the visit.
		assertEquals(2, server.stampCount(Integer.parseInt(id)));
		// The stamp card's data is loaded again with it (install and beacon stamps).
		wait_until("stamps", () -> RootActivityImpl.stamp_data.getStamp_Dat_Size() == 2);

		tap_button(ad.getDialog().findViewById(R.id.ibeacon_ad_frame));
		assertNull(ad(root));
		// Closing the ad leaves the top screen shown.
		assertTrue(current(root) instanceof TopFragment);
	}

	@Test
	public void tutorial_ends_with_the_always_shown_ad() throws Exception {
		// A new member registers on the form without attributes.
		server.setting("users_property_on", "0");
		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
		tap_button(wait_for(root, MemberFragment.class).getView());
		GuideFragment guide = wait_for(root, GuideFragment.class);
		// No ad is shown while the tutorial runs.
		assertNull(ad(root));

		// The tutorial's skip button.
		tap_button(guide.getView().findViewById(R.id.guide_frame));
		wait_for(root, TopFragment.class);
		// The always-shown ad is opened with UUID "-1" and id "3".
		BeaconAdDialogFragment ad = wait_for_ad(root, "-1", "3");
		assertTrue(texts(ad).contains("友だち紹介キャンペーン"));

		tap_button(ad.getDialog().findViewById(R.id.ibeacon_ad_frame));
		assertNull(ad(root));
	}

	@Test
	public void unknown_beacon_opens_no_ad() throws Exception {
		String id = regist_member();
		prefs().edit().putString("USER_ID", id).commit();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class)
				.putExtra("UUID", "00000000-0000-0000-0000-000000000000");
		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class, open).setup().get();
		wait_for(root, TopFragment.class);

		// A notice would reach the backend within this second.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertNull(ad(root));
		assertTrue(server.member(Integer.parseInt(id)).notices.isEmpty());
	}

	@Test
	public void beacon_alert_gives_the_lock_screen_back_when_it_goes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
		// iBeaconReciever's alert shows over the lock screen; "close" ends it.
		Intent notice = new Intent(app, iBeaconAlertDialogActivity.class).setType("notification")
				.putExtra("message", "ご来店スタンプをどうぞ").putExtra("uuid", UUID);
		ActivityController<iBeaconAlertDialogActivity> alert = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, notice).setup();
		// While the alert shows, the lock screen is switched off.
		assertFalse(shadowOf(keyguard).isEnabled());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		alert.pause().stop().destroy();
		// Destroying the alert switches the lock screen back on.
		assertTrue(shadowOf(keyguard).isEnabled());

		// "open" starts the app, which covers the alert.
		alert = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, notice).setup();
		assertFalse(shadowOf(keyguard).isEnabled());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		alert.pause().stop();
		// Going to the background after "open" is enough to switch the lock screen back on; no
		// destroy is needed.
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	@Test
	public void scanner_waits_while_it_cannot_scan() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from the service's threads are collected here instead of ending the run. The
		// handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// A device without Bluetooth: the scan thread runs on.
			ShadowBluetoothAdapter.setIsBluetoothSupported(false);
			Robolectric.buildService(iBeaconService.class).create();
			// This gives the scan thread time to run and to fail, if it would.
			Thread.sleep(300);
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			// Bluetooth support is reset so later tests find a device with Bluetooth.
			ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		}

		// Bluetooth on in airplane mode: the scan fails, and is tried again a cycle later (the
		// scan threads earlier tests left in this JVM tell it too, once a cycle each).
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		Robolectric.buildService(iBeaconService.class).create();
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// At least one toast, but fewer than 10: each leftover scan thread may add one per cycle.
		assertTrue(String.valueOf(ShadowToast.shownToastCount()), ShadowToast.shownToastCount() >= 1 && ShadowToast.shownToastCount() < 10);
		assertEquals("failed", ShadowToast.getTextOfLatestToast());
	}
}
