/**
 * Character classes for Highlight2's word scan: which characters are white space, which end a
 * word, and which scripts are written without spaces and so are matched one character at a time.
 */
class CharSet2
{
  /**
   * White space, the no-break space among it, reads as ' ', so a tag split over lines still
   * reads its attributes.
   */
  static char MapUnicodeChar( char ch ) {
    if (
      ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f' || ch == 0xA0
    ) return ' ';
    return ch;
  }

  /**
   * True for a character that ends a word: anything that is not a letter or a digit, CJK
   * punctuation U+3000 to U+303F included.
   */
  static boolean IsUnicodeSeparator( char ch ) {
    if ( ch >= 0x3000 && ch <= 0x303F ) return true;
    return !Character.isLetterOrDigit( ch );
  }

  /**
   * False for Hiragana, Katakana and CJK ideographs, which are written without spaces between
   * words; true for every other character.
   */
  static boolean IsUnicodeCharLatin( char ch ) {
    if (
      ( ch >= 0x3040 && ch <= 0x30FF ) ||
      ( ch >= 0x3400 && ch <= 0x4DBF ) ||
      ( ch >= 0x4E00 && ch <= 0x9FFF ) ||
      ( ch >= 0xF900 && ch <= 0xFAFF )
    ) return false;
    return true;
  }

  static char ToUnicodeLowerCaseCh( char ch ) {
    return Character.toLowerCase( ch );
  }

  /**
   * One character at a time, so the result keeps the length of s.
   */
  static String ToUnicodeLowerCase( String s ) {
    StringBuffer sb = new StringBuffer( s.length() );
    for (int i=0; i<s.length(); i++)
      sb.append( ToUnicodeLowerCaseCh( s.charAt(i) ) );
    return sb.toString();
  }
}
