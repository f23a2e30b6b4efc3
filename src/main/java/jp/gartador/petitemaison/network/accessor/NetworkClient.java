/*
 * Builds a request URL from a request tag and resource strings, then runs it through a support
 * Loader whose id is taken from an incrementing counter. request_data records the tag and the
 * caller's extra string under that id, and onCreateLoader picks an image uploader or an XML loader
 * from the bundle keys. onLoadFinished destroys the loader and hands the response to the listener
 * together with the recorded tag and extra string. request_data must run first because it sets the
 * manager that onLoadFinished uses. The listener must be set before a load finishes, since
 * onLoadFinished calls it without a null check.
 */
package jp.gartador.petitemaison.network.accessor;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import java.util.HashMap;

import jp.gartador.petitemaison.R;
import jp.gartador.petitemaison.RootActivityImpl;
import jp.gartador.petitemaison.xml.PalletXMLLoader;

public class NetworkClient implements LoaderManager.LoaderCallbacks<String>
{
	private String TAG = "NetworkClient";
	private Context ctx;
	
	private LoaderManager manager;
	/**
	 * Starts at 10000 and grows by one per request, so each request gets its own loader id and its
	 * own entries in the two maps below.
	 */
	private int request_id = 10000;
	
	/**
	 * Maps a loader id to the request tag; request_info maps the same id to the caller's extra
	 * string, and onLoadFinished reads both back.
	 */
	private HashMap<Integer, String> request_map = new HashMap<Integer, String>();
	private HashMap<Integer, String> request_info = new HashMap<Integer, String>();
	
	public NetworkClient(Context context)
	{
        //ネットワーク通信クライアント.
		this.ctx = context;
	}
	
	public interface OnNetworkCallbackListener
	{
		/**
		 * Receives the request tag, the response body and the extra string given to request_data,
		 * or this class's own TAG with null xml and null extra when the response is null.
		 */
		public void setData( String TAG, String xml, String another );
	}
	
    private OnNetworkCallbackListener _listener;
    public void setOnNetworkCallbackListener( OnNetworkCallbackListener listener )
    {
        _listener = listener;
    }
	
	/**
	 * An unmatched TAG leaves url as base_url alone; FIRSTBOOT_REGIST and MENU_REQUEST replace the
	 * caller's param, and for IMAGE_REGIST param is read as a Uri string instead of form
	 * parameters.
	 */
	public void request_data( String TAG, FragmentActivity activity, String param, String another )
	{
		RootActivityImpl root = ( RootActivityImpl )activity;
		// Kept in a field because onLoadFinished needs it to destroy the finished loader.
		manager = activity.getSupportLoaderManager();
		String url = null;
		
		boolean image = false;
		Resources res = ctx.getResources();
		
		String id = res.getString( R.string.pallet_app_id );
		
		url = res.getString( R.string.base_url );
		// Example: TAG "APPS_REQUEST" gives base_url + apps_request + "id/" + pallet_app_id; some
		// tags append "apps_id/" + id instead, and others add nothing.
		if ( TAG.equals( "USER_REGIST" ) )
		{
			url += res.getString( R.string.user_regist_url ) + "apps_id/" + id;
		}
		else if ( TAG.equals( "FIRSTBOOT_REGIST" ) )
		{
			url += res.getString( R.string.firstboot_regist_url );
			param = "apps_id=" + id + "&device_type=android";
		}
		else if ( TAG.equals( "PUSH_REQUEST" ) )
		{
			url += res.getString( R.string.push_notice_url );
		}
		else if ( TAG.equals( "BASE_REQUEST" ) )
		{
			url += res.getString( R.string.basis_request );
		}
		else if ( TAG.equals( "APPS_REQUEST" ) )
		{
			url += res.getString( R.string.apps_request ) + "id/" + id;
		}
		else if ( TAG.equals( "USER_REQUEST" ) )
		{
			url += res.getString( R.string.user_request );
		}
		else if ( TAG.equals( "USER_CHECK_REQUEST" ) )
		{
			url += res.getString( R.string.user_check_request ) + "apps_id/" + id;
		}
		else if ( TAG.equals( "USER_UPDATE_REQUEST" ) )
		{
			url += res.getString( R.string.user_update_request );
		}
		else if ( TAG.equals( "USER_INVITE_REQUEST" ) )
		{
			url += res.getString( R.string.user_invite_request );
		}
		else if ( TAG.equals( "IMAGE_REGIST" ) )
		{
			url += res.getString( R.string.image_regist );
			image = true;
		}
		else if ( TAG.equals( "IMAGE_REQUEST" ) )
		{
			url += res.getString( R.string.image_request );
		}
		else if ( TAG.equals( "STAMP_REQUEST" ) )
		{
			url += res.getString( R.string.stamp_request );
		}
		else if ( TAG.equals( "STAMP_ADD_REQUEST" ) )
		{
			url += res.getString( R.string.stamp_add_request );
		}
		else if ( TAG.equals( "STAMP_USE_REQUEST" ) )
		{
			url += res.getString( R.string.stamp_use_request );
		}
		else if ( TAG.equals( "RESERVE_REQUEST" ) )
		{
			url += res.getString( R.string.reserve_request );
		}
		else if ( TAG.equals( "RESERVE_ADD_REQUEST" ) )
		{
			url += res.getString( R.string.reserve_add_request ) + "apps_id/" + id;
		}
		else if ( TAG.equals( "TIMELINE_REQUEST" ) )
		{
			url += res.getString( R.string.timeline_request );
		}
		else if ( TAG.equals( "TIMELINE_ADD_REQUEST" ) )
		{
			url += res.getString( R.string.timeline_add_request ) + "apps_id/" + id;
		}
		else if ( TAG.equals( "NEWS_REQUEST" ) )
		{
			url += res.getString( R.string.news_request );
		}		
		else if ( TAG.equals( "NEWS_FIRST_REQUEST" ) )
		{
			url += res.getString( R.string.news_first_request );
		}		
		else if ( TAG.equals( "NEWS_READ_REQUEST" ) )
		{
			url += res.getString( R.string.news_read_request ) + "apps_id/" + id;
		}		
		else if ( TAG.equals( "MENU_REQUEST" ) )
		{
			url += res.getString( R.string.menu_request );
			param = "apps_id=" + id;
		}
		else if ( TAG.equals( "COUPON_REQUEST" ) )
		{
			url += res.getString( R.string.coupon_request );
		}
		else if ( TAG.equals( "COUPON_ADD_REQUEST" ) )
		{
			url += res.getString( R.string.coupon_add_request );
		}
		else if ( TAG.equals( "COUPON_USE_REQUEST" ) )
		{
			url += res.getString( R.string.coupon_use_request );
		}
		else if ( TAG.equals( "COUPON_SCRATCH_REQUEST" ) )
		{
			url += res.getString( R.string.coupon_scratch_request );
		}
		else if ( TAG.equals( "FAVORITE_REQUEST" ) )
		{
			url += res.getString( R.string.favorite_request );
		}
		else if ( TAG.equals( "FAVORITE_REGIST_REQUEST" ) )
		{
			url += res.getString( R.string.favorite_regist_request );
		}
		else if ( TAG.equals( "FAVORITE_DELETE_REQUEST" ) )
		{
			url += res.getString( R.string.favorite_delete_request );
		}
		else if ( TAG.equals( "BEACON_REQUEST" ) )
		{
			url += res.getString( R.string.beacon_request ) + "apps_id/" + id;
		}
		else if ( TAG.equals( "BEACON_AD_REQUEST" ) )
		{
			url += res.getString( R.string.beacon_ad_request ) + "apps_id/" + id;
		}
		else if ( TAG.equals( "BEACON_NOTICE_REQUEST" ) )
		{
			url += res.getString( R.string.beacon_notice_request ) + "apps_id/" + id;
		}
		// A null or empty param becomes "", so the bundle always carries a string under its key.
		if ( param != null && !param.isEmpty() )
		{
			Log.d( TAG, param );
		}
		else 
		{
			param = "";
		}

		Log.d( TAG, url );
		
		Bundle bundle = new Bundle();
		bundle.putString( "url", url );
		// The key chosen here decides the branch taken in onCreateLoader: "uri" for an upload,
		// "params" otherwise.
		if ( !image )
		{
			bundle.putString( "params", param );
		}
		else
		{
			bundle.putString( "uri", param );
		}

		activity.getSupportLoaderManager().initLoader( request_id, bundle, this );
		
		//重複回避
		request_map.put( request_id, TAG );
		request_info.put( request_id, another );		
		
		// Incremented only after both maps are filled, so the stored entries match the id passed
		// to initLoader.
		request_id++;
	}

	/**
	 * Passes the user_id and user_pass resource strings to the loader; a null bundle, or any
	 * exception while building the loader, returns null.
	 */
	@Override
	public Loader<String> onCreateLoader( final int requestID, final Bundle bundle )
	{
		try
		{
			if ( bundle != null )
			{
				String url = bundle.getString( "url" );
				Resources res = ctx.getResources();
				String id = res.getString( R.string.user_id );
				String pass = res.getString( R.string.user_pass );

				// request_data puts only one of "uri" and "params", so the order of these checks
				// picks the upload path for IMAGE_REGIST.
				if ( bundle.containsKey( "uri" ) )
				{
					//パラメータをUriに変換
					String uri = bundle.getString( "uri", "" );
					Uri request_uri = Uri.parse( uri );
					//画像アップロード用
					return ( new PalletImageUploader( ctx, url, request_uri, id, pass ) );
				}
				else if ( bundle.containsKey( "params" ) )
				{
					String params = bundle.getString( "params" );
					//パラメータあり
					return ( new PalletXMLLoader( ctx, url, params, id, pass ) );
				}
				else
				{
					//パラメータなし
					return ( new PalletXMLLoader( ctx, url, null, id, pass ) );
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return ( null );
	}

	@Override
	public void onLoadFinished( Loader<String> loader, String response )
	{
		// Destroyed before the callback; the entries in request_map and request_info stay in the
		// maps.
		manager.destroyLoader( loader.getId() );
		if ( response != null )
		{
			String TAG = request_map.get( loader.getId() );
			String another = request_info.get( loader.getId() );
			_listener.setData( TAG, response, another );
		}
		else
		{
			// The field TAG "NetworkClient" is sent instead of the request tag, so a listener can
			// tell a null response apart from any request tag.
			_listener.setData( this.TAG, response, null );
		}
	}

	@Override
	public void onLoaderReset( Loader<String> loader )
	{
	}
}
