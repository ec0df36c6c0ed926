/*
 * Each test runs Highlight2.DoHighlight through mark, with "[" and "]" as markers, and compares
 * the whole returned HTML with an expected string. In these expected strings, matched text gets
 * brackets and the first marked run is preceded by the fisanchor0 name anchor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The marking rules of job 6, through Highlight2.DoHighlight on search strings parsed by
 * SearchItem2.SearchItemsFromString, as fisLight joins them.
 */
public class Highlight2Test
{
  private static final String A0 = "<A NAME='fisanchor0'></A>";

  private static String mark( String sw, String html, boolean navigate, boolean findBody )
    throws Exception {
    // The three null arguments leave out navigation markup, so even with navigate on, the expected
    // output holds anchors and no links.
    return new Highlight2( "[", "]", null, null, null ).DoHighlight(
      html, SearchItem2.SearchItemsFromString( sw ), navigate, findBody );
  }

  private static String mark( String sw, String html ) throws Exception {
    return mark( sw, html, false, false );
  }

  @Test public void caseMatchesAsEachItemSays() throws Exception {
    assertEquals( A0 + "[CAT]", mark( "(1 false cat .)", "CAT" ) );
    assertEquals( "CAT " + A0 + "[cat]", mark( "(1 true cat .)", "CAT cat" ) );
  }

  @Test public void nameAnchorGoesBeforeTheLinkThatHoldsAMatch() throws Exception {
    assertEquals( "see " + A0 + "<a\nhref=\"x.html\">[cat]</a>",
                  mark( "(1 false cat .)", "see <a\nhref=\"x.html\">cat</a>" ) );
    // A link after another link with a match, once the anchor names grow a digit: its anchors
    // still land before its tag.
    String out = mark( "(1 false cat .)",
      "cat x ".repeat( 9 ) + "<a href=1>cat</a> x <a href=2>cat x cat</a>", true, false );
    // Nine leading cats take anchors 0 to 8 and the first link's cat takes 9, so the second link
    // holds 10 and 11; both two-digit anchors precede its tag, highest first.
    assertTrue( out, out.endsWith( "<a href=1>[cat]</a> x <A NAME='fisanchor11'></A>" +
                  "<A NAME='fisanchor10'></A><a href=2>[cat] x [cat]</a>" ) );
  }

  @Test public void scriptsWithoutSpacesAndTheArabicArticle() throws Exception {
    // IsUnicodeCharLatin is false for these ideographs and kana, so the one-character search word
    // is found inside an unbroken run and only it is bracketed.
    assertEquals( "\u6f22\u5b57" + A0 + "[\u732b]\u3067\u3059",
                  mark( "(1 false \u732b .)", "\u6f22\u5b57\u732b\u3067\u3059" ) );
    // The text's word is the search word with a two-letter article in front, and the whole word is
    // marked.
    assertEquals( A0 + "[\u0627\u0644\u0642\u0637]",
                  mark( "(1 false \u0642\u0637 .)", "\u0627\u0644\u0642\u0637" ) );
  }

  @Test public void ignoredTextIsLeftAlone() throws Exception {
    assertEquals( "<script>cat</script> <div class=nospy>a cat</div> " + A0 + "[cat]",
      mark( "(1 false cat .)", "<script>cat</script> <div class=nospy>a cat</div> cat" ) );
    assertEquals( A0 + "[cat]<style>x</style>", mark( "(1 false cat .)", "cat<style>x</style>" ) );
  }

  @Test public void runsBreakAtCellsAndHeadingsButNotAtLines() throws Exception {
    // Adjacent matches join into one run across a br, but td and h1 start new runs.
    assertEquals( A0 + "[cat<br>dog]<td>[cat]<h1>[dog]</h1>",
                  mark( "(1 false cat dog .)", "cat<br>dog<td>cat<h1>dog</h1>" ) );
    assertEquals( A0 + "[cat&nbsp;dog] x", mark( "(1 false cat dog .)", "cat&nbsp;dog x" ) );
  }

  @Test public void phrasesMatchOnlyWhole() throws Exception {
    // The words of each phrase all occur in the text, but only the exact adjacent pair is marked.
    assertEquals( "black dog and white cat, " + A0 + "[black cat]",
      mark( "(67 false (3 false black . 3 false cat .) 67 false (3 false white . 3 false dog .))",
            "black dog and white cat, black cat" ) );
  }

  @Test public void findBodyMarksOnlyTheBody() throws Exception {
    assertEquals( "<title>cat</title>\n<body>" + A0 + "[cat]",
                  mark( "(1 false cat .)", "<title>cat</title>\n<body>cat", false, true ) );
  }

  @Test public void noWordsLeavesTheHtml() throws Exception {
    // With no words in the search, the input comes back unchanged and without an anchor.
    assertEquals( "cat", mark( "(128 false .)", "cat" ) );
  }
}
