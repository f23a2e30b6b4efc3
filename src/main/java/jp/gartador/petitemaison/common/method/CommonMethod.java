package jp.gartador.petitemaison.common.method;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.common.custom_layout.CustomSpinner;

/**
 * Static helpers shared by the screens: image resizing, date parsing, unit conversion and
 * text layout.
 */
public class CommonMethod {

	// Calendar.DAY_OF_WEEK 1 (Sunday) to 7 (Saturday)
	private static final String[] WEEK_DAY = { "日", "月", "火", "水", "木", "金", "土" };

	/**
	 * Returns a copy of src scaled to exactly width x height pixels. The aspect ratio is the
	 * caller's; src itself is left as it is, since it may still be held by a cache.
	 */
	public static Bitmap img_resize(Bitmap src, double width, double height) {
		// The casts truncate, so 99.9 becomes 99. A size that ends up 0 makes createScaledBitmap
		// throw IllegalArgumentException.
		return Bitmap.createScaledBitmap(src, (int) width, (int) height, true);
	}

	/**
	 * Parses value with the given SimpleDateFormat pattern in local time. Returns null when the
	 * value does not parse.
	 */
	public static Date create_date(String value, String format) {
		// A malformed pattern throws IllegalArgumentException, which is not caught. Parsing is
		// lenient, so 2015/02/30 rolls over to March rather than failing, and trailing text is
		// ignored.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			return sdf.parse(value);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a CustomSpinner listing items in their order. ctx must be the FragmentActivity,
	 * because the spinner shows its choices in a dialog of that activity.
	 */
	public static CustomSpinner create_spinner(Context ctx, ArrayList<String> items) {
		// The same layout serves the closed spinner and the drop-down rows.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.menu_spinner_dropdown_item);
		adapter.setDropDownViewResource(R.layout.menu_spinner_dropdown_item);
		for (String item : items) {
			adapter.add(item);
		}
		CustomSpinner spinner = new CustomSpinner(ctx);
		spinner.setAdapter(adapter);
		return spinner;
	}

	// px → dip
	public static int px2dip(Context ctx, int px) {
		final float density = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest for non-negative values, e.g. 100 px at
		// density 1.5 is 66.67 + 0.5, giving 67.
		return (int) (px / density + 0.5f);
	}

	// dip → px
	public static int dip2px(Context ctx, int dip) {
		final float density = ctx.getResources().getDisplayMetrics().density;
		// e.g. 10 dip at density 2.625 is 26.25 + 0.5, giving 26.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Cuts the text of a laid-out TextView to maxLines lines, with "…" at the where position of
	 * the last line. Text that already fits is left alone.
	 */
	public static void setMultilineEllipsize(TextView view, int maxLines, TextUtils.TruncateAt where) {
		Layout layout = view.getLayout();
		// The layout is null until the view's first layout pass, so this only works once the view
		// is laid out.
		if (layout == null || view.getLineCount() <= maxLines) {
			return;
		}
		CharSequence text = view.getText();
		// The first maxLines - 1 lines are kept as laid out; only the last kept line is rebuilt.
		int last_start = layout.getLineStart(maxLines - 1);
		// The rest of the text from the last kept line on is measured as one line.
		String rest = text.subSequence(last_start, text.length()).toString().replace('\n', ' ');
		CharSequence last_line = TextUtils.ellipsize(rest, view.getPaint(), layout.getWidth(), where);
		view.setText(text.subSequence(0, last_start).toString() + last_line);
	}

	/**
	 * Returns the scale the device applies when it decodes the app's artwork: the screen density
	 * over the density of the drawable folder the artwork comes from (1 when it is not scaled).
	 */
	public static float setScaleSize(Context ctx) {
		Resources res = ctx.getResources();
		TypedValue value = new TypedValue();
		// The density of member_install is taken for all the artwork, so it must sit in the same
		// drawable folders as the other images.
		res.getValue(R.drawable.member_install, value, true);
		if (value.density == TypedValue.DENSITY_NONE) {
			return 1.0f;
		}
		int density = value.density;
		if (density == TypedValue.DENSITY_DEFAULT) {
			// The default folder means 160 dpi, e.g. a 480 dpi screen gives a scale of 3.
			density = android.util.DisplayMetrics.DENSITY_DEFAULT;
		}
		return (float) res.getDisplayMetrics().densityDpi / density;
	}

	/**
	 * Short Japanese weekday name for Calendar.DAY_OF_WEEK (1 = Sunday).
	 */
	public static String getWeekDay(int dayOfWeek) {
		// A dayOfWeek outside 1..7 throws ArrayIndexOutOfBoundsException.
		return WEEK_DAY[dayOfWeek - 1];
	}
}
