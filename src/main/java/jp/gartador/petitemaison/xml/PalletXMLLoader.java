/*
 * Fetches a response body as a string on a background thread for the loader framework. It sends a
 * POST with HTTP Basic credentials built from the id and password, and writes the params string as
 * the request body. A failed or empty response comes back as an empty string rather than null. The
 * load is forced again each time loading starts.
 */
package jp.gartador.petitemaison.xml;

import android.content.Context;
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

public class PalletXMLLoader extends AsyncTaskLoader<String> {
	private final String _url;
	private String _params;
	private String id;
	private String pass;
	private final String TAG = "PalletXMLLoader";
	
	public PalletXMLLoader(Context context, String url, String params, String id, String pass){
		super(context);
		_url = url;
		_params = params;
		this.id = id;
		this.pass = pass;
	}
	
	@Override
	public String loadInBackground() {
		// Stays null until a response stream is opened, so the finally block and the result check
		// can tell whether any reading began.
		StringBuilder buf = null;
		HttpURLConnection con = null;
		final int BUFFERSIZE = 1024;
			try {
				URL url = new URL(_url);
				con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("POST");
				// Credentials are joined as "id:pass" and Base64 encoded without line breaks,
				// because a wrapped value would break the single header line.
				byte[] auth = (id+":"+pass).getBytes();
				String auth_base64 = Base64.encodeToString(auth,Base64.NO_WRAP);
				con.setRequestProperty("Authorization", "Basic " + auth_base64);
				con.setDoOutput(true);
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				con.setUseCaches(true);
				// _params must be non-null; an empty string sends the POST with no body at all.
				if(!_params.isEmpty() && _params.equals("")==false ){
					OutputStream out = con.getOutputStream();
					out.write(_params.getBytes());
					out.flush();
					out.close();
				}
				InputStream in = con.getInputStream();
				int length = con.getContentLength();
				InputStreamReader inst = new InputStreamReader(in);
				buf = new StringBuilder();
				// getContentLength returns -1 when the length is unknown, and ensureCapacity
				// ignores values that are not positive.
				buf.ensureCapacity(length);
				char[] chars = new char[BUFFERSIZE];
				int readsize;
				// read returns -1 only at end of stream, so the loop copies 1024-char chunks until
				// the server closes the body.
				while(0 <= (readsize = inst.read(chars))){
					buf.append(chars,0,readsize);
				}
				in.close();
			} catch (SocketTimeoutException e) {
				try {
					Log.d("responseCode",Integer.toString(con.getResponseCode()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// a timed-out response is discarded, even if partly read
				buf = null;
				e.printStackTrace();
            } catch (MalformedURLException e) {
				e.printStackTrace();
            } catch (IOException e) {
            	try {
					Log.d("responseCode",Integer.toString(con.getResponseCode()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
            } catch (OutOfMemoryError e) {
				try {
					Log.d("responseCode",Integer.toString(con.getResponseCode()));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
                // Running out of memory while buffering ends the whole process instead of
                // returning a result.
                System.exit(-1);
            } finally{
            	if(buf != null){
            		buf.trimToSize();
            	}
            	if( con != null ){
            		con.disconnect();
            	}
            }
		// An empty string is what callers receive for a null buffer as well as for an empty body.
		String result = "";
        if( buf!= null && buf.length() !=0 ){
        	result = buf.toString();
        }
        
        return result;
	}
	
	@Override
	public void onStartLoading(){
		
		// Starts a new load on every start instead of reusing an earlier result.
		forceLoad();
		
	}
	
	@Override
	public void onStopLoading(){
		// Cancel the task
        cancelLoad(); 
	}
	
	@Override
	public void onReset(){
		super.onReset();
		
	}
	
	@Override
	public void deliverResult(String result){
		try{
			// Any exception raised while delivering the result is printed and swallowed.
			super.deliverResult(result);
		}catch(Exception e){
			e.printStackTrace();
		}
	}



}
