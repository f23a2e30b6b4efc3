package jp.gartador.petitemaison.common.fragment;

import android.support.v4.app.Fragment;

/**
 * Base fragment that forwards navigation and events to the listener, tagged with TAG, which
 * subclasses set.
 */
public abstract class AbstractCommonFragment extends Fragment {

	public interface OnCommonFragmentCallbackListener {
		/**
		 * ページ移動<br>
		 * @param item Object(String) Fragment TAG<br>
		 * @param child_tag Object(String) target tag<br>
		 * @param id Object(int) subTAG(Button ID or OnPageChanged target position)<br>
		 */
		public void move_page(String item,String child_tag,Object id);

		/**
		 * The API to send event to root activity.<br>
		 * @param item Object(String) Fragment TAG<br>
		 * @param extra Object(String) extra tag<br>
		 * @param id Object(int or String) subTAG(Button ID or page position)<br>
		 */
		public void send_event(String item,String extra,Object id);
		
		/**
		 * Twitter投稿用Oauthトークン取得<br>
		 * @param URL
		 */
		public void get_tw_token(String URL);


		/**
		 * @param item
		 */
		public void active_page(String item);

	}

	protected String TAG;
	/**
	 * Must be set before move_page or send_event is called, or those calls throw
	 * NullPointerException.
	 */
	protected OnCommonFragmentCallbackListener listener;

	public void setOnCommonFragmentCallbackListener( OnCommonFragmentCallbackListener listener ) { this.listener = listener; }
	

	/**
	 * Passes -1 as id because no button or page position applies.
	 */
	public void move_page(String child_tag) {
		listener.move_page(this.TAG, child_tag, -1);
	}

	/**
	 * イベント送信処理<br>
	 * Default id is -1.<br>
	 * @param TAG
	 * @param type
	 */
	public void send_event(String TAG,String type){
		// -1 is the default meaning "no id".
		send_event(TAG,type,-1);
	}

	/**
	 * イベント送信処理<br>
	 * @param TAG Fragment tag
	 * @param type event type
	 * @param obj id or object
	 */
	public void send_event(String TAG,String type,Object obj){
		listener.send_event(TAG, type,obj);		
	}
}
