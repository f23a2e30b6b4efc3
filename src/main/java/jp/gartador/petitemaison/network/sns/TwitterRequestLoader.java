/*
 * Performs one signed OAuth 1.0 POST to a Twitter endpoint on a background thread and delivers the
 * response body as a String, or null on any caught error. loadInBackground builds the signature
 * base string from the sorted parameters, signs it with HMAC-SHA1 using the consumer secret and
 * token secret, and then rebuilds the same parameters into an Authorization header. For a status
 * post the status is taken out of the header and sent in the query string instead. onStartLoading
 * forces a load each time the loader starts.
 */
package jp.gartador.petitemaison.network.sns;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.gartador.petitemaison.R;

public class TwitterRequestLoader extends AsyncTaskLoader<String>{
	
	/**
	 * Every request is a POST, and the same value goes into both the signature base string and the
	 * connection.
	 */
	private final String _url, method = "POST";
	private URL url;
	private HttpURLConnection connection;
	private SortedMap<String, String> _params = null;
	private StringBuilder response = null;
	private Resources resource;
	private boolean isSend = false;
	private final String TWITTER_KEY;
	private final String TWITTER_SECRET;
	private final String OAUTH_TOKEN_SECRET;
	private final String SEND_MES;

	/**
	 * This constructor always sets isSend to false, so it suits only token requests.
	 */
	public TwitterRequestLoader(FragmentActivity activity, String url, SortedMap<String, String> params, String send_mes, String oauth_token_secret) {
		super(activity.getApplicationContext());
		_url = url;
		_params = params;
		isSend = false;
		resource = activity.getResources();
		TWITTER_KEY = resource.getString(R.string.twitter_key);
		TWITTER_SECRET = resource.getString(R.string.twitter_secret);
		OAUTH_TOKEN_SECRET = oauth_token_secret;
		SEND_MES = send_mes;
	}

	public TwitterRequestLoader(FragmentActivity activity, String url, SortedMap<String, String> params, boolean send,String send_mes, String oauth_token_secret) {
		super(activity.getApplicationContext());
		_url = url;
		_params = params;
		isSend = send;
		resource = activity.getResources();
		TWITTER_KEY = resource.getString(R.string.twitter_key);
		TWITTER_SECRET = resource.getString(R.string.twitter_secret);
		OAUTH_TOKEN_SECRET = oauth_token_secret;
		SEND_MES = send_mes;
	}

	@Override
	public String loadInBackground() {
		// Each load starts without a response, so a failed reload does not return the last one.
		response = null;
		try {
			String params = "";
			// Pairs are joined in the map's sorted key order, each with a leading "&"; the first
			// "&" is cut off below.
			for (Map.Entry<String, String> param : _params.entrySet()) {
				params += "&" + param.getKey() + "=" + param.getValue();
			}
			// The map from onCreateLoader always holds at least five oauth_ entries, so the string
			// is not empty here.
			params = params.substring(1);
			// OAuth 1.0 の署名ベース文字列と署名キー
			String text = method + "&" + urlEncode(_url) + "&" + urlEncode(params);
			String key = urlEncode(TWITTER_SECRET) + "&" + urlEncode(OAUTH_TOKEN_SECRET);
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

			Mac mac = Mac.getInstance(signingKey.getAlgorithm());
			mac.init(signingKey);
			byte[] rawHmac = mac.doFinal(text.getBytes());

			// The signature is added only after signing, because it must not be part of its own
			// base string.
			String signature = Base64.encodeToString(rawHmac, Base64.DEFAULT);
			_params.put("oauth_signature", signature);
			if (isSend) {
				// For a post, status leaves the header because it travels in the URL query below.
				_params.remove("status");
			}

			params = "";
			for (Map.Entry<String, String> param : _params.entrySet()) {
				// Header values are URL-encoded and quoted, in the same sorted order, each after
				// ", ".
				params += ", " + param.getKey() + "=\"" + urlEncode(param.getValue()) + "\"";
			}

			params = params.substring(2);

			String authorizationHeader = "OAuth " + params;
			// Token requests use the bare URL, while a post adds the status, encoded from
			// SEND_MES.
			if (!isSend) {
				Log.d("responseCode", "isSend false");
				url = new URL(_url);
			} else {
				Log.d("responseCode", "isSend true");
				url = new URL(_url + "?status=" + urlEncode(SEND_MES));
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method);
			connection.setRequestProperty("Authorization", authorizationHeader);
			connection.connect();

			Log.d("responseCode", "data null 4");
			InputStreamReader isr = new InputStreamReader(connection.getInputStream());
			response = new StringBuilder();
			char[] buf = new char[1024];
			// Reads 1024-character chunks until read returns -1, adding only the characters
			// actually read.
			for (int size = isr.read(buf); size >= 0; size = isr.read(buf)) {
				response = response.append(buf, 0, size);
			}
			Log.d("responseCode", "data null 5");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			// The HTTP status code is logged when the connection exists, and response stays null
			// so null is returned.
			if(connection != null){
				try {
					Log.d("responseCode", String.valueOf(connection.getResponseCode()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		if (response == null) {
			Log.d("responseCode", "data null");
			return null;
		}
		return response.toString();
	}

	@Override
	public void onStartLoading() {
		// A load starts on every start, with no cached result; the sender destroys the loader
		// after one result.
		forceLoad();
	}

	@Override
	public void onStopLoading() {
		// Stopping cancels any load still running.
		cancelLoad();
	}

	@Override
	public void onReset() {
		super.onReset();
	}

	@Override
	public void deliverResult(String data) {
		// Passes null through unchanged; PalletTwitterSender treats null as a failed request.
		Log.d("responseCode", "delever");
		if (data == null) {
			Log.d("responseCode", "data null");
		}
		super.deliverResult(data);
	}



	private static String urlEncode(String string) {
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

}
