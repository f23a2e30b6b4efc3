package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.petitemaison.fragment.CouponFragment;
import jp.gartador.petitemaison.fragment.TopFragment;
import jp.gartador.petitemaison.network.service.GcmBroadcastReceiver;
import jp.gartador.petitemaison.network.service.GcmIntentService;
import jp.gartador.petitemaison.network.service.GcmSleepIntentService;
import jp.gartador.petitemaison.network.service.SleepAlertDialogActivity;

/**
 * Push notices: the app's registration sent to the backend, a push received while
 * the app runs or while it doesn't, and the app opened from the notification.
 */
public class PushJobsTest extends AppTestCase {

	/** The push service hands a message to the app: its broadcast to GcmBroadcastReceiver. */
	private static void push(String... extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.addCategory(app.getPackageName());
		// The category and package limit the broadcast to this app's receiver.
		intent.setPackage(app.getPackageName());
		// Extras come as key, value pairs; an odd count throws.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling runs the receiver, which queues the service start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the service the receiver started, as the system would (on its worker thread), until its
	 * notification is posted and the receiver of its broadcast has started an activity; the
	 * notification.
	 */
	static Notification run_service(Class<? extends Service> type) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		// Services started for other reasons are skipped.
		while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(app).getNextStartedService();
		}
		assertNotNull(type.getSimpleName() + " not started", intent);
		// flags 0, startId 1.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both must happen. One notification assumes none was posted earlier in the same test.
		wait_until("notification", () -> shadowOf(nm).size() == 1 && shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** The activity the service's broadcast started, of the given class. */
	private static Intent started(Class<?> type) {
		// This consumes the started activity; if there is none, the null intent throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void registration_is_sent_to_the_backend() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);

		String regid = GoogleCloudMessaging.getInstance(root).register(root.getString(R.string.gcm_sender_id));
		// The registration reaches the backend in the background. The PUSH_REGIST flag marks when
		// it is done.
		wait_until("PUSH_REQUEST", () -> prefs().getBoolean("PUSH_REGIST", false));
		assertEquals(regid, server.member(Integer.parseInt(id)).pushToken);
	}

	@Test
	public void push_while_the_app_runs_shows_its_message() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// On any screen: the coupon tab replaces the top screen.
		root.findViewById(R.id.footer_coupon).performClick();
		wait_for(root, CouponFragment.class);

		push("message", "本日は臨時休業です", "push_messages_id", "5");
		Notification notice = run_service(GcmIntentService.class);
		assertEquals("本日は臨時休業です", shadowOf(notice).getContentText());
		assertEquals(root.getString(R.string.app_name) + "より", shadowOf(notice).getContentTitle());

		// AlertStart opens the app (singleTop: the running one) with the message.
		root.onNewIntent(started(RootActivityImpl.class));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("本日は臨時休業です", shadowOf(alert).getMessage());
		assertEquals(root.getString(R.string.dialog_notification_title), shadowOf(alert).getTitle());
	}

	@Test
	public void push_while_the_app_is_closed_alerts_over_the_lock_screen() throws Exception {
		// No screen of the app runs (a static, which an earlier test's app may have left on).
		RootActivityImpl.boot_app = false;

		push("message", "ポイント2倍デー", "push_messages_id", "6");
		Notification notice = run_service(GcmSleepIntentService.class);
		assertEquals("ポイント2倍デー", shadowOf(notice).getContentText());

		// SleepReciever opens the alert; its "open" button starts the app.
		SleepAlertDialogActivity sleep = Robolectric.buildActivity(SleepAlertDialogActivity.class,
				started(SleepAlertDialogActivity.class)).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ポイント2倍デー", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The app is started by the alert activity, not from the application.
		assertEquals(RootActivityImpl.class.getName(), shadowOf(sleep).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapped_notification_opens_the_app_with_its_message() throws Exception {
		String id = regist_member();
		// Stores the member id so the app opened from the notification starts as this member.
		prefs().edit().putString("USER_ID", id).commit();
		// The app is closed when the push comes.
		RootActivityImpl.boot_app = false;
		push("message", "新メニューのお知らせ", "push_messages_id", "7");
		Notification notice = run_service(GcmSleepIntentService.class);

		// The notification's PendingIntent holds the intent that opens the app.
		Intent open = shadowOf(notice.contentIntent).getSavedIntent();
		RootActivityImpl root = Robolectric.buildActivity(RootActivityImpl.class, open).setup().get();
		wait_for(root, TopFragment.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新メニューのお知らせ", shadowOf(alert).getMessage());
		assertEquals(root.getString(R.string.dialog_notification_title), shadowOf(alert).getTitle());
		// The opened message is reported (PUSH_REQUEST with its id).
		wait_until("PUSH_REQUEST", () -> server.member(Integer.parseInt(id)).pushOpened.contains("7"));
	}

	@Test
	public void push_without_message_shows_no_alert() throws Exception {
		RootActivityImpl root = start_member(regist_member());

		push("push_messages_id", "8");
		Notification notice = run_service(GcmIntentService.class);
		// Without a message the notification has no text, and no dialog follows.
		assertNull(shadowOf(notice).getContentText());

		root.onNewIntent(started(RootActivityImpl.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(current(root) instanceof TopFragment);
	}
}
