package jp.gartador.petitemaison.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.fragment.AbstractCommonFragment;

/**
 * Header bar with a left and a right button. Each screen sets, in its onResume, how each button
 * looks (set_left / set_right) and what it does (set_left_action / set_right_action); a tap is
 * passed to the activity as the event "navigation_left" / "navigation_right" with the action code.
 * Left: 1 back, 2 cancel, 0 and 3 none. Right: 0 member card, 1 write timeline, 2 top, 3 save,
 * 4 none.
 */
public class NavigationFragment extends AbstractCommonFragment implements OnClickListener {

	RootActivityImpl root;
	Resources resource;

	private Button left_button, right_button;

	// Values set before the view exists are kept and shown once it is built.
	private int left = 3;
	/**
	 * Defaults: left 3 and right 4 both hide their button and send an action code that does
	 * nothing.
	 */
	private int left_action = 3;
	private int right = 4;
	private int right_action = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "NavigationFragment";

		root = (RootActivityImpl) getActivity();
		// The resources are fetched here because update_layout needs them, and it only draws after
		// onCreateView.
		resource = getActivity().getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation, container, false);

		left_button = (Button) view.findViewById(R.id.navigation_left);
		right_button = (Button) view.findViewById(R.id.navigation_right);
		left_button.setOnClickListener(this);
		right_button.setOnClickListener(this);

		update_layout();
		return view;
	}

	public void set_left(int param) {
		left = param;
		update_layout();
	}

	public void set_left_action(int param) {
		// The action does not change the look, so no redraw; the look and the action are set
		// separately and must be kept in step by the caller.
		left_action = param;
	}

	public void set_right(int param) {
		right = param;
		update_layout();
	}

	public void set_right_action(int param) {
		right_action = param;
	}

	private void update_layout() {
		// Before onCreateView only the stored values change; onCreateView calls this again once
		// the buttons exist.
		if (left_button == null || right_button == null) {
			return;
		}

		//左ボタン
		switch (left) {
		case 1:
			left_button.setText(resource.getString(R.string.navigation_back));
			left_button.setVisibility(View.VISIBLE);
			break;
		case 2:
			left_button.setText(resource.getString(R.string.navigation_cancel));
			left_button.setVisibility(View.VISIBLE);
			break;
		// Any value other than 1 or 2 hides the button. INVISIBLE keeps its space, so the header
		// layout does not shift.
		default:
			left_button.setVisibility(View.INVISIBLE);
			break;
		}

		//右ボタン
		switch (right) {
		case 0:
			right_button.setText(resource.getString(R.string.navigation_member));
			right_button.setVisibility(View.VISIBLE);
			break;
		case 1:
			right_button.setText(resource.getString(R.string.navigation_write));
			right_button.setVisibility(View.VISIBLE);
			break;
		case 2:
			right_button.setText(resource.getString(R.string.navigation_top));
			right_button.setVisibility(View.VISIBLE);
			break;
		case 3:
			right_button.setText(resource.getString(R.string.navigation_save));
			right_button.setVisibility(View.VISIBLE);
			break;
		// Any value from 4 upward, and any negative value, hides the button.
		default:
			right_button.setVisibility(View.INVISIBLE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps are dropped while no listener is attached.
		if (listener == null) {
			return;
		}
		if (v == left_button) {
			// Sends the action code, not the look, so the event follows set_left_action whatever
			// the button shows.
			send_event(TAG, "navigation_left", left_action);
		} else if (v == right_button) {
			send_event(TAG, "navigation_right", right_action);
		}
	}
}
