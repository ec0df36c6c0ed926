/*
 * Stand-in for netscape.javascript.JSObject, the LiveConnect entry of the browser's Java plug-in,
 * which no registry serves: only the members fisLight calls. A browser stand-in (Browser) is both
 * the applet's AppletContext and its window.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject
{
	public abstract Object getMember( String name );

	public abstract Object eval( String s );

	// The applet's window, or null when its browser offers none.
	public static JSObject getWindow( Applet applet )
	{
		AppletContext context = applet.getAppletContext();
		if( context instanceof JSObject )
			return (JSObject)context;
		return null;
	}
}
