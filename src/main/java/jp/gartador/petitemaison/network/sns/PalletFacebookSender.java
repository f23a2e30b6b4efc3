/*
 * Posts a share message to the user's Facebook feed using the old Session-based Facebook SDK.
 * check_login finds or builds the active Session and opens it for read with basic_info, and every
 * state change then goes through SessionStatusCallback to onSessionStateChange. Once a session is
 * open, preparePublish asks for publish_actions if it is missing, and the OPENED_TOKEN_UPDATED
 * that follows leads to doPost. doPost sends SEND_MES, ICON_URL and an app link to me/feed.
 * Outcomes reach the caller only through OnFacebookCallbackListener and a dialog, so the listener
 * must be set before check_login runs.
 */
package jp.gartador.petitemaison.network.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.util.Arrays;
import java.util.List;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;

public class PalletFacebookSender{

	/**
	 * The only permission preparePublish requests; hasPublishPermission checks for this same
	 * string.
	 */
	private static final List<String> PERMISSIONS =
	        Arrays.asList("publish_actions");

	private RootActivityImpl activity;

	private String SEND_MES = "";
	private String ICON_URL = "";

	private Bundle savedInstanceState = null;
	private OnFacebookCallbackListener _listener = null;

	/**
	 * Set by check_login and read by doPost as the session that sends the feed request, not
	 * re-read from Session.getActiveSession().
	 */
	Session session = null;
	/**
	 * A single callback instance is added to the session and passed to restoreSession and
	 * openActiveSession, so every state change ends up in onSessionStateChange.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

    // コンストラクタ
	public PalletFacebookSender(Bundle _savedInstanceState,String send_mes){
		// The bundle is used only when check_login finds no active session and tries to restore
		// one.
		savedInstanceState = _savedInstanceState;
		SEND_MES = send_mes;
	}

    // リスナーを登録する
	public void setOnFacebookCallbackListener(OnFacebookCallbackListener listener){
		_listener = listener;
	}

    // 送信メッセージをセットする
	public void set_send(String send){
		SEND_MES = send;
	}

    // 送信メッセージに添付するアイコンのURLをセットする
	public void set_icon(String icon_url){
		ICON_URL = icon_url;
	}

    // ログインチェック
	public boolean check_login(RootActivityImpl _activity){

        // onSessionStateChange, preparePublish and showResult all read this field, so check_login
        // must run before any session callback fires.
        activity = _activity;

		session = Session.getActiveSession();

        if (session == null) {

            if (savedInstanceState != null) {
                // Restoring is tried first so a session saved with the activity state is reused;
                // if it gives null, a new one is built below.
                session = Session.restoreSession(activity.getApplicationContext(), null, statusCallback, savedInstanceState);
            }

            if (session == null) {
                session = new Session(activity.getApplicationContext());
            }

            Session.setActiveSession(session);
            Session.getActiveSession().addCallback(statusCallback);
            // A token found in the cache opens the session for read at once, with no login screen;
            // the OPENED callback then continues to preparePublish.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity)
                        .setPermissions(Arrays.asList("basic_info")));
            }
        } else if (session.isOpened()) {
            // An already open session skips login and goes straight to the publish-permission
            // check.
            preparePublish();
        }

        // Covers a new session still in CREATED and any session that did not open above.
        if(!session.isOpened()){
			doLogin(activity);
		}

		// Returns true on every path; success or failure is reported later through the listener.
		return true;
	}

    // ログイン処理
	private void doLogin(Activity activity){

		Session session = Session.getActiveSession();

		// A closed session cannot be reopened, so it is replaced with a new active session before
		// openForRead.
		if (!session.isOpened()) {
			if (session.isClosed()) {
				session = new Session(activity);
				Session.setActiveSession(session);
			}
			session.openForRead(new Session.OpenRequest(activity).setPermissions(Arrays.asList("basic_info")));
		} else {
			// Reached only when the session is already open.
			Session.openActiveSession(activity, true, statusCallback);
		}
	}

    // ログインユーザ情報をチェックするコールバックメソッド
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	}

    // ログイン処理のエラー処理
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {

	    if (exception instanceof FacebookOperationCanceledException) {

			// ユーザキャンセルによるエラー
			String fb_error = activity.getResources().getString(R.string.facebook_login_cancel);
			showResult(fb_error, true);

	        // A closed session is cleared and unset, so the next check_login builds a fresh one
	        // instead of reusing it.
	        if (Session.getActiveSession().isClosed()) {
	        	Session.getActiveSession().closeAndClearTokenInformation();
	        	Session.setActiveSession(null);
			}

			// _listener is used with no null check, so it must be registered before login starts.
			_listener.facebook_error();

		} else if (exception instanceof FacebookAuthorizationException) {

			// 認証に関するエラー
			String fb_error = activity.getResources().getString(R.string.facebook_login_error);
			showResult(fb_error, true);

	        if (Session.getActiveSession().isClosed()) {
	        	Session.getActiveSession().closeAndClearTokenInformation();
	        	Session.setActiveSession(null);
			}

			_listener.facebook_error();

        } else if (exception != null) {

			// その他のエラー
			_listener.facebook_error();

		// 正常にログインできたら共有実施
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			// OPENED_TOKEN_UPDATED follows a granted requestNewPublishPermissions, so the post
			// goes out without checking again.
			doPost(activity);
		} else if (state == SessionState.OPENED) {
			// On a plain OPENED, preparePublish either posts or first asks for publish_actions.
			preparePublish();
		}
	}


	private boolean hasBasicPermission() {
        return true;
    }

    private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// Returns false when there is no active session, which makes preparePublish request
		// permissions instead of posting.
		return session != null && session.getPermissions().contains("publish_actions");
	}

	private void preparePublish() {

		Session session = Session.getActiveSession();

		if (session != null) {

			if (hasPublishPermission()) {
				doPost(activity);
			} else {
				// The result comes back through statusCallback as OPENED_TOKEN_UPDATED, and that
				// leads to doPost.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PERMISSIONS));
			}
		}
	}

	private interface GraphObjectWithId extends GraphObject {
		String getId();
	}

	/**
	 * Builds the feed parameters from the stored message, icon URL, user ID and app link, then
	 * posts them asynchronously.
	 */
	private void doPost(Activity activity){

		final String txt = activity.getResources().getString(R.string.facebook_share_mes);
		final String end_txt = activity.getResources().getString(R.string.sns_share_success);


        Bundle params = new Bundle();
        params.putString("message", SEND_MES);
        // The title is the share text followed by the user ID in full-width parentheses; for
        // example, text T and ID 42 give "T（42）".
        params.putString("name", txt + "（" + RootActivityImpl.user_data.getUser_ID() + "）");
        params.putString("caption", "　");
        params.putString("description", "　");
        params.putString("link", RootActivityImpl.app_data.getApp_Introduce_Url());
        params.putString("picture", ICON_URL);

        // Uses the session field set in check_login.
        Request request = new Request(session, "me/feed", params, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // A failed post shows its error and reports it to the listener; only a post that
                // went out shows the success dialog and calls recover_fbtime.
                if (response.getError() != null) {
                    showResult(response.getError().getErrorMessage(), true);
                    _listener.facebook_error();
                    return;
                }
                showResult(end_txt, false);
                _listener.recover_fbtime();
            }
        });

        // Returns at once; the dialog and the listener call come from onCompleted when the request
        // finishes.
        request.executeAsync();
	}


	// ----------------------------------------------------------
	// 結果表示処理的な

	private void showResult(String message,boolean error) {

		// The title comes from resources when activity is set and from fixed literals otherwise;
		// the dialog itself is still built on activity.
		String title;

		if (!error) {
			if(activity != null){
				title = activity.getResources().getString(R.string.dialog_confirm_title);
            } else {
            	title = "確認";
			}
		} else {
			if(activity != null){
				title = activity.getResources().getString(R.string.dialog_error_title);
            } else {
            	title = "エラー";
			}
		}

		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", null)
		.show();
	}

	// ----------------------------------------------------------
	// リスナーインターフェイス

    public interface OnFacebookCallbackListener {
    	// エラー処理用リスナー
    	public abstract void facebook_error();
    	// タイマー処理用リスナー
    	public abstract void recover_fbtime();
    }
}
