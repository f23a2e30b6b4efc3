/*
 * Exercises the visit-history calendar and the reservation screen it opens, along with the
 * reminder alarm and notification that a saved reservation leads to. Reservations and diary
 * entries are set up through backend posts, after which the app is started so its first load picks
 * them up. The calendar draws its own grid, so day taps are synthetic touches on `calendar_bg`.
 * Their positions are computed from the device width and scale, with cells indexed Sunday-first
 * from the month's 1st (`cell`). Screen state is read from the fragments' private fields through
 * reflection (`field`). The reminder test changes the JVM's default time zone, which is global
 * state, and restores it in `finally`.
 */
package jp.gartador.petitemaison;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import jp.gartador.petitemaison.common.method.ReceiveActivity;
import jp.gartador.petitemaison.fragment.HistoryFragment;
import jp.gartador.petitemaison.fragment.ReserveFragment;
import jp.gartador.petitemaison.fragment.TimelineEditFragment;
import jp.gartador.petitemaison.fragment.TopFragment;
import jp.gartador.petitemaison.fragment.WebFragment;

/**
 * Visit history: the calendar with its marks and next reservation, selecting a day, adding,
 * editing and removing a reservation, the reminder alarm and the smart-reserve booking page; each
 * from the app's start.
 */
public class HistoryJobsTest extends AppTestCase {

	@Test
	public void calendar_shows_marks_and_the_next_reservation() throws Exception {
		String id = regist_member();
		// The reservation goes in next month so that it is the next visit shown under the
		// calendar, whatever today's date is.
		Calendar day = next_month(10);
		add_reserve(id, day, "カット");
		add_timeline(id, day, "まえがみ");
		RootActivityImpl root = start_member(id);

		HistoryFragment history = open_history(root);
		TextView month = field(history, "date_text");
		Calendar now = Calendar.getInstance();
		// The calendar opens on the current month, and the label has the form "2024年 5月", with the
		// month not zero-padded.
		assertEquals(now.get(Calendar.YEAR) + "年 " + (now.get(Calendar.MONTH) + 1) + "月", month.getText().toString());
		TextView date = field(history, "reserve_date");
		TextView comment = field(history, "reserve_comment");
		assertEquals(View.VISIBLE, date.getVisibility());
		assertTrue(date.getText().toString().startsWith(new SimpleDateFormat("yyyy年MM月dd日").format(day.getTime())));
		assertEquals("カット", comment.getText().toString());
		// `reserve_label` is the placeholder shown instead of a next visit. The removal test
		// expects it to reappear once no reservation remains.
		assertEquals(View.INVISIBLE, ((ImageView) field(history, "reserve_label")).getVisibility());

		// The right arrow shows next month with a star (reservation) and a dot (diary) on the 10th.
		arrows(history).get(1).performClick();
		assertEquals(day.get(Calendar.YEAR) + "年 " + (day.get(Calendar.MONTH) + 1) + "月", month.getText().toString());
		// Marks are looked up by tag, the kind followed by the cell index, and the cell is
		// computed for the month being shown.
		assertEquals(View.VISIBLE, mark(history, "reserve_", day).getVisibility());
		assertEquals(View.VISIBLE, mark(history, "timeline_", day).getVisibility());
		arrows(history).get(0).performClick();
		// Back in this month, the same cell holds a different date with no reservation, so its
		// mark is hidden.
		assertEquals(View.INVISIBLE, mark(history, "reserve_", day).getVisibility());
	}

	@Test
	public void selecting_a_day_takes_its_reservation_to_the_reserve_screen() throws Exception {
		String id = regist_member();
		Calendar day = next_month(12);
		add_reserve(id, day, "カラー");
		Calendar today = Calendar.getInstance();
		// Today also has a reservation, so opening the reserve screen with today unselected proves
		// that an unselected day is not treated as today's reservation.
		add_reserve(id, today, "シャンプー");
		RootActivityImpl root = start_member(id);
		HistoryFragment history = open_history(root);
		ImageView selected = field(history, "selected_on");

		// One tap on today selects it; a second unselects it, and its reservation with it.
		tap_day(history, today);
		assertEquals(View.VISIBLE, selected.getVisibility());
		tap_day(history, today);
		assertEquals(View.INVISIBLE, selected.getVisibility());
		// Today still has a reservation, yet with no selection the screen opens blank for today.
		assert_nothing_selected(tap_reserve(root, history));
		root.onBackPressed();
		wait_for(root, HistoryFragment.class);

		arrows(history).get(1).performClick();
		// A touch above the day grid keeps the selection (none in this month).
		touch(history, 0, -1);
		// Changing month has already dropped the selection. A touch above the grid must not select
		// anything.
		assertEquals(View.INVISIBLE, selected.getVisibility());

		tap_day(history, day);
		assertEquals(View.VISIBLE, selected.getVisibility());
		// The selected day's number is drawn in white over the selection image.
		assertEquals(android.graphics.Color.WHITE, day_text(history, day).getCurrentTextColor());
		ReserveFragment reserve = tap_reserve(root, history);
		// The date argument has no zero-padding, as in "2024/6/12".
		assertEquals(day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/12", reserve.getArguments().getString("RESERVE_DATE"));
		int reserve_id = reserve.getArguments().getInt("RESERVE_ID");
		// This member's first stored reservation is the one made for `day`, so the ids must match.
		assertEquals(server.member(Integer.valueOf(id)).reserves.get(0).get("id"), String.valueOf(reserve_id));
		assertEquals("カラー", ((EditText) field(reserve, "title_txt")).getText().toString());

		// The day again, then the next month: nothing stays selected.
		root.onBackPressed();
		wait_for(root, HistoryFragment.class);
		tap_day(history, day);
		arrows(history).get(1).performClick();
		assertEquals(View.INVISIBLE, selected.getVisibility());
		assert_nothing_selected(tap_reserve(root, history));
	}

	@Test
	public void a_grey_day_of_next_month_takes_its_own_date() throws Exception {
		String id = regist_member();
		// Cell 41 (last row, Saturday) is always a grey day of the next month.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DATE, 1);
		// The grid starts on Sunday, so the 1st is at cell DAY_OF_WEEK − 1, and cell 41 is 41 −
		// (DAY_OF_WEEK − 1) days after it. A month's last day is at cell 6 + 30 = 36 at most, so
		// cell 41 always falls in the next month. For example, if the 1st is a Wednesday (4), cell
		// 41 is 38 days after the 1st.
		day.add(Calendar.DATE, 41 - (day.get(Calendar.DAY_OF_WEEK) - 1));
		add_reserve(id, day, "カラー");
		RootActivityImpl root = start_member(id);
		HistoryFragment history = open_history(root);
		String date = day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE);

		// Column 6, row 5 is cell 41.
		touch(history, 6, 5);
		ReserveFragment reserve = tap_reserve(root, history);
		assertEquals(date, reserve.getArguments().getString("RESERVE_DATE"));
		assertEquals("カラー", ((EditText) field(reserve, "title_txt")).getText().toString());
		root.onBackPressed();
		wait_for(root, HistoryFragment.class);
		touch(history, 6, 5);
		// The navigation bar's right button opens the diary editor for the selected day, and that
		// date must match the grey day's real date.
		root.findViewById(R.id.navigation_right).performClick();
		assertEquals(date, wait_for(root, TimelineEditFragment.class).getArguments().getString("TIMELINE_DATE"));
	}

	@Test
	public void an_entry_without_a_date_is_left_off_the_calendar() throws Exception {
		String id = regist_member();
		Map<String, String> entry = new java.util.LinkedHashMap<String, String>();
		entry.put("id", "9001");
		entry.put("author", "manage");
		entry.put("content", "日付のないお知らせ");
		// The entry is added to the backend's list directly because it has no year, month or date.
		// The calendar must load without placing it.
		server.member(Integer.valueOf(id)).timelines.add(entry);
		RootActivityImpl root = start_member(id);

		HistoryFragment history = open_history(root);
		// -1 means no diary entry is selected.
		assertEquals(-1, (int) field(history, "selected_timeline"));
	}

	@Test
	public void leaving_the_app_while_the_calendar_is_laid_out() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// The history screen is opened without waiting for the calendar's fields, so leaving
		// happens before the calendar is laid out.
		root.move_page("TopFragment", "move_history", -1);
		wait_for(root, HistoryFragment.class);

		// The activity goes within the 400 ms before the calendar is laid out.
		leave(root);
	}

	/** The reserve screen opened with no day selected: for today, with no reservation. */
	static void assert_nothing_selected(ReserveFragment reserve) {
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DATE),
				reserve.getArguments().getString("RESERVE_DATE"));
		// -1 tells the reserve screen that it is creating a new reservation.
		assertEquals(-1, reserve.getArguments().getInt("RESERVE_ID"));
	}

	@Test
	public void adding_a_reservation_saves_it_and_marks_the_calendar() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);
		HistoryFragment history = open_history(root);
		// The test moves to next month first because a day is only tapped in the month on screen.
		arrows(history).get(1).performClick();
		Calendar day = next_month(20);
		tap_day(history, day);
		ReserveFragment reserve = tap_reserve(root, history);

		((EditText) field(reserve, "title_txt")).setText("パーマ&カラー=50%+α");
		// The first `Button` sets the start time and the second sets the end time. Each one opens
		// a time picker.
		set_time(buttons(reserve, Button.class).get(0), 10, 30);
		set_time(buttons(reserve, Button.class).get(1), 12, 0);
		// The first `ImageButton` saves.
		buttons(reserve, ImageButton.class).get(0).performClick();

		wait_for(root, HistoryFragment.class);
		settle();
		assertTrue(current(root) instanceof HistoryFragment);
		// Only the history screen stays on the back stack above the top screen, because the
		// reserve screen was popped rather than stacked.
		assertEquals(1, root.getSupportFragmentManager().getBackStackEntryCount());
		Map<String, String> saved = server.member(Integer.valueOf(id)).reserves.get(0);
		assertEquals("パーマ&カラー=50%+α", saved.get("content"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), saved.get("reserve_date"));
		// The time is checked with `startsWith` because the backend may add seconds, as in
		// "10:30:00".
		assertTrue(saved.get("reserve_time_start").startsWith("10:30"));
		assertTrue(saved.get("reserve_time_end").startsWith("12:00"));
		// The app's in-memory reservation list is reloaded after the save, and it holds this one
		// reservation.
		assertEquals(1, RootActivityImpl.reserve_list.getReserve_Data().size());
		assertEquals(View.VISIBLE, mark(history, "reserve_", day).getVisibility());
		assertEquals("パーマ&カラー=50%+α", ((TextView) field(history, "reserve_comment")).getText().toString());
	}

	@Test
	public void an_empty_title_adds_nothing() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);
		HistoryFragment history = open_history(root);
		ReserveFragment reserve = tap_reserve(root, history);

		// The title was never set, so saving must be refused. The screen stays open and nothing is
		// posted.
		buttons(reserve, ImageButton.class).get(0).performClick();
		settle();
		assertTrue(current(root) instanceof ReserveFragment);
		assertTrue(server.member(Integer.valueOf(id)).reserves.isEmpty());
	}

	@Test
	public void removing_a_reservation_clears_the_next_visit() throws Exception {
		String id = regist_member();
		Calendar day = next_month(15);
		add_reserve(id, day, "トリートメント");
		RootActivityImpl root = start_member(id);
		HistoryFragment history = open_history(root);
		arrows(history).get(1).performClick();
		tap_day(history, day);
		ReserveFragment reserve = tap_reserve(root, history);

		// The second `ImageButton` removes the reservation.
		buttons(reserve, ImageButton.class).get(1).performClick();

		wait_for(root, HistoryFragment.class);
		settle();
		// A removal is stored on the backend as the content " ", not as a deleted row.
		assertEquals(" ", server.member(Integer.valueOf(id)).reserves.get(0).get("content"));
		assertEquals(View.VISIBLE, ((ImageView) field(history, "reserve_label")).getVisibility());
		assertEquals(View.INVISIBLE, ((TextView) field(history, "reserve_date")).getVisibility());
		assertEquals(View.INVISIBLE, mark(history, "reserve_", day).getVisibility());
	}

	@Test
	public void editing_a_reservation_sets_the_reminder_that_notifies_the_evening_before() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			// A zone in which it is now about 19:50: tomorrow's reservation has its reminder in ten minutes.
			int offset = zone((1190 - (int) ((System.currentTimeMillis() / 60000L) % 1440) + 2160) % 1440 - 720);
			String id = regist_member();
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DATE, 1);
			add_reserve(id, day, "カット");
			// The day after, a reservation removed in the app (comment " "); then a later one.
			Calendar removed = (Calendar) day.clone();
			removed.add(Calendar.DATE, 1);
			add_reserve(id, removed, "パーマ");
			// Posting with an existing `id` rewrites that reservation and does not add a new one.
			post(R.string.reserve_add_request, "apps_id/" + app_id(), "users_id=" + id + "&id="
					+ server.member(Integer.valueOf(id)).reserves.get(1).get("id"));
			Calendar later = (Calendar) day.clone();
			later.add(Calendar.DATE, 2);
			add_reserve(id, later, "カラー");
			RootActivityImpl root = start_member(id);
			HistoryFragment history = open_history(root);
			// Tomorrow may fall in the next month, which is only tappable after the arrow is
			// pressed.
			if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
				arrows(history).get(1).performClick();
			}
			tap_day(history, day);
			ReserveFragment reserve = tap_reserve(root, history);
			((EditText) field(reserve, "title_txt")).setText("カットとカラー");
			buttons(reserve, ImageButton.class).get(0).performClick();
			wait_for(root, HistoryFragment.class);
			assertEquals("カットとカラー", server.member(Integer.valueOf(id)).reserves.get(0).get("content"));

			Context ctx = RuntimeEnvironment.getApplication();
			AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			ShadowAlarmManager alarms = shadowOf(am);
			// The first alarm belongs to tomorrow's reservation, in today's 20 o'clock hour.
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			assertEquals(eve(day), at(alarm));

			// Twenty minutes on, the alarm goes off: its intent reaches the receiver it names.
			zone(offset + 20);
			// The alarm's PendingIntent was made for an explicit component, and that component
			// must be the receiver class.
			assertEquals(ReceiveActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			// `fireAlarm` sends the alarm's intent, and idling the looper lets the receiver post
			// its notification.
			alarms.fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			List<Notification> posted = shadowOf(nm).getAllNotifications();
			assertEquals(1, posted.size());
			assertEquals(ctx.getString(R.string.app_name) + "より", shadowOf(posted.get(0)).getContentTitle().toString());
			assertEquals(ctx.getString(R.string.notice_mes), shadowOf(posted.get(0)).getContentText().toString());
			// The next reminder is the later reservation's, not the removed one's.
			assertEquals(eve(later), at(alarms.peekNextScheduledAlarm()));

			// A reboot drops the alarm and the app's memory; the boot broadcast sets it again.
			am.cancel(alarms.peekNextScheduledAlarm().operation);
			// Clearing `reserve_list` stands in for the process dying, so the boot path has to
			// load the reservations again.
			RootActivityImpl.reserve_list = null;
			ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(eve(later), at(alarms.peekNextScheduledAlarm()));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void boot_sets_the_reminder_and_lets_the_device_sleep() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// `idleFor` advances the looper's clock by two seconds, by which point the wake lock taken
		// at boot must be released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(lock.isHeld());
	}

	/** Makes the default zone this many minutes ahead of GMT; returns them. */
	static int zone(int offset) {
		// The format is an ID of the form GMT±HH:MM; for example, -430 gives "GMT-07:10". The sign
		// is written separately because the hours and minutes are formatted from the absolute
		// value.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
		// The offset is returned so the caller can shift the zone again from it, as in `offset +
		// 20`.
		return offset;
	}

	/** The reminder of a reservation: the day before, in the 20 o'clock hour. */
	static String eve(Calendar day) {
		Calendar eve = (Calendar) day.clone();
		eve.add(Calendar.DATE, -1);
		// Only the hour is compared, so the exact minute of the trigger does not matter.
		return new SimpleDateFormat("yyyy/MM/dd").format(eve.getTime()) + " 20";
	}

	static String at(ShadowAlarmManager.ScheduledAlarm alarm) {
		assertNotNull(alarm);
		// The trigger time is formatted in the current default zone, the same zone `eve` uses.
		return new SimpleDateFormat("yyyy/MM/dd HH").format(new Date(alarm.getTriggerAtMs()));
	}

	@Test
	public void smart_reserve_page_opens_with_the_member_number() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);
		String reserve = root.getString(R.string.smart_reserve_url) + "shop/1";

		// A reservation link (a coupon's reserve button) opens the booking site for this member.
		Bundle bundle = new Bundle();
		bundle.putString("MOVE_URL", reserve);
		bundle.putString("ACCESS", "1");
		root.move_page("CouponDetailFragment", "move_web", bundle);
		WebFragment web = wait_for(root, WebFragment.class);
		// The member id is zero-padded to seven digits; for example, 42 gives "?members=0000042".
		String members = String.format("?members=%07d", Integer.valueOf(id));
		// `field_or_null` covers both the moment before the field is set and a WebView that has
		// not loaded yet.
		wait_until("page", () -> field_or_null(web, "web") != null && shadowOf((WebView) field_or_null(web, "web")).getLastLoadedUrl() != null);
		assertEquals(reserve + members, shadowOf((WebView) field(web, "web")).getLastLoadedUrl());

		// Another one while the page is shown replaces it.
		bundle.putString("MOVE_URL", reserve + "/menu");
		root.move_page("CouponDetailFragment", "move_web", bundle);
		// The same `WebFragment` loads the new address, so its WebView's last URL changes in
		// place.
		assertEquals(reserve + "/menu" + members, shadowOf((WebView) field(web, "web")).getLastLoadedUrl());
	}

	// ---------------------------------------------------------------- helpers

	/** The top screen's visit-history tile. */
	static HistoryFragment open_history(RootActivityImpl root) throws Exception {
		root.move_page("TopFragment", "move_history", -1);
		HistoryFragment history = wait_for(root, HistoryFragment.class);
		// `date_text` is set only once the calendar is built, so a non-null value means the
		// calendar is ready.
		wait_until("calendar", () -> field_or_null(history, "date_text") != null);
		return history;
	}

	/** The 1-based day of next month. */
	static Calendar next_month(int date) {
		Calendar day = Calendar.getInstance();
		// Setting the 1st before adding a month avoids clamping: January 31 plus one month would
		// become February 28 or 29.
		day.set(Calendar.DATE, 1);
		day.add(Calendar.MONTH, 1);
		day.set(Calendar.DATE, date);
		return day;
	}

	/** A reservation made on the backend as the member's other device would. */
	static void add_reserve(String id, Calendar day, String content) throws Exception {
		// The body is sent unencoded, so content strings passed here must not contain form-special
		// characters.
		post(R.string.reserve_add_request, "apps_id/" + app_id(), "users_id=" + id + ymd(day) + "&content=" + content
				+ "&reserve_time_start=10:00&reserve_time_end=11:00");
	}

	/** A diary entry made on the backend as the member's other device would. */
	static void add_timeline(String id, Calendar day, String content) throws Exception {
		post(R.string.timeline_add_request, "apps_id/" + app_id(), "users_id=" + id + ymd(day) + "&content=" + content);
	}

	static String ymd(Calendar day) {
		// `Calendar.MONTH` is zero-based, while the backend takes months from 1.
		return "&year=" + day.get(Calendar.YEAR) + "&month=" + (day.get(Calendar.MONTH) + 1) + "&date=" + day.get(Calendar.DATE);
	}

	static String app_id() {
		return RuntimeEnvironment.getApplication().getString(R.string.pallet_app_id);
	}

	/** A screen's field of that name (the screens keep their views in fields). */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// `getDeclaredField` looks only at the runtime class itself. A missing name throws
		// `NoSuchFieldException`.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	static Object field_or_null(Object owner, String name) {
		try {
			// Any failure, whether the name is absent or the cast is wrong, gives null, which
			// polling loops read as "not ready".
			return field(owner, name);
		} catch (Exception e) {
			return null;
		}
	}

	static void settle() throws InterruptedException {
		// Each of the ten rounds drains the main looper and then sleeps 50 ms, which gives
		// background work time to post its results. The final idle runs whatever the last sleep
		// let in.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static FrameLayout frame(HistoryFragment history) {
		return (FrameLayout) history.getView().findViewById(R.id.history_frame);
	}

	/** The month arrows: left, right. */
	static List<ImageButton> arrows(HistoryFragment history) {
		List<ImageButton> list = new ArrayList<ImageButton>();
		FrameLayout frame = frame(history);
		// The left and right arrows are the frame's third and fourth children, so this depends on
		// the order in which the screen adds its views.
		list.add((ImageButton) frame.getChildAt(2));
		list.add((ImageButton) frame.getChildAt(3));
		return list;
	}

	/** The cell index of a day of the displayed month. */
	static int cell(Calendar day) {
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DATE, 1);
		// DAY_OF_WEEK is 1 for Sunday, so the 1st sits at cell DAY_OF_WEEK − 1. For example, if
		// the 1st is a Tuesday (3), the 15th is cell 2 + 14 = 16, which is row 2, column 2.
		return first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DATE) - 1;
	}

	static View mark(HistoryFragment history, String kind, Calendar day) {
		// The tag is the kind followed by the cell, for example "reserve_16". A missing view fails
		// here with the tag in the message.
		View mark = frame(history).findViewWithTag(kind + cell(day));
		assertNotNull(kind + cell(day), mark);
		return mark;
	}

	static TextView day_text(HistoryFragment history, Calendar day) throws Exception {
		List<TextView> days = field(history, "day_txt");
		return days.get(cell(day));
	}

	/** A touch in the middle of a calendar cell (row -1 is above the grid). */
	static void touch(HistoryFragment history, int column, int row) throws Exception {
		RootActivityImpl root = (RootActivityImpl) history.getActivity();
		// Each cell is a square one seventh of the device width.
		float size = root.getDEVICE_WIDTH() / 7;
		// The grid starts 125 units down, scaled like the screen's other drawing. Row −1 lands
		// half a cell above that.
		float top = 125 * root.getWINDOW_SCALE() * root.getIMAGE_SCALE();
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (column + 0.5f) * size, top + (row + 0.5f) * size, 0);
		ImageView bg = field(history, "calendar_bg");
		// Only `ACTION_DOWN` is sent, to the calendar background, which handles day selection on
		// touch.
		bg.dispatchTouchEvent(event);
	}

	static void tap_day(HistoryFragment history, Calendar day) throws Exception {
		// Column is cell % 7 and row is cell / 7; for example, cell 16 is column 2, row 2.
		touch(history, cell(day) % 7, cell(day) / 7);
	}

	/** The calendar's "next visit" button. */
	static ReserveFragment tap_reserve(RootActivityImpl root, HistoryFragment history) throws Exception {
		// The next-visit button is the history frame's 49th child.
		frame(history).getChildAt(48).performClick();
		return wait_for(root, ReserveFragment.class);
	}

	/** The views of a type on the reserve screen, in the order it adds them. */
	static <T extends View> List<T> buttons(ReserveFragment reserve, Class<T> type) {
		List<T> list = new ArrayList<T>();
		ViewGroup frame = (ViewGroup) reserve.getView().findViewById(R.id.reserve_frame);
		for (int i = 0; i < frame.getChildCount(); i++) {
			// Filtering by type while keeping the frame's child order keeps the index meanings
			// stable, such as 0 for save and 1 for remove among the `ImageButton`s.
			if (type.isInstance(frame.getChildAt(i))) {
				list.add(type.cast(frame.getChildAt(i)));
			}
		}
		return list;
	}

	/** Taps a time row and picks the time in its dialog. */
	static void set_time(Button row, int hour, int minute) {
		row.performClick();
		// The time row opens a `TimePickerDialog`, and Robolectric keeps it as the latest dialog.
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
