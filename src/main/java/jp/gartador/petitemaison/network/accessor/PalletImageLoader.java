/*
 * Fetches one image over HTTP in a background loader and returns it as a Bitmap, or null when the
 * fetch, redirect or decode fails. Google static-map URLs and requests with empty params are
 * POSTed with no body and decoded at full size. Other requests carry Basic credentials and the
 * params as the POST body. Their image is fetched again after a first pass that reads only its
 * dimensions and picks a power-of-two sample size from the display width found in the constructor.
 * Below API 14 the redirect is followed by hand, and a redirect to a maintenance page sets the
 * public maintenance flag.
 */
package jp.gartador.petitemaison.network.accessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Loader whose result may be null; callers must check maintenance to tell a maintenance redirect
 * apart from other failures.
 */
public class PalletImageLoader extends  AsyncTaskLoader<Bitmap> {
    private final String TAG = "PalletImageLoader";
    private String url="";
    private String params="";
    private int counter;
    private int fileSize;
    private String id = "";
    private String pass = "";
    private boolean isStopped;
    /**
     * Display width in pixels, fixed at construction; it is the divisor when choosing the sample
     * size for authenticated loads.
     */
    private int DEVICE_WIDTH;
    private int DEVICE_HEIGHT;
    /**
     * Reset to false at the start of each load and set true only when the hand-followed redirect
     * points at a maintenance page, in which case the result is null.
     */
    public boolean maintenance;

    /**
     * Stores the request data and reads the display size once, so a later rotation does not change
     * the sample size this loader uses.
     */
    public PalletImageLoader(Context context, String url, String params, String id, String pass) {
        super(context);
        maintenance = false;
        counter = 0;
        fileSize=0;
        isStopped = false;

        this.url = url;
        this.params = params;
        this.id = id;
        this.pass = pass;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        int sdkInt = Build.VERSION.SDK_INT;
        // Below API 13 the size comes from the older getWidth and getHeight calls; from API 13 on
        // it comes from getSize.
        if( sdkInt < Build.VERSION_CODES.HONEYCOMB_MR2 ){  //API LEVEL 13
            DEVICE_WIDTH = disp.getWidth();
            DEVICE_HEIGHT = disp.getHeight();
        }else{
            Point size = new Point();

            disp.getSize( size );
            DEVICE_WIDTH = size.x;
            DEVICE_HEIGHT = size.y;
        }
    }

    @Override
    public Bitmap loadInBackground(){
        // Cleared first so a maintenance result from an earlier run does not carry over into this
        // one.
        maintenance = false;
        URL url_;
        HttpURLConnection conn = null;
        Bitmap bmp = null;
        StringBuilder sb = null; // 通信結果の文字列を格納する
        BufferedInputStream t_bis_ = null;
        FileOutputStream fos = null;
        boolean fosFlag = false;
        boolean trimFlag = false;

        try {
            // URLオブジェクトを構築
            if(!url.startsWith("http://maps.google.com/maps/api/staticmap")) {
                // Both tests are true only for an empty string, so this branch sends no
                // Authorization header and no body.
                if(params.isEmpty() || params.equals("")) {
                    Log.d(TAG, "url " + url);
                    Log.d(TAG, "param " + params);
                    url_ = new URL(url);
                    // 接続先に接続
                    conn = (HttpURLConnection) url_.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(true);
                    InputStream in = conn.getInputStream();
                    // InputStreamからBitmapを取得
                    BufferedInputStream bis;
                    bis = new BufferedInputStream(in);
                    // Decoded at full size with no sampling, so a large image here can end in the
                    // OutOfMemoryError handler.
                    bmp = BitmapFactory.decodeStream(bis);
                    // Reads what the buffered decoder left in the raw stream into sb; only the
                    // bitmap is returned.
                    InputStreamReader reader = new InputStreamReader(in);
                    sb = new StringBuilder();
                    char[] chara = new char[1024];
                    while(true) {
                        int ret = reader.read(chara);
                        if(ret < 0) {
                            break;
                        }
                        sb.append(chara, 0, ret);
                    }
                }
                else{
                    url_ = new URL(url);
                    // 接続先に接続
                    conn = (HttpURLConnection) url_.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setUseCaches(true);

                    // Basic認証ヘッダーを設定
                    byte[] base64 = (id + ":" + pass).getBytes();
                    // NO_WRAP keeps the encoded credentials on one line, as a header value needs.
                    String base64simple = Base64.encodeToString(base64, Base64.NO_WRAP);
                    conn.setRequestProperty("Authorization", "Basic " + base64simple);
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Below API 14 the redirect is not followed automatically; it is read from the
                    // Location header and requested again by hand.
                    if ( sdkInt < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {  //API LEVEL 14

                        // ここでリダイレクトを禁止にしておく
                        conn.setInstanceFollowRedirects(false);
                        // Always true inside this branch, so the params are always written as the
                        // POST body.
                        if(!params.isEmpty() && !params.equals("")) {
                            // パラメータを設定.
                            OutputStream out = conn.getOutputStream();
                            out.write(params.getBytes());
                            out.flush();
                            out.close();
                        }
                        conn.connect();

                        // リダイレクト先のURLを取得
                        // リダイレクト先のURLはLocationヘッダーに指定されているのでその値をとってくる
                        // その際にヘッダー情報を全部引っ張る
                        Map headers = conn.getHeaderFields();
                        Iterator it = headers.keySet().iterator();
                        String location = "";
                        String key = "";
                        while (it.hasNext()) {
                            key = (String) it.next();
                            // Header names match in any case; the status line's key is null.
                            if(key != null && !key.isEmpty() && key.equalsIgnoreCase("location")) {
                                // Headerのlocationに該当する値をとってくる
                                location = headers.get(key).toString();
                                break;
                            }
                        }
                        // もとのコネクションは切っちゃう
                        conn.disconnect();
                        // With no redirect to follow, the load ends without an image.
                        if (location.isEmpty()) {
                            return bmp;
                        }

                        // location はリストの文字列表現なので頭と後ろの括弧をカット
                        location = location.substring(1, location.length() - 1);
                        Log.d(TAG, "location " + location);
                        // リダイレクト先に接続先のURLをセットしてもういっかいPOSTする
                        url_ = new URL(location);
                        conn = (HttpURLConnection) url_.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Authorization", "Basic " + base64simple);
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setUseCaches(true);
                        // Content length from the server, or -1 when it does not send one.
                        fileSize = conn.getContentLength();
                        InputStream in = conn.getInputStream();
                        // InputStreamからBitmapを取得
                        BufferedInputStream bis;
                        bis = new BufferedInputStream(in);
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        // Bounds-only pass: the decoder fills outWidth and outHeight and allocates
                        // no pixels.
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(bis, null, o);
                        float scale = (float) o.outWidth / DEVICE_WIDTH;
                        // Example: outWidth 3000 on a 720-pixel display gives scale 4.17, so the
                        // loop sets 2, then 4, and stops at 8; a scale of 2 or less leaves the
                        // default sample size of 1.
                        if(scale > 2) {
                            for (int scalecount = 2; scalecount <= scale; scalecount *= 2) {
                                // 2のべき乗のうち、最大のもので割る
                                o.inSampleSize = scalecount;
                            }
                        }
                        // Switched back to a full decode before o is reused for the real image
                        // request.
                        o.inJustDecodeBounds = false;

                        bis.close();
                        in.close();

                        // Checked only after the bounds request, so a maintenance redirect still
                        // costs one request before null is returned.
                        if (location.contains("maintenance.php")) {
                            maintenance = true;
                            if (fosFlag) {
                                fos.close();
                            }
                            if (trimFlag) {
                                sb.trimToSize();
                            }
                            if (conn != null) {
                                // コネクションを切断
                                conn.disconnect();
                            }
                            return null;
                        }

                        // A third request to the same location is needed because the bounds pass
                        // consumed the previous response stream.
                        URL location_url = new URL(location);
                        conn = (HttpURLConnection) location_url.openConnection();

                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Authorization", "Basic " + base64simple);
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setUseCaches(true);
                        fileSize = conn.getContentLength();
                        t_bis_ = new BufferedInputStream(conn.getInputStream());
                        // Decoded with the sample size computed above, so the bitmap is about
                        // 1/inSampleSize of the source in each dimension.
                        bmp = BitmapFactory.decodeStream(t_bis_, null, o);
                        t_bis_.close();
                        t_bis_ = null;
                    }
                    else{
                        // From API 14 on the connection follows redirects itself, so the body goes
                        // straight to the original URL.
                        if(!params.isEmpty() && !params.equals("")) {
                            // パラメータを設定
                            OutputStream out = conn.getOutputStream();
                            out.write(params.getBytes());
                            out.flush();
                            out.close();
                        }
                        InputStream in = conn.getInputStream();
                        // InputStreamからBitmapを取得
                        BufferedInputStream bis;
                        bis = new BufferedInputStream(in);
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(bis, null, o);
                        float scale = (float) o.outWidth / DEVICE_WIDTH;
                        if(scale > 2) {
                            for (int scalecount = 2; scalecount <= scale; scalecount *= 2) {
                                // 2のべき乗のうち、最大のもので割る
                                o.inSampleSize = scalecount;
                            }
                        }
                        o.inJustDecodeBounds = false;

                        // The stream used for the bounds pass is closed here; the pixels come from
                        // a fresh request.
                        in.close();

                        // 接続先に接続
                        url_ = new URL(url);
                        conn = (HttpURLConnection) url_.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setUseCaches(true);
                        conn.setRequestProperty("Authorization", "Basic " + base64simple);
                        if(!params.isEmpty() && !params.equals("")) {
                            // パラメータを設定
                            OutputStream out = conn.getOutputStream();
                            out.write(params.getBytes());
                            out.flush();
                            out.close();
                        }
                        // The whole body is buffered in memory before decoding, so peak memory
                        // covers both the compressed bytes and the bitmap.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        in = conn.getInputStream();
                        int readCount = 0;
                        byte[] data = new byte[1024];
                        try{
                            while( (readCount = in.read(data) ) != -1){
                                byteArrayOutputStream.write( data, 0, readCount );
                            }
                            data = byteArrayOutputStream.toByteArray();
                        }finally{
                            byteArrayOutputStream.close();
                        }

                        // decodeByteArray returns null if the bytes are not a decodable image,
                        // which becomes the loader's result.
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    }
                }
            }
            else{
                // Same unauthenticated, unscaled path as the empty-params case, applied to
                // static-map URLs whatever their params.
                Log.d(TAG, "url " + url);
                Log.d(TAG, "param " + params);
                url_ = new URL(url);
                // 接続先に接続
                conn = (HttpURLConnection) url_.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(true);

                InputStream in = conn.getInputStream();
                // InputStreamからBitmapを取得
                BufferedInputStream bis;
                bis = new BufferedInputStream(in);
                bmp = BitmapFactory.decodeStream(bis);
                InputStreamReader reader = new InputStreamReader(in);
                sb = new StringBuilder();

                char[] chara = new char[1024];
                while(true) {
                    int ret = reader.read(chara);
                    if(ret < 0) {
                        break;
                    }
                    sb.append(chara, 0, ret);
                }
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            return bmp;
        } catch (IOException ex) {
            try {
                // Logs the HTTP status for the failed request before the loader returns whatever
                // bmp holds.
                Log.d("responseCode", Integer.toString(conn.getResponseCode()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
            return bmp;
        } catch(OutOfMemoryError ex){
            try {
                Log.d("responseCode", Integer.toString(conn.getResponseCode()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
            return bmp;
        }finally {
            if (fosFlag) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (sb != null) {
                sb.trimToSize();
            }
            if (conn != null) {
                // コネクションを切断
                conn.disconnect();
            }
        }

        // Reached only when no exception occurred; bmp may still be null if decoding failed.
        return bmp;
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public void onStopLoading () {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onReset() {
        // Adds no cleanup of its own; the reset handling of the support loader base class applies.
        super.onReset();
    }

    @Override
    public void deliverResult(Bitmap data) {
        // The bitmap, or null, is passed on unchanged to the registered callbacks.
        super.deliverResult(data);
    }
}
