/*
 * Holds one node of a search expression and parses the text form of a whole expression into a tree
 * of these nodes. SearchItemsFromString resets a cursor kept in static fields and hands over to
 * SearchItemsExpr. SearchItemsExpr reads items until ')' and calls itself for each parenthesised
 * sub-expression, while nextch, ungetch and the get helpers all move that one cursor. A word item
 * carries its words, its position among the word items of its expression and that expression's
 * vector, which Highlight2 uses to match phrases in order.
 */
import java.util.Vector;

class SearchItem2 
{
  /**
   * Returned by nextch once the text is used up.
   */
  final static char END_OF_STRING = 0xFFFF;

  final static int OPERATION_NONE     = 0;
  final static int OPERATION_AND      = 1;
  final static int OPERATION_OR       = 2;
  final static int OPERATION_ADJACENT = 3;
  /**
   * The low two bits hold the operation type; the bits below are modifiers, tested separately.
   */
  final static int OPERATION_TYPE_MASK= 3;

  public final static int OPERATION_STOP_WORD = 0x20;
  /**
   * Highlight2 treats an item with this bit as a sub-expression and descends into its expression
   * vector. The parser keeps the operation integer as written, so a parenthesised item needs this
   * bit set in the text.
   */
  public final static int OPERATION_EXPRESSION= 0x40;
  public final static int OPERATION_NOT       = 0x80;
  public final static int OPERATION_MODIFIER_MASK = 0xE0;

  String OriginalText;
  int operation;
  Vector words, expression;
  boolean ListMatchCaseFirst;
  /**
   * Index of this word item among the word items of its expression, counting from 0;
   * sub-expressions take no number.
   */
  int wordno;
  boolean lastword;
  Vector parentexpr;
  boolean matchCase;
  /**
   * Shortest and longest word length under this item, filled by Highlight2.SetWordRanges.
   */
  int wordLenMin, wordLenMax;

  SearchItem2( String searchText ) {
    OriginalText = searchText;
    words = null;
    expression = null;
    operation = OPERATION_NONE;
  }

//----------------------------------------------------------------

  private static int getint() throws NumberFormatException {
    return Integer.parseInt( getword() );
  }
  /**
   * Returns the text before the next space, or null if the text ends first, so every token must be
   * followed by a space.
   */
  private static String getword() {
    StringBuffer swb = new StringBuffer();
    if (swb == null)
      return null;
    char ch; while ((ch = nextch()) != END_OF_STRING) {
      if (ch == ' ')
        return swb.toString();
      swb.append(ch);
    }
    return null;
  }

  private static String strSearchWords;
  private static int siNumChars;
  private static int siCharNo;

  public static Vector SearchItemsFromString(
    String java_SearchWords
  ) throws Exception {
    strSearchWords = java_SearchWords;
    if (strSearchWords == null) return null;
    siNumChars = strSearchWords.length();
    siCharNo = 0;
    // The text must open with '(' or the result is null. For example, (3 false big . 3 false red .
    // ) gives two ADJACENT items: big with wordno 0, and red with wordno 1 marked lastword, which
    // Highlight2 matches as the phrase big red.
    if (nextch() != '(') return null;
    return SearchItemsExpr();
  }

//=======================================================================

  private static void ungetch() { siCharNo--; }

  /**
   * Reads one hex digit, 0-9 or uppercase A-F, as its value; anything else, including the end of
   * the text, gives -1.
   */
  private static int nextich() {
    char ch;
    ch = nextch();
    if (ch == END_OF_STRING)
      return -1;
    else if (ch >= '0' && ch <= '9')
      return (ch-'0');
    else if (ch >= 'A' && ch <= 'F')
      return (ch-'A'+10);
    else
      return -1;
  }

  /**
   * Reads a word that must be true or false in any case; anything else, including no word, throws
   * an exception naming what was found.
   */
  private static boolean getbool() throws Exception {
    int ich = 1; boolean b = false;
    String ss = getword();
    if (ss != null) {
      if (ss.equalsIgnoreCase("true")) { ich = 0; b = true; }
      else if (ss.equalsIgnoreCase("false")) ich = 0;
    }
    if (ich != 0) {
      throw new Exception("getbool found " + ss);
    }
    return b;
  }

  private static char nextNonBlankCh() {
    char ch; while ((ch = nextch()) == ' ')
      if (ch == END_OF_STRING) break;
    return ch;
  }

  private static char nextch() {
    if (siCharNo == siNumChars)
      return END_OF_STRING;
    return strSearchWords.charAt(siCharNo++);
  }
//----------------------------------

  // Recursive routine:
  private static Vector SearchItemsExpr() throws Exception {
    // Reads items from the cursor up to the matching ')' and returns them, or null if the text
    // ends early or a hex escape is bad. Each item is an operation integer, a match-case flag,
    // then either '(' opening a sub-expression read by a recursive call, or words each ended by a
    // space, with the list closed by a lone '.'.
    Vector Parent = new Vector();
    if (Parent == null) return null;
    int wno; SearchItem2 lastsi = null;
    SearchItem2 s; char ch; int ix;

    wno = 0;
    while (true) {
      ch = nextNonBlankCh();
      if ( ch == END_OF_STRING ) return null;
      else if ( ch == ')' ) break;
      else {
        ungetch();
        s = new SearchItem2( null );
        if (s == null) return null;
        s.operation = getint(); s.matchCase = getbool();
        Parent.addElement( s );
        ch = nextNonBlankCh();
        if ( ch == END_OF_STRING ) return null;
        else if ( ch != '(' ) {
          ungetch();
          // Individual Words for argument:
          s.wordno = wno++;
          // Items of one expression share this vector, so Highlight2 can tell whether consecutive
          // phrase words come from the same phrase.
          s.parentexpr = Parent;
          s.words = new Vector();
          lastsi = s;
          if (s.words == null) return null;
          while (true) {
            ch = nextNonBlankCh();
            if ( ch == END_OF_STRING ) return null;
            else if ( ch == '.' ) break;
            else {
              ungetch();
              StringBuffer swb = new StringBuffer();
              if (swb == null) return null;
              while (true) {
                ch = nextch();
                if ( ch == END_OF_STRING ) return null;
                else if ( ch == ' ' ) break;
                else if ( ch == '!' ) {
                  // four hex digits give the character code
                  ix=nextich(); if (ix==-1) return null;
                  // For example, !0041 builds up digit by digit: 0, then 0*16+0=0, then 0*16+4=4,
                  // then 4*16+1=65, the char A.
                  ch =(char)(ix<<4); ix=nextich(); if (ix==-1) return null;
                  ch+=ix;     ix=nextich(); if (ix==-1) return null;
                  ch =(char)(ch<<4); ch+=ix;
                  ix=nextich(); if (ix==-1) return null;
                  ch =(char)(ch<<4); ch+=ix;
                }
                swb.append( ch );
              }
              SearchWord2 w = new SearchWord2( swb.toString() );
              if (w == null) return null;
              s.words.addElement( w );
            }
          }
        } else {
          // Recursive call:
          s.expression = SearchItemsExpr();
          // A failed sub-expression makes the whole parse fail.
          if (s.expression == null) return null;
        }
        ch = nextNonBlankCh();
        if ( ch == END_OF_STRING ) return null;
        else if ( ch == ')' ) break;
          // tolerate trailing spaces:
        ungetch();
      }
    }

    // Mark the last word item of this expression:
    if (lastsi != null) lastsi.lastword = true;

    return Parent;
  } /* SearchItemsExpr - recursive */

//======================================================================

} /* class SearchItem2 */
