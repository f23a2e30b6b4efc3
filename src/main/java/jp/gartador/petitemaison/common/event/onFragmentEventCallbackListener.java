/*
 * Callback that receives a tag string and an event type string.
 */
package jp.gartador.petitemaison.common.event;

public interface onFragmentEventCallbackListener {
	//フラグメント間データ連携用
	public void send_event(String TAG,String type);

}
