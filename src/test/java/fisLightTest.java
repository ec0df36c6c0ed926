/*
 * Runs Browser.main in process against a page written to a temporary folder, captures everything
 * it prints, and asserts on those lines: the applet info, showDocument calls, eval scripts, the
 * highlighted body and location.hash. System properties choose the browser name, version and
 * window name that Browser reports to the applet, and they are cleared after each test. The
 * replaced standard input decides how long the page stays open, because Browser ends main once
 * that input ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of ../shared/JOBS.md, each through fisLight hosted by stubs/Browser as its main hosts
 * it: what the applet hands the browser is what Browser prints.
 */
public class fisLightTest
{
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * results is the page URL handed to Browser as its document base; page is the file that relative
   * URLs such as page.html resolve to.
   */
  private String results, page;

  @Before public void writePage() throws Exception {
    File html = folder.newFile( "page.html" );
    Files.write( html.toPath(),
      "<html><head><title>Pets</title></head><body>cat and dog</body></html>".getBytes( "UTF-8" ) );
    page = html.toURI().toString();
    // results.html is never written; only its URL serves as the base, and it sits in the same
    // folder as page.html.
    results = new File( folder.getRoot(), "results.html" ).toURI().toString();
  }

  /**
   * The properties are process-wide, so leaving a Netscape setting behind would change later
   * tests; when they are unset, Browser reports Internet Explorer 6.
   */
  @After public void defaultBrowser() {
    System.clearProperty( "navigator.appName" );
    System.clearProperty( "navigator.appVersion" );
    System.clearProperty( "window.name" );
  }

  /** Standard input ends after ms milliseconds; output is still taken for after ms once main returns. */
  private static String browse( final long ms, long after, String... args ) throws Exception {
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush is on and UTF-8 matches the decoding on return, so no printed text is lost or
    // garbled.
    System.setOut( new PrintStream( buf, true, "UTF-8" ) );
    // Browser's reader thread reads this stream; its first read sleeps ms and then returns end of
    // stream, which leaves the page and lets main return.
    System.setIn( new InputStream() {
      public int read() {
        try { Thread.sleep( ms ); } catch (InterruptedException ex) {}
        return -1;
      }
    } );
    try {
      Browser.main( args );
      // Output that the applet prints after main returns is still captured for this long before
      // System.out is restored.
      Thread.sleep( after );
    } finally {
      System.setOut( out );
      System.setIn( in );
    }
    return buf.toString( "UTF-8" );
  }

  private static void netscape( String version ) {
    System.setProperty( "navigator.appName", "Netscape" );
    System.setProperty( "navigator.appVersion", version );
  }

  @Test public void showResolvesAgainstThePage() throws Exception {
    String out = browse( 0, 0, results, "show", "sub/a.pdf", "_self" );
    assertTrue( out, out.startsWith( new fisLight().getAppletInfo() ) );
    // page.html is replaced by sub/a.pdf in the same folder, because the relative URL resolves
    // against the results URL.
    assertTrue( out, out.contains( "showDocument " + page.replace( "page.html", "sub/a.pdf" ) + " _self" ) );
  }

  @Test public void show3OnInternetExplorerHighlightsWithTheMarkupParams() throws Exception {
    // NAME=VALUE arguments come before the call word and become applet parameters.
    String out = browse( 0, 0, results, "HighlightStart=<em>", "HighlightStop=</em>",
      "HighlightNavBack=[back]", "HighlightNavNext=[next]",
      "show3", "page.html", "_blank", "false", "(1 false cat dog .)", "false" );
    assertTrue( out, out.contains( "var w = window.open('" + page + "','_blank');" ) );
    // The parameter markup wraps each match, and the next and back links point from cat to
    // fisanchor1 and from dog to fisanchor0; the title stays out because only the body is
    // highlighted.
    assertTrue( out, out.contains( "<A NAME='fisanchor0'></A><em>cat</em>" +
      "<A HREF='#fisanchor1'>[next]</A> and <A NAME='fisanchor1'></A>" +
      "<A HREF='#fisanchor0'>[back]</A><em>dog</em>\n" ) );
    assertTrue( out, out.contains( "location.hash = fisanchor0" ) );
    assertFalse( out, out.contains( "showDocument" ) );
  }

  @Test public void show3OnNetscapeFiveGoesThroughTheOpener() throws Exception {
    netscape( "5.0" );
    // NOJUMP is true here, so the script asks for no jump and Browser prints no location.hash.
    String out = browse( 0, 0, results,
      "show3", "page.html", "_blank", "true", "(1 false dog .)", "false" );
    assertTrue( out, out.contains( "var w = window.opener; window.opener.location = '" + page + "';" ) );
    assertTrue( out, out.contains( "cat and <A NAME='fisanchor0'></A>" ) );
    assertFalse( out, out.contains( "location.hash" ) );
  }

  @Test public void show3FallsBackToShowDocument() throws Exception {
    // Each call below ends in showDocument: a.pdf, a search without words, a target equal to the
    // window's own name, and Netscape 4.7, for which no script is evaluated at all.
    String out = browse( 0, 0, results, "show3", "a.pdf", "_blank", "false", "(1 false cat .)", "false" );
    assertTrue( out, out.contains( "showDocument " + page.replace( "page.html", "a.pdf" ) + " _blank" ) );
    out = browse( 0, 0, results, "show3", "page.html", "_blank", "false", "(128 false .)", "false" );
    assertTrue( out, out.contains( "showDocument " + page + " _blank" ) );
    System.setProperty( "window.name", "results" );
    out = browse( 0, 0, results, "show3", "page.html", "results", "false", "(1 false cat .)", "false" );
    assertTrue( out, out.contains( "showDocument " + page + " results" ) );
    netscape( "4.7" );
    out = browse( 0, 0, results, "show3", "page.html", "_blank", "false", "(1 false cat .)", "false" );
    assertTrue( out, out.contains( "showDocument " + page + " _blank" ) );
    assertFalse( out, out.contains( "eval:" ) );
  }

  @Test public void show3AlertsOnAMalformedSearch() throws Exception {
    String out = browse( 0, 0, results, "show3", "page.html", "_blank", "false", "(1 false cat", "false" );
    assertTrue( out, out.contains( "eval: alert('fisLight: show3: malformed strSearchWords')" ) );
    // A search string of another malformed shape gets the same alert.
    out = browse( 0, 0, results, "show3", "page.html", "_blank", "false", "(2 false (1 false !00e1 false dog . ) )", "false" );
    assertTrue( out, out.contains( "eval: alert('fisLight: show3: malformed strSearchWords')" ) );
  }

  @Test public void show2ShowsOnceInitHasRun() throws Exception {
    // The page stays open 1500 ms, so the output of show2 is captured before Browser leaves.
    String out = browse( 1500, 0, results,
      "show2", "page.html", "_blank", "false", "(1 false cat .)", "false" );
    assertTrue( out, out.contains( "var w = window.open('" + page + "','_blank');" ) );
    assertTrue( out, out.contains( "location.hash = fisanchor0" ) );
  }

  @Test public void useURLShowsTheQueryAsAPopup() throws Exception {
    // %67 is a percent escape, so the url parameter resolves to page.html, as the expected URL
    // shows.
    String out = browse( 5000, 0, results + "?url=pa%67e.html&target=_blank&nojump=false" +
      "&sw=(1$0020false%20dog%20.)", "useURL=1" );
    assertTrue( out, out.contains( "window.opener.location = '" + page + "'; var w = window.opener;" ) );
    // The popup closes itself, and seeing window.close() is what ends Browser here.
    assertTrue( out, out.contains( "\twindow.close(); " ) );
    assertTrue( out, out.contains( "cat and <A NAME='fisanchor0'></A>" ) );
    // Without target and nojump in the query, the applet alerts.
    out = browse( 5000, 0, results + "?url=page.html&sw=(1%20false%20dog%20.)", "useURL=1" );
    assertTrue( out, out.contains( "eval: alert('Sorry, the page cannot be shown" ) );
  }

  @Test public void dieClosesTheWindowUnlessThePageIsLeft() throws Exception {
    long start = System.currentTimeMillis();
    String out = browse( 5000, 0, results, "die=1" );
    assertTrue( out, out.contains( "eval: window.close();" ) );
    // The input lasts 5000 ms, so returning within 4000 ms shows that the window.close eval ended
    // the page.
    assertTrue( System.currentTimeMillis() - start < 4000 );
    // When input ends at once, nothing is evaluated, even after waiting 1500 ms.
    out = browse( 0, 1500, results, "die=1" );
    assertFalse( out, out.contains( "eval:" ) );
  }

  @Test public void paintsARedBoxOrAWhiteSliver() throws Exception {
    fisLight applet = new fisLight();
    BufferedImage image = new BufferedImage( 10, 10, BufferedImage.TYPE_INT_RGB );
    applet.setSize( 10, 10 );
    // paint draws straight onto the image's Graphics, with no window involved.
    applet.paint( image.getGraphics() );
    assertEquals( 0xFF0000, image.getRGB( 5, 5 ) & 0xFFFFFF );
    applet.setSize( 4, 10 );
    applet.paint( image.getGraphics() );
    assertEquals( 0xFFFFFF, image.getRGB( 2, 5 ) & 0xFFFFFF );
  }
}
