package jp.gartador.petitemaison.common.method;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that hands a tapped URL to its listener instead of opening a browser.
 * Each getInstance() call gives a new instance, so every TextView keeps its own listener.
 */
public class EnhancedLinkMovementMethod extends LinkMovementMethod {

	private OnUrlClickListener _listener = null;

	public interface OnUrlClickListener {
		public void onUrlClick(TextView widget, Uri uri);
	}

	/**
	 * Cast the result to EnhancedLinkMovementMethod to set a listener.
	 */
	public static MovementMethod getInstance() {
		return new EnhancedLinkMovementMethod();
	}

	public void setOnUrlClickListener(OnUrlClickListener listener) {
		_listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		// With no listener, links behave as in LinkMovementMethod.
		if (_listener != null && event.getAction() == MotionEvent.ACTION_UP) {
			// The touch point is turned into text coordinates: padding is taken off and scroll is
			// added.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
			if (links.length != 0) {
				// Only the first span at the offset is reported. Returning true keeps super from
				// opening the URL.
				_listener.onUrlClick(widget, Uri.parse(links[0].getURL()));
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
