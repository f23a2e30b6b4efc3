/*
 * Runs a three-step OAuth 1.0 PIN flow against the Twitter API and then posts a status, with each
 * HTTP call done by a TwitterRequestLoader through the activity's LoaderManager. tweet_login
 * fetches a request token and hands the authorize URL to the listener. The caller then sets the
 * PIN with set_PIN_CODE and calls get_access_token. On success the access token and secret are
 * encrypted with CommonCrypt, stored Base64-encoded in SharedPreferences, and send_tweet is
 * called. The step in progress is kept in the shared request field, which onLoadFinished reads to
 * choose how to handle each response.
 */
package jp.gartador.petitemaison.network.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.common.method.CommonCrypt;

public class PalletTwitterSender implements LoaderManager.LoaderCallbacks<String>{

	private String TAG = "PalletTwitterSender";

	/**
	 * The loader id; onCreateLoader increments it, so the next initLoader gets a new id instead of
	 * reusing the finished loader. For example, tweet_login uses 100000 and get_access_token then
	 * uses 100001.
	 */
	private int request_id = 100000;

	private FragmentActivity activity;
	private Resources resource;
	private OnTwitterCallbackListener _listener = null;

	/**
	 * Loaded from resources by tweet_login and send_tweet; get_access_token does not load them, so
	 * it relies on an earlier tweet_login.
	 */
	private String TWITTER_KEY = "";
	private String TWITTER_SECRET = "";

	/**
	 * Holds the request token after LOGIN and the access token after GET_TOKEN or send_tweet; both
	 * are signed into the next request.
	 */
	private String OAUTH_TOKEN = "";
	private String OAUTH_TOKEN_SECRET = "";
	/**
	 * The verifier the user types in; it must be set before get_access_token.
	 */
	private String PIN_CODE = "";

	private String SEND_MES = "";

	/**
	 * The current step (LOGIN, GET_TOKEN or SEND_MESSAGE), read by onLoadFinished once the loader
	 * returns.
	 */
	private String request;


	public PalletTwitterSender(FragmentActivity _activity, String send_mes) {

		activity = _activity;
		resource = activity.getResources();
		SEND_MES = send_mes;
	}

    // リスナーを登録する
	public void setOnTwitterCallbackListener(OnTwitterCallbackListener listener){
		_listener = listener;
	}

	public void tweet_login(){

		request = "LOGIN";

		TWITTER_KEY = resource.getString(R.string.twitter_key);
		TWITTER_SECRET = resource.getString(R.string.twitter_secret);

		// Any old token is cleared because the request-token call is signed with only the consumer
		// secret.
		OAUTH_TOKEN = "";
		OAUTH_TOKEN_SECRET = "";

		String url = "https://api.twitter.com/oauth/request_token";

		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("REQUEST", request);


		// The Bundle carries the endpoint and the step to onCreateLoader, which builds the signed
		// parameters.
		activity.getSupportLoaderManager().initLoader(request_id, data, this);
	}

	/**
	 * Exchanges the request token and PIN_CODE for an access token; it needs tweet_login to have
	 * finished first.
	 */
	public void get_access_token(){

		System.out.println("GET_TOKEN_REQUEST");

		request = "GET_TOKEN";

		String url = "https://api.twitter.com/oauth/access_token";

		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("REQUEST", request);

		activity.getSupportLoaderManager().initLoader(request_id, data, this);
	}


	public void send_tweet(){

		request = "SEND_MESSAGE";

		TWITTER_KEY = resource.getString(R.string.twitter_key);
		TWITTER_SECRET = resource.getString(R.string.twitter_secret);

		// The preferences file name is pref_key and pallet_app_id joined by an underscore;
		// onLoadFinished writes the tokens under the same name.
		String key = resource.getString(R.string.pref_key) + "_"
			+ resource.getString(R.string.pallet_app_id);

		SharedPreferences pref = activity.getSharedPreferences(key, Activity.MODE_PRIVATE);

		String token = pref.getString("OAUTH_TOKEN", null);
		if (token != null && token.length() > 0) {

			byte[] key_tmp;
			byte[] obj;

			// Stored values are Base64 text of CommonCrypt ciphertext, so they are decoded and
			// then decrypted, the reverse of the write in onLoadFinished.
			key_tmp = Base64.decode(token, 0);
			obj = new CommonCrypt(activity.getApplicationContext()).decrypt(key_tmp);

			OAUTH_TOKEN = new String(obj);
		}
		token = pref.getString("OAUTH_TOKEN_SECRET", null);
		if (token != null && token.length() > 0) {

			byte[] key_tmp;
			byte[] obj;

			key_tmp = Base64.decode(token, 0);
			obj = new CommonCrypt(activity.getApplicationContext()).decrypt(key_tmp);

			OAUTH_TOKEN_SECRET = new String(obj);

		} else {
			// With no stored secret the token is also emptied.
			OAUTH_TOKEN = "";
		}

		String url = "https://api.twitter.com/1.1/statuses/update.json";

		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("REQUEST", request);

		activity.getSupportLoaderManager().initLoader(request_id, data, this);
	}


	/**
	 * Seconds since the epoch, as used for oauth_timestamp.
	 */
	private static int getUnixTime() {
		return (int)(System.currentTimeMillis() / 1000L);
	}

	private static String urlEncode(String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Loader<String> onCreateLoader(int id, Bundle data) {

		TwitterRequestLoader loader = null;

		if(data != null) {

			// Bumps the id only when a Bundle arrives, which every initLoader call in this class
			// supplies.
			request_id++;

			String url = data.getString("url");
			String request = data.getString("REQUEST");

			boolean isSend = false;

			// A TreeMap keeps the keys in alphabetical order, and TwitterRequestLoader joins them
			// in that order for both the signature base string and the Authorization header.
			SortedMap<String, String> _params = new TreeMap<String, String>();
			_params.put("oauth_consumer_key", TWITTER_KEY);
			_params.put("oauth_signature_method", "HMAC-SHA1");
			_params.put("oauth_timestamp", String.valueOf(getUnixTime()));
			_params.put("oauth_nonce", String.valueOf(Math.random()));
			_params.put("oauth_version", "1.0");
			// The request-token call has no token yet; GET_TOKEN and SEND_MESSAGE both carry one.
			if (!request.equals("LOGIN")) {
				_params.put("oauth_token", OAUTH_TOKEN);
			}

			if (request.equals("GET_TOKEN")) {
				_params.put("oauth_verifier", PIN_CODE);
			}

			if (request.equals("SEND_MESSAGE")) {
				Log.d("responseCode", request);
				// The status is URL-encoded here because the loader puts the map's values into the
				// base string unencoded.
				_params.put("status", urlEncode(SEND_MES));
				isSend = true;
			}


			// The token secret is passed on separately because it is part of the signing key, not
			// a parameter.
			loader = new TwitterRequestLoader(activity, url, _params, isSend, SEND_MES, OAUTH_TOKEN_SECRET);
		}

		return loader;
	}


	@Override
	public void onLoadFinished(Loader<String> loader, String response) {

		// The loader is destroyed at once so that the next step can start a new one.
		activity.getSupportLoaderManager().destroyLoader(loader.getId());

		// A null response means the loader caught an exception; it is shown as a share error.
		if (response == null) {

			System.out.println("arg1 null");

			// エラー処理
			String error_txt = activity.getResources().getString(R.string.twitter_share_error);
			showResult(error_txt, true);

			_listener.tweet_error();

		} else if (request.equals("LOGIN")) {

			// The response has the form oauth_token=a&oauth_token_secret=b&..., so the value after
			// "=" in the first two pairs gives a and b.
			String[] token = response.split("&");
			OAUTH_TOKEN = token[0].split("=")[1];
			OAUTH_TOKEN_SECRET = token[1].split("=")[1];

			String oauth_url = "http://twitter.com/oauth/authorize?oauth_token="+ token[0].split("=")[1];

			_listener.get_request_token(oauth_url);

		}else if (request.equals("GET_TOKEN")) {

			System.out.println("GET_TOKEN");
			String[] token = response.split("&");
			OAUTH_TOKEN = token[0].split("=")[1];
			OAUTH_TOKEN_SECRET = token[1].split("=")[1];


			String key = resource.getString(R.string.pref_key) + "_"
				+ resource.getString(R.string.pallet_app_id);

				SharedPreferences pref = activity.getSharedPreferences(key, Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				byte[] oauth_token, oauth_secret;

				// Each value is encrypted, then Base64-encoded for storage; send_tweet reverses
				// both steps.
				oauth_token = new CommonCrypt(activity.getApplicationContext()).encrypt(OAUTH_TOKEN);
				oauth_secret = new CommonCrypt(activity.getApplicationContext()).encrypt(OAUTH_TOKEN_SECRET);

				String crypt_token = Base64.encodeToString(oauth_token, Base64.DEFAULT);
				String crypt_secret = Base64.encodeToString(oauth_secret, Base64.DEFAULT);

				editor.putString("OAUTH_TOKEN", crypt_token);
				editor.putString("OAUTH_TOKEN_SECRET", crypt_secret);

			editor.apply();
			// The tweet is sent right after the tokens are stored, and send_tweet reads them back
			// from preferences.
			send_tweet();

		}else if (request.equals("SEND_MESSAGE")) {

			String txt = activity.getResources().getString(R.string.sns_share_success);
			showResult(txt, false);

			_listener.recover_twtime();

		}
	}

	/**
	 * Nothing to release, since the result is only a String.
	 */
	@Override
	public void onLoaderReset(Loader<String> loader) {
	}


	// ----------------------------------------------------------
	// 結果表示処理的な

	private void showResult(String message, boolean error) {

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
	
	// PIN_CODEのセット
	public void set_PIN_CODE(String _pin_code){
		// Must be called between the get_request_token callback and get_access_token.
		PIN_CODE = _pin_code;
	}

	/**
	 * get_request_token receives the URL the user opens to get the PIN; tweet_error and
	 * recover_twtime report failure or a successful post.
	 */
	public static interface OnTwitterCallbackListener {
		public abstract void get_request_token(String oauth_url);
		public abstract void tweet_error();
		public abstract void recover_twtime();
	}
}
