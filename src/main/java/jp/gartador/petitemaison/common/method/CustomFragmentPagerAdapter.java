package jp.gartador.petitemaison.common.method;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import jp.gartador.petitemaison.common.fragment.CustomPageFragment;

/**
 * Pager adapter whose pages are CustomPageFragments, one per drawable id, in the order added.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

	private FragmentManager manager;
	// id of the ViewPager; the pages are tagged with it in the FragmentManager
	private int pager_id = 0;
	private ArrayList<Integer> page_list = new ArrayList<Integer>();

	public CustomFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
		manager = fm;
	}

	/**
	 * Set this to the ViewPager's id before destroyAllItem, or no tag matches and nothing is
	 * removed.
	 */
	public void setPagerId(int id) {
		pager_id = id;
	}

	public void add(int res_id) {
		page_list.add(res_id);
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only for positions with no fragment in the manager yet,
		// so changing page_list does not replace pages already made.
		CustomPageFragment fragment = new CustomPageFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("filename", page_list.get(position));
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return page_list.size();
	}

	/**
	 * Removes every page fragment the pager left in the FragmentManager and empties the list.
	 * The pages are found by their tags, so this also works when the list is already empty.
	 */
	public void destroyAllItem(ViewPager pager) {
		FragmentTransaction transaction = manager.beginTransaction();
		// The loop stops at the first missing position, so pages after a gap are left in the
		// manager.
		for (int i = 0; ; i++) {
			// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"
			Fragment fragment = manager.findFragmentByTag("android:switcher:" + pager_id + ":" + i);
			if (fragment == null) {
				break;
			}
			transaction.remove(fragment);
		}
		// commitAllowingStateLoss lets this run after the state is saved.
		// executePendingTransactions removes the fragments before this method returns.
		transaction.commitAllowingStateLoss();
		manager.executePendingTransactions();
		page_list.clear();
	}
}
