/*
 * Drives the app from a newly registered member's start through the visit diary screens and checks
 * each result on screen, in the activity's static lists and in the member records held by server.
 * add_entry seeds entries by posting the timeline-add request and taking the new id from the XML
 * reply. open_timeline and open_editor reach the diary through the history screen, and pick
 * answers the editor's photo picker with images that the nested Photos provider serves from the
 * app's files directory. Several helpers come from HistoryJobsTest, so these tests share its
 * navigation and field access.
 */
package jp.gartador.petitemaison;

import static jp.gartador.petitemaison.HistoryJobsTest.field;
import static jp.gartador.petitemaison.HistoryJobsTest.open_history;
import static jp.gartador.petitemaison.HistoryJobsTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import jp.gartador.petitemaison.data.TimeLineDataList;
import jp.gartador.petitemaison.fragment.HistoryFragment;
import jp.gartador.petitemaison.fragment.SettingDetailFragment;
import jp.gartador.petitemaison.fragment.TimelineDetailFragment;
import jp.gartador.petitemaison.fragment.TimelineEditFragment;

/**
 * The visit diary: the timeline with its unread mark, an enlarged image, the how-to, and
 * writing, illustrating and deleting an entry; each from the app's start.
 */
public class TimelineJobsTest extends AppTestCase {

	@Test
	public void timeline_lists_the_entries_and_clears_the_unread_mark() throws Exception {
		String id = regist_member();
		// The shop's entry id is kept because the end of the test looks for it among the member's
		// read marks.
		String shop = add_entry(id, "manage", "ご来店ありがとうございました", "");
		add_entry(id, "user", "まえがみを切った", "");
		RootActivityImpl root = start_member(id);
		// Two entries exist for today but one counts as unread; the final check shows it is the
		// shop's entry.
		assertEquals(1, RootActivityImpl.user_data.getUnread_Timeline_List().size());

		View grid = open_timeline(root);
		List<String> texts = new ArrayList<String>();
		// Every text in the grid is collected so that a failed contains check prints all of them.
		for (TextView text : find_all(grid, TextView.class)) {
			texts.add(text.getText().toString());
		}
		assertTrue(texts.toString(), texts.contains(root.getString(R.string.timeline_install_txt)));
		assertTrue(texts.toString(), texts.contains("ご来店ありがとうございました"));
		assertTrue(texts.toString(), texts.contains("まえがみを切った"));
		// the installed entry's and the shop's white text on a balloon of another colour
		for (String text : new String[] { root.getString(R.string.timeline_install_txt), "ご来店ありがとうございました" }) {
			// The balloon's text colour must differ from its GradientDrawable fill, or the white
			// text would vanish into the balloon.
			TextView balloon = find_text(grid, text);
			assertNotEquals(balloon.getCurrentTextColor(), ((GradientDrawable) balloon.getBackground()).getColor().getDefaultColor());
		}
		// the dates in red on a light circle that stands out from the grey background
		TextView date = find_text(grid, new SimpleDateFormat("MM/dd").format(new Date()));
		ImageView circle = null;
		// The last ImageView beside the date whose background is a bitmap is the circle: its
		// drawable is the circle and its background is the grey behind it.
		for (ImageView view : find_all((View) date.getParent(), ImageView.class)) {
			circle = view.getBackground() instanceof BitmapDrawable ? view : circle;
		}
		Bitmap bmp = ((BitmapDrawable) circle.getDrawable()).getBitmap();
		// The centre pixel is taken as the circle's fill colour.
		int fill = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
		// This is a contrast ratio of relative luminances: a fill of 0.9 against text of 0.15
		// gives 0.95 / 0.2 = 4.75, which passes the limit of 4.
		assertTrue((Color.luminance(fill) + 0.05f) / (Color.luminance(date.getCurrentTextColor()) + 0.05f) > 4);
		assertNotEquals(((BitmapDrawable) circle.getBackground()).getBitmap().getPixel(0, 0), fill);
		// The member record is fetched once; its read-mark set is checked after the app has
		// reported the read.
		BackendServer.Member member = server.member(Integer.valueOf(id));
		// The unread list empties only after the app reports the read, so this waits instead of
		// asserting at once.
		wait_until("read mark", () -> RootActivityImpl.user_data.getUnread_Timeline_List().isEmpty());
		assertTrue(member.timelineRead.contains(Integer.valueOf(shop)));
	}

	@Test
	public void tapping_an_image_enlarges_it() throws Exception {
		String id = regist_member();
		// The extra form field attaches a backend image to the entry by its id.
		add_entry(id, "manage", "新しいスタイルです", "&image1_id=20");
		RootActivityImpl root = start_member(id);
		View grid = open_timeline(root);

		ImageView image = null;
		for (ImageView view : find_all(grid, ImageView.class)) {
			// ImageButtons are excluded because they are the how-to link and the pencils; the last
			// visible clickable image is the entry's picture.
			if (view.getVisibility() == View.VISIBLE && view.hasOnClickListeners() && !(view instanceof ImageButton)) {
				image = view;
			}
		}
		assertNotNull(image);
		final ImageView shown = image;
		// The picture downloads asynchronously, and tapping it earlier would enlarge an empty
		// view.
		wait_until("downloaded image", () -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap() != null);
		image.performClick();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ImageView big = find_all(dialog.getWindow().getDecorView(), ImageView.class).get(0);
		// The dialog must show the very drawable instance of the thumbnail, not a new one.
		assertSame(image.getDrawable(), big.getDrawable());
		big.performClick();
		// Tapping the enlarged picture dismisses its dialog.
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void link_on_the_first_entry_opens_the_howto() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		View grid = open_timeline(root);

		// A new member has only the installed entry, so the first visible button is its how-to
		// link.
		visible_buttons(grid).get(0).performClick();
		SettingDetailFragment howto = wait_for(root, SettingDetailFragment.class);
		assertEquals(1, howto.getArguments().getInt("SETTING_ID"));
	}

	@Test
	public void write_button_opens_the_entry_of_the_selected_day() throws Exception {
		String id = regist_member();
		String entry = add_entry(id, "user", "きょうの日記", "");
		RootActivityImpl root = start_member(id);
		open_history(root);

		// The header's right button on the history screen opens the editor for the selected day,
		// which is today by default.
		root.findViewById(R.id.navigation_right).performClick();
		TimelineEditFragment edit = wait_for(root, TimelineEditFragment.class);
		Calendar today = Calendar.getInstance();
		// The month is zero-based, so 1 is added, and no part is zero-padded: a day 7 in month
		// index 2 gives year/3/7.
		assertEquals(today.get(Calendar.YEAR) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DATE),
				edit.getArguments().getString("TIMELINE_DATE"));
		// Because an entry already exists today, the editor gets its id instead of -1 and loads
		// its text.
		assertEquals(Integer.valueOf(entry).intValue(), edit.getArguments().getInt("TIMELINE_ID"));
		assertEquals("きょうの日記", ((EditText) field(edit, "comment")).getText().toString());
	}

	@Test
	public void picking_a_photo_shows_it_in_its_slot() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		TimelineEditFragment edit = open_editor(root);

		// The slot is read from the editor's own field, so the picture lands in the view the
		// fragment holds.
		ImageView slot = field(edit, "img_top_left");
		pick(root, slot, photo("photo1.png", 0xff3366cc));

		assertTrue(slot.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) slot.getDrawable()).getBitmap());
		// With only a photo set and no comment typed, the editor is still expected to allow
		// saving.
		assertTrue(edit.check_regist());
	}

	@Test
	public void saving_uploads_the_photos_then_the_entry() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);
		TimelineEditFragment edit = open_editor(root);
		pick(root, field(edit, "img_top_left"), photo("photo1.png", 0xff3366cc));
		pick(root, field(edit, "img_top_right"), photo("photo2.png", 0xffcc6633));
		((EditText) field(edit, "comment")).setText("カラーを変えた");

		// In the editor, the same header button saves the entry.
		root.findViewById(R.id.navigation_right).performClick();

		// After saving, the app returns to history, and by then the entry is on the backend.
		HistoryFragment history = wait_for(root, HistoryFragment.class);
		List<Map<String, String>> saved = server.member(Integer.valueOf(id)).timelines;
		assertEquals(1, saved.size());
		assertEquals("カラーを変えた", saved.get(0).get("content"));
		int first = Integer.valueOf(saved.get(0).get("image1_id"));
		int second = Integer.valueOf(saved.get(0).get("image2_id"));
		// Photos are uploaded in slot order before the entry and get consecutive ids, for example
		// 31 for the first and 32 for the second.
		assertTrue(first > 0 && second == first + 1);
		// An empty slot is sent as "0".
		assertEquals("0", saved.get(0).get("image3_id"));
		// Fetching the second image must return PNG data; "IHDR" is the PNG header chunk name.
		assertTrue(post(R.string.image_request, "", "id=" + second).contains("IHDR"));
		// Today's timeline mark on the history calendar appears for the saved entry.
		assertEquals(View.VISIBLE, HistoryJobsTest.mark(history, "timeline_", Calendar.getInstance()).getVisibility());
	}

	@Test
	public void a_comment_with_form_characters_is_saved_as_typed() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);
		TimelineEditFragment edit = open_editor(root);
		((EditText) field(edit, "comment")).setText("カット&カラー=50%+α");

		root.findViewById(R.id.navigation_right).performClick();

		wait_for(root, HistoryFragment.class);
		// The characters &, =, % and + would split or be decoded in a form-encoded body unless
		// escaped, so the stored text must equal the typed text.
		assertEquals("カット&カラー=50%+α", server.member(Integer.valueOf(id)).timelines.get(0).get("content"));
	}

	@Test
	public void leaving_the_app_while_the_timeline_is_laid_out() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		HistoryFragment history = open_history(root);
		// Child 49 of the history frame is the timeline button, the same one open_timeline uses.
		HistoryJobsTest.frame(history).getChildAt(49).performClick();
		wait_for(root, TimelineDetailFragment.class);

		// The activity goes within the 400 ms before the timeline is laid out.
		leave(root);
	}

	@Test
	public void an_empty_comment_is_not_saved() throws Exception {
		String id = regist_member();
		RootActivityImpl root = start_member(id);
		open_editor(root);

		// Saving with neither a comment nor a photo must be refused.
		root.findViewById(R.id.navigation_right).performClick();
		// The refusal dialog appears only after queued work has run.
		settle();

		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(root.getString(R.string.root_timeline_empty), shadowOf(alert).getMessage().toString());
		assertTrue(current(root) instanceof TimelineEditFragment);
		// The refused entry must never reach the backend.
		assertTrue(server.member(Integer.valueOf(id)).timelines.isEmpty());
	}

	@Test
	public void deleting_an_entry_takes_it_off_the_timeline() throws Exception {
		String id = regist_member();
		add_entry(id, "user", "けす日記", "&image1_id=21");
		RootActivityImpl root = start_member(id);
		View grid = open_timeline(root);

		// The pencil on the member's own entry.
		visible_buttons(grid).get(1).performClick();
		TimelineEditFragment edit = wait_for(root, TimelineEditFragment.class);
		assertEquals("けす日記", ((EditText) field(edit, "comment")).getText().toString());
		// The last ImageButton in the editor is the delete button.
		List<ImageButton> buttons = find_all(edit.getView(), ImageButton.class);
		buttons.get(buttons.size() - 1).performClick();

		wait_for(root, TimelineDetailFragment.class);
		Map<String, String> entry = server.member(Integer.valueOf(id)).timelines.get(0);
		// A deletion keeps the backend record but blanks it: the content becomes one space and the
		// first image becomes -1.
		assertEquals(" ", entry.get("content"));
		assertEquals("-1", entry.get("image1_id"));
		// Only the installed entry is left in the static timeline list.
		assertEquals(1, RootActivityImpl.timeline_list.getTimeline_Data().size());
		// The grid must redraw before its texts are checked for the deleted comment.
		settle();
		for (TextView text : find_all(current(root).getView(), TextView.class)) {
			assertTrue(!"けす日記".equals(text.getText().toString()));
		}
	}

	@Test
	public void entries_written_in_turn_for_two_days_follow_the_installed_entry_by_date() throws Exception {
		// 63 entries written in turn for yesterday's and today's visits
		String id = regist_member();
		for (int i = 1; i <= 63; i++) {
			Calendar day = Calendar.getInstance();
			// i % 2 - 1 alternates the day: odd i gives 0 (today) and even i gives -1 (yesterday),
			// so 32 entries fall on today and 31 on yesterday.
			day.add(Calendar.DATE, i % 2 - 1);
			post(R.string.timeline_add_request, "apps_id/" + HistoryJobsTest.app_id(), "users_id=" + id
					+ HistoryJobsTest.ymd(day) + "&author=user&content=日記" + i);
		}
		RootActivityImpl root = start_member(id);
		// 64 is the 63 posted entries plus the installed entry.
		wait_until("timeline", () -> RootActivityImpl.timeline_list.getTimeline_Data().size() == 64);
		List<TimeLineDataList.TimeLineData> entries = RootActivityImpl.timeline_list.getTimeline_Data();
		assertEquals(root.getString(R.string.timeline_install_txt), entries.get(0).getTimeLine_Comment());
		// The installed entry at index 0 is not compared; from index 1 on, each date must not come
		// before the previous one.
		for (int i = 2; i < 64; i++) {
			assertTrue(!entries.get(i).getTimeLine_Date().before(entries.get(i - 1).getTimeLine_Date()));
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A diary entry on the backend: the member's own ("user") or the shop's ("manage"); its id. */
	static String add_entry(String id, String author, String content, String extra) throws Exception {
		// The body joins the member id, the date fields for today, the author, the content and any
		// extra fields.
		String xml = post(R.string.timeline_add_request, "apps_id/" + HistoryJobsTest.app_id(), "users_id=" + id
				+ HistoryJobsTest.ymd(Calendar.getInstance()) + "&author=" + author + "&content=" + content + extra);
		// DOTALL lets the pattern span the whole multi-line reply and keep only the digits inside
		// <id>; if there is no <id>, replaceAll returns the reply unchanged.
		return xml.replaceAll("(?s).*<id>([0-9]+)</id>.*", "$1");
	}

	/** History, then its timeline button; the timeline's grid once laid out. */
	static View open_timeline(RootActivityImpl root) throws Exception {
		HistoryFragment history = open_history(root);
		HistoryJobsTest.frame(history).getChildAt(49).performClick();
		TimelineDetailFragment detail = wait_for(root, TimelineDetailFragment.class);
		View grid = detail.getView().findViewById(R.id.gridView1);
		// Rows are added after the fragment appears, so this waits until the grid holds any
		// TextView.
		wait_until("timeline rows", () -> !find_all(grid, TextView.class).isEmpty());
		return grid;
	}

	/** History's header "write" button with no entry on the day: a new entry. */
	static TimelineEditFragment open_editor(RootActivityImpl root) throws Exception {
		open_history(root);
		root.findViewById(R.id.navigation_right).performClick();
		TimelineEditFragment edit = wait_for(root, TimelineEditFragment.class);
		// -1 means no entry exists for today, so this fails if a test has already seeded one.
		assertEquals(-1, edit.getArguments().getInt("TIMELINE_ID"));
		return edit;
	}

	/** Taps a photo slot and answers the picker it opens with the given image. */
	static void pick(RootActivityImpl root, ImageView slot, Uri uri) {
		slot.performClick();
		// Tapping the slot must start exactly this picker intent, whose result is then faked.
		Intent picker = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("image/*", picker.getType());
		// The faked result hands back the URI, as a gallery would on the user's choice.
		shadowOf(root).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** A PNG in the app's files, offered by a content provider as a gallery would. */
	static Uri photo(String name, int colour) throws Exception {
		// The provider is set up on each call so that its authority resolves in the fresh
		// application.
		Robolectric.setupContentProvider(Photos.class, Photos.AUTHORITY);
		// A 480 by 360 image is filled with one colour, so tests can tell photos apart by colour.
		BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 480; x++) {
			for (int y = 0; y < 360; y++) {
				image.setRGB(x, y, colour);
			}
		}
		// The file is written where the provider's openFile looks for it, named by the URI's last
		// path segment.
		ImageIO.write(image, "png", new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
		return Uri.parse("content://" + Photos.AUTHORITY + "/" + name);
	}

	/** The photos a gallery app would hand over. */
	public static class Photos extends ContentProvider {
		static final String AUTHORITY = "jp.gartador.petitemaison.test.photos";

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The last path segment of the URI selects the file in the files directory, opened
			// read-only.
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports a PNG type, whatever the file holds.
			return "image/png";
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The timeline's shown buttons: the how-to link on the first entry, pencils on the member's own. */
	static List<ImageButton> visible_buttons(View grid) {
		// Hidden pencils on other people's entries are left out, so indexes count only the buttons
		// a user could tap.
		List<ImageButton> list = new ArrayList<ImageButton>();
		for (ImageButton button : find_all(grid, ImageButton.class)) {
			if (button.getVisibility() == View.VISIBLE) {
				list.add(button);
			}
		}
		return list;
	}
}
