/*
 * Stand-in for a web browser with the Java plug-in, which no longer exists. It hosts fisLight in a
 * window and is the page's window that JSObject.getWindow hands the applet; it makes the one call
 * that the page's script would make on document.fisLight, and of each script that the applet hands
 * back through eval it does only the part that reaches the applet or closes the window. It runs no
 * JavaScript.
 *
 * java --limit-modules java.se Browser PAGE-URL [NAME=VALUE ...]
 *		[show URL TARGET | show2 URL TARGET NOJUMP SW POPUP | show3 URL TARGET NOJUMP SW POPUP]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

public final class Browser extends JSObject implements AppletStub, AppletContext
{
	private static final Pattern Body = Pattern.compile( "<body[^>]*>(.*?)</body",
								Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

	private URL page;
	private Hashtable params = new Hashtable();
	private fisLight applet;
	private boolean left;

	public static void main( String[] args ) throws Exception
	{
		if( args.length == 0 ) {
			System.err.println( "usage: Browser PAGE-URL [NAME=VALUE ...] [show URL TARGET | " +
				"show2 URL TARGET NOJUMP SW POPUP | show3 URL TARGET NOJUMP SW POPUP]" );
			return;
		}
		final Browser browser = new Browser();
		browser.page = new URL( args[0] );
		int i;
		for( i=1; i<args.length && args[i].indexOf( '=' ) != -1; i++ ) {
			int eq = args[i].indexOf( '=' );
			browser.params.put( args[i].substring(0,eq).toLowerCase(),
								args[i].substring(eq+1) );
		}

		fisLight applet = new fisLight();
		browser.applet = applet;
		System.out.println( applet.getAppletInfo() );
		Frame frame = new Frame( args[0] );
		applet.setPreferredSize( new Dimension( browser.size( "width", 100 ),
												browser.size( "height", 20 ) ) );
		frame.add( applet );
		frame.pack();
		frame.setVisible( true );
		applet.setStub( browser );
		applet.init();
		applet.start();

		String call = i<args.length ? args[i] : "";
		if( call.equals( "show" ) )
			applet.show( args[i+1], args[i+2] );
		else if( call.equals( "show2" ) )
			applet.show2( args[i+1], args[i+2], Boolean.parseBoolean( args[i+3] ),
						args[i+4], Boolean.parseBoolean( args[i+5] ) );
		else if( call.equals( "show3" ) )
			applet.show3( args[i+1], args[i+2], Boolean.parseBoolean( args[i+3] ),
						args[i+4], Boolean.parseBoolean( args[i+5] ) );

		// The page is left when the applet closes the window or standard input ends.
		final InputStream in = System.in;
		Thread reader = new Thread() {
			public void run()
			{
				try {
					while( in.read() != -1 )
						;
				}
				catch( IOException ex ) {}
				browser.leave();
			}
		};
		reader.setDaemon( true );
		reader.start();
		synchronized( browser ) {
			while( !browser.left )
				browser.wait();
		}
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	private int size( String name, int otherwise )
	{
		String value = getParameter( name );
		return value == null ? otherwise : Integer.parseInt( value );
	}

	private synchronized void leave()
	{
		left = true;
		notifyAll();
	}

	// The window, as the applet sees it through JSObject.

	public Object getMember( String name )
	{
		if( name.equals( "navigator" ) )
			return new JSObject() {
				public Object getMember( String name )
				{
					if( name.equals( "appName" ) )
						return System.getProperty( "navigator.appName",
												"Microsoft Internet Explorer" );
					if( name.equals( "appVersion" ) )
						return System.getProperty( "navigator.appVersion",
												"4.0 (compatible; MSIE 6.0)" );
					return null;
				}

				public Object eval( String s )
				{
					return null;
				}
			};
		if( name.equals( "window" ) )
			return this;
		if( name.equals( "name" ) )
			return System.getProperty( "window.name", "" );
		return null;
	}

	public Object eval( String script )
	{
		System.out.println( "eval: " + script );
		String call = "document.fisLight.highlight(html,";
		int at = script.indexOf( call );
		if( at != -1 ) {
			at += call.length();
			boolean navigate = Boolean.parseBoolean(
									script.substring( at, script.indexOf( ',', at ) ) );
			String url = openedUrl( script );
			try {
				String html = load( url );
				Matcher body = Body.matcher( html );
				if( body.find() )
					html = body.group( 1 );
				System.out.println( applet.highlight( html, navigate, false ) );
				if( script.indexOf( "location.hash" ) != -1 ) {
					String name = applet.highlightFirstAnchor();
					if( name.length() > 0 )
						System.out.println( "location.hash = " + name );
				}
			}
			catch( IOException ex ) {
				System.out.println( "cannot load " + url + ": " + ex );
			}
		}
		if( script.indexOf( "window.close()" ) != -1 )
			leave();
		return null;
	}

	// The quoted URL after window.open( or location = , with fisLight.jsQuote's escapes undone.
	private static String openedUrl( String script )
	{
		int at = script.indexOf( "window.open('" );
		if( at != -1 )
			at += "window.open('".length();
		else
			at = script.indexOf( "location = '" ) + "location = '".length();
		StringBuffer sb = new StringBuffer();
		for( ; script.charAt( at ) != '\''; at++ ) {
			char ac = script.charAt( at );
			if( ac == '\\' ) {
				ac = script.charAt( ++at );
				if( ac == 'n' )
					ac = '\n';
				else if( ac == 'r' )
					ac = '\r';
			}
			sb.append( ac );
		}
		return sb.toString();
	}

	private String load( String url ) throws IOException
	{
		InputStream in = new URL( page, url ).openStream();
		try {
			return new String( in.readAllBytes(), "UTF-8" );
		}
		finally {
			in.close();
		}
	}

	// AppletStub

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return page;
	}

	public URL getCodeBase()
	{
		return page;
	}

	public String getParameter( String name )
	{
		return (String)params.get( name.toLowerCase() );
	}

	public AppletContext getAppletContext()
	{
		return this;
	}

	public void appletResize( int width, int height ) {}

	// AppletContext

	public void showDocument( URL url, String target )
	{
		System.out.println( "showDocument " + url + " " + target );
	}

	public void showStatus( String status )
	{
		System.out.println( "status: " + status );
	}

	public void showDocument( URL url ) {}

	public AudioClip getAudioClip( URL url ) { return null; }

	public Image getImage( URL url ) { return null; }

	public Applet getApplet( String name ) { return null; }

	public Enumeration getApplets() { return null; }

	public void setStream( String key, InputStream stream ) {}

	public InputStream getStream( String key ) { return null; }

	public Iterator getStreamKeys() { return null; }
}
