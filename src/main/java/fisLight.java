/*
 * Opens a page in the browser and, where it can, highlights search words in it by evaluating
 * JavaScript in the applet's own window. Requests come from page script through show, show2 or
 * show3, or from the applet's own page query when the useURL parameter is set. show2 hands its
 * arguments to a second thread that waits for init to finish. DisplayPageInBrowser resolves the
 * URL and then either calls showDocument or, through DisplayHighlightedPage, evaluates a script
 * that loads the page, polls every 1500 ms and rewrites its HTML through the public highlight and
 * highlightFirstAnchor methods. An optional die parameter starts a thread that closes the window
 * after that many seconds, and stop ends both threads.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.net.URL;
import java.util.Vector;

import netscape.javascript.JSObject;

public final class fisLight extends Applet implements Runnable
{
	static final String AppName = "fisLight";
	static final String Version = "6.3";
	static final String VersionDate = "10 June 2013"; 
	private static final char copyrightchar = 169;
	static final String copyright = "Copyright " + copyrightchar +
								" 1998-2013 Example Software Ltd";

	/**
	 * Seconds the die thread waits before closing the window, taken from the die parameter.
	 */
	private int dietime;
	private boolean died;
	private Thread DieThread;
	/**
	 * Set at the end of init; the delay thread polls it before calling show3.
	 */
	private boolean inited;

	/**
	 * Search items read by highlight(), which the injected script calls after the page loads; null
	 * until a highlighted display is attempted.
	 */
	private Vector fisLightSearchWords;
	private boolean usingPopup;
	/**
	 * Set once a sent script takes over closing the window, so show3 does not close the popup
	 * before the script's polling timer fires.
	 */
	private boolean ClosedThisWindow;

	private Thread delayThread;
	/**
	 * Arguments handed from show2 to the delay thread.
	 */
	private String delayedUrl, delayedTarget;
	private boolean delayedNoJump;
	private String delayedStrSearchWords;
	private boolean delayedUsingPopup;

	private boolean DoHighlight = true;
	private boolean HighlightIENavigate = true;
	/**
	 * Chosen in init: IE 4 or later uses the IE script and Netscape 5 or later the Navigator
	 * script; with neither set, pages are displayed without highlighting.
	 */
	private boolean HighlightUsingIE4plus;
	/**
	 * This applet's browser window; null when script access failed or the browser is Netscape 4 or
	 * older, and every eval here is skipped while it is null.
	 */
	private JSObject hiliteOurWindow;
	private String hiliteOurWindowFrameName;
	private Highlight2 hiliteTool;
	private boolean BrowserIsNavigator6plusHighlight;

	/**
	 * An error handler that returns true suppresses the browser's default script error reporting.
	 */
	private String fisLightError =
	"function fislighterror(m,u,l) { " +
	"\treturn true; " +
	"}; " +
	"window.onerror = fislighterror; ";

	/**
	 * DisplayHighlightedPage joins these pieces and puts the navigate flag between Cmd1 and Cmd2.
	 * fislightiehi waits until the loaded document is complete and has a non-empty body, then
	 * replaces the body with the applet's highlight output.
	 */
	private String IEHiliteCmd1 =
	fisLightError +
	"function fislightiehi() " +
	"{ " +
	"\tif( w.document.readyState!='complete') " +
	"\t\treturn; " +
	"\tvar html = w.document.body.innerHTML; " +
	"\tif( html==null || html=='' || html=='\\r\\n<P>&nbsp;</P>' || html=='<P>&nbsp;</P>') " +
	"\t\treturn; " +
	"\tw.document.body.innerHTML = document.fisLight.highlight(html," ;

	private String IEHiliteCmd2 = // boolean
	",false); " +
	"\tw.focus(); " +
	"\tvar firstanchor = document.fisLight.highlightFirstAnchor(); ";

	/**
	 * Jumps to the first highlighted anchor; appended only when nojump is false.
	 */
	private String IEHiliteCmd2a =
	"\tif( firstanchor!='') " +
	"\t\tw.location.hash = firstanchor; ";

	/**
	 * Stops the polling timer after one successful rewrite.
	 */
	private String IEHiliteCmd2b =
	"\tself.clearInterval(tid); ";

	private String IEHiliteCmd3 =
	"\twindow.close(); ";

	private String IEHiliteCmd4 =
	"}; ";

	/**
	 * Popup form: loads the page into the opener and highlights it there.
	 */
	private String IEHiliteCmd5a =
	"window.opener.location = '";

	private String IEHiliteCmd6a =
	"'; var w = window.opener; ";

	/**
	 * Non-popup form: opens the page in the named target window.
	 */
	private String IEHiliteCmd5b =
	"var w = window.open('";

	private String IEHiliteCmd6b =
	"','";

	private String IEHiliteCmd7b =
	"'); ";

	/**
	 * Starts polling every 1500 ms; tid and w are globals read by fislightiehi.
	 */
	private String IEHiliteCmd8 =
	"var tid = self.setInterval('fislightiehi()',1500); ";


	// Command 1.
	private String N6HiliteCmd1 =
	"function fislightn6err(m,u,l) { " +
	"\talert(m+' '+u+' '+l); " +
	"\treturn true; " +
	"}; " +
	"function fislightn6hi() { " +
	"\tif( w.document.title=='') " +
	"\t\treturn; " +
	"\tvar html = w.document.lastChild.innerHTML; " +
	"\tw.document.lastChild.innerHTML = document.fisLight.highlight(html," ;

	// Command 2.
	private String N6HiliteCmd2 = // boolean
	",false); ";

	/**
	 * Navigator form: waits for a non-empty title and rewrites the root element's innerHTML. The
	 * anchor jump is appended only when nojump is false.
	 */
	private String N6HiliteCmd2a =
	"\tvar firstanchor = document.fisLight.highlightFirstAnchor(); " +
	"\tif( firstanchor!='') " +
	"\t\tw.location.hash = firstanchor; ";

	/**
	 * Unlike the IE form, this always loads the page into the opener and closes this window after
	 * highlighting.
	 */
	private String N6HiliteCmd2b =
	"\tself.clearInterval(tid); " +
	"\twindow.close(); " +
	"}; " +
	"window.onerror = fislightn6err; " +
	"var w = window.opener; " +
	"window.opener.location = '";

	// Command 3.
	private String N6HiliteCmd3 =
	"'; " +
	"var tid = self.setInterval('fislightn6hi()',1500); ";

	private String SelfImmolate = "window.close();";


	/**
	 * Each thread exits when interrupted or checks died, so after stop neither one closes the
	 * window or calls show3.
	 */
	public void stop()
	{
		died = true;
		Thread t = DieThread;
		if( t != null )
			t.interrupt();
		t = delayThread;
		if( t != null )
			t.interrupt();
	}

	public void paint( Graphics g )
	{
		// A width under 5 pixels is painted white; anything wider is painted red.
		Dimension size = size();

		g.setColor( size.width<5 ? Color.white : Color.red );
		g.fillRect( 0, 0, size.width, size.height );
	}

	/**
	 * Turns '%' plus two hex digits into one char and '$' plus four hex digits into one 16-bit
	 * char, and copies every other char unchanged; "a%41$263A" becomes 'a', 'A' and the char
	 * 0x263A.
	 */
	private String ExtractFromSafeURLQuery( String s )
	{
		StringBuffer sb = new StringBuffer();
		if( sb == null )
			return s;

		int slen = s.length();
		for( int i=0; i<slen; i++ ) {
			char ac = s.charAt( i );
			if( ac == '%' ) {
				char a = s.charAt( ++i );
				char b = s.charAt( ++i );
				ac = (char)((fromHexChar(a)<<4)+fromHexChar(b)); 
			}
			else if( ac == '$' ) {
				char a = s.charAt( ++i );
				char b = s.charAt( ++i );
				char c = s.charAt( ++i );
				char d = s.charAt( ++i );
				ac = (char)((fromHexChar(a)<<12)+(fromHexChar(b)<<8) +
							(fromHexChar(c)<<4)+fromHexChar(d)); 
			}
			sb.append( ac );
		}
		return sb.toString();
	}

	// Escapes a value for use inside a single-quoted JavaScript string.
	private static String jsQuote( String s )
	{
		StringBuffer sb = new StringBuffer();
		int slen = s.length();
		for( int i=0; i<slen; i++ ) {
			char ac = s.charAt( i );
			// A raw line break becomes an escape because a JavaScript string literal cannot span
			// lines.
			if( ac == '\\' || ac == '\'' )
				sb.append( '\\' ).append( ac );
			else if( ac == '\n' )
				sb.append( "\\n" );
			else if( ac == '\r' )
				sb.append( "\\r" );
			else
				sb.append( ac );
		}
		return sb.toString();
	}

	/**
	 * A null parse result only raises an alert. Exceptions are logged and not passed back to the
	 * calling script.
	 */
	public void show3( String theUrl, String target, boolean nojump,
						String strSearchWords, boolean usingPopup )
	{
		ClosedThisWindow = false;
		this.usingPopup = usingPopup;
		try {
			Vector sw = SearchItem2.SearchItemsFromString( strSearchWords );
			if( sw == null ) {
				if( hiliteOurWindow != null )
					hiliteOurWindow.eval(
						"alert('fisLight: show3: malformed strSearchWords')" );
			}
			else {
				DisplayPageInBrowser( theUrl, target, nojump, sw, null );
				// A popup closes itself here unless a sent script already does so; closing earlier
				// would kill the polling timer that runs in this window.
				if( this.usingPopup ) {
					if( !this.ClosedThisWindow && hiliteOurWindow != null )
						hiliteOurWindow.eval( SelfImmolate );
				}
			}
		}
		catch( Exception ex ) {
			System.err.println( "fisLight: show3 error " + ex ); 
			ex.printStackTrace();
		}
	}

	/**
	 * True only when the string starts with ASCII letters followed by ':'. "http:x" and a leading
	 * ':' give true, while "/a:b", "abc" and the empty string give false.
	 */
	static boolean isAbsoluteURL( String url )
	{
		int max = url.length(), i;
		char ac='a';
		for( i=0; i<max; i++ ) {
			ac = url.charAt(i);
			if( ac == ':' )	// we  made it
				return true;
			if( !(ac>='a' && ac<='z' || ac>='A' && ac<='Z') )
				return false;
		}
		return false;
	}

	/**
	 * Returns true when the caller should load the page itself with showDocument, and false once
	 * it has evaluated a script that loads and highlights the page.
	 */
	private boolean DisplayHighlightedPage( URL urlobj, String url,
										String target, boolean nojump,
										Vector searchwords )
	{
		if( hiliteOurWindow == null )
			return true;
		// Loading into this same window would replace the page that runs the polling script, so
		// plain display is used instead.
		if( !usingPopup && (target.equals( "_self" ) ||
							target.equals( hiliteOurWindowFrameName )) )
			return true;

		if( searchwords == null )
			return true;
		this.fisLightSearchWords = searchwords;

		// Only paths ending in .htm, .html, .asp or '/' are highlighted; "/doc/a.HTML?x=1" is
		// lowercased and trimmed to "/doc/a.html", so it qualifies.
		String appLc = urlobj.getFile().toLowerCase();
		// Remove anchors and queries, if any.
		int pound = appLc.indexOf( '#' );
		if( pound != -1 )
			appLc = appLc.substring(0,pound);
		int queries = appLc.indexOf( '?' );
		if( queries != -1 )
			appLc = appLc.substring(0,queries);
		if( !appLc.endsWith( ".htm" ) &&
			!appLc.endsWith( ".html" ) &&
			!appLc.endsWith( ".asp" ) &&
			!appLc.endsWith( "/" ) ) {
			return true;
		}

		if( searchwords.size() == 1 ) {
			SearchItem2 si = (SearchItem2)searchwords.elementAt( 0 );
			if( si.operation == SearchItem2.OPERATION_NOT &&
				si.words.size() == 0 )
				return true;	// nothing to highlight.
		}

		if( HighlightUsingIE4plus ) {
			// The fragment is dropped from the loaded URL, and the script sets location.hash to
			// the first highlight itself unless nojump is set.
			String url2 = url;	
			pound = url.lastIndexOf( '#' );
			if( pound != -1 )
				url2 = url.substring(0,pound);
			// For a popup with nojump false, the script defines fislightiehi, sets
			// window.opener.location, makes w the opener and starts the timer. Otherwise w is the
			// window returned by window.open(url, target).
			String pagemodcmd = IEHiliteCmd1 +
								HighlightIENavigate +
								IEHiliteCmd2;
			if( !nojump )
				pagemodcmd += IEHiliteCmd2a;
			pagemodcmd += IEHiliteCmd2b;
			if( usingPopup )
				pagemodcmd += IEHiliteCmd3;
			pagemodcmd += IEHiliteCmd4;
			if( usingPopup )
				pagemodcmd += IEHiliteCmd5a +
							  jsQuote( url2 ) +
							  IEHiliteCmd6a +
						IEHiliteCmd8;
			else
				pagemodcmd += IEHiliteCmd5b +
							  jsQuote( url2 ) +
							  IEHiliteCmd6b +
							  jsQuote( target ) +
							  IEHiliteCmd7b +
						IEHiliteCmd8;
			hiliteOurWindow.eval( pagemodcmd );
			this.ClosedThisWindow = true;
			return false;
		}
		if( !BrowserIsNavigator6plusHighlight )
			return true;
		try {
			String url2 = url;	
			pound = url.lastIndexOf( '#' );
			if( pound != -1 )
				url2 = url.substring(0,pound);
			// The Navigator script always passes true for navigate.
			String pagemodcmd = N6HiliteCmd1 +
								"true" +
								N6HiliteCmd2;
			if( !nojump )
				pagemodcmd += N6HiliteCmd2a;
			pagemodcmd += N6HiliteCmd2b + jsQuote( url2 ) + N6HiliteCmd3;
			hiliteOurWindow.eval( pagemodcmd );
			this.ClosedThisWindow = true;
			return false;
		}
		catch( Exception ex ) {
			System.err.println( "BrowserIsNavigator6Highlight exception " +
								ex.getMessage());
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Called by the injected script after the rewrite; the script assigns a non-empty result to
	 * location.hash.
	 */
	public String highlightFirstAnchor()
	{
		return hiliteTool.highlightAnchor();
	}

	// Expects a query of the form ?url=...&target=...&nojump=...&sw=...
	private boolean ShowFromURLparams( )
	{
		// The fields must come in exactly this order, and each one except sw must be followed by
		// '&'. sw must be last, so an '&' inside a value has to arrive escaped.
		// "?url=a.htm&target=_blank&nojump=true&sw=x" calls show3("a.htm", "_blank", true, "x",
		// true), and any deviation returns false.
		String urlObjString = this.getDocumentBase().toString();
		int location = urlObjString.indexOf( '?' );
		if( location == -1 )
			return false;

		String trgs = urlObjString.substring( location+1 );

		if( !trgs.startsWith( "url=") )
			return false;

		trgs = trgs.substring(4);
		location = trgs.indexOf( '&' );
		if( location == -1 )
			return false;

		String theUrl = trgs.substring( 0, location );
		theUrl = ExtractFromSafeURLQuery( theUrl );

		trgs = trgs.substring( location+1 );
		if( !trgs.startsWith( "target=") )
			return false;

		trgs = trgs.substring(7);
		location = trgs.indexOf( '&' );
		if( location == -1 )
			return false;

		String target = trgs.substring( 0, location );
		target = ExtractFromSafeURLQuery( target );

		trgs = trgs.substring( location+1 );
		if( !trgs.startsWith( "nojump=") )
			return false;

		trgs = trgs.substring(7);
		location = trgs.indexOf( '&' );
		if( location == -1 )
			return false;

		// nojump is not decoded; only the exact text "true" turns it on.
		String nojump = trgs.substring( 0, location );

		trgs = trgs.substring( location+1 );
		if( !trgs.startsWith( "sw=") )
			return false;

		String strSearchwords = trgs.substring(3);

		if( strSearchwords.indexOf( '&' ) != -1 )
			return false;

		strSearchwords = ExtractFromSafeURLQuery( strSearchwords );

		show3( theUrl, target, nojump.equals("true"), strSearchwords, true );
		return true;
	}

	public final String getAppletInfo()
	{
		return AppName +'\n'+
				copyright + '\n' +
				"Version "+Version+", "+VersionDate+'\n'+
				"Jane Doe, jane.doe@mail.example\n";
	}

	/**
	 * With no search words, DisplayHighlightedPage always returns true, so this always ends in
	 * showDocument.
	 */
	public void show( String theUrl, String target )
	{
		DisplayPageInBrowser( theUrl, target, false, null, null );
	}

	/**
	 * Called from the injected script with the page HTML; returns it unchanged until
	 * DisplayHighlightedPage has stored search words.
	 */
	public String highlight( String html/* to highlight */,
									boolean navigate,
									boolean findBody )
	{
		if( this.fisLightSearchWords == null )
			return html;
		return hiliteTool.DoHighlight( html, fisLightSearchWords,
												navigate,
												findBody);
	}

	// Case insens
	private int fromHexChar( char c )
	{
		if( c>='0' && c<='9' )
			return c-'0';
		else if( c>='a' && c<='f' )
			return 10+(c-'a');
		else if( c>='A' && c<='F' )
			return 10+(c-'A');
		else
			return -1;
	}

	/**
	 * Returns at once. run waits for init and then calls show3 with the stored arguments, so
	 * script can call this while the applet is still starting.
	 */
	public void show2( String theUrl, String target, boolean nojump,
						String strSearchWords, boolean usingPopup )
	{
		this.delayedUrl = theUrl;
		this.delayedTarget = target;
		this.delayedNoJump = nojump;
		this.delayedStrSearchWords = strSearchWords;
		this.delayedUsingPopup = usingPopup;

		delayThread = new Thread( this );
		if( delayThread != null )
			delayThread.start();
	}

	/**
	 * The URL is resolved against the document base, so relative paths work; any failure is
	 * reported in the status bar and not thrown.
	 */
	private void DisplayPageInBrowser( String url, String targ,
										boolean nojump, Vector sw,
										String msg )
	{
		try {
			AppletContext context = getAppletContext();
			URL urlobj = new URL( getDocumentBase(), url );
			String urlobjas = urlobj.toString();

			if( urlobjas.toLowerCase().startsWith( "file:/\\" ) ) {
				// make it a valid Windows 'UNC'.
				urlobjas = "file://" + urlobjas.substring(8);
				urlobj = new URL( urlobjas );
			}
	
			if( msg != null )
				showStatus( msg + " " + url );

			if( !DoHighlight ||
				 DisplayHighlightedPage( urlobj, urlobjas, targ, nojump, sw ) ) {

	// A popup closes itself after show3, so a target that names this window is replaced by _blank.
	if( usingPopup ) {
		if( targ.equals( "_self" ) || targ.equals( hiliteOurWindowFrameName ) )
			targ = "_blank";
	}

				context.showDocument( urlobj, targ );
			}
		}
		catch( Exception e ) {
			showStatus( "Could not display page "+url+": "+e.getMessage());
		}
	}

	/**
	 * Serves both worker threads, which it tells apart by comparing the current thread with
	 * DieThread and delayThread.
	 */
	public void run()
	{
		if( Thread.currentThread() == DieThread ) {
			try {
				int dies = 0;
				// Counts whole seconds; with die=5 the window closes after about five seconds,
				// unless stop has set died first.
				for( ; ; ) {
					Thread.sleep(1000);
					if( died ) return;
					dies++;
					if( dies >= dietime ) {
						if( hiliteOurWindow == null )
							return;
						DieThread = null;

						hiliteOurWindow.eval( SelfImmolate );
						return;
					}
				}
			}
			catch( InterruptedException ex ) {
				return;
			}
		}
		else if( Thread.currentThread() == delayThread ) {
			try {
				int count = 0;
				// Wait for init() to finish.
				for( ; ; ) {
					if( inited )
						break;
					Thread.sleep(1000);
					count++;
					// Checks inited once a second and gives up after about 20 seconds without
					// calling show3.
					if( count < 20 )
						continue;
					if( !inited ) {
						System.err.println(
								"fisLight: init() taking too long to run" );
						return;
					}
					break;
				}
			}
			catch( InterruptedException ex ) {
				return;
			}

// Cleared so stop no longer interrupts it; show3 is skipped if the applet was stopped in the
// meantime.
delayThread = null;
if( died )
	return;

show3( delayedUrl, delayedTarget, delayedNoJump, delayedStrSearchWords,
			delayedUsingPopup );
		}
	}

	/**
	 * A positive die value starts the die thread, and a non-numeric one is ignored. Then the
	 * browser is detected and the highlighter is created.
	 */
	public void init()
	{
System.err.println( AppName + ' ' + Version + ' ' + VersionDate + ".   " +
					copyright );
		died = false;
		String die = getParameter( "die" );
		if( die != null )
			try {
				dietime = Integer.parseInt( die );
				if( dietime > 0 ) {
					DieThread = new Thread( this );
					if( DieThread != null )
						DieThread.start();
				}
			}
			catch( NumberFormatException n ) {}

		String iurl = getParameter( "useURL" ); 
		String hstart = getParameter( "HighlightStart" );
		String hend = getParameter( "HighlightStop" );
		String navback = getParameter( "HighlightNavBack" );
		String navforward = getParameter( "HighlightNavNext" );
		String anchorName = getParameter( "HighlightAnchorName" );

		if( DoHighlight ) {
			HighlightUsingIE4plus = false;
			try {
				hiliteOurWindow = JSObject.getWindow( this );
				JSObject navig = (JSObject)hiliteOurWindow.getMember("navigator");
				String appnames = (String)navig.getMember("appName");
				String appversions = (String)navig.getMember("appVersion");
				JSObject curwin = (JSObject)hiliteOurWindow.getMember("window");
				hiliteOurWindowFrameName = (String)curwin.getMember("name");

// The major version is the text before the first '.' of appVersion. If it does not parse, neither
// browser flag is set and pages display without highlighting, though DoHighlight stays true.
try {
	String appver = appversions;
	int dot = appver.indexOf( '.' );
	if( dot != -1 )
		appver = appversions.substring(0,dot);
	int appvers = Integer.parseInt( appver );
				if( appnames.equals( "Microsoft Internet Explorer" ) &&
					appvers >= 4 )
					HighlightUsingIE4plus = true;
				else if( appnames.equals( "Netscape" ) ) {
					if( appvers >= 5 ) 
						BrowserIsNavigator6plusHighlight = true;
					if( appvers <= 4 ) {
						DoHighlight = false;
						hiliteOurWindow = null;
					}
				}
			}
			catch( Throwable ex ) {}
		}
		catch( Throwable ex ) {
			// Failing to reach the page's script objects turns highlighting off.
			DoHighlight = false;
			hiliteOurWindow = null;
		}
		}
		if( DoHighlight )
			hiliteTool = new Highlight2(hstart,hend,navback,
							navforward, anchorName );

		// Set before ShowFromURLparams runs, and it also releases a delay thread waiting on it. If
		// useURL is given and the query fails to parse, the window shows an alert and closes.
		inited = true;
		if( iurl != null &&
			!ShowFromURLparams() &&	// if failed,
			hiliteOurWindow != null ) {
			hiliteOurWindow.eval(
				"alert('Sorry, the page cannot be shown in this browser.  Please try again without word highlighting.'); window.close(); " );
		}
	}
}
