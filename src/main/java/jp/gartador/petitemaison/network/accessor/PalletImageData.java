/*
 * Delivers a bitmap for an image key to a listener, trying the memory cache first, then the
 * activity's disk cache, and only then starting a support Loader. The loader id is offset by the
 * numeric key, and the key and a per-key file path are recorded under that id. When a load
 * finishes, onLoadFinished destroys the loader and picks a branch. Map loads are passed straight
 * through, and a maintenance flag on the last created loader sends a "maintenance" callback.
 * Otherwise a non-null bitmap is stored in both caches before the listener is called. request_data
 * sets root and manager, which onLoadFinished later uses.
 */
package jp.gartador.petitemaison.network.accessor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.common.cache.MemoryCache;

public class PalletImageData implements LoaderManager.LoaderCallbacks<Bitmap>
{
	private String TAG = "PalletImageData";
	private Context ctx = null;
	/**
	 * Holds the most recently created PalletImageLoader; onLoadFinished reads its maintenance
	 * flag.
	 */
	private PalletImageLoader loader;
	
	private String out_file;
	private RootActivityImpl root;
	
	private LoaderManager manager;
	/**
	 * Starts at 20000; request_data adds the numeric key to it and request_map overwrites it, and
	 * it is never reset.
	 */
	private int request_id = 20000;
	private HashMap<Integer, String> request_info = new HashMap<Integer, String>();
	/**
	 * Maps a loader id to the file path built in request_data; map requests add no entry here.
	 */
	private HashMap<Integer, String> request_out = new HashMap<Integer, String>();

	private HashMap<Integer, String> request_map = new HashMap<Integer, String>();
	
	public PalletImageData( Context context )
	{
        //ネットワーク通信クライアント.
		this.ctx = context;
	}
	
	public interface OnPalletImageDataCallbackListener
	{
		public void img_callback( Bitmap bitmap, String another );
	}
	
    private OnPalletImageDataCallbackListener _listener;
    public void setOnPalletImageDataCallbackListener( OnPalletImageDataCallbackListener listener )
    {
        _listener = listener;
    }
    
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Returns true when a bitmap came from a cache or a load was started, and false when activity
	 * or listener is null or param is null or empty.
	 */
	public boolean request_data( FragmentActivity activity, String param, String info )
	{
		root = ( RootActivityImpl )activity;

		if ( activity == null || _listener == null )
		{
			return ( false );
		}

		try
		{
			//メモリチェック
			if ( MemoryCache.hasImage( info ) )
			{
				Bitmap bitmap = MemoryCache.getImage( info );
				_listener.img_callback( bitmap, info );
				return ( true );
			}
			
			//ファイルチェック
			if ( root.disk_cache.getCachedBitmap( info ) != null )
			{
				Bitmap bitmap = root.disk_cache.getCachedBitmap( info );
				_listener.img_callback( bitmap, info );
				return ( true );
			}
		}
		catch ( NullPointerException e )
		{
			e.printStackTrace();
		}

		Resources res = ctx.getResources();
		String url = res.getString( R.string.base_url ) + res.getString( R.string.image_request );
		if ( param != null && !param.isEmpty() )
		{
			Log.d( TAG, param );
			ctx.getResources();
			String pref_key = res.getString( R.string.pref_key );
			// Path is filesDir/pref_key/info; onLoadFinished deletes this file if it exists.
			String out_file = ctx.getApplicationContext().getFilesDir() + "/" + pref_key + "/" + info;

			Bundle bundle = new Bundle();
			bundle.putString( "url", url );
			bundle.putString( "params", param );

			//画像番号でリクエストIDをずらす
			request_id += Integer.valueOf( info );
			manager = activity.getSupportLoaderManager();
			activity.getSupportLoaderManager().initLoader( request_id, bundle, this );
			request_info.put( request_id, info );
			request_out.put( request_id, out_file );
			return ( true );
		}
		return ( false );
	}

	/**
	 * Uses the caller's number as the loader id and sets request_id to it, so later request_data
	 * offsets start from there.
	 */
	public void request_map( FragmentActivity activity, String url, int request_map )
	{
		activity.getResources().getString( R.string.google_map );
		Bundle bundle = new Bundle();
		bundle.putString( "url", url );
		request_id = request_map;
		manager = activity.getSupportLoaderManager();
		activity.getSupportLoaderManager().initLoader( request_id, bundle, this );
		// The "request_map" marker makes onLoadFinished return this bitmap without caching or the
		// maintenance check.
		request_info.put( request_id, "request_map" );
	}

	@Override
	public Loader<Bitmap> onCreateLoader( int id, Bundle bundle )
	{
		if ( bundle != null )
		{
			Resources res = ctx.getResources();
			String user_id = res.getString( R.string.user_id );
			String user_pass = res.getString( R.string.user_pass );
			String url = bundle.getString( "url" );
			String param = "";
			
			// A bundle without "params", as built by request_map, gives the loader an empty
			// parameter string.
			if ( bundle.containsKey( "params" ) )
			{
				param = bundle.getString( "params" );
			}

			loader = new PalletImageLoader( ctx, url, param, user_id, user_pass );
			return ( loader );
		}
		else
		{
			return ( null );
		}
	}

	@Override
	public void onLoaderReset( Loader<Bitmap> loader )
	{
	}

	@Override
	public void onLoadFinished( Loader<Bitmap> loader, Bitmap bitmap )
	{
		manager.destroyLoader( loader.getId() );
		if ( _listener != null )
		{
			String info = request_info.get( loader.getId() );
			String file = request_out.get( loader.getId() );
			if ( info.equals( "request_map" ) )
			{
				_listener.img_callback( bitmap, info );
			}
			else if ( this.loader != null && this.loader.maintenance )
			{
				_listener.img_callback( null, "maintenance" );
			}
			else
			{
				Bitmap old = null;
				
				// If the file exists, it is deleted, and old becomes the bundled
				// timeline_detail_icon_link drawable.
				if ( file != null )
				{
					File file_info = new File( file );
					if ( file_info.exists() )
					{
						Log.d( TAG, "load file" );
						BitmapFactory.Options option = new BitmapFactory.Options();
						option.inJustDecodeBounds = true;
						option.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
						option.inScaled = true;
						option.inSampleSize = 1;
						
						BitmapFactory.decodeFile( file, option );
						old = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.timeline_detail_icon_link );
						
						file_info.delete();
					}				
				}
	
				// A FileNotFoundException from the disk save is only printed, and the listener is
				// still called.
				if ( bitmap != null )
				{
					MemoryCache.setImage( info, bitmap );
					
					try
					{
						root.disk_cache.saveCache( info, bitmap );
					}
					catch ( FileNotFoundException e )
					{
						e.printStackTrace();
					}
				}
				else if ( old != null )
				{
					//エラーの場合仮画像を設定
					MemoryCache.setImage( info, bitmap );
					
					try
					{
						root.disk_cache.saveCache( info, bitmap );
					}
					catch ( FileNotFoundException e )
					{
						e.printStackTrace();
					}
				}
				else
				{
					Log.d( TAG, "FALSE IMAGE" );
				}
				// When old was set, the listener gets that drawable instead of the loaded bitmap.
				if ( old != null )
				{
					_listener.img_callback( old, info ); 
				}
				else
				{
					_listener.img_callback( bitmap, info ); 
				}
			}
		}
	}
}
