package jp.gartador.petitemaison;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -q test -Dtest=StartApp; the normal test run skips it): the
 * backend stand-in, a member registered on it as another device would, then the app started as
 * that member under Robolectric. Prints what the first screen shows and saves it as
 * target/start-app.png (a dialog over it as target/start-app-dialog.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		RootActivityImpl root = start_member(regist_member());
		// The spinner hides once the start-up data is in.
		wait_until("the data", () -> root.findViewById(R.id.root_spinner).getVisibility() != View.VISIBLE);
		// The banner and button images arrive after the data.
		long end = System.currentTimeMillis() + 1500;
		wait_until("the images", () -> System.currentTimeMillis() > end);

		View screen = root.getWindow().getDecorView();
		System.out.println("Screen " + current(root).getClass().getSimpleName() + " (member "
				+ RootActivityImpl.user_data.getUser_ID() + ")");
		System.out.println("  header:  " + shown(root.findViewById(R.id.root_header)));
		System.out.println("  content: " + shown(root.findViewById(R.id.root_content)));
		System.out.println("  footer:  " + shown(root.findViewById(R.id.root_footer)));
		save(screen, "target/start-app.png");

		// The ad dialog has its own window, so the screenshot above does not include it.
		DialogFragment ad = (DialogFragment) root.getSupportFragmentManager().findFragmentByTag("BeaconAdDialogFragment");
		Dialog dialog = ad != null ? ad.getDialog() : null;
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog:  " + shown(dialog.getWindow().getDecorView()));
			save(dialog.getWindow().getDecorView(), "target/start-app-dialog.png");
		}
	}

	/** The texts and images a view shows, in screen order. */
	private static List<String> shown(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Line breaks become spaces so each text prints on one line.
			String text = ((TextView) view).getText().toString().trim().replace('\n', ' ');
			if (!text.isEmpty()) {
				out.add("\"" + text + "\"");
			}
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			out.add("image " + view.getWidth() + "x" + view.getHeight());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static void save(View view, String path) throws Exception {
		// The view must be laid out first: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels are drawn only because the class runs in native graphics mode.
		view.draw(new Canvas(bitmap));
		File file = new File(path);
		// Creates target/ when it is missing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  screenshot: " + file.getAbsolutePath() + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}
}
