/*
 * Keeps five footer buttons in step with one selected index and turns a tap into a tab move sent
 * to the listener. The index is stored apart from the views, so a selection made before
 * onCreateView is shown once the buttons exist. set_selected and reset_state change the index and
 * redraw; a tap sends the button's position in the array.
 */
package jp.gartador.petitemaison.fragment;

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
 * Footer tab bar: 0 top, 1 coupon, 2 access, 3 menu, 4 settings. Screens mark their tab with
 * set_selected or clear it with reset_state; a tap asks the activity to open the tab's screen
 * (move_page with "move_tab" and the index).
 */
public class FooterFragment extends AbstractCommonFragment implements OnClickListener {

	RootActivityImpl root;

	private Button[] tabs;
	/**
	 * -1 highlights no tab; any index outside 0 to 4 likewise highlights none.
	 */
	private int selected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "FooterFragment";

		root = (RootActivityImpl) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_footer, container, false);

		tabs = new Button[] {
				(Button) view.findViewById(R.id.footer_top),
				(Button) view.findViewById(R.id.footer_coupon),
				(Button) view.findViewById(R.id.footer_access),
				(Button) view.findViewById(R.id.footer_menu),
				(Button) view.findViewById(R.id.footer_setting) };
		for (Button tab : tabs) {
			tab.setOnClickListener(this);
		}

		update_layout();
		return view;
	}

	public void set_selected(int index) {
		selected = index;
		update_layout();
	}

	public void reset_state() {
		selected = -1;
		update_layout();
	}

	private void update_layout() {
		// Views are built only in onCreateView; earlier calls just keep the index.
		if (tabs == null) {
			return;
		}
		for (int i = 0; i < tabs.length; i++) {
			// Both the selected state and the background colour follow the index, so exactly the
			// chosen button changes look.
			tabs[i].setSelected(i == selected);
			tabs[i].setBackgroundColor(getResources().getColor(
					i == selected ? R.color.root_footer_selected : R.color.root_footer_bg));
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener attached, taps are ignored.
		if (listener == null) {
			return;
		}
		for (int i = 0; i < tabs.length; i++) {
			// The view is matched by identity against the stored buttons, and its array position
			// becomes the tab index.
			if (v == tabs[i]) {
				listener.move_page(TAG, "move_tab", i);
			}
		}
	}
}
