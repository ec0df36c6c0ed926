/*
 * Copies an HTML document into a buffer and inserts highlight markup around words that match a
 * parsed search expression, with optional named anchors and back/next links between highlights.
 * DoHighlight resets the shared state and sizes the expression tree with SetWordRanges. It then
 * runs ScanForWords, which walks the input once, parses tags through ProcessTag and hands each
 * finished word to ProcessWord. Matches go to HighlightWord, which keeps one pending span and
 * grows it while matches follow each other; ActuallyHighlightWord writes it only when a separate
 * match arrives or the scan ends. All positions index the output buffer, so the code adds each
 * inserted length back to positions recorded after the insertion.
 */
import java.util.Vector;

class Highlight2
{
  private String HilightPre = "<SPAN STYLE='background: yellow;'><FONT COLOR=red><B>";
  /**
   * Cached by the constructor, so InsertHTML is given the length of whichever prefix is in use.
   */
  private int HilightPreLen;

  private String HilightPost = "</B></FONT></SPAN>";
  private int HilightPostLen;

  private String NavBack = "<B>&lt;</B>";
  private String NavNext = "<B>&gt;</B>";

  /**
   * Base of the generated anchor names: span n is named AnchorName followed by n, so with the
   * default the third span is fisanchor2.
   */
  private String AnchorName = "fisanchor";
  private String AnchorNavPreStart = "<A HREF='#";
  private String AnchorHerePreStart = "<A NAME='";
  private String AnchorPreEnd = "'>";
  private String AnchorPost = "</A>";

  private Vector words;
  private boolean navigate;
  private boolean findBody;
  private String RememberedFirstAnchorName = "";
  private String RememberedFirstFoundWord;
  private boolean foundBody;
  private boolean IgnoreText;

  /**
   * Root item of the search tree; DoHighlight puts the caller's items under it on each call.
   */
  private SearchItem2 siWords = new SearchItem2( null );
  private char htmlIn[];
  private int htmlInLen;
  private StringBuffer htmlOut;
  /**
   * outPos is the output index of the input character being scanned. It rises with each input
   * character and, through InsertHTML, with each insertion, since insertions go into already
   * scanned text. wordStartPos and wordEndPos bound the current word, with an exclusive end.
   */
  private int outLen, outMaxLen, outPos, wordStartPos, wordEndPos;
  /**
   * Output index of the '<' of the tag being read, or -1 outside a tag.
   */
  private int tagStartPos = -1;
  /**
   * Output index of the '<' of the link open at the scan position, or -1 when none;
   * wordStartTagAStartPos holds the value that applied when the current word began.
   */
  private int tagAStartPos = -1;
  private int wordStartTagAStartPos = -1;
  private int adjAnchorPos = -1;
  private int adjStartPos, adjEndPos, adjWordNo;
  private Vector adjParentExpr;
  /**
   * The pending span, not yet written: its link start (-1 when none), start and exclusive end in
   * htmlOut.
   */
  private int hiliteAnchorPos = -1;
  private int hiliteStartPos, hiliteEndPos, highlightedCount;
  /**
   * FoundNonMatcher is true when an unmatched word or a breaking tag came after the last match,
   * which stops the next match from merging into the pending span.
   */
  private boolean FoundNonMatcher, FoundFirstHighlight;
  private StringBuffer currentWord = new StringBuffer(); // dynamic word

  /**
   * Ends the current word, matches it, hands a match to HighlightWord and readies the start of the
   * next word. It is called with the scan at a separator or at a tag's closing '>', so the next
   * word can start no sooner than outPos+1. A true argument also breaks a highlight run, as for
   * table cells and headings.
   */
  private void ProcessWord( boolean FoundNonSpyHtml ) {
    // Inside script, style, applet or nospy div text, the word is dropped unmatched and the run
    // state is left alone.
    if (IgnoreText) {
      currentWord.setLength(0);
      wordStartPos = outPos+1;
      return;
    }
    // With findBody set, no word before a body tag is matched.
    if ( currentWord.length() > 0 && (!findBody || foundBody) ) {
      SearchItem2 s = MatchesWord( currentWord.toString(), null, siWords );
      if ( s != null ) {
        if (RememberedFirstFoundWord == null)
          RememberedFirstFoundWord = currentWord.toString();
        HighlightWord( s, wordStartTagAStartPos, wordStartPos, wordEndPos );
      } else {
        // A word that matches nothing keeps the next match from extending the pending span.
        FoundNonMatcher = true;
      }
    }
    currentWord.setLength(0);
    if ( FoundNonSpyHtml ) {
      // Breaks a run of highlighted words, e.g. at <td> and heading tags:
      FoundNonMatcher = true;
    }
    wordStartPos = outPos+1;
    // A word starting here belongs to the link open at this point, or to none when this is -1.
    wordStartTagAStartPos = tagAStartPos;
  }

  /**
   * Writes one pending span into htmlOut and returns the number of characters inserted, which
   * callers add to positions recorded after the span. AnchorPos is the start of the link around
   * the span's start, or -1. The named anchor goes there so it sits in front of that link, not
   * inside it. Back and next links are written only when AnchorPos is -1. The span is numbered
   * with highlightedCount, which is then advanced.
   */
  private int ActuallyHighlightWord(
    int AnchorPos, int StartPos, int EndPos, boolean allowNavRefresh
  ) {
    int insLen = 0, insPos, up, len;
    boolean anchor;
    String s;

    for (up=1; up<=2; up++) {
      anchor = (AnchorPos == -1);
      if (anchor) AnchorPos = StartPos;

      insPos = EndPos;
      insLen = 0;

      // The first span gets a named anchor even with navigate off, and its name is kept for
      // highlightAnchor; later spans get one only when navigate is set.
      if (navigate || highlightedCount == 0) {

        // Back link to the previous span's anchor, placed before this span. With default settings
        // and highlightedCount 2 it is <A HREF='#fisanchor1'><B>&lt;</B></A>.
        if (highlightedCount > 0 && anchor) {
          s = AnchorNavPreStart + AnchorName +
            (highlightedCount-1) + AnchorPreEnd +
            NavBack + AnchorPost;
          len = s.length();
          InsertHTML(StartPos, s, len);
          StartPos += len;
          insPos += len;
          insLen += len;
        }

        if (highlightedCount == 0) {
          RememberedFirstAnchorName = AnchorName + highlightedCount;
        }

        // When AnchorPos is the span start, this goes in at the same index as the back link, so
        // the name anchor ends up in front of it.
        s = AnchorHerePreStart + AnchorName + highlightedCount + AnchorPreEnd +
          AnchorPost;
        len = s.length();
        InsertHTML(AnchorPos, s, len);
        StartPos += len;
        insPos += len;
        insLen += len;
      }

      // The prefix opens at the shifted span start; the suffix goes at the exclusive end, which
      // has also moved by the prefix length.
      InsertHTML(StartPos, HilightPre, HilightPreLen);
      insPos += HilightPreLen;
      insLen += HilightPreLen;

      InsertHTML(insPos, HilightPost, HilightPostLen);
      insLen += HilightPostLen;

      // Links to anchor highlightedCount+1, which the next span will define; DoHighlight's final
      // call passes false so the last span gets no next link.
      if (navigate && allowNavRefresh && anchor) {
        insPos += HilightPostLen;
        s = AnchorNavPreStart + AnchorName + (highlightedCount+1) + AnchorPreEnd +
            NavNext + AnchorPost;
        len = s.length();
        InsertHTML(insPos, s, len);
        insLen += len;
      }

      highlightedCount++;
      break;
    }
    // Includes the name anchor's length even when it went in before StartPos, since all of it lies
    // before later positions.
    return insLen;
  } /* ActuallyHighlightWord */

  /**
   * Fills wordLenMin and wordLenMax, in characters, for every item under si, recursing into
   * sub-expressions, so MatchesWord can skip items by length. Words of case-insensitive items are
   * lowercased in place here, which MatchesWord relies on. For example, an item with words cat and
   * horse gets 3 and 5, and a parent holding it and an item with word ox gets 2 and 5.
   */
  private void SetWordRanges( SearchItem2 si ) {
    int lenMax, lenMin, itemLenMin, itemLenMax;

    lenMax = lenMin = 0;
    int i, j, k;
    for (i=0; i<si.expression.size(); i++) {
      SearchItem2 item = (SearchItem2) si.expression.elementAt(i);
      if ( (item.operation & SearchItem2.OPERATION_EXPRESSION) == 0 ) {
        item.wordLenMin = item.wordLenMax = 0;
        if (
          item.operation == SearchItem2.OPERATION_NOT &&
          item.words.size() == 0
        ) continue; // empty NOT item takes no part in the ranges
        for ( j=0; j<item.words.size(); j++ ) {
          SearchWord2 w = (SearchWord2) item.words.elementAt(j);
          String word = w.word;
          if (!item.matchCase) {
            w.word = CharSet2.ToUnicodeLowerCase( word );
            word = w.word;
          }
          k = word.length();
          if ( k > item.wordLenMax ) item.wordLenMax = k;
          // Zero marks the minimum as not yet set, so the first word's length seeds it.
          if ( item.wordLenMin == 0 ) {
            item.wordLenMin = k;
          } else if ( k < item.wordLenMin ) {
            item.wordLenMin = k;          
          }
        } /* words loop */
      } else {
        // Recursive:
        SetWordRanges( item );
      }

      itemLenMin = item.wordLenMin;
      itemLenMax = item.wordLenMax;
      if ( itemLenMax > lenMax ) lenMax = itemLenMax;
      // As with words, a zero minimum is seeded by the next item; if it is still 0 at the end,
      // DoHighlight treats that as nothing to highlight.
      if ( lenMin == 0 ) {
        lenMin = itemLenMin;
      } else if ( itemLenMin < lenMin ) {
        lenMin = itemLenMin;
      }
    } /* expression loop */

    /* Parentheses take output ranges from their children: */
    si.wordLenMin = lenMin;
    si.wordLenMax = lenMax;
  } /* SetWordRanges */

  /**
   * Acts on one complete tag when the scan reaches its '>'. tag is the lowercased name, with a
   * leading '/' kept for closing tags, and attrs holds its attributes with quotes removed, such as
   * href=x. It returns false only for a meta tag declaring an unsupported charset, which stops the
   * scan. Unlisted tags such as b or span do not end the current word, so a word split by them can
   * still match.
   */
  private boolean ProcessTag( String tag, Vector attrs ) {
    int i;
    int attrsSize = attrs.size();
    if ( tag.equals("a") ) {
      for ( i=0; i<attrsSize; i++) {
        String thisAttr = CharSet2.ToUnicodeLowerCase( (String) attrs.elementAt(i) );
        if (thisAttr.startsWith("href=")) {
          // The link's '<' becomes the anchor point for words that start inside it.
          tagAStartPos = tagStartPos;
          // A word begun before the link uses its own start as anchor point, so the name anchor
          // goes in front of the word; since that point is not -1, the span gets no back or next
          // link.
          if (currentWord.length()>0) {
            wordStartTagAStartPos = wordStartPos;
          }
        }
      }
      // Cleared after every tag, since it only matters between '<' and that tag's '>'.
      tagStartPos = -1; return true;
    } else if ( tag.equals("/a") ) {
      tagStartPos = -1;
      tagAStartPos = -1;
      return true;
    } else {
      tagStartPos = -1;
      // Line and list breaks end the current word but do not break a run of highlights.
      if (
        tag.equals("br") || tag.equals("p") || tag.equals("hr") ||
        tag.equals("wbr") || tag.equals("li") ||
        tag.equals("dl") || tag.equals("dt") || tag.equals("dd")
      ) {
        ProcessWord( false );
      } else if (tag.equals("td") || tag.equals("/td") ||
        tag.equals("th") || tag.equals("/th") ||
        tag.equals("h1") || tag.equals("h2") ||
        tag.equals("h3") || tag.equals("h4") ||
        tag.equals("h5") || tag.equals("h6") ||
        tag.equals("/h1") || tag.equals("/h2") ||
        tag.equals("/h3") || tag.equals("/h4") ||
        tag.equals("/h5") || tag.equals("/h6") ) {
        // Stop:
        ProcessWord( true );  // so "dog<td>fish" doesn't find "dog fish"
      } else if (tag.equals("div")) {
        // Only an attribute reading exactly class=nospy, ignoring case and with quotes removed,
        // starts ignoring text.
        for ( i=0; i<attrsSize; i++) {
          String thisAttr = CharSet2.ToUnicodeLowerCase( (String) attrs.elementAt(i) );
          if (thisAttr.equals("class=nospy")) {
            ProcessWord( false );  // the word before ignored text ends here
            IgnoreText = true;
          }
        }
      } else if ( tag.equals("applet") || tag.equals("script") ||
                  tag.equals("style") ) {
        ProcessWord( false );
        IgnoreText = true;
      } else if ( tag.equals("/div") || tag.equals("/applet") || tag.equals("/script") ||
                  tag.equals("/style") ) {
        // Any closing div ends ignoring, whichever div started it, and the ignored word that
        // ends at it is dropped.
        if (IgnoreText) ProcessWord( false );
        IgnoreText = false;
      } else if ( findBody && tag.equals("body") ) {
        foundBody = true;
      } else if ( findBody && !foundBody && tag.equals("meta") ) {
        // A declared content type other than windows-1252 or iso-8859-1
        // aborts highlighting:
        String thisAttr;
        boolean CharSetFound = false;
        String ContentAttr = null;
        for ( i=0; i<attrsSize; i++) {
          thisAttr = CharSet2.ToUnicodeLowerCase( (String) attrs.elementAt(i) );
          if (thisAttr.equals("http-equiv=content-type")) {
            CharSetFound = true;
          } else if (thisAttr.startsWith("content=")) {
            ContentAttr = thisAttr;
          }
        }
        // For example, a content="text/html; charset=utf-8" attribute arrives as
        // content=text/html; charset=utf-8 and aborts; a content-type meta with no content
        // attribute aborts too.
        if ( CharSetFound &&
          ( ContentAttr == null || (
            !ContentAttr.equals(
              "content=text/html; charset=windows-1252"
            ) &&
            !ContentAttr.equals(
              "content=text/html; charset=iso-8859-1"
            )
          ) ) ) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Any null argument keeps the default above; the prefix and suffix lengths are cached afterwards
   * so they match the strings in use.
   */
  public Highlight2(
    String hilightPre, String hilightPost,
    String navBack, String navNext, String nameBase
  ) {
    if (hilightPre != null) HilightPre = hilightPre;
    HilightPreLen = HilightPre.length();
    if (hilightPost != null) HilightPost = hilightPost;
    HilightPostLen = HilightPost.length();
    if (navBack != null) NavBack = navBack;
    if (navNext != null) NavNext = navNext;
    if (nameBase != null) AnchorName = nameBase;
  }

  /**
   * Name of the first span's anchor after DoHighlight, or empty when nothing was highlighted.
   */
  String highlightAnchor() { return RememberedFirstAnchorName; }

  /**
   * Merges a matched word into the pending span, or writes that span and starts a new one;
   * startTagAPos, startPos and endPos are the word's link start, start and exclusive end in
   * htmlOut. ADJACENT items must arrive in order, wordno 0 upward within the same parent, with
   * nothing unmatched between. Only the item marked lastword completes the phrase, which then
   * becomes the pending span covering all its words.
   */
  private void HighlightWord(
      SearchItem2 item, int startTagAPos, int startPos, int endPos
  ) {
    int insLen, oldAnchorPos;
    if ( ( item.operation & SearchItem2.OPERATION_TYPE_MASK ) ==
      SearchItem2.OPERATION_ADJACENT
    ) {
      // Matched an Adjacent expression child
      if (FoundNonMatcher) adjWordNo = 0;
      // Out of order, or from another phrase: the run restarts, and only a phrase's first word can
      // begin it. For the phrase big red dog read as big dog, dog has wordno 2 against adjWordNo
      // 1, so it is dropped.
      if (
        adjWordNo != item.wordno || adjParentExpr != item.parentexpr
      ) {
        adjWordNo = 0;
        if (item.wordno != 0) return; // Don't record or highlight
      }
      if (adjWordNo == 0) {
        adjAnchorPos = startTagAPos;
        adjStartPos = startPos; adjEndPos = endPos;
      } else {
        adjEndPos = endPos;
      }
      // Phrase complete: the old pending span is written first, then the phrase's recorded
      // positions, which lie after it, move by the inserted length.
      if ( item.lastword ) {
        insLen = 0;
        if (FoundFirstHighlight) {
          insLen = ActuallyHighlightWord(
            hiliteAnchorPos, hiliteStartPos, hiliteEndPos, true
          );
        }
        oldAnchorPos = hiliteAnchorPos;
        // Both branches copy adjAnchorPos. Only a link start different from the written span's
        // anchor is moved; one equal to it is the index where that span's anchor text went in.
        if ( adjAnchorPos == -1 ) {
          hiliteAnchorPos = adjAnchorPos;
        } else {
          hiliteAnchorPos = adjAnchorPos;
          if (oldAnchorPos != adjAnchorPos) {
            hiliteAnchorPos += insLen;
          }
        }
        // A link open now, unless it is the written span's own, began after that span, so its
        // recorded start moves by insLen.
        if (tagAStartPos != -1 && oldAnchorPos != tagAStartPos) {
          tagAStartPos += insLen;
        }
        hiliteStartPos = adjStartPos + insLen;
        hiliteEndPos = adjEndPos + insLen;
        FoundFirstHighlight = true;
        adjWordNo = 0;
        // Marks the run broken, so a following match starts a new span instead of extending the
        // phrase.
        FoundNonMatcher = true;
        return;
      } else {
        // one down, more to come
        adjWordNo++;
        adjParentExpr = item.parentexpr;
        // Cleared so FoundNonMatcher does not reset the next phrase word; an unmatched word in
        // between sets it again.
        FoundNonMatcher = false;
        return;
      }
    } else {
      // non-adjacent situation:
      if (!FoundFirstHighlight) {
        // First match of the document: it is only recorded, and nothing is written until a later
        // match or the end of the scan.
        hiliteAnchorPos = startTagAPos;
        hiliteStartPos = startPos;
        hiliteEndPos = endPos;
        FoundFirstHighlight = true;
      } else if (adjWordNo != 0) {
        // finishing an ADJACENT set
        insLen = ActuallyHighlightWord(
          hiliteAnchorPos, hiliteStartPos, hiliteEndPos, true
        );
        // An unfinished phrase was in progress: its recorded positions are dropped, and this word
        // becomes the pending span, shifted past the text just written.
        oldAnchorPos = hiliteAnchorPos;
        hiliteAnchorPos = startTagAPos;
        if (startTagAPos != -1 && oldAnchorPos != startTagAPos) {
          hiliteAnchorPos += insLen;
        }
        if (tagAStartPos != -1 && oldAnchorPos != tagAStartPos) {
          tagAStartPos += insLen;
        }
        hiliteStartPos = startPos + insLen;
        hiliteEndPos = endPos + insLen;
        adjWordNo = 0;
      } else if (!FoundNonMatcher) {
        // butting in straight after prior word
        hiliteEndPos = endPos;
      } else {
        // actually disjointed from another set
        insLen = ActuallyHighlightWord(
          hiliteAnchorPos, hiliteStartPos, hiliteEndPos, true
        );
        // Something unmatched came between, so the old span is written and this word starts a new
        // one at its shifted position.
        oldAnchorPos = hiliteAnchorPos;
        hiliteAnchorPos = startTagAPos;
        if (startTagAPos != -1 && oldAnchorPos != startTagAPos) {
          hiliteAnchorPos += insLen;
        }
        if (tagAStartPos != -1 && oldAnchorPos != tagAStartPos) {
          tagAStartPos += insLen;
        }
        hiliteStartPos = startPos + insLen;
        hiliteEndPos = endPos + insLen;
      } /* if arrived from other branch */
    } /* if word candidate for merging */
    // All non-adjacent branches end here with the run open. A match that follows with only
    // separators or inline tags between extends the span to its own end, so red dog becomes one
    // highlight.
    FoundNonMatcher = false;
    adjWordNo = 0;
  } /* HighlightWord */

  /**
   * Inserts s at output index ip, first growing the capacity to twice outLen or to exactly what is
   * needed, whichever is larger.
   */
  void InsertHTML( int ip, String s, int len ) {
    if (outLen + len > outMaxLen) {
      outMaxLen = outLen*2;
      if (outLen + len > outMaxLen)
        outMaxLen = outLen + len;
      htmlOut.ensureCapacity(outMaxLen);
    }
    htmlOut.insert(ip, s);
    // The insertion lies before the scan position, so outPos moves by len to keep pointing at the
    // same character.
    outPos += len;
  }

  /**
   * Returns the first leaf item, searched depth first, whose word list holds word, or null.
   * Case-sensitive items compare word itself; others compare the lowercased form, computed once at
   * the top call and passed down as lcword. Length ranges let whole items and sub-trees be
   * skipped: a 7-letter word is rejected at once when the tree's longest word has 5 letters.
   */
  private SearchItem2 MatchesWord(
    String word, String lcword, SearchItem2 t
  ) {
    int i, j, c;
    boolean r;

    c = word.length();
    if (
      c < t.wordLenMin || c > t.wordLenMax
    ) return null; // optimize - range check
    if (lcword == null) lcword = CharSet2.ToUnicodeLowerCase( word );
    SearchItem2 x;
    for ( i=0; i<t.expression.size(); i++ ) {
      SearchItem2 s = (SearchItem2) t.expression.elementAt(i);
      // Operation bits are used only to tell sub-expressions from leaves; any leaf holding the
      // word counts as a match.
      if ( (s.operation & SearchItem2.OPERATION_EXPRESSION) != 0 ) {
        x = MatchesWord( word, lcword, s );
        if ( x != null ) return x;
      } else {
        if (
          c < s.wordLenMin || c > s.wordLenMax
        ) continue; // optimize - range check
        for ( j=0; j<s.words.size(); j++ ) {
          SearchWord2 w = (SearchWord2) s.words.elementAt(j);
          if ( s.matchCase ) {
            r = w.word.equals( word );
          } else {
            r = w.word.equals( lcword );
          }
          if ( r ) return s;
        }
      }
    }
    return null;
  }

  /**
   * Returns doc with highlights inserted. It returns doc unchanged when there are no words to look
   * for, and an empty string for a null doc or an unsupported charset. navigate adds back/next
   * links, and findBody limits matching to text after a body tag and turns on the meta charset
   * check. Every scan field is reset here, so one object can process several documents in turn.
   */
  String DoHighlight(
    String doc, Vector searchWords,
    boolean navigate, boolean findBody
  ) {
    RememberedFirstAnchorName = "";
    RememberedFirstFoundWord = null;
    this.words = searchWords;
    this.navigate = navigate;
    this.findBody = findBody;

    try {
      if ( doc == null || siWords == null ) {
        System.err.println("DoHighlight: null doc / no memory");
        return "";
      }

      // The caller's items become the root's children, and the root's operation marks it as an
      // expression so MatchesWord descends into it.
      siWords.expression = this.words;
      siWords.operation = SearchItem2.OPERATION_EXPRESSION;

      SetWordRanges( siWords );
      if ( siWords.wordLenMin == 0 ) {
        System.err.println("DoHighlight: no words to highlight");
        return doc;
      }

      htmlInLen = doc.length();
      htmlIn = new char[htmlInLen];
      if (htmlIn == null) {
        System.err.println("DoHighlight: htmlIn fail");
        return doc;
      }
      // htmlIn is the fixed input the scan reads; htmlOut starts as the same text and receives the
      // insertions.
      doc.getChars( 0, htmlInLen, htmlIn, 0 );
      htmlOut = new StringBuffer(doc);
      outLen = htmlInLen;
      outMaxLen = htmlInLen;

      StringBuffer tagOut = null;
      IgnoreText = false;
      adjAnchorPos = -1;
      adjStartPos = adjEndPos = adjWordNo = 0;
      adjParentExpr = null;
      hiliteAnchorPos = -1;
      hiliteStartPos = hiliteEndPos = 0;
      outPos = wordStartPos = wordEndPos = 0;
      tagStartPos = -1;
      tagAStartPos = -1;
      wordStartTagAStartPos = -1;
      currentWord.setLength(0);
      highlightedCount = 0;
      FoundNonMatcher = false;
      FoundFirstHighlight = false;

      if ( !ScanForWords() ) {
        htmlIn = null;
        return "";
      }

      // The last pending span is written without a next link, since no span follows it.
      if (FoundFirstHighlight) {
        ActuallyHighlightWord(
          hiliteAnchorPos, hiliteStartPos, hiliteEndPos, false
        );
      }

    } catch (Throwable e) {
      // On any failure, the error is printed and whatever htmlOut holds is returned.
      System.err.println("DoHighlight fail " + e.getMessage());
      e.printStackTrace();
    }

    htmlIn = null;
    return htmlOut.toString();
  }

  /**
   * True when the buffer's second char is 0x644 and its first is one of the four listed code
   * points; a buffer shorter than two chars gives false.
   */
  private boolean StartsWithArabicThe( StringBuffer sb ) {
    if (sb.length() < 2) return false;
    if ( sb.charAt(1) != 0x644 ) return false;
    char ch = sb.charAt(0);
    if ( ch != 0x627 &&
         ch != 0x622 &&
         ch != 0x623 &&
         ch != 0x625 ) return false;
    return true;
  }

  /**
   * Walks htmlIn once, tracking whether it is inside a tag, inside quotes there, and past the tag
   * name. Inside a tag it builds the lowercased name and a list of space-separated attributes,
   * then calls ProcessTag at '>'. Outside a tag it builds words and calls ProcessWord at each
   * separator. pos indexes htmlIn and outPos indexes htmlOut, and the two advance together. It
   * returns false only when ProcessTag rejects the charset.
   */
  private boolean ScanForWords() {
    int pos;
    char ch;
    StringBuffer tagName, attributeValue;
    Vector attributes;
    boolean InTag, InQuotes, InAttribute;

    foundBody = false;

    tagName = new StringBuffer();
    if (tagName == null) return false;
    attributes = new Vector();
    if (attributes == null) return false;
    InTag = false;
    InQuotes = false;
    InAttribute = false;
    attributeValue = new StringBuffer();
    if (attributeValue == null) return false;

    pos = 0; while ( pos < htmlInLen ) {
      ch = htmlIn[pos];
      // The mapped character is what all tests see, and what goes into words and tag names.
      ch = CharSet2.MapUnicodeChar( ch );

      if (InTag) {
        if (InQuotes) {
          // Quote characters are never stored, so a quoted value with spaces arrives as one
          // attribute, such as content=text/html; charset=utf-8.
          if (ch == '"') {
            InQuotes = false;
          } else {
            if (InAttribute)
              attributeValue.append(ch);
          }
        } else if (ch == '"') {
          InQuotes = true;
        } else if (ch == ' ') {
          // A space outside quotes ends an attribute, and everything after the first space is
          // attribute text, not tag name.
          if (attributeValue.length() > 0) {
            attributes.addElement( attributeValue.toString() );
            attributeValue.setLength(0);
          }
          InAttribute = true;
        } else if (ch == '>') {
          if (attributeValue.length() > 0) {
            attributes.addElement( attributeValue.toString() );
          }
          if (!ProcessTag( tagName.toString(), attributes )) return false;
          InTag = false;
          // With no word in progress, the next word starts after '>' and belongs to the link open
          // now; a word in progress keeps its start, so a <b> inside a word leaves it whole.
          if (currentWord.length() == 0) {
            wordStartPos = outPos+1;
            wordStartTagAStartPos = tagAStartPos;
          }
        } else {
          if (InAttribute)
            attributeValue.append(ch);
          else
            tagName.append( CharSet2.ToUnicodeLowerCaseCh(ch) );
        }
      } else { /* not in tag */
        if (ch == '<') {
          InTag = true;
          // Output index of the '<', taken as a link's start if this tag turns out to be an a with
          // an href.
          tagStartPos = outPos;
          InQuotes = false;
          InAttribute = false;
          attributeValue.setLength(0);
          attributes.removeAllElements();
          tagName.setLength(0);
        } else if (
          ch == '&' && pos+5 < htmlInLen &&
          htmlIn[pos+1] == 'n' &&
          htmlIn[pos+2] == 'b' &&
          htmlIn[pos+3] == 's' &&
          htmlIn[pos+4] == 'p' &&
          htmlIn[pos+5] == ';'
        ) {
          // "&nbsp;" acts as a separator, and both indexes skip its five further characters. In
          // "a&nbsp;b" the '&' is at 1, ProcessWord sets wordStartPos to 2, and adding 5 gives 7,
          // where "b" starts.
          ProcessWord(false);
          pos += 5;
          outPos += 5;
          wordStartPos += 5;
        } else if (CharSet2.IsUnicodeSeparator( ch )) {
          ProcessWord( false );
        } else if (!CharSet2.IsUnicodeCharLatin( ch )) {
          // Each non-Latin character is matched as a word of its own:
          ProcessWord( false );
          // ProcessWord set the start one past this char; moving it back makes the span exactly
          // this char, outPos to outPos+1.
          wordStartPos--;
          currentWord.append(ch);
          wordEndPos = outPos+1;
          ProcessWord(false);
        } else {
          currentWord.append(ch);
          wordEndPos = outPos+1;
          // When the first two chars form the article, both are dropped and the word goes on from
          // the third.
          if (
            currentWord.length() == 2 &&
            StartsWithArabicThe(currentWord)
          ) currentWord.setLength(0);
            // drop a leading Arabic definite article
        }
      }
      pos++; outPos++;
    } /* input loop */

    // Ends a word that runs to the end of the input.
    ProcessWord( false );
    return true;
  } /* ScanForWords */

  String highlightFirstWord() { return RememberedFirstFoundWord; }

}
