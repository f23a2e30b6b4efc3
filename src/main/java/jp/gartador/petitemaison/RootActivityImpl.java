package jp.gartador.petitemaison;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import jp.gartador.petitemaison.beacon.iBeaconUtil;
import jp.gartador.petitemaison.beacon.service.iBeaconService;
import jp.gartador.petitemaison.beacon.service.iBeaconServiceCallback;
import jp.gartador.petitemaison.beacon.service.iBeaconServiceInterface;
import jp.gartador.petitemaison.common.cache.DiskCache;
import jp.gartador.petitemaison.common.custom_layout.FavoriteChangeFrame;
import jp.gartador.petitemaison.common.custom_layout.FavoriteChangeFrame.OnFavoriteChangeFrameCallbackListener;
import jp.gartador.petitemaison.common.data.accessor.DataFileAccessor;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment.OnCommonFragmentCallbackListener;
import jp.gartador.petitemaison.common.method.CommonMethod;
import jp.gartador.petitemaison.common.method.DebugLog;
import jp.gartador.petitemaison.common.method.ReceiveActivity;
import jp.gartador.petitemaison.data.AppBeaconAd;
import jp.gartador.petitemaison.data.AppData;
import jp.gartador.petitemaison.data.BaseData;
import jp.gartador.petitemaison.data.CommonData;
import jp.gartador.petitemaison.data.CouponDataList;
import jp.gartador.petitemaison.data.FaqData;
import jp.gartador.petitemaison.data.FavoriteDataList;
import jp.gartador.petitemaison.data.HowtoUseData;
import jp.gartador.petitemaison.data.MaintenanceData;
import jp.gartador.petitemaison.data.RankUpData;
import jp.gartador.petitemaison.data.ReserveDataList;
import jp.gartador.petitemaison.data.ShopInfoData;
import jp.gartador.petitemaison.data.ShopMenuDataList;
import jp.gartador.petitemaison.data.ShopNewsDataList;
import jp.gartador.petitemaison.data.StampData;
import jp.gartador.petitemaison.data.ThemaData;
import jp.gartador.petitemaison.data.TimeLineDataList;
import jp.gartador.petitemaison.data.UserData;
import jp.gartador.petitemaison.data.iBeaconDataList;
import jp.gartador.petitemaison.data.iBeaconDataList.AppBeaconData;
import jp.gartador.petitemaison.data.iBeaconDataList.AppBeaconSchedule;
import jp.gartador.petitemaison.fragment.AccessFragment;
import jp.gartador.petitemaison.fragment.BeaconAdDialogFragment;
import jp.gartador.petitemaison.fragment.ChoiceFragment;
import jp.gartador.petitemaison.fragment.CouponDetailFragment;
import jp.gartador.petitemaison.fragment.CouponFragment;
import jp.gartador.petitemaison.fragment.FooterFragment;
import jp.gartador.petitemaison.fragment.GuideFragment;
import jp.gartador.petitemaison.fragment.HistoryFragment;
import jp.gartador.petitemaison.fragment.IntroduceFragment;
import jp.gartador.petitemaison.fragment.MemberCardFragment;
import jp.gartador.petitemaison.fragment.MemberFragment;
import jp.gartador.petitemaison.fragment.MenuDetailFragment;
import jp.gartador.petitemaison.fragment.MenuFragment;
import jp.gartador.petitemaison.fragment.NavigationFragment;
import jp.gartador.petitemaison.fragment.NewsDetailFragment;
import jp.gartador.petitemaison.fragment.NewsFragment;
import jp.gartador.petitemaison.fragment.ReserveFragment;
import jp.gartador.petitemaison.fragment.SettingDetailFragment;
import jp.gartador.petitemaison.fragment.SettingTableFragment;
import jp.gartador.petitemaison.fragment.StampFragment;
import jp.gartador.petitemaison.fragment.TimelineDetailFragment;
import jp.gartador.petitemaison.fragment.TimelineEditFragment;
import jp.gartador.petitemaison.fragment.TopFragment;
import jp.gartador.petitemaison.fragment.WebFragment;
import jp.gartador.petitemaison.network.accessor.NetworkClient;
import jp.gartador.petitemaison.network.accessor.NetworkClient.OnNetworkCallbackListener;
import jp.gartador.petitemaison.network.service.GcmBroadcastReceiver;

/**
 * The app's only activity. It holds the data every screen reads, loads it from the backend at
 * start-up, shows the screens in its content area under the header (NavigationFragment) and above
 * the footer tab bar (FooterFragment), and carries out each screen's move_page and send_event.
 */
public class RootActivityImpl extends FragmentActivity implements
		OnCommonFragmentCallbackListener, OnNetworkCallbackListener, OnFavoriteChangeFrameCallbackListener {

	private String TAG = "RootActivityImpl";

	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃アプリ共通データ（各画面が参照する）
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	public static AppData app_data;
	public static BaseData base_data;
	public static ThemaData thema;
	public static UserData user_data;
	public static StampData stamp_data;
	public static CouponDataList coupon_list;
	public static ShopNewsDataList news_list;
	public static ShopMenuDataList menu_list;
	public static ShopInfoData info_list;
	public static ReserveDataList reserve_list;
	public static TimeLineDataList timeline_list;
	public static FavoriteDataList favorite_list;
	public static FaqData faq_list = new FaqData();
	public static HowtoUseData howto_list = new HowtoUseData();
	public static iBeaconDataList beacon_list;
	//アプリ広告（BEACON_AD_REQUEST）
	public static iBeaconDataList dialog_list;

	//画面が動いている間 true（GCM・アラームの通知先の切り替えに使う）
	public static boolean boot_app = false;
	// Loader ids for AccessFragment's map images. NetworkClient uses 10000 up, PalletImageData
	// 20000 + image id and PalletTwitterSender 100000 up.
	public static int request_map = 90000;

	public DiskCache disk_cache;
	public NavigationFragment fragment_navigation;
	public FooterFragment fragment_footer;

	//表示中の画面番号（0:TOP 1:ガイド・会員登録・会員証 2:スタンプ …　各画面のonResumeで設定）
	public int pre_fragment = 0;
	public boolean isFirstGuide = false;
	public boolean isStamp = false;
	public boolean isSpinner = false;
	//会員カード（カード番号）を使うかどうか
	public boolean meaca_flg = false;

	private float DEVICE_WIDTH;
	private float DEVICE_HEIGHT;
	private float IMAGE_SCALE;
	private float WINDOW_SCALE;

	private NetworkClient client;
	private SharedPreferences pref;
	private Handler handler = new Handler(Looper.getMainLooper());
	private View spinner;
	private View footer;

	//会員番号（未登録は null）
	private String user_id;

	// Requests are grouped by the "another" value; when every request of a group has answered,
	// request_finish runs the group's next step.
	private HashMap<String, Integer> request_count = new HashMap<String, Integer>();

	//データ読込後に表示する画面
	private static final int NEXT_TOP = 0;
	private static final int NEXT_ATTR = 1;
	private static final int NEXT_GUIDE = 2;
	private static final int NEXT_NONE = 3;
	private int next_page = NEXT_TOP;

	private boolean isBoot = false;
	private boolean isMaintenance = false;
	private boolean isError = false;
	private boolean isComplete = false;
	private int scratch_id = -1;
	private Bundle regist_bundle;
	private String beacon_uuid;
	private BeaconAdDialogFragment ad_dialog;

	private static final int REQUEST_FILE = 1002;
	private static final int REQUEST_IMAGE = 1003;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The screens cannot be rebuilt from a saved state (the data they read is loaded at
		// start-up), so the activity always starts afresh.
		super.onCreate(null);
		boot_app = true;

		//エラー時のログ保存、前回のエラーの送信
		Thread.setDefaultUncaughtExceptionHandler(new DebugLog(this));
		DebugLog.SendBugReport(this);

		setContentView(R.layout.activity_root);
		spinner = findViewById(R.id.root_spinner);
		footer = findViewById(R.id.root_footer);

		//画面サイズ
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		DEVICE_WIDTH = size.x;
		DEVICE_HEIGHT = size.y;
		// Layouts are drawn on a 640 px wide design: WINDOW_SCALE turns design px into decoded
		// artwork px and IMAGE_SCALE artwork px into screen px.
		WINDOW_SCALE = CommonMethod.setScaleSize(this);
		// Example: on a 1080 px wide screen with WINDOW_SCALE 1.0, IMAGE_SCALE is 1080 / 640 =
		// 1.6875.
		IMAGE_SCALE = DEVICE_WIDTH / (640f * WINDOW_SCALE);

		meaca_flg = getResources().getBoolean(R.bool.meaca_flg);
		disk_cache = new DiskCache(this);
		// WebFragment stops cookie syncing when it pauses.
		CookieSyncManager.createInstance(this);
		// Preferences are kept under the app id.
		pref = getSharedPreferences(getString(R.string.pref_key) + "_" + getString(R.string.pallet_app_id), Context.MODE_PRIVATE);
		user_id = pref.getString("USER_ID", null);

		init_data();

		client = new NetworkClient(this);
		client.setOnNetworkCallbackListener(this);

		//ヘッダ・フッタ
		fragment_navigation = new NavigationFragment();
		fragment_navigation.setOnCommonFragmentCallbackListener(this);
		fragment_footer = new FooterFragment();
		fragment_footer.setOnCommonFragmentCallbackListener(this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.root_header, fragment_navigation)
				.replace(R.id.root_footer, fragment_footer)
				.commit();
		show_footer(false);

		boot();
		check_intent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent returning the latest intent.
		setIntent(intent);
		check_intent(intent);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// TopFragment.onDestroy clears boot_app when a tab replaces it, but the app still runs.
		boot_app = true;
	}

	@Override
	protected void onDestroy() {
		boot_app = false;
		// The callback stays registered with the started service, so that its scans still reach
		// found_beacon's closed-app branch; the next activity's callback replaces it.
		beacon_service = null;
		if (isBeacon) {
			unbindService(beacon_connection);
			isBeacon = false;
		}
		super.onDestroy();
	}

	/**
	 * Creates every data object empty, so screens find lists (not null) before the data arrives.
	 */
	private void init_data() {
		app_data = new AppData();
		app_data.init_param();
		base_data = new BaseData();
		base_data.init_param();
		thema = new ThemaData();
		user_data = new UserData();
		user_data.init_param();
		stamp_data = new StampData();
		stamp_data.init_base_param();
		stamp_data.init_param();
		coupon_list = new CouponDataList();
		coupon_list.init_param();
		favorite_list = new FavoriteDataList();
		favorite_list.init_param();
		// ShopNewsDataList takes the favourites, so favorite_list must be created first.
		news_list = new ShopNewsDataList(favorite_list);
		news_list.init_param();
		menu_list = new ShopMenuDataList();
		menu_list.init_param();
		info_list = new ShopInfoData();
		info_list.init_param();
		reserve_list = new ReserveDataList();
		reserve_list.init_param();
		timeline_list = new TimeLineDataList(this);
		timeline_list.init_param();
		beacon_list = new iBeaconDataList();
		beacon_list.init_param();
		dialog_list = new iBeaconDataList();
		dialog_list.init_param();
	}

	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃起動処理
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃

	/**
	 * First-boot registration once per install, then BASE_REQUEST, APPS_REQUEST and the member's
	 * data (request_finish "BOOT").
	 */
	private void boot() {
		show_spinner(true);
		// FIRSTBOOT_REGIST has no group, so start-up does not wait for it. FIRST_BOOT is set only
		// on an "ok" reply, so the request goes out at each start until then.
		if (!pref.getBoolean("FIRST_BOOT", false)) {
			request("FIRSTBOOT_REGIST", null, null);
		}
		request("BASE_REQUEST", null, "BOOT");
	}

	/**
	 * After APPS_REQUEST: a new member is sent to registration, a known one gets their data loaded
	 * and then the top screen.
	 */
	private void start_user() {
		if (user_id == null) {
			show_spinner(false);
			Bundle bundle = new Bundle();
			// 2 when the app uses attributes, otherwise 0.
			bundle.putInt("MEMBER_ID", app_data.getApp_Attr_Use() ? 2 : 0);
			show_page(new MemberFragment(), bundle, false);
		} else {
			next_page = NEXT_TOP;
			load_user_data();
		}
	}

	/**
	 * Loads everything of the member (request_finish "LOAD").
	 */
	private void load_user_data() {
		show_spinner(true);
		String param = user_param();
		request("USER_REQUEST", param, "LOAD");
		request("STAMP_REQUEST", param, "LOAD");
		request("COUPON_REQUEST", param, "LOAD");
		request("NEWS_REQUEST", param, "LOAD");
		request("MENU_REQUEST", null, "LOAD");
		request("RESERVE_REQUEST", param, "LOAD");
		request("TIMELINE_REQUEST", param, "LOAD");
		request("FAVORITE_REQUEST", param, "LOAD");
		request("BEACON_REQUEST", null, "LOAD");
		request("BEACON_AD_REQUEST", null, "LOAD");
	}

	/**
	 * The member's data is in: open the next screen of the start-up or registration flow.
	 */
	private void load_finish() {
		show_spinner(false);
		isBoot = true;
		Bundle bundle = new Bundle();
		switch (next_page) {
		case NEXT_ATTR:
			bundle.putInt("MEMBER_ID", 3);
			show_page(new MemberFragment(), bundle, false);
			break;
		case NEXT_GUIDE:
			isFirstGuide = true;
			bundle.putInt("GUIDE_ID", 0);
			show_page(new GuideFragment(), bundle, false);
			break;
		case NEXT_TOP:
			move_top();
			check_first_ad();
			break;
		}
		next_page = NEXT_NONE;

		// A beacon UUID that came in before the data is kept until here, where the beacon and ad
		// lists are loaded.
		if (beacon_uuid != null) {
			show_beacon_ad(beacon_uuid);
			beacon_uuid = null;
		}
		regist_push();
		start_beacon();
	}

	private void save_user(String id) {
		user_id = id;
		// commit writes at once, so the id is stored before any request that uses it.
		pref.edit().putString("USER_ID", id).commit();
	}

	/**
	 * Needs a member: with user_id null, the concatenation sends the text "null".
	 */
	private String user_param() {
		return "apps_id=" + getString(R.string.pallet_app_id) + "&users_id=" + user_id;
	}

	/**
	 * Registers the device for push messages (a blocking call, so off the main thread) and sends
	 * the registration id with PUSH_REQUEST.
	 */
	private void regist_push() {
		// Registration is skipped without a member, and once request_finish has stored
		// PUSH_REGIST.
		if (user_id == null || pref.getBoolean("PUSH_REGIST", false)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String regid = GoogleCloudMessaging.getInstance(getApplicationContext())
							.register(getString(R.string.gcm_sender_id));
					// request changes request_count, a plain HashMap used on the main thread, so
					// the id is sent from there.
					handler.post(new Runnable() {
						@Override
						public void run() {
							request("PUSH_REQUEST", user_param() + "&device_type=android&registration_id=" + regid, "PUSH");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃iBeacon
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	private iBeaconServiceInterface beacon_service;
	private static iBeaconServiceCallback last_callback;
	private boolean isBeacon = false;

	private iBeaconServiceCallback.Stub beacon_callback = new iBeaconServiceCallback.Stub() {
		@Override
		public void getBeacon(final String uuid, final String major, final String minor, int rssi, int base) throws RemoteException {
			// getBeacon runs on a binder thread; beacon_list and the screens are only handled on
			// the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					found_beacon(uuid, major, minor);
				}
			});
		}
	};

	private ServiceConnection beacon_connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			beacon_service = iBeaconServiceInterface.Stub.asInterface(service);
			if (beacon_service == null) {
				return;
			}
			try {
				// last_callback is static, so a new activity instance removes the previous
				// instance's callback, and only one callback per process receives sightings.
				if (last_callback != null) {
					beacon_service.unregisterCallback(last_callback);
				}
				last_callback = beacon_callback;
				beacon_service.registerCallback(beacon_callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			beacon_service = null;
		}
	};

	private void start_beacon() {
		// load_finish runs after every reload, so isBeacon keeps this to one bind per activity.
		if (!app_data.getApp_iBeacon_Use() || isBeacon) {
			return;
		}
		isBeacon = true;
		Intent intent = new Intent(this, iBeaconService.class);
		// The service is started as well as bound, so it outlives unbindService in onDestroy and
		// keeps scanning while no activity runs.
		startService(intent);
		intent.setAction(iBeaconServiceInterface.class.getName());
		bindService(intent, beacon_connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * A registered beacon that is due (check_beacon) opens its ad dialog while the app runs, which
	 * reports the visit (beacon_notice); otherwise its notice goes out as the broadcast
	 * GcmBroadcastReceiver hands to iBeaconIntentService (notification and alert).
	 */
	private void found_beacon(String uuid, String major, String minor) {
		// A destroyed activity (beacon_service cleared in onDestroy) shows no screen: while another
		// activity runs, its own callback takes the sighting once it binds.
		if (beacon_service == null && boot_app) {
			return;
		}
		// The ids are compared without regard to case. Only the first registered beacon that
		// matches all three is considered: the return follows even when it is not due.
		for (AppBeaconData item : beacon_list.getApp_Beacon_Datas()) {
			if (item.getiBeacon_Uuid().equalsIgnoreCase(uuid) && item.getiBeacon_Major().equalsIgnoreCase(major)
					&& item.getiBeacon_Minor().equalsIgnoreCase(minor)) {
				if (check_beacon(item)) {
					if (boot_app) {
						show_beacon_ad(item.getiBeacon_Uuid());
					} else {
						// The same message beacon.dat keeps (save_param).
						AppBeaconAd ad = item.getiBeacon_Ad();
						Intent intent = new Intent(GcmBroadcastReceiver.class.getName());
						intent.setPackage(getPackageName());
						intent.putExtra("message", ad.getAd_Message_Flg() ? ad.getAd_Message() : getString(R.string.beacon_ad_default));
						intent.putExtra("UUID", item.getiBeacon_Uuid());
						sendBroadcast(intent);
					}
				}
				return;
			}
		}
	}

	/**
	 * A beacon is due on one of its weekdays, inside one of its schedules, while its notices for
	 * the day are not used up: the count of its UUID in beacon.dat (the last line counts, as in
	 * save_param, which starts the counts again when the day has changed). A due beacon's count
	 * goes down by one.
	 */
	private boolean check_beacon(AppBeaconData item) {
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so Sunday is bit 0 and Saturday is bit
		// 6. For example, Wednesday (4) tests 1 << 3 = 8.
		if ((item.getiBeacon_Setting().getSetting_Weekday() & (1 << (now.get(Calendar.DAY_OF_WEEK) - 1))) == 0) {
			return false;
		}
		// Zero-padded 24-hour text sorts in time order as plain strings, so the schedule times
		// must use the same HH:mm:ss form. Both ends are inclusive. A schedule whose start is
		// later than its end never matches.
		String time = new SimpleDateFormat("HH:mm:ss").format(now.getTime());
		boolean isTime = false;
		for (AppBeaconSchedule schedule : item.getiBeacon_Setting().getSetting_Schedule()) {
			if (time.compareTo(schedule.getSchedule_Start_Time()) >= 0 && time.compareTo(schedule.getSchedule_End_Time()) <= 0) {
				isTime = true;
			}
		}
		if (!isTime) {
			return false;
		}
		String separator = System.getProperty("line.separator");
		String data = DataFileAccessor.onFileLoad(this, "beacon.dat");
		// Only the first line of the file goes to check_timestamp.
		if (iBeaconUtil.check_timestamp(data.split(separator)[0])) {
			beacon_list.save_param(this);
			data = DataFileAccessor.onFileLoad(this, "beacon.dat");
		}
		int count = 0;
		// When a UUID is on several lines, the last line's count wins. A line with fewer than
		// three fields is skipped. A UUID that is not in the file gives 0, so the beacon is not
		// due.
		for (String line : data.split(separator)) {
			String[] sp = line.split(",");
			if (sp.length >= 3 && sp[0].equals(item.getiBeacon_Uuid())) {
				count = Integer.valueOf(sp[2]);
			}
		}
		if (count <= 0) {
			return false;
		}
		StringBuilder save = new StringBuilder();
		// Every line of the UUID is rewritten with the new count, so those lines stay equal. For
		// example, 3 becomes 2; at 0 the beacon stays quiet until the counts are started again.
		for (String line : data.split(separator)) {
			String[] sp = line.split(",");
			if (sp.length >= 3 && sp[0].equals(item.getiBeacon_Uuid())) {
				sp[2] = String.valueOf(count - 1);
				line = TextUtils.join(",", sp);
			}
			save.append(line).append(separator);
		}
		DataFileAccessor.onFileSave(this, "beacon.dat", save.toString());
		return true;
	}

	private void show_beacon_ad(String uuid) {
		Bundle bundle = new Bundle();
		bundle.putString("NEWS_UUID", uuid);
		bundle.putString("NEWS_ID", "-1");
		show_ad(bundle);
	}

	/**
	 * An intent from a notification or an alert: its message is shown; a beacon alert's UUID
	 * opens that beacon's ad once the data is loaded.
	 */
	private void check_intent(Intent intent) {
		if (intent == null) {
			return;
		}
		if ("notification".equals(intent.getType()) && intent.getStringExtra("message") != null) {
			String title = intent.getStringExtra("title");
			String button = intent.getStringExtra("button");
			show_alert(title != null ? title : getString(R.string.dialog_notification_title),
					intent.getStringExtra("message"),
					button != null ? button : getString(R.string.dialog_button_close));
			String push_id = intent.getStringExtra("push_messages_id");
			// The read report needs a member, so none is sent before registration.
			if (push_id != null && user_id != null) {
				request("PUSH_REQUEST", user_param() + "&push_messages_id=" + push_id, null);
			}
		}
		String uuid = intent.getStringExtra("UUID");
		if (uuid != null) {
			// Until the first load ends, the UUID is kept for load_finish.
			if (isBoot) {
				show_beacon_ad(uuid);
			} else {
				beacon_uuid = uuid;
			}
		}
	}

	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃通信
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃

	private void request(String tag, String param, String another) {
		// A null group is sent uncounted, so its reply never leads to request_finish
		// (FIRSTBOOT_REGIST, COUPON_USE_REQUEST, NEWS_READ_REQUEST and the like). Example:
		// load_user_data puts ten requests in LOAD, so load_finish runs after the tenth reply,
		// whatever order the replies come in.
		if (another != null) {
			Integer count = request_count.get(another);
			request_count.put(another, count == null ? 1 : count + 1);
		}
		client.request_data(tag, this, param, another);
	}

	private void request_end(final String another) {
		// A null group ends here, and so does one already removed (edit_error, regist_error, a
		// failed BOOT), so late replies of a dropped group run nothing.
		Integer count = another != null ? request_count.get(another) : null;
		if (count == null) {
			return;
		}
		if (count > 1) {
			request_count.put(another, count - 1);
		} else {
			request_count.remove(another);
			// Replies arrive in onLoadFinished, where no screen may be changed.
			handler.post(new Runnable() {
				@Override
				public void run() {
					request_finish(another);
				}
			});
		}
	}

	/**
	 * Every request of a group has answered.
	 */
	private void request_finish(String another) {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.root_content);
		if (another.equals("BOOT")) {
			start_user();
		} else if (another.equals("LOAD")) {
			load_finish();
		} else if (another.equals("REGIST") || another.equals("ATTR")) {
			load_user_data();
		} else if (another.equals("STAMP")) {
			isComplete = false;
			show_spinner(false);
			try {
				// This runs only after every request of the STAMP group has answered, so the rank
				// read here is the one just loaded.
				stamp_data.set_use_stamp(user_data.getUser_StampRank());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A card not yet laid out draws every stamp when it lays out.
			if (current instanceof StampFragment && isStamp
					&& ((ViewGroup) current.getView().findViewById(R.id.stamp_frame)).getChildCount() > 0) {
				((StampFragment) current).stamp_clear();
				((StampFragment) current).update_stamp(true, user_data.getUser_StampRank());
			}
		} else if (another.equals("SCRATCH")) {
			scratch_id = -1;
			if (current instanceof CouponDetailFragment) {
				((CouponDetailFragment) current).move_scratch();
			}
		} else if (another.equals("COUPON_END")) {
			move_tab(1);
		} else if (another.equals("RESERVE")) {
			show_spinner(false);
			page_back();
		} else if (another.equals("TIMELINE")) {
			show_spinner(false);
			page_back();
		} else if (another.equals("PUSH")) {
			pref.edit().putBoolean("PUSH_REGIST", true).commit();
		} else if (another.equals("FAVORITE")) {
			request("FAVORITE_REQUEST", user_param(), null);
		}
	}

	@Override
	public void setData(String tag, String xml, String another) {
		Log.d(TAG, "setData " + tag);
		// An empty reply means the request failed (PalletXMLLoader gives "" on any error).
		if (xml == null || xml.length() == 0) {
			request_error(tag, another);
			return;
		}
		// Once maintenance is shown, no further reply is handled and no group finishes. The app
		// ends when the dialog closes.
		if (isMaintenance || check_maintenance(xml)) {
			return;
		}
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.root_content);
		try {
			if (tag.equals("FIRSTBOOT_REGIST")) {
				if (parse_common(xml).getResult().equals("ok")) {
					pref.edit().putBoolean("FIRST_BOOT", true).commit();
				}
			} else if (tag.equals("BASE_REQUEST")) {
				base_data.init_param();
				base_data.Parse(xml);
				// APPS_REQUEST joins the BOOT group before this reply's request_end runs, so the
				// count goes 1, 2, 1 and start_user waits for APPS_REQUEST too. Any follow-up that
				// must finish with its group has to be requested here, before request_end.
				request("APPS_REQUEST", null, "BOOT");
			} else if (tag.equals("APPS_REQUEST")) {
				app_data.init_param();
				app_data.Parse(xml);
				app_data.do_image_sort();
				info_list.init_param();
				info_list.Parse(xml);
				info_list.set_main_shop();
				info_list.sort_param();
				// BASE_REQUEST answered before APPS_REQUEST was sent, so both data sets are parsed
				// by now.
				thema.set_thema(base_data, app_data);
			} else if (tag.equals("USER_REGIST")) {
				CommonData data = parse_common(xml);
				if (data.getResult().equals("ok") && data.getID() != null) {
					save_user(data.getID());
					// "-" is the default for a missing key, and an empty or "-" invite sends
					// nothing. The invite request joins REGIST before this reply ends, so
					// load_user_data waits for it.
					String invite = regist_bundle.getString("INVITE", "-").trim();
					if (!invite.isEmpty() && !invite.equals("-")) {
						request("USER_INVITE_REQUEST", user_param() + "&invite=" + invite, "REGIST");
					}
				} else {
					// regist_error has dropped the REGIST group, so returning before request_end
					// leaves nothing pending.
					regist_error(R.string.root_regist_error);
					return;
				}
			} else if (tag.equals("USER_CHECK_REQUEST")) {
				CommonData data = parse_common(xml);
				if (data.getResult().equals("ok") && data.getID() != null) {
					save_user(data.getID());
				} else {
					regist_error(R.string.root_transfer_error);
					return;
				}
			} else if (tag.equals("USER_INVITE_REQUEST")) {
				if (!parse_common(xml).getResult().equals("ok")) {
					//登録できない紹介番号は入力欄から消す
					if (current instanceof MemberFragment) {
						((MemberFragment) current).invite_clear();
					}
					show_alert(getString(R.string.dialog_error_title), getString(R.string.root_invite_error), null);
				}
			} else if (tag.equals("USER_UPDATE_REQUEST")) {
				if (!parse_common(xml).getResult().equals("ok")) {
					show_alert(getString(R.string.dialog_error_title), getString(R.string.root_update_error), null);
				} else if (!"ATTR".equals(another)) {
					request("USER_REQUEST", user_param(), another);
				}
			} else if (tag.equals("USER_REQUEST")) {
				user_data.init_param();
				user_data.Parse(xml);
			} else if (tag.equals("PUSH_REQUEST") || tag.equals("FAVORITE_REGIST_REQUEST")
					|| tag.equals("FAVORITE_DELETE_REQUEST") || tag.equals("STAMP_ADD_REQUEST")) {
				CommonData data = parse_common(xml);
				Log.d(TAG, tag + " " + data.getResult());
			} else if (tag.equals("STAMP_REQUEST")) {
				stamp_data.init_base_param();
				stamp_data.init_param();
				stamp_data.Parse(xml);
			} else if (tag.equals("STAMP_USE_REQUEST")) {
				// The full card is used: a coupon is given and the rank may go up.
				RankUpData data = new RankUpData();
				data.init_param();
				data.Parse(xml);
				if (data.getRankup()) {
					// user_data still holds the old rank here, because USER_REQUEST is only sent
					// below. A different rank in the reply means a rank-up; the same rank means
					// only a completed card.
					boolean isRankup = !data.getRank().equals(user_data.getUser_StampRank());
					show_alert(getString(R.string.dialog_confirm_title),
							getString(isRankup ? R.string.root_stamp_rankup : R.string.root_stamp_complete), null);
				}
				String param = user_param();
				request("STAMP_REQUEST", param, "STAMP");
				request("USER_REQUEST", param, "STAMP");
				request("COUPON_REQUEST", param, "STAMP");
			} else if (tag.equals("COUPON_REQUEST")) {
				coupon_list.init_param();
				coupon_list.Parse(xml);
			} else if (tag.equals("COUPON_USE_REQUEST")) {
				if (current instanceof CouponDetailFragment) {
					((CouponDetailFragment) current).coupon_update(parse_common(xml).getResult().equals("ok"));
				}
			} else if (tag.equals("COUPON_SCRATCH_REQUEST")) {
				// On a refusal scratch_id is cleared, so another touch can send the same coupon
				// again.
				if (parse_common(xml).getResult().equals("ok")) {
					request("COUPON_REQUEST", user_param(), "SCRATCH");
				} else {
					scratch_id = -1;
				}
			} else if (tag.equals("NEWS_REQUEST") || tag.equals("NEWS_FIRST_REQUEST")) {
				news_list.init_param();
				news_list.Parse(xml);
			} else if (tag.equals("NEWS_READ_REQUEST")) {
				if (parse_common(xml).getResult().equals("ok") && current instanceof NewsDetailFragment) {
					((NewsDetailFragment) current).update_unread();
				}
			} else if (tag.equals("MENU_REQUEST")) {
				menu_list.init_param();
				menu_list.Parse(xml);
			} else if (tag.equals("RESERVE_REQUEST")) {
				reserve_list.init_param();
				reserve_list.Parse(xml);
				// ReceiveActivity reads them again after boot, or when a reminder goes off in a new process
				DataFileAccessor.onFileSave(this, "reserve.dat", xml);
				reserve_list.do_reserve_sort();
				reserve_list.remove_duplicate();
				//予約の前日通知
				ReceiveActivity.setNotification(this);
			} else if (tag.equals("RESERVE_ADD_REQUEST")) {
				if (parse_common(xml).getResult().equals("ok")) {
					// RESERVE_REQUEST stays in the same group, so request_finish "RESERVE" goes
					// back to the history only after the list is reloaded.
					request("RESERVE_REQUEST", user_param(), another);
				} else {
					edit_error(another);
				}
			} else if (tag.equals("TIMELINE_REQUEST")) {
				timeline_list.init_param();
				timeline_list.Parse(xml);
				timeline_list.remove_timeline();
				timeline_list.do_timeline_sort();
			} else if (tag.equals("IMAGE_REGIST")) {
				CommonData data = parse_common(xml);
				if (current instanceof TimelineEditFragment && data.getID() != null) {
					((TimelineEditFragment) current).set_regist(Integer.valueOf(data.getID()));
					timeline_save((TimelineEditFragment) current);
				} else {
					edit_error(another);
				}
			} else if (tag.equals("TIMELINE_ADD_REQUEST")) {
				if (parse_common(xml).getResult().equals("ok")) {
					// TIMELINE_REQUEST stays in the TIMELINE group, so the screen goes back only
					// after the timeline is reloaded.
					request("TIMELINE_REQUEST", user_param(), another);
				} else {
					edit_error(another);
				}
			} else if (tag.equals("FAVORITE_REQUEST")) {
				favorite_list.init_param();
				favorite_list.Parse(xml);
			} else if (tag.equals("BEACON_REQUEST")) {
				beacon_list.init_param();
				beacon_list.Parse(xml);
				beacon_list.save_param(this);
			} else if (tag.equals("BEACON_AD_REQUEST")) {
				dialog_list.init_param();
				dialog_list.Parse(xml);
			} else if (tag.equals("BEACON_NOTICE_REQUEST")) {
				if (parse_common(xml).getResult().equals("ok")) {
					request("STAMP_REQUEST", user_param(), "STAMP");
					request("USER_REQUEST", user_param(), "STAMP");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This also runs when parsing threw. The data object keeps what init_param left, and the
		// group still finishes instead of waiting for ever. Replies that returned early above skip
		// it.
		request_end(another);
	}

	private CommonData parse_common(String xml) throws Exception {
		CommonData data = new CommonData();
		data.Parse(xml);
		return data;
	}

	/**
	 * A reply with maintenance_flg 1 stops the app with the maintenance text.
	 */
	private boolean check_maintenance(String xml) {
		MaintenanceData data = new MaintenanceData();
		try {
			data.init_param();
			data.Parse(xml);
		} catch (Exception e) {
			// A reply that does not parse as maintenance data counts as a normal reply.
			return false;
		}
		if (data.getMaintenance_flg()) {
			show_maintenance(data.getMaintenance_text());
			return true;
		}
		return false;
	}

	/**
	 * Shown once, however many requests or images report it; closing it ends the app.
	 */
	private void show_maintenance(String text) {
		if (isMaintenance) {
			return;
		}
		isMaintenance = true;
		show_spinner(false);
		if (text == null || text.isEmpty()) {
			text = getString(R.string.root_maintenance_text);
		}
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.root_maintenance_title))
				.setMessage(text)
				.setPositiveButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				})
				.show();
		// Not cancellable, so only the close button, which ends the app, removes it.
		alert.setCancelable(false);
	}

	/**
	 * A failed start-up request offers to start again; any other failure is reported (once while
	 * the dialog is open) and its group carries on.
	 */
	private void request_error(String tag, String another) {
		Log.e(TAG, "request failed: " + tag);
		// Sent again at the next start; the start-up's own request reports the failure.
		if (tag.equals("FIRSTBOOT_REGIST")) {
			return;
		}
		show_spinner(false);
		// The coupon screen is told of the failure. This request has no group, so nothing else is
		// owed.
		if (tag.equals("COUPON_USE_REQUEST")) {
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.root_content);
			if (current instanceof CouponDetailFragment) {
				((CouponDetailFragment) current).coupon_update(false);
			}
			return;
		}
		if (tag.equals("USER_REGIST") || tag.equals("USER_CHECK_REQUEST")) {
			regist_error(R.string.root_network_error);
			return;
		}
		// Only the BOOT group offers a retry. The dialog cannot be cancelled, so the app stays on
		// it until retry is pressed.
		if ("BOOT".equals(another)) {
			// The count is dropped so that a retry through boot starts the group from zero.
			request_count.remove(another);
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_error_title))
					.setMessage(getString(R.string.root_network_error))
					.setPositiveButton(getString(R.string.root_retry), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							boot();
						}
					})
					.show();
			alert.setCancelable(false);
		} else if ("RESERVE".equals(another) || "TIMELINE".equals(another)) {
			edit_error(another);
		} else if (isMaintenance || isError) {
			request_end(another);
		} else {
			isError = true;
			AlertDialog alert = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_error_title))
					.setMessage(getString(R.string.root_network_error))
					.setPositiveButton(getString(R.string.dialog_button_close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isError = false;
						}
					})
					.show();
			alert.setCancelable(false);
			request_end(another);
		}
	}

	/**
	 * Saving a reservation or timeline entry failed: the screen stays for another try.
	 */
	private void edit_error(String another) {
		// With the group removed, later replies of it run no request_finish, so the screen does
		// not go back.
		request_count.remove(another);
		show_spinner(false);
		show_alert(getString(R.string.dialog_error_title), getString(R.string.root_update_error), null);
	}

	/**
	 * Registration failed: the form starts again (its button works only once).
	 */
	private void regist_error(int message) {
		// start_user is posted, so the form is shown again after this reply has been handled.
		request_count.remove("REGIST");
		show_alert(getString(R.string.dialog_error_title), getString(message), null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				start_user();
			}
		});
	}

	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃画面遷移
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃

	/**
	 * Shows a screen in the content area. The listener is set before the fragment starts, because
	 * some screens send events from onCreate. A screen not kept on the back stack clears it.
	 */
	private void show_page(AbstractCommonFragment fragment, Bundle bundle, boolean isStack) {
		fragment.setArguments(bundle != null ? bundle : new Bundle());
		fragment.setOnCommonFragmentCallbackListener(this);
		FragmentManager fm = getSupportFragmentManager();
		if (!isStack) {
			// A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack, so a tab
			// screen or the top screen is always at the bottom, and back from it follows
			// page_back's later rules.
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.root_content, fragment);
		if (isStack) {
			ft.addToBackStack(null);
		}
		// State loss is allowed so that replies arriving after onSaveInstanceState still change
		// the screen. The saved state is never used, since onCreate passes null.
		ft.commitAllowingStateLoss();
	}

	private void move_top() {
		show_page(new TopFragment(), null, false);
	}

	/**
	 * Footer tabs: 0 top, 1 coupon, 2 access, 3 menu, 4 settings.
	 */
	private void move_tab(int index) {
		switch (index) {
		case 0:
			move_top();
			break;
		case 1:
			show_page(new CouponFragment(), null, false);
			break;
		case 2:
			show_menu(R.array.root_access_menu, index);
			break;
		case 3:
			show_page(new MenuFragment(), null, false);
			break;
		case 4:
			show_menu(R.array.root_setting_menu, index);
			break;
		}
	}

	/**
	 * The access and settings tabs each lead to several screens, offered in a list. Access: 0 the
	 * main shop, 1 the shop choice for access, 2 the shops' sites. Settings: 0 FAQ, 1 how-to, 2 the
	 * tutorial, 3 the favourite shops (only when the app uses favourites).
	 */
	private void show_menu(int items, final int tab) {
		String[] list = getResources().getStringArray(items);
		// This drops the fourth item (favourite shops), so which never reaches 3 in that case.
		if (tab == 4 && !app_data.getApp_Favorite_Use()) {
			list = Arrays.copyOf(list, 3);
		}
		new AlertDialog.Builder(this)
				.setItems(list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle bundle = new Bundle();
						// The access tab is tested first, because its items 0 and 1 would also
						// match the settings' which < 2.
						if (tab == 2 && which == 0) {
							bundle.putInt("INFO_ID", -1);
							show_page(new AccessFragment(), bundle, false);
						} else if (tab == 2) {
							// Item 1 opens the shop choice with CHOICE_ID 1, item 2 with 0.
							bundle.putInt("CHOICE_ID", which == 1 ? 1 : 0);
							show_page(new ChoiceFragment(), bundle, false);
						} else if (which < 2) {
							bundle.putInt("SETTING_ID", which);
							show_page(new SettingTableFragment(), bundle, true);
						} else if (which == 3) {
							show_favorite();
						} else {
							bundle.putInt("GUIDE_ID", 1);
							show_page(new GuideFragment(), bundle, true);
						}
					}
				})
				.show();
	}

	/**
	 * The favourite shops of the settings, each switch sent at once (change_favorite).
	 */
	private void show_favorite() {
		FavoriteChangeFrame frame = new FavoriteChangeFrame(this);
		frame.init_layout(this);
		frame.setOnFavoriteChangeFrameCallbackListener(this);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(frame);
		new AlertDialog.Builder(this)
				.setView(scroll)
				.setPositiveButton(getString(R.string.dialog_button_close), null)
				.show();
	}

	/**
	 * A switch of the settings' favourite shops; the favourites are loaded again once every change
	 * has answered (request_finish "FAVORITE"), so the news follows.
	 */
	@Override
	public void change_favorite(Bundle bundle) {
		request(bundle.getBoolean("FAVORITE_REGIST") ? "FAVORITE_REGIST_REQUEST" : "FAVORITE_DELETE_REQUEST",
				user_param() + "&shops_id=" + bundle.getInt("FAVORITE_ID"), "FAVORITE");
	}

	/**
	 * Back (key or header): the previous screen, else the top screen; on the top screen and
	 * during registration the app closes.
	 */
	private void page_back() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else if (isBoot && !(fm.findFragmentById(R.id.root_content) instanceof TopFragment)) {
			move_top();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Nothing happens while a screen is loading.
		if (isSpinner || spinner.getVisibility() == View.VISIBLE) {
			return;
		}
		page_back();
	}

	@Override
	public void move_page(String item, String child_tag, Object id) {
		Log.d(TAG, "move_page " + item + " " + child_tag);
		Bundle bundle = id instanceof Bundle ? (Bundle) id : null;
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.root_content);

		if (child_tag.equals("move_tab")) {
			move_tab((Integer) id);
		} else if (child_tag.equals("move_home")) {
			move_top();
		} else if (child_tag.equals("move_stamp")) {
			show_page(new StampFragment(), null, true);
			// The card opens with the member's current stamps (staff add them at the counter).
			show_spinner(true);
			request("STAMP_REQUEST", user_param(), "STAMP");
		} else if (child_tag.equals("move_history")) {
			show_page(new HistoryFragment(), null, true);
		} else if (child_tag.equals("move_news")) {
			show_page(new NewsFragment(), null, true);
		} else if (child_tag.equals("move_introduce")) {
			show_page(new IntroduceFragment(), null, true);
		} else if (child_tag.equals("move_web")) {
			if (current instanceof WebFragment) {
				((WebFragment) current).update_url(bundle);
			} else {
				show_page(new WebFragment(), bundle, true);
			}
		} else if (child_tag.equals("move_top_image")) {
			// A banner with a link opens it.
			for (AppData.TopImage image : app_data.getTop_Images_Data()) {
				// The image id as text is compared with id itself, so the screen must pass the id
				// as a String; an Integer never equals it. Only an image with a non-empty target
				// URL opens.
				if (String.valueOf(image.getTop_Image_ID()).equals(id)
						&& image.getImage_Target_Url() != null && !image.getImage_Target_Url().isEmpty()) {
					Bundle web = new Bundle();
					web.putString("MOVE_URL", image.getImage_Target_Url());
					web.putString("ACCESS", "1");
					show_page(new WebFragment(), web, true);
					break;
				}
			}
		} else if (child_tag.equals("move_member")) {
			Bundle member = new Bundle();
			member.putInt("MEMBER_ID", 1);
			show_page(new MemberFragment(), member, true);
		} else if (child_tag.equals("move_setting_detail")) {
			show_page(new SettingDetailFragment(), bundle, true);
		} else if (child_tag.equals("move_timeline_howto")) {
			Bundle howto = new Bundle();
			howto.putInt("SETTING_ID", 1);
			show_page(new SettingDetailFragment(), howto, true);
		} else if (child_tag.equals("move_menu_detail")) {
			show_page(new MenuDetailFragment(), bundle, true);
		} else if (child_tag.equals("move_news_detail")) {
			show_page(new NewsDetailFragment(), bundle, true);
		} else if (child_tag.equals("move_timeline_editor") || child_tag.equals("move_timeline")) {
			show_page(new TimelineEditFragment(), bundle, true);
		} else if (child_tag.equals("move_timeline_detail")) {
			show_page(new TimelineDetailFragment(), null, true);
		} else if (child_tag.equals("move_reserve")) {
			show_page(new ReserveFragment(), bundle, true);
		} else if (child_tag.equals("move_coupon_detail")) {
			show_page(new CouponDetailFragment(), bundle, true);
		} else if (child_tag.equals("move_scratch")) {
			// The scratched coupon replaces its scratch card.
			getSupportFragmentManager().popBackStack();
			show_page(new CouponDetailFragment(), bundle, true);
		} else if (child_tag.equals("move_branch") || child_tag.equals("move_access_branch")) {
			show_page(new AccessFragment(), bundle, true);
		}
	}

	/**
	 * Header right button 0: the member card (card number screen first when cards are used).
	 */
	private void move_member_card() {
		Bundle bundle = new Bundle();
		bundle.putInt("MEMBER_ID", 1);
		if (meaca_flg) {
			show_page(new MemberCardFragment(), bundle, true);
		} else {
			show_page(new MemberFragment(), bundle, true);
		}
	}

	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃イベント
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃

	@Override
	public void send_event(String item, String extra, Object id) {
		Log.d(TAG, "send_event " + item + " " + extra);
		Bundle bundle = id instanceof Bundle ? (Bundle) id : null;
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.root_content);

		if (extra.equals("navigation_left")) {
			//戻る・キャンセル
			if ((Integer) id == 1 || (Integer) id == 2) {
				page_back();
			}
		} else if (extra.equals("navigation_right")) {
			switch ((Integer) id) {
			case 0:
				move_member_card();
				break;
			case 1:
				if (current instanceof HistoryFragment) {
					((HistoryFragment) current).call_timeline_edit();
				}
				break;
			case 2:
				move_top();
				break;
			case 3:
				if (current instanceof TimelineEditFragment) {
					TimelineEditFragment edit = (TimelineEditFragment) current;
					// getUpdate is a test-and-set: true means a save is already running.
					if (!edit.getUpdate()) {
						// An empty parameter means nothing to save, so the alert is shown instead
						// of a request.
						if (edit.getUpdateParam().isEmpty()) {
							show_alert(getString(R.string.dialog_error_title), getString(R.string.root_timeline_empty), null);
						} else {
							show_spinner(true);
							timeline_save(edit);
						}
					}
				}
				break;
			}
		} else if (extra.equals("maintenance")) {
			show_maintenance(null);
		} else if (extra.equals("open_file")) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			start_activity_for_result(intent, REQUEST_FILE);
		} else if (extra.equals("ATTR_ALERT")) {
			show_alert(getString(R.string.dialog_confirm_title), getString(R.string.root_attr_alert), null);
		} else if (extra.equals("member_regist")) {
			if (bundle.containsKey("ATTR_REGIST")) {
				attr_regist((MemberFragment) current);
			} else {
				member_regist(bundle);
			}
		} else if (extra.equals("update_card_number")) {
			request("USER_UPDATE_REQUEST", user_param() + "&card_number=" + user_data.getUser_Card_Number(), "USER");
		} else if (extra.equals("page_back")) {
			page_back();
		} else if (extra.equals("unread_stamp_update")) {
			request("USER_UPDATE_REQUEST", user_param() + "&stamp_addnum=" + stamp_data.getStamp_Dat_Size(), "USER");
		} else if (extra.equals("complete_stamp")) {
			// isComplete stays set until the STAMP group finishes in request_finish, so repeated
			// reports send a single STAMP_USE_REQUEST.
			if (!isComplete) {
				isComplete = true;
				show_spinner(true);
				request("STAMP_USE_REQUEST", user_param(), "STAMP");
			}
		} else if (extra.equals("COUPON_USE")) {
			request("COUPON_USE_REQUEST", user_param() + "&coupon_id=" + bundle.getInt("COUPON_ID"), null);
		} else if (extra.equals("coupon_stamp_end")) {
			request("COUPON_REQUEST", user_param(), "COUPON_END");
		} else if (extra.equals("scratch_clear")) {
			// Every touch of the scratched area reports it: one request per coupon.
			if (scratch_id != bundle.getInt("COUPON_ID")) {
				scratch_id = bundle.getInt("COUPON_ID");
				request("COUPON_SCRATCH_REQUEST", user_param() + "&coupon_id=" + scratch_id, "SCRATCH");
			}
		} else if (extra.equals("update_unread_coupon")) {
			request("USER_UPDATE_REQUEST", user_param() + "&read_coupon=" + bundle.getInt("COUPON_ID"), "USER");
		} else if (extra.equals("update_unread_timeline")) {
			request("USER_UPDATE_REQUEST", user_param() + "&read_timeline=all", "USER");
		} else if (extra.equals("open_news")) {
			request("NEWS_READ_REQUEST", user_param() + "&news_id=" + bundle.getInt("NEWS_ID"), null);
		} else if (extra.equals("news_unread_update")) {
			request("USER_REQUEST", user_param(), "USER");
		} else if (extra.equals("CALLING")) {
			if (id instanceof String) {
				call((String) id);
			} else if (item.equals("CouponDetailFragment")) {
				// The coupon's reserve button confirmed a call to the reservation number.
				call(app_data.getApp_Resrve_Tel());
			}
		} else if (extra.equals("CALL_RESERVE")) {
			final String tel = app_data.getApp_Resrve_Tel();
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.dialog_confirm_title))
					.setMessage(getString(R.string.dialog_call_confirm) + tel)
					.setPositiveButton(getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							call(tel);
						}
					})
					.setNegativeButton(getString(R.string.dialog_button_no), null)
					.show();
		} else if (extra.equals("open_map")) {
			String location = bundle.getString("LOCATION");
			// The shop name is URI-encoded, so spaces or brackets in it cannot break the label in
			// parentheses.
			start_activity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location + "?q=" + location
					+ "(" + Uri.encode(bundle.getString("SHOP_NAME")) + ")")));
		} else if (extra.equals("open_mail")) {
			start_activity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + bundle.getString("SHOP_MAIL"))));
		} else if (extra.equals("reserve_add")) {
			reserve_add(bundle);
		} else if (extra.equals("timeline_edit_get")) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			start_activity_for_result(intent, REQUEST_IMAGE);
		} else if (extra.equals("timeline_edit_remove")) {
			if (current instanceof TimelineEditFragment) {
				show_spinner(true);
				request("TIMELINE_ADD_REQUEST", ((TimelineEditFragment) current).getRemoveParam(), "TIMELINE");
			}
		} else if (extra.equals("timeline_detail_magnify")) {
			magnify((Drawable) id);
		} else if (extra.equals("beacon_notice")) {
			request("BEACON_NOTICE_REQUEST", user_param() + "&beacon_id=" + bundle.getInt("BEACON_ID"), null);
		}
	}

	/**
	 * Registration (MemberFragment 0 / 2): a transfer code takes over that member, otherwise a new
	 * member is made, then an invite number is recorded (request_finish "REGIST").
	 */
	private void member_regist(Bundle bundle) {
		regist_bundle = bundle;
		// ATTR_SET leads to the attribute screen after the load; otherwise the first-boot guide
		// follows.
		next_page = bundle.getBoolean("ATTR_SET") ? NEXT_ATTR : NEXT_GUIDE;
		show_spinner(true);
		// The default " " trims to empty, so a missing transfer code makes a new member.
		String transfer = bundle.getString("TRANSFER", " ").trim();
		if (!transfer.isEmpty()) {
			request("USER_CHECK_REQUEST", "transfer=" + transfer, "REGIST");
		} else {
			request("USER_REGIST", "device_type=android", "REGIST");
		}
	}

	/**
	 * Attributes and favourite shops (MemberFragment 3), then the data again and the first-boot
	 * guide (request_finish "ATTR").
	 */
	private void attr_regist(MemberFragment member) {
		next_page = NEXT_GUIDE;
		show_spinner(true);
		String param = user_param();
		request("USER_UPDATE_REQUEST", param + member.getAttribute(), "ATTR");
		// Ids that are already favourites come back as null but still leave the queue.
		while (member.existRegist_Shop()) {
			String shop = member.getRegist_Shop();
			if (shop != null) {
				request("FAVORITE_REGIST_REQUEST", param + "&shops_id=" + shop, "ATTR");
			}
		}
		while (member.existDelete_Shop()) {
			String shop = member.getDelete_Shop();
			if (shop != null) {
				request("FAVORITE_DELETE_REQUEST", param + "&shops_id=" + shop, "ATTR");
			}
		}
	}

	/**
	 * Adds, changes or (empty content and start) deletes a reservation, then reloads the list and
	 * goes back to the history (request_finish "RESERVE").
	 */
	private void reserve_add(Bundle bundle) {
		// RESERVE_DATE must hold three parts split by "/": year, month and day. RESERVE_ID -1 is a
		// new reservation, so no id is sent.
		String date[] = bundle.getString("RESERVE_DATE").split("/");
		String param = user_param();
		if (bundle.getInt("RESERVE_ID") != -1) {
			param += "&id=" + bundle.getInt("RESERVE_ID");
		}
		param += "&year=" + date[0] + "&month=" + date[1] + "&date=" + date[2];
		// Form-encoded, so & = + % stay part of the text.
		try {
			param += "&content=" + URLEncoder.encode(bundle.getString("RESERVE_CONTENT"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		param += "&reserve_time_start=" + bundle.getString("RESERVE_START");
		if (bundle.containsKey("RESERVE_END")) {
			param += "&reserve_time_end=" + bundle.getString("RESERVE_END");
		}
		show_spinner(true);
		request("RESERVE_ADD_REQUEST", param, "RESERVE");
	}

	/**
	 * Uploads the picked images one by one (IMAGE_REGIST), then saves the entry (request_finish
	 * "TIMELINE").
	 */
	private void timeline_save(TimelineEditFragment edit) {
		if (edit.check_regist()) {
			request("IMAGE_REGIST", edit.update_uri().toString(), "TIMELINE");
		} else {
			request("TIMELINE_ADD_REQUEST", edit.getUpdateParam(), "TIMELINE");
		}
	}

	private void call(String tel) {
		if (tel != null && !tel.isEmpty()) {
			start_activity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
		}
	}

	private void start_activity(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void start_activity_for_result(Intent intent, int code) {
		try {
			startActivityForResult(intent, code);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// With no app to pick from, the screen still gets its answer as a cancel with a null
			// uri, so a waiting web page is released.
			onActivityResult(code, RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.root_content);
		// A cancelled or empty pick gives null. REQUEST_FILE still answers the web page with it;
		// REQUEST_IMAGE ignores it.
		Uri uri = (resultCode == RESULT_OK && data != null) ? data.getData() : null;

		if (requestCode == REQUEST_FILE && current instanceof WebFragment) {
			// The page waits for an answer either way; both callbacks ignore a missing chooser.
			WebFragment web = (WebFragment) current;
			if (web.isChooser) {
				web.clear_chooser(uri);
			} else {
				web.clear_chooser(uri != null ? uri.toString() : null, uri);
			}
		} else if (requestCode == REQUEST_IMAGE && uri != null && current instanceof TimelineEditFragment) {
			Bitmap bmp = load_image(uri);
			if (bmp != null) {
				((TimelineEditFragment) current).setImage(bmp, uri);
			}
		}
	}

	/**
	 * A picked image, reduced to about the screen width.
	 */
	private Bitmap load_image(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, not the pixels. The stream is used up by it, so
			// it is opened again for the real decode.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			// The sample doubles only while the halved width still reaches the screen width, so
			// the decoded image is never narrower than the screen unless the original is. Example:
			// 4000 px on a 1080 px screen gives 2 (2000 px wide), since 4000 / 4 = 1000 would be
			// too narrow.
			while (options.outWidth / (sample * 2) >= DEVICE_WIDTH) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A timeline image shown over the screen; a tap closes it.
	 */
	private void magnify(Drawable drawable) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView image = new ImageView(this);
		image.setImageDrawable(drawable);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(image);
		dialog.show();
	}

	/**
	 * Twitter sign-in: the authorisation page opens in the browser and the PIN it shows is asked
	 * for here and handed to the introduce screen.
	 */
	@Override
	public void get_tw_token(String URL) {
		start_activity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
		final EditText pin = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.root_twitter_pin))
				.setView(pin)
				.setPositiveButton(getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Fragment current = getSupportFragmentManager().findFragmentById(R.id.root_content);
						if (current instanceof IntroduceFragment) {
							((IntroduceFragment) current).get_tw_token(pin.getText().toString());
						}
					}
				})
				.setNegativeButton(getString(R.string.dialog_button_no), null)
				.show();
	}

	@Override
	public void active_page(String item) {
		Log.d(TAG, "active_page " + item);
	}

	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃
	// ＃＃各画面から呼ばれる共通処理
	// ＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃＃

	public float getDEVICE_WIDTH() {
		return DEVICE_WIDTH;
	}

	public float getDEVICE_HEIGHT() {
		return DEVICE_HEIGHT;
	}

	public float getIMAGE_SCALE() {
		return IMAGE_SCALE;
	}

	public float getWINDOW_SCALE() {
		return WINDOW_SCALE;
	}

	public void show_spinner(boolean isShow) {
		spinner.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void show_footer(boolean isShow) {
		footer.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * 各ページの最上部へ移動
	 */
	public void move_end() {
		// Only a screen whose layout has scrollView1 as a ScrollView is scrolled.
		View scroll = findViewById(R.id.root_content).findViewById(R.id.scrollView1);
		if (scroll instanceof ScrollView) {
			scroll.scrollTo(0, 0);
		}
	}

	/**
	 * No analytics library is available: the hit is logged.
	 */
	public void send_ga_screen(String screen) {
		Log.i("GA", "screen " + screen);
	}

	public void send_ga_action(String category, String action, String label) {
		Log.i("GA", "event " + category + " " + action + " " + label);
	}

	/**
	 * After the first-boot guide, and at each start, shows the app ad marked "always display".
	 */
	public void check_first_ad() {
		// No ad is shown during the first-boot guide.
		if (isFirstGuide) {
			return;
		}
		// Only the first ad with the display flag is shown.
		for (AppBeaconAd ad : dialog_list.getApp_Dialog_Datas()) {
			if (ad.getAd_Display_Flg()) {
				Bundle bundle = new Bundle();
				bundle.putString("NEWS_UUID", "-1");
				bundle.putString("NEWS_ID", String.valueOf(ad.getAd_ID()));
				show_ad(bundle);
				return;
			}
		}
	}

	private void show_ad(Bundle bundle) {
		// Only one ad dialog is kept; a new one closes the old one first.
		close_ad();
		ad_dialog = new BeaconAdDialogFragment();
		ad_dialog.setArguments(bundle);
		// As DialogFragment.show, but also in the background (Home), where the state is saved: the
		// dialog shows when the activity starts again, and the activity is always created afresh.
		getSupportFragmentManager().beginTransaction().add(ad_dialog, "BeaconAdDialogFragment").commitAllowingStateLoss();
	}

	public void close_ad() {
		if (ad_dialog != null) {
			// A dialog just shown is not added until its transaction runs, but has a manager.
			if (ad_dialog.getFragmentManager() != null) {
				try {
					// dismiss after the state is saved throws IllegalStateException, which is
					// ignored. The reference is dropped either way.
					ad_dialog.dismiss();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			ad_dialog = null;
		}
	}

	private void show_alert(String title, String message, String button) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button != null ? button : getString(R.string.dialog_button_close), null)
				.show();
	}
}
