package jp.gartador.petitemaison.network.accessor;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Uploads one image (IMAGE_REGIST) and returns the server's reply.
 *
 * Request: POST to the given URL with Basic auth, the body being the image file's raw bytes as
 * read from the content Uri, and Content-Type the Uri's MIME type ("application/octet-stream"
 * when the resolver does not know it). The reply is the server's XML, which names the new
 * image id (read as CommonData's id). Every failure gives an empty string, as in PalletXMLLoader.
 */
public class PalletImageUploader extends AsyncTaskLoader<String> {
	private final String _url;
	private Uri _uri;
	private String id;
	private String pass;
	private final String TAG = "PalletImageUploader";

	public PalletImageUploader(Context context, String url, Uri uri, String id, String pass){
		super(context);
		_url = url;
		_uri = uri;
		this.id = id;
		this.pass = pass;
	}

	@Override
	public String loadInBackground() {
		StringBuilder buf = null;
		HttpURLConnection con = null;
		InputStream image = null;
		final int BUFFERSIZE = 1024;
			try {
				image = getContext().getContentResolver().openInputStream(_uri);
				String type = getContext().getContentResolver().getType(_uri);
				if(type == null){
					type = "application/octet-stream";
				}

				URL url = new URL(_url);
				con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("POST");
				// Basic credentials are "id:pass" in Base64, and NO_WRAP keeps the header on one
				// line. For example, "user:pw" gives "Basic dXNlcjpwdw==".
				byte[] auth = (id+":"+pass).getBytes();
				String auth_base64 = Base64.encodeToString(auth,Base64.NO_WRAP);
				con.setRequestProperty("Authorization", "Basic " + auth_base64);
				con.setRequestProperty("Content-Type", type);
				con.setDoOutput(true);
				// Ten seconds each to connect and between reads. A read timeout lands in the
				// SocketTimeoutException branch and drops what was read.
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);

				OutputStream out = con.getOutputStream();
				byte[] bytes = new byte[BUFFERSIZE];
				int size;
				// read gives -1 only at the end of the image, so a zero-length file sends an empty
				// body.
				while(0 <= (size = image.read(bytes))){
					out.write(bytes,0,size);
				}
				// The body is finished and closed before the reply is asked for.
				out.flush();
				out.close();

				InputStream in = con.getInputStream();
				InputStreamReader inst = new InputStreamReader(in);
				buf = new StringBuilder();
				char[] chars = new char[BUFFERSIZE];
				int readsize;
				while(0 <= (readsize = inst.read(chars))){
					buf.append(chars,0,readsize);
				}
				in.close();
			} catch (SocketTimeoutException e) {
				// a timed-out response is discarded, even if partly read
				buf = null;
				e.printStackTrace();
			} catch (MalformedURLException e) {
				// Thrown by new URL before anything is read, so buf is still null and the result
				// is "".
				e.printStackTrace();
			} catch (IOException e) {
				// This branch gets every other IOException, including an error status that makes
				// getInputStream throw. The status is only logged.
				try {
					if( con != null ){
						Log.d("responseCode",Integer.toString(con.getResponseCode()));
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				buf = null;
				e.printStackTrace();
			} finally{
				if( image != null ){
					try {
						image.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if( con != null ){
					con.disconnect();
				}
			}
		String result = "";
		// An empty reply and every failure both give "", so callers cannot tell them apart.
		if( buf!= null && buf.length() !=0 ){
			result = buf.toString();
		}
		Log.d(TAG, result);

		return result;
	}

	@Override
	public void onStartLoading(){
		// Every start runs the upload again; no earlier result is kept.
		forceLoad();
	}

	@Override
	public void onStopLoading(){
		// Cancel the task
		cancelLoad();
	}

	@Override
	public void deliverResult(String result){
		try{
			// An exception raised while handing the result over is printed, not passed on.
			super.deliverResult(result);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
