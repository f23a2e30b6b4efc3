/*
 * Stand-in for the app's own backend server, which can't be had here. It answers every request
 * path NetworkClient builds (POST, Basic auth, raw "k=v&k=v" bodies) with XML in the shapes the
 * app's parsers in jp.gartador.petitemaison.data read, keeps members, stamps, coupons,
 * reservations, timeline entries, favourites, read marks, beacon notices and uploaded images in
 * memory, and serves images by id as PNG/JPEG bytes. Its content comes from data.xml beside it.
 *
 * Start: java stubs/server/backend/BackendServer.java [port]   (from the project root)
 * Data file: -Dbackend.data=<file>, else stubs/server/backend/data.xml, else ./data.xml.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackendServer
{
	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" );
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern( "yyyy-MM-dd" );
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern( "HH:mm:ss" );
	static final List<String> RANKS = Arrays.asList( "regular", "bronze", "silver", "gold", "platinum" );
	/** Requests that change state (a member's identical repeat with nothing changed in between gets the same reply). */
	static final Set<String> WRITES = new HashSet<String>( Arrays.asList( "firstboot_regist_url", "user_regist_url",
			"user_check_request", "user_update_request", "user_invite_request", "push_notice_url", "image_regist",
			"stamp_add_request", "stamp_use_request", "reserve_add_request", "timeline_add_request", "news_read_request",
			"coupon_add_request", "coupon_use_request", "coupon_scratch_request", "favorite_regist_request",
			"favorite_delete_request", "beacon_notice_request" ) );
	static final Set<String> READS = new HashSet<String>( Arrays.asList( "basis_request", "apps_request", "user_request",
			"image_request", "stamp_request", "reserve_request", "timeline_request", "news_request", "news_first_request",
			"menu_request", "coupon_request", "favorite_request", "beacon_request", "beacon_ad_request" ) );

	/** One member's state. Rows are the fields sent back to the app, by element name. */
	public static class Member
	{
		public final int id;
		public String device = "", pushToken = "";
		public String cardNumber = "", gender = "", age = "", attr1 = "", attr2 = "";
		public String rank = "regular";
		public int invitedBy = 0, seenStamps = 0, completedCards = 0;
		public final List<Integer> invited = new ArrayList<Integer>();
		/** Stamps on the current card: author, created. */
		public final List<Map<String, String>> stamps = new ArrayList<Map<String, String>>();
		/** Issued coupons: id, coupons_id, start_date, end_date, scratch, used ("" or when). */
		public final List<Map<String, String>> coupons = new ArrayList<Map<String, String>>();
		public final List<Map<String, String>> reserves = new ArrayList<Map<String, String>>();
		public final List<Map<String, String>> timelines = new ArrayList<Map<String, String>>();
		/** Favourite shops: shop id -> favourite id. */
		public final Map<Integer, Integer> favorites = new LinkedHashMap<Integer, Integer>();
		public final Set<Integer> newsRead = new LinkedHashSet<Integer>(), couponRead = new LinkedHashSet<Integer>(),
				timelineRead = new LinkedHashSet<Integer>();
		/** Beacon notices: beacons_id, created, stamps. */
		public final List<Map<String, String>> notices = new ArrayList<Map<String, String>>();
		public final List<String> pushOpened = new ArrayList<String>();
		int version;

		Member( int id )
		{
			this.id = id;
		}
	}

	// content from the data file
	String user, pass, appId;
	int defaultPort, installStamps, introduceStamps;
	boolean maintenance;
	String maintenanceText = "";
	Map<String, String> app, stampCard;
	List<Map<String, String>> themes, buttons, topImages, shops, news, couponBases, ads, categories;
	List<List<Map<String, String>>> menus = new ArrayList<List<Map<String, String>>>();
	List<Beacon> beacons = new ArrayList<Beacon>();
	final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();

	// state
	final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	final List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
	int nextMember, nextImage, nextRow = 1;
	final Map<String, Object[]> lastWrites = new HashMap<String, Object[]>();

	HttpServer http;
	ExecutorService pool;

	static class Beacon
	{
		Map<String, String> fields, setting, ad;
		List<Map<String, String>> schedules = new ArrayList<Map<String, String>>();
	}

	// ------------------------------------------------------------------ start / stop / state

	public static void main( String[] args ) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : Integer.getInteger( "backend.port", -1 );
		BackendServer s = start( port );
		System.out.println( "BackendServer listening on http://127.0.0.1:" + s.port() + "/ (data " + dataFile() + ")" );
	}

	/** Loads the data file and listens on 127.0.0.1:port (port < 0: the data file's port; 0: any free port). */
	public static BackendServer start( int port ) throws IOException
	{
		BackendServer s = new BackendServer();
		s.load( dataFile() );
		s.http = HttpServer.create( new InetSocketAddress( "127.0.0.1", port < 0 ? s.defaultPort : port ), 0 );
		s.http.createContext( "/", s::handle );
		s.pool = Executors.newCachedThreadPool( r -> {
			Thread t = new Thread( r, "backend" );
			t.setDaemon( true );
			return t;
		} );
		s.http.setExecutor( s.pool );
		s.http.start();
		return s;
	}

	public int port()
	{
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop( 0 );
		pool.shutdownNow();
	}

	/** The member with this id, or null (for assertions; read it, don't change it). */
	public synchronized Member member( int id )
	{
		return members.get( id );
	}

	public synchronized List<Integer> memberIds()
	{
		return new ArrayList<Integer>( members.keySet() );
	}

	/** Stamps on the member's current card (-1 for an unknown member). */
	public synchronized int stampCount( int id )
	{
		Member m = members.get( id );
		return m == null ? -1 : m.stamps.size();
	}

	/** Switches maintenance on or off: every XML reply then carries maintenance_flg 1 and the text. */
	public synchronized void maintenance( boolean on, String text )
	{
		maintenance = on;
		if ( text != null )
		{
			maintenanceText = text;
		}
	}

	/**
	 * Changes one setting of the app (an element under the data file's app, sent in the APPS_REQUEST
	 * reply, e.g. payment_on), as the shop would; the old value.
	 */
	public synchronized String setting( String name, String value )
	{
		return app.put( name, value );
	}

	static File dataFile()
	{
		String p = System.getProperty( "backend.data" );
		if ( p != null )
		{
			return new File( p );
		}
		File f = new File( "stubs/server/backend/data.xml" );
		return f.exists() ? f : new File( "data.xml" );
	}

	// ------------------------------------------------------------------ data file

	void load( File file ) throws IOException
	{
		Element root;
		try
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getDocumentElement();
		}
		catch ( Exception e )
		{
			throw new IOException( "can't read " + file + ": " + e, e );
		}
		Map<String, String> top = leaves( root );
		user = top.get( "user" );
		pass = top.get( "pass" );
		appId = top.get( "app_id" );
		defaultPort = Integer.parseInt( top.getOrDefault( "port", "18765" ) );
		nextMember = Integer.parseInt( top.getOrDefault( "first_member_id", "1" ) );
		nextImage = Integer.parseInt( top.getOrDefault( "first_upload_image_id", "1000" ) );
		installStamps = Integer.parseInt( top.getOrDefault( "install_stamps", "0" ) );
		introduceStamps = Integer.parseInt( top.getOrDefault( "introduce_stamps", "0" ) );
		Map<String, String> mt = leaves( child( root, "maintenance" ) );
		maintenance = "1".equals( mt.get( "flg" ) );
		maintenanceText = mt.getOrDefault( "text", "" );
		app = leaves( child( root, "app" ) );
		stampCard = leaves( child( root, "stamp_card" ) );
		themes = rows( child( root, "themes" ), "theme" );
		buttons = rows( child( root, "buttons" ), "button" );
		topImages = rows( child( root, "top_images" ), "top_image" );
		shops = rows( child( root, "shops" ), "shop" );
		news = rows( child( root, "news" ), "item" );
		couponBases = rows( child( root, "coupons" ), "coupon" );
		ads = rows( child( root, "ads" ), "ad" );
		categories = rows( child( root, "menu" ), "category" );
		for ( Element c : children( child( root, "menu" ), "category" ) )
		{
			menus.add( rows( c, "item" ) );
		}
		for ( Element b : children( child( root, "beacons" ), "beacon" ) )
		{
			Beacon beacon = new Beacon();
			beacon.fields = leaves( b );
			beacon.setting = leaves( child( b, "setting" ) );
			beacon.schedules = rows( child( b, "setting" ), "schedule" );
			beacon.ad = leaves( child( b, "ad" ) );
			beacons.add( beacon );
		}
		for ( Element i : children( child( root, "images" ), "image" ) )
		{
			int id = Integer.parseInt( i.getAttribute( "id" ) );
			if ( i.hasAttribute( "color" ) )
			{
				images.put( id, png( Integer.parseInt( i.getAttribute( "width" ) ), Integer.parseInt( i.getAttribute( "height" ) ),
						Integer.parseInt( i.getAttribute( "color" ).substring( 1 ), 16 ) ) );
			}
			else
			{
				images.put( id, Base64.getMimeDecoder().decode( i.getTextContent().trim() ) );
			}
		}
	}

	static Element child( Element parent, String name )
	{
		List<Element> l = children( parent, name );
		return l.isEmpty() ? null : l.get( 0 );
	}

	static List<Element> children( Element parent, String name )
	{
		List<Element> l = new ArrayList<Element>();
		for ( Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling() )
		{
			if ( n instanceof Element && ( name == null || n.getNodeName().equals( name ) ) )
			{
				l.add( ( Element )n );
			}
		}
		return l;
	}

	/** The element's children that hold only text, in document order, by name. */
	static Map<String, String> leaves( Element e )
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		for ( Element c : children( e, null ) )
		{
			if ( children( c, null ).isEmpty() )
			{
				m.put( c.getNodeName(), c.getTextContent().trim() );
			}
		}
		return m;
	}

	static List<Map<String, String>> rows( Element parent, String name )
	{
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for ( Element e : children( parent, name ) )
		{
			l.add( leaves( e ) );
		}
		return l;
	}

	// ------------------------------------------------------------------ HTTP

	void handle( HttpExchange ex ) throws IOException
	{
		try
		{
			if ( !ex.getRequestMethod().equals( "POST" ) )
			{
				send( ex, 405, "text/plain", new byte[ 0 ] );
				return;
			}
			String auth = ex.getRequestHeaders().getFirst( "Authorization" );
			String expected = "Basic " + Base64.getEncoder().encodeToString( ( user + ":" + pass ).getBytes( StandardCharsets.UTF_8 ) );
			if ( !expected.equals( auth ) )
			{
				ex.getResponseHeaders().add( "WWW-Authenticate", "Basic realm=\"pallet\"" );
				send( ex, 401, "text/plain", new byte[ 0 ] );
				return;
			}
			byte[] body = readAll( ex.getRequestBody() );
			// path: /<resource name>/[apps_id/<id> | id/<id>]
			String name = "";
			Map<String, String> named = new HashMap<String, String>();
			String[] seg = ex.getRequestURI().getPath().split( "/" );
			for ( int i = 0; i < seg.length; i++ )
			{
				if ( WRITES.contains( seg[ i ] ) || READS.contains( seg[ i ] ) || seg[ i ].equals( "maintenance.php" ) )
				{
					name = seg[ i ];
					for ( int j = i + 1; j + 1 < seg.length; j += 2 )
					{
						named.put( seg[ j ], seg[ j + 1 ] );
					}
					break;
				}
			}
			if ( name.isEmpty() && seg.length > 1 )
			{
				send( ex, 404, "text/plain", new byte[ 0 ] );
				return;
			}
			Object reply;
			synchronized ( this )
			{
				reply = answer( name, named, body, ex.getRequestHeaders().getFirst( "Content-Type" ) );
			}
			if ( reply == null )
			{
				send( ex, 404, "text/plain", new byte[ 0 ] );
			}
			else if ( reply instanceof byte[] )
			{
				send( ex, 200, ( ( byte[] )reply )[ 0 ] == ( byte )0x89 ? "image/png" : "image/jpeg", ( byte[] )reply );
			}
			else if ( reply.equals( "maintenance.php" ) )
			{
				ex.getResponseHeaders().add( "Location", "/maintenance.php" );
				send( ex, 302, "text/plain", new byte[ 0 ] );
			}
			else
			{
				send( ex, 200, "text/xml; charset=UTF-8", ( ( String )reply ).getBytes( StandardCharsets.UTF_8 ) );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			send( ex, 500, "text/plain", new byte[ 0 ] );
		}
	}

	static void send( HttpExchange ex, int status, String type, byte[] data ) throws IOException
	{
		ex.getResponseHeaders().set( "Content-Type", type );
		ex.sendResponseHeaders( status, data.length == 0 ? -1 : data.length );
		OutputStream out = ex.getResponseBody();
		out.write( data );
		out.close();
	}

	static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[ 8192 ];
		for ( int n; ( n = in.read( buf ) ) > 0; )
		{
			b.write( buf, 0, n );
		}
		return b.toByteArray();
	}

	/**
	 * "k=v&k=v": split on '&', then on the first '='; empty pairs are skipped. A piece without '='
	 * was an '&' inside the previous value (some values are sent unescaped). Values are then
	 * form-decoded ('+' a space, %XX a byte); one that is no valid encoding stays as sent.
	 */
	static Map<String, String> params( String body )
	{
		Map<String, String> p = new LinkedHashMap<String, String>();
		String last = null;
		for ( String pair : body.split( "&", -1 ) )
		{
			int eq = pair.indexOf( '=' );
			if ( eq < 0 && last != null )
			{
				p.put( last, p.get( last ) + "&" + pair );
			}
			else if ( !pair.isEmpty() )
			{
				last = eq < 0 ? pair : pair.substring( 0, eq );
				p.put( last, eq < 0 ? "" : pair.substring( eq + 1 ) );
			}
		}
		p.replaceAll( ( k, v ) -> decode( v ) );
		return p;
	}

	static String decode( String v )
	{
		try
		{
			return URLDecoder.decode( v, "UTF-8" );
		}
		catch ( IllegalArgumentException | java.io.UnsupportedEncodingException e )
		{
			return v;
		}
	}

	Object answer( String name, Map<String, String> named, byte[] body, String type )
	{
		if ( maintenance )
		{
			return name.equals( "image_request" ) ? "maintenance.php" : new Xml().maintenance( true, maintenanceText ).done();
		}
		if ( name.isEmpty() || name.equals( "maintenance.php" ) )
		{
			return new Xml().maintenance( false, "" ).done();
		}
		Map<String, String> p = name.equals( "image_regist" ) ? new HashMap<String, String>()
				: params( new String( body, StandardCharsets.UTF_8 ) );
		String app_id = named.containsKey( "apps_id" ) ? named.get( "apps_id" ) : named.containsKey( "id" ) ? named.get( "id" ) : p.get( "apps_id" );
		if ( app_id != null && !app_id.equals( appId ) )
		{
			return error( "unknown app" );
		}
		if ( !WRITES.contains( name ) )
		{
			return read( name, p );
		}
		// A member's write repeated with no other write of theirs in between (a loader re-POSTing)
		// gets the same reply again instead of being done twice.
		Member writer = members.get( num( p.get( "users_id" ) ) );
		if ( writer == null )
		{
			return write( name, p, body, type );
		}
		String key = name + "|" + writer.id + "|" + Arrays.hashCode( body ) + "|" + body.length;
		Object[] last = lastWrites.get( key );
		if ( last != null && ( Integer )last[ 0 ] == writer.version )
		{
			return last[ 1 ];
		}
		String reply = write( name, p, body, type );
		lastWrites.put( key, new Object[] { ++writer.version, reply } );
		return reply;
	}

	// ------------------------------------------------------------------ replies that read

	Object read( String name, Map<String, String> p )
	{
		Member m = members.get( num( p.get( "users_id" ) ) );
		Xml x = new Xml();
		switch ( name )
		{
			case "basis_request":
				return x.group( "themes", themes ).group( "buttons", buttons ).done();
			case "apps_request":
				x.fields( app ).fields( stampCard ).maintenance( false, "" );
				List<Map<String, String>> tops = new ArrayList<Map<String, String>>();
				for ( Map<String, String> t : topImages )
				{
					if ( !t.getOrDefault( "image_id", "" ).isEmpty() )
					{
						tops.add( t );
					}
				}
				return x.group( "top_images", tops ).group( "shops", shops ).done();
			case "image_request":
				return images.get( num( p.get( "id" ) ) );
			case "menu_request":
				x.group( "categories", categories ).open( "menus" );
				for ( int i = 0; i < categories.size(); i++ )
				{
					for ( Map<String, String> item : menus.get( i ) )
					{
						Map<String, String> r = new LinkedHashMap<String, String>( item );
						r.put( "categories_id", categories.get( i ).get( "id" ) );
						x.record( r );
					}
				}
				return x.close( "menus" ).done();
			case "news_request":
			case "news_first_request":
				// all published news, newest first; the "first" request gives only those the member hasn't read
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				for ( Map<String, String> n : published() )
				{
					if ( name.equals( "news_request" ) || m == null || !m.newsRead.contains( num( n.get( "id" ) ) ) )
					{
						list.add( n );
					}
				}
				return x.records( list ).done();
			case "beacon_request":
				for ( Beacon b : beacons )
				{
					x.open( "resource" ).fields( b.fields ).open( "setting" ).fields( b.setting ).group( "list", b.schedules )
							.close( "setting" ).open( "ad" ).fields( b.ad ).close( "ad" ).close( "resource" );
				}
				return x.done();
			case "beacon_ad_request":
				return x.group( "ad", ads ).done();
		}
		if ( m == null )
		{
			return error( "unknown member" );
		}
		switch ( name )
		{
			case "user_request":
				x.field( "id", m.id ).field( "stamp_rank", m.rank ).field( "card_number", m.cardNumber ).field( "gender", m.gender )
						.field( "age", m.age ).field( "property_param1", m.attr1 ).field( "property_param2", m.attr2 )
						.field( "stamp_addnum", Math.min( m.seenStamps, m.stamps.size() ) ).open( "unread_news" );
				for ( Map<String, String> n : published() )
				{
					if ( !m.newsRead.contains( num( n.get( "id" ) ) ) )
					{
						x.open( "resource" ).field( "id", n.get( "id" ) ).close( "resource" );
					}
				}
				x.close( "unread_news" ).open( "unread_coupons" );
				for ( Map<String, String> c : activeCoupons( m ) )
				{
					if ( !m.couponRead.contains( num( c.get( "id" ) ) ) )
					{
						x.open( "resource" ).field( "id", c.get( "id" ) ).close( "resource" );
					}
				}
				x.close( "unread_coupons" ).open( "unread_timelines" );
				for ( Map<String, String> t : m.timelines )
				{
					if ( !"user".equals( t.get( "author" ) ) && !m.timelineRead.contains( num( t.get( "id" ) ) ) )
					{
						x.open( "resource" ).field( "id", t.get( "id" ) ).close( "resource" );
					}
				}
				return x.close( "unread_timelines" ).done();
			case "stamp_request":
				x.fields( stampCard );
				for ( Map<String, String> s : m.stamps )
				{
					x.record( s );
				}
				return x.done();
			case "reserve_request":
				return x.records( m.reserves ).done();
			case "timeline_request":
				return x.records( m.timelines ).done();
			case "coupon_request":
				x.group( "coupons", couponBases ).open( "users_coupons" );
				for ( Map<String, String> c : activeCoupons( m ) )
				{
					x.open( "resource" ).field( "id", c.get( "id" ) ).field( "coupons_id", c.get( "coupons_id" ) )
							.field( "start_date", c.get( "start_date" ) ).field( "end_date", c.get( "end_date" ) )
							.field( "scratch", c.get( "scratch" ) ).close( "resource" );
				}
				return x.close( "users_coupons" ).done();
			case "favorite_request":
				for ( Map.Entry<Integer, Integer> f : m.favorites.entrySet() )
				{
					x.open( "resource" ).field( "id", f.getValue() ).field( "shops_id", f.getKey() )
							.field( "shop_name", byId( shops, f.getKey() ).get( "shop_name" ) ).close( "resource" );
				}
				return x.done();
		}
		return null;
	}

	List<Map<String, String>> published()
	{
		String today = LocalDate.now().format( DATE );
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for ( Map<String, String> n : news )
		{
			if ( n.getOrDefault( "reserve_date", "" ).compareTo( today ) <= 0 )
			{
				l.add( n );
			}
		}
		l.sort( Comparator.comparing( ( Map<String, String> n ) -> n.get( "reserve_date" ) )
				.thenComparing( n -> num( n.get( "id" ) ) ).reversed() );
		return l;
	}

	// ------------------------------------------------------------------ replies that write

	String write( String name, Map<String, String> p, byte[] body, String type )
	{
		String now = LocalDateTime.now().format( DATE_TIME );
		switch ( name )
		{
			case "firstboot_regist_url":
			{
				Map<String, String> d = new LinkedHashMap<String, String>();
				d.put( "id", String.valueOf( devices.size() + 1 ) );
				d.put( "device_type", p.getOrDefault( "device_type", "" ) );
				d.put( "created", now );
				devices.add( d );
				return ok( d.get( "id" ) );
			}
			case "user_regist_url":
			case "user_check_request":
			{
				// a transfer code (the member number) takes over that member; the check alone confirms a member
				String code = p.getOrDefault( "transfer", "" ).trim();
				if ( code.isEmpty() && name.equals( "user_check_request" ) )
				{
					code = p.getOrDefault( "users_id", "" ).trim();
				}
				Member m;
				if ( !code.isEmpty() )
				{
					m = members.get( num( code ) );
					if ( m == null )
					{
						return error( "transfer code not found" );
					}
				}
				else if ( name.equals( "user_check_request" ) )
				{
					return error( "no member given" );
				}
				else
				{
					m = null;
					String device = p.getOrDefault( "device_id", "" );
					for ( Member o : members.values() )
					{
						if ( !device.isEmpty() && device.equals( o.device ) )
						{
							m = o;
						}
					}
					if ( m == null )
					{
						m = new Member( nextMember++ );
						members.put( m.id, m );
						addStamps( m, "install", installStamps, now );
						String err = attributes( m, p );
						if ( err != null )
						{
							members.remove( m.id );
							return error( err );
						}
						// a new member holds the normal and promotion coupons from the start
						for ( Map<String, String> b : couponBases )
						{
							if ( b.get( "type" ).equals( "normal" ) || b.get( "type" ).equals( "promotion" ) )
							{
								issue( m, b );
							}
						}
					}
				}
				if ( p.containsKey( "device_id" ) )
				{
					m.device = p.get( "device_id" );
				}
				String invite = p.getOrDefault( "invite", "" ).trim();
				String inviteError = invite.isEmpty() || invite.equals( "-" ) ? null : invite( m, invite, now );
				return new Xml().field( "result", "ok" ).field( "id", m.id ).field( "users_id", m.id )
						.field( "invite", invite.isEmpty() || invite.equals( "-" ) ? "" : inviteError == null ? "1" : "0" ).done();
			}
			case "image_regist":
			{
				byte[] img = upload( body, type );
				if ( img == null )
				{
					return error( "no image" );
				}
				images.put( nextImage, img );
				return ok( String.valueOf( nextImage++ ) );
			}
		}
		Member m = members.get( num( p.get( "users_id" ) ) );
		if ( name.equals( "push_notice_url" ) && m == null && !p.containsKey( "users_id" ) )
		{
			return ok( null );
		}
		if ( m == null )
		{
			return error( "unknown member" );
		}
		String id = p.getOrDefault( "id", "" ).trim();
		switch ( name )
		{
			case "user_update_request":
			{
				String err = attributes( m, p );
				if ( err != null )
				{
					return error( err );
				}
				if ( p.containsKey( "stamp_addnum" ) )
				{
					m.seenStamps = Math.max( 0, Math.min( num( p.get( "stamp_addnum" ) ), m.stamps.size() ) );
				}
				if ( p.containsKey( "read_coupon" ) )
				{
					m.couponRead.add( num( p.get( "read_coupon" ) ) );
				}
				if ( p.containsKey( "read_timeline" ) )
				{
					for ( Map<String, String> t : m.timelines )
					{
						if ( p.get( "read_timeline" ).equals( "all" ) || p.get( "read_timeline" ).equals( t.get( "id" ) ) )
						{
							m.timelineRead.add( num( t.get( "id" ) ) );
						}
					}
				}
				return ok( String.valueOf( m.id ) );
			}
			case "user_invite_request":
			{
				String err = invite( m, p.getOrDefault( "invite", "" ).trim(), now );
				return err == null ? ok( String.valueOf( m.id ) ) : error( err );
			}
			case "push_notice_url":
				if ( p.containsKey( "registration_id" ) )
				{
					m.pushToken = p.get( "registration_id" );
				}
				if ( p.containsKey( "push_messages_id" ) )
				{
					m.pushOpened.add( p.get( "push_messages_id" ) );
				}
				return ok( null );
			case "stamp_add_request":
			{
				String author = p.getOrDefault( "author", "shop" );
				int n = p.containsKey( "num" ) ? num( p.get( "num" ) ) : 1;
				if ( n < 1 || n > 100 || author.isEmpty() )
				{
					return error( "bad stamp" );
				}
				if ( author.startsWith( "beacon." ) )
				{
					Beacon b = beacon( author.substring( 7 ), null );
					if ( b == null )
					{
						return error( "unknown beacon" );
					}
					n = beaconStampsDue( m, b, now );
				}
				addStamps( m, author, n, now );
				return stampReply( m, n ).done();
			}
			case "stamp_use_request":
			{
				int size = sheetSize( m.rank );
				if ( m.stamps.size() < size )
				{
					return new Xml().field( "error", "card not full" ).field( "rankup", "0" ).field( "stamp_rank", m.rank ).field( "rankup_count", "0" ).done();
				}
				m.stamps.subList( 0, size ).clear();
				m.seenStamps = Math.max( 0, m.seenStamps - size );
				m.completedCards++;
				int r = RANKS.indexOf( m.rank );
				if ( "1".equals( app.get( "rankup_stamp_on" ) ) && r < RANKS.size() - 1 )
				{
					m.rank = RANKS.get( r + 1 );
				}
				for ( Map<String, String> b : couponBases )
				{
					if ( b.get( "type" ).equals( "stamp" ) )
					{
						issue( m, b );
						break;
					}
				}
				return new Xml().field( "result", "ok" ).field( "rankup", "1" ).field( "stamp_rank", m.rank )
						.field( "rankup_count", m.stamps.size() / sheetSize( m.rank ) ).done();
			}
			case "reserve_add_request":
			{
				Map<String, String> r = id.isEmpty() || id.equals( "-1" ) ? null : byId( m.reserves, num( id ) );
				if ( r == null && !( id.isEmpty() || id.equals( "-1" ) ) || r != null && !r.get( "author" ).equals( p.getOrDefault( "author", "user" ) ) )
				{
					return error( "unknown reservation" );
				}
				String content = p.getOrDefault( "content", "" );
				String start = time( p.get( "reserve_time_start" ) );
				if ( r != null && content.trim().isEmpty() && start.isEmpty() )
				{
					r.put( "content", " " );
					r.put( "modified", now );
					return ok( r.get( "id" ) );
				}
				String date = day( p );
				if ( content.trim().isEmpty() || date == null || start.isEmpty() )
				{
					return error( "content, date and start time are needed" );
				}
				if ( r == null )
				{
					r = new LinkedHashMap<String, String>();
					r.put( "id", String.valueOf( nextRow++ ) );
					m.reserves.add( r );
				}
				r.put( "author", p.getOrDefault( "author", "user" ) );
				r.put( "content", content );
				r.put( "reserve_date", date );
				r.put( "reserve_time_start", start );
				r.put( "reserve_time_end", time( p.get( "reserve_time_end" ) ) );
				r.put( "modified", now );
				return ok( r.get( "id" ) );
			}
			case "timeline_add_request":
			{
				Map<String, String> t = id.isEmpty() || id.equals( "-1" ) ? null : byId( m.timelines, num( id ) );
				if ( t == null && !( id.isEmpty() || id.equals( "-1" ) ) || t != null && !t.get( "author" ).equals( p.getOrDefault( "author", "user" ) ) )
				{
					return error( "unknown timeline entry" );
				}
				String content = p.getOrDefault( "content", "" );
				String date = day( p );
				boolean remove = "-1".equals( p.get( "image1_id" ) );
				if ( remove ? t == null : content.trim().isEmpty() || date == null )
				{
					return error( remove ? "unknown timeline entry" : "content and date are needed" );
				}
				for ( int i = 1; i <= 4 && !remove; i++ )
				{
					int img = num( p.getOrDefault( "image" + i + "_id", "0" ) );
					if ( img != 0 && !images.containsKey( img ) )
					{
						return error( "unknown image " + img );
					}
				}
				if ( t == null )
				{
					t = new LinkedHashMap<String, String>();
					t.put( "id", String.valueOf( nextRow++ ) );
					t.put( "author", p.getOrDefault( "author", "user" ) );
					m.timelines.add( t );
				}
				t.put( "content", remove ? " " : content );
				if ( date != null )
				{
					t.put( "reserve_date", date );
				}
				for ( int i = 1; i <= 4; i++ )
				{
					t.put( "image" + i + "_id", String.valueOf( remove && i > 1 ? 0 : num( p.getOrDefault( "image" + i + "_id", "0" ) ) ) );
				}
				t.put( "modified", now );
				return ok( t.get( "id" ) );
			}
			case "news_read_request":
			{
				int n = num( p.containsKey( "news_id" ) ? p.get( "news_id" ) : id );
				if ( byId( published(), n ) == null )
				{
					return error( "unknown news" );
				}
				m.newsRead.add( n );
				return ok( String.valueOf( n ) );
			}
			case "coupon_add_request":
			{
				Map<String, String> b = byId( couponBases, num( p.get( "coupons_id" ) ) );
				if ( b == null )
				{
					return error( "unknown coupon" );
				}
				List<Map<String, String>> had = issued( m, b );
				String t = b.get( "type" );
				String year = now.substring( 0, 4 );
				for ( Map<String, String> c : had )
				{
					if ( !t.equals( "birthday" ) && c.get( "used" ).isEmpty() || t.equals( "birthday" ) && c.get( "start_date" ).startsWith( year ) )
					{
						return ok( c.get( "id" ) );
					}
				}
				if ( t.equals( "stamp" ) || !had.isEmpty() && !t.equals( "birthday" ) )
				{
					return error( t.equals( "stamp" ) ? "no completed card" : "already issued" );
				}
				return ok( issue( m, b ).get( "id" ) );
			}
			case "coupon_use_request":
			case "coupon_scratch_request":
			{
				Map<String, String> c = byId( m.coupons, num( p.containsKey( "coupon_id" ) ? p.get( "coupon_id" ) : id ) );
				if ( c == null )
				{
					return error( "unknown coupon" );
				}
				Map<String, String> b = byId( couponBases, num( c.get( "coupons_id" ) ) );
				if ( name.equals( "coupon_scratch_request" ) )
				{
					if ( !b.get( "type" ).equals( "promotion" ) )
					{
						return error( "not a scratch coupon" );
					}
					c.put( "scratch", "1" );
					return ok( c.get( "id" ) );
				}
				if ( !c.get( "used" ).isEmpty() )
				{
					return ok( c.get( "id" ) );
				}
				String state = period( c );
				if ( state != null )
				{
					return error( state );
				}
				if ( b.get( "type" ).equals( "promotion" ) && !c.get( "scratch" ).equals( "1" ) )
				{
					return error( "not scratched yet" );
				}
				c.put( "used", now );
				return ok( c.get( "id" ) );
			}
			case "favorite_regist_request":
			case "favorite_delete_request":
			{
				int shop = num( p.get( "shops_id" ) );
				if ( byId( shops, shop ) == null )
				{
					return error( "unknown shop" );
				}
				if ( name.equals( "favorite_delete_request" ) )
				{
					Integer f = m.favorites.remove( shop );
					return ok( f == null ? null : String.valueOf( f ) );
				}
				if ( !m.favorites.containsKey( shop ) )
				{
					m.favorites.put( shop, nextRow++ );
				}
				return ok( String.valueOf( m.favorites.get( shop ) ) );
			}
			case "beacon_notice_request":
			{
				Beacon b = beacon( p.get( "beacon_id" ), p.get( "uuid" ) );
				if ( b == null )
				{
					return error( "unknown beacon" );
				}
				int n = "stamp".equals( b.setting.get( "function" ) ) ? beaconStampsDue( m, b, now ) : 0;
				addStamps( m, "beacon." + b.fields.get( "id" ), n, now );
				Map<String, String> notice = new LinkedHashMap<String, String>();
				notice.put( "beacons_id", b.fields.get( "id" ) );
				notice.put( "created", now );
				notice.put( "stamps", String.valueOf( n ) );
				m.notices.add( notice );
				return stampReply( m, n ).done();
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ rules

	/** Stores the attributes present in p; null, or what is wrong with them. */
	String attributes( Member m, Map<String, String> p )
	{
		String card = p.get( "card_number" );
		if ( card != null && !card.matches( "[0-9]{0,10}" ) )
		{
			return "card_number must be up to 10 digits";
		}
		for ( int i = 1; i <= 2; i++ )
		{
			String v = p.get( "property_param" + i );
			String values = "," + app.getOrDefault( "users_property_param" + i + "_values", "" ) + ",";
			if ( v != null && !v.isEmpty() && !values.contains( "," + v + "," ) )
			{
				return "property_param" + i + " is not one of " + values;
			}
		}
		m.cardNumber = p.getOrDefault( "card_number", m.cardNumber );
		m.gender = p.getOrDefault( "gender", m.gender );
		m.age = p.getOrDefault( "age", m.age );
		m.attr1 = p.getOrDefault( "property_param1", m.attr1 );
		m.attr2 = p.getOrDefault( "property_param2", m.attr2 );
		return null;
	}

	/** Records that m was invited by the member numbered code; both get the introduce stamps. */
	String invite( Member m, String code, String now )
	{
		Member by = members.get( num( code ) );
		if ( code.isEmpty() || code.equals( "-" ) || by == null )
		{
			return "invite number not found";
		}
		if ( by == m || by.invitedBy == m.id )
		{
			return by == m ? "own number" : "invited by this member";
		}
		if ( m.invitedBy != 0 )
		{
			return m.invitedBy == by.id ? null : "already invited";
		}
		m.invitedBy = by.id;
		by.invited.add( m.id );
		addStamps( m, "introduce", introduceStamps, now );
		addStamps( by, "introduce", introduceStamps, now );
		return null;
	}

	void addStamps( Member m, String author, int n, String now )
	{
		for ( int i = 0; i < n; i++ )
		{
			Map<String, String> s = new LinkedHashMap<String, String>();
			s.put( "author", author );
			s.put( "created", now );
			m.stamps.add( s );
		}
	}

	Xml stampReply( Member m, int given )
	{
		return new Xml().field( "result", "ok" ).field( "id", m.id ).field( "stamp_add", given ).field( "stamp_count", m.stamps.size() )
				.field( "stamp_max", sheetSize( m.rank ) );
	}

	/** The beacon's stamps (the app's ibeacon_stamps), once a day per beacon; 0 if already given today. */
	int beaconStampsDue( Member m, Beacon b, String now )
	{
		String author = "beacon." + b.fields.get( "id" );
		for ( Map<String, String> s : m.stamps )
		{
			if ( s.get( "author" ).equals( author ) && s.get( "created" ).startsWith( now.substring( 0, 10 ) ) )
			{
				return 0;
			}
		}
		for ( Map<String, String> n : m.notices )
		{
			if ( n.get( "beacons_id" ).equals( b.fields.get( "id" ) ) && !n.get( "stamps" ).equals( "0" )
					&& n.get( "created" ).startsWith( now.substring( 0, 10 ) ) )
			{
				return 0;
			}
		}
		return num( app.getOrDefault( "ibeacon_stamps", "0" ) );
	}

	Beacon beacon( String id, String uuid )
	{
		for ( Beacon b : beacons )
		{
			if ( id != null ? b.fields.get( "id" ).equals( id.trim() ) : b.fields.get( "uuid" ).equalsIgnoreCase( String.valueOf( uuid ).trim() ) )
			{
				return b;
			}
		}
		return null;
	}

	/** Cells on the card of this rank: "3×2" -> 6; a rank without its own sheet uses the regular one. */
	int sheetSize( String rank )
	{
		String sheet = stampCard.get( rank.equals( "regular" ) ? "stamp" : "stamp_" + rank + "_seet" );
		if ( sheet == null || sheet.isEmpty() )
		{
			sheet = stampCard.getOrDefault( "stamp", "" );
		}
		String[] sides = sheet.split( "\u00d7" );
		return sides.length == 2 ? num( sides[ 0 ] ) * num( sides[ 1 ] ) : 25;
	}

	List<Map<String, String>> issued( Member m, Map<String, String> base )
	{
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for ( Map<String, String> c : m.coupons )
		{
			if ( c.get( "coupons_id" ).equals( base.get( "id" ) ) )
			{
				l.add( c );
			}
		}
		return l;
	}

	/** A new coupon from base: its own period for birthday/stamp coupons (end == start: no end), else the base's. */
	Map<String, String> issue( Member m, Map<String, String> base )
	{
		Map<String, String> c = new LinkedHashMap<String, String>();
		c.put( "id", String.valueOf( nextRow++ ) );
		c.put( "coupons_id", base.get( "id" ) );
		String t = base.get( "type" );
		if ( t.equals( "birthday" ) || t.equals( "stamp" ) )
		{
			LocalDateTime start = LocalDate.now().atStartOfDay();
			int days = num( base.getOrDefault( "valid_days", "0" ) );
			c.put( "start_date", start.format( DATE_TIME ) );
			c.put( "end_date", ( days > 0 ? start.plusDays( days ).minusSeconds( 1 ) : start ).format( DATE_TIME ) );
		}
		else
		{
			c.put( "start_date", base.getOrDefault( "start_date", "" ) );
			c.put( "end_date", base.getOrDefault( "end_date", "" ) );
		}
		c.put( "scratch", "0" );
		c.put( "used", "" );
		m.coupons.add( c );
		return c;
	}

	/** null if the coupon can be used now, else why not. */
	String period( Map<String, String> c )
	{
		String now = LocalDateTime.now().format( DATE_TIME );
		String start = c.get( "start_date" ), end = c.get( "end_date" );
		if ( !start.isEmpty() && now.compareTo( start ) < 0 )
		{
			return "not started";
		}
		return !end.isEmpty() && !end.equals( start ) && now.compareTo( end ) > 0 ? "expired" : null;
	}

	/** Coupons not used and not expired (not yet started ones stay listed). */
	List<Map<String, String>> activeCoupons( Member m )
	{
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for ( Map<String, String> c : m.coupons )
		{
			String state = period( c );
			if ( c.get( "used" ).isEmpty() && ( state == null || state.equals( "not started" ) ) )
			{
				l.add( c );
			}
		}
		return l;
	}

	/** yyyy-MM-dd from reserve_date (yyyy/M/d or yyyy-MM-dd) or year, month and date; null if none or bad. */
	static String day( Map<String, String> p )
	{
		String d = p.containsKey( "reserve_date" ) ? p.get( "reserve_date" ).trim().replace( '/', '-' )
				: p.get( "year" ) + "-" + p.get( "month" ) + "-" + p.get( "date" );
		String[] ymd = d.split( "-" );
		try
		{
			return LocalDate.of( Integer.parseInt( ymd[ 0 ].trim() ), Integer.parseInt( ymd[ 1 ].trim() ), Integer.parseInt( ymd[ 2 ].trim() ) ).format( DATE );
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/** HH:mm:ss from H:mm or HH:mm:ss; "" if none or bad. */
	static String time( String t )
	{
		try
		{
			String[] hm = t.trim().split( ":" );
			return LocalTime.of( Integer.parseInt( hm[ 0 ] ), Integer.parseInt( hm[ 1 ] ), hm.length > 2 ? Integer.parseInt( hm[ 2 ] ) : 0 ).format( TIME );
		}
		catch ( Exception e )
		{
			return "";
		}
	}

	static int num( String s )
	{
		try
		{
			return Integer.parseInt( s.trim() );
		}
		catch ( Exception e )
		{
			return 0;
		}
	}

	static Map<String, String> byId( List<Map<String, String>> rows, int id )
	{
		for ( Map<String, String> r : rows )
		{
			if ( num( r.get( "id" ) ) == id )
			{
				return r;
			}
		}
		return null;
	}

	static String ok( String id )
	{
		Xml x = new Xml().field( "result", "ok" );
		return ( id == null ? x : x.field( "id", id ) ).done();
	}

	static String error( String text )
	{
		return new Xml().field( "error", text ).done();
	}

	// ------------------------------------------------------------------ images

	/** The uploaded image: the file part of a multipart/form-data body, or the body itself. */
	static byte[] upload( byte[] body, String type )
	{
		if ( type != null && type.startsWith( "multipart/" ) && type.contains( "boundary=" ) )
		{
			String boundary = type.substring( type.indexOf( "boundary=" ) + 9 ).replace( "\"", "" ).split( ";" )[ 0 ].trim();
			byte[] mark = ( "--" + boundary ).getBytes( StandardCharsets.ISO_8859_1 );
			int at = indexOf( body, mark, 0 );
			while ( at >= 0 )
			{
				int head = at + mark.length + 2;
				int next = indexOf( body, mark, head );
				int split = indexOf( body, "\r\n\r\n".getBytes( StandardCharsets.ISO_8859_1 ), head );
				if ( next < 0 || split < 0 || split > next )
				{
					break;
				}
				byte[] part = Arrays.copyOfRange( body, split + 4, Math.max( split + 4, next - 2 ) );
				if ( isImage( part ) )
				{
					return part;
				}
				at = next;
			}
			return null;
		}
		return isImage( body ) ? body : null;
	}

	static int indexOf( byte[] data, byte[] what, int from )
	{
		outer:
		for ( int i = Math.max( 0, from ); i <= data.length - what.length; i++ )
		{
			for ( int j = 0; j < what.length; j++ )
			{
				if ( data[ i + j ] != what[ j ] )
				{
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** PNG, JPEG, GIF, BMP or WebP by their first bytes. */
	static boolean isImage( byte[] d )
	{
		String head = new String( d, 0, Math.min( d.length, 12 ), StandardCharsets.ISO_8859_1 );
		return d.length > 8 && ( head.startsWith( "\u0089PNG" ) || head.startsWith( "\u00ff\u00d8" ) || head.startsWith( "GIF8" )
				|| head.startsWith( "BM" ) || head.startsWith( "RIFF" ) && head.endsWith( "WEBP" ) );
	}

	/** A w×h PNG of one colour (0xRRGGBB). */
	static byte[] png( int w, int h, int rgb )
	{
		try
		{
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream( pixels );
			byte[] row = new byte[ 1 + w * 3 ];
			for ( int x = 0; x < w; x++ )
			{
				row[ 1 + x * 3 ] = ( byte )( rgb >> 16 );
				row[ 2 + x * 3 ] = ( byte )( rgb >> 8 );
				row[ 3 + x * 3 ] = ( byte )rgb;
			}
			for ( int y = 0; y < h; y++ )
			{
				z.write( row );
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream( out );
			o.write( new byte[] { ( byte )0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' } );
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			new DataOutputStream( ihdr ).writeInt( w );
			new DataOutputStream( ihdr ).writeInt( h );
			ihdr.write( new byte[] { 8, 2, 0, 0, 0 } );
			chunk( o, "IHDR", ihdr.toByteArray() );
			chunk( o, "IDAT", pixels.toByteArray() );
			chunk( o, "IEND", new byte[ 0 ] );
			return out.toByteArray();
		}
		catch ( IOException e )
		{
			throw new IllegalStateException( e );
		}
	}

	static void chunk( DataOutputStream o, String type, byte[] data ) throws IOException
	{
		byte[] t = type.getBytes( StandardCharsets.ISO_8859_1 );
		CRC32 crc = new CRC32();
		crc.update( t );
		crc.update( data );
		o.writeInt( data.length );
		o.write( t );
		o.write( data );
		o.writeInt( ( int )crc.getValue() );
	}

	// ------------------------------------------------------------------ XML

	/** Builds <root>…</root> with no whitespace between elements (the app's parser passes it on as values). */
	static class Xml
	{
		final StringBuilder b = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" );

		Xml field( String name, Object value )
		{
			String v = String.valueOf( value == null ? "" : value );
			b.append( '<' ).append( name ).append( '>' );
			for ( char c : v.toCharArray() )
			{
				b.append( c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf( c ) );
			}
			b.append( "</" ).append( name ).append( '>' );
			return this;
		}

		Xml fields( Map<String, String> m )
		{
			for ( Map.Entry<String, String> e : m.entrySet() )
			{
				field( e.getKey(), e.getValue() );
			}
			return this;
		}

		Xml open( String name )
		{
			b.append( '<' ).append( name ).append( '>' );
			return this;
		}

		Xml close( String name )
		{
			b.append( "</" ).append( name ).append( '>' );
			return this;
		}

		Xml record( Map<String, String> m )
		{
			return open( "resource" ).fields( m ).close( "resource" );
		}

		Xml records( List<Map<String, String>> l )
		{
			for ( Map<String, String> m : l )
			{
				record( m );
			}
			return this;
		}

		Xml group( String name, List<Map<String, String>> l )
		{
			return open( name ).records( l ).close( name );
		}

		Xml maintenance( boolean on, String text )
		{
			return field( "maintenance_flg", on ? "1" : "0" ).field( "maintenance_text", text );
		}

		String done()
		{
			return b.append( "</root>" ).toString();
		}
	}
}
