package com.intellij.lang.javascript;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import static com.intellij.lang.javascript.JSTokenTypes.*;

/**
 * The lexer of JavaScript and its dialects. Besides plain code it keeps a stack of modes: template
 * strings, JSX tags and JSX content, and the code inside ${...} and JSX braces. Whether a '/' starts a
 * regular expression and whether a '<' starts a JSX element is decided by the token before it. A '>' is
 * always a token of its own (or of '>='), so that type arguments can close together, as in A<B<C>>; the
 * parser joins shifts.
 */
public class JavaScriptLexer implements FlexLexer {
  /**
   * These are the kinds in element 0 of each myModes entry.
   */
  private static final int CODE = 0, TEMPLATE = 1, TAG = 2, CONTENT = 3;

  /** Tokens after which an expression has ended, so '/' divides and '<' compares. */
  private static final TokenSet EXPRESSION_ENDS = TokenSet.orSet(TokenSet.create(
    IDENTIFIER, PRIVATE_IDENTIFIER, NUMERIC_LITERAL, STRING_LITERAL, SINGLE_QUOTE_STRING_LITERAL, REGEXP_LITERAL, BACKQUOTE,
    RPAR, RBRACKET, THIS_KEYWORD, SUPER_KEYWORD, TRUE_KEYWORD, FALSE_KEYWORD, NULL_KEYWORD, PLUSPLUS, MINUSMINUS,
    XML_TAG_END, XML_EMPTY_TAG_END), TokenSet.andNot(JSKeywordSets.SOFT_KEYWORDS, TokenSet.create(AWAIT_KEYWORD, YIELD_KEYWORD, OF_KEYWORD)));

  /**
   * The first match wins, so longer operators must come before their prefixes: '===' before '=='
   * before '='.
   */
  private static final String[] PUNCTUATION = {
    "...", "===", "!==", "**=", "<<=", "&&=", "||=", "??=",
    "=>", "==", "!=", "<=", ">=", "&&", "||", "??", "?.", "++", "--", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "**", "<<",
    "{", "}", "(", ")", "[", "]", ";", ",", "<", ">", "+", "-", "*", "/", "%", "&", "|", "^", "!", "~", "?", ":", "=", ".", "@"};
  /**
   * This array runs parallel to PUNCTUATION; each type must keep its string's index.
   */
  private static final IElementType[] PUNCTUATION_TYPES = {
    DOT_DOT_DOT, EQEQEQ, NEQEQ, MULTMULTEQ, LTLTEQ, ANDANDEQ, OROREQ, QUEST_QUEST_EQ,
    EQGT, EQEQ, NE, LE, GE, ANDAND, OROR, QUEST_QUEST, ELVIS, PLUSPLUS, MINUSMINUS, PLUSEQ, MINUSEQ, MULTEQ, DIVEQ, PERCEQ, ANDEQ, OREQ, XOREQ, MULTMULT, LTLT,
    LBRACE, RBRACE, LPAR, RPAR, LBRACKET, RBRACKET, SEMICOLON, COMMA, LT, GT, PLUS, MINUS, MULT, DIV, PERC, AND, OR, XOR, EXCL, TILDE, QUEST, COLON, EQ, DOT, AT};

  private final DialectOptionHolder myDialect;
  private final Map<String, IElementType> myKeywords = new HashMap<>();
  private CharSequence myBuffer;
  private int myEnd;
  private int myTokenStart;
  private int myTokenEnd;
  /**
   * This is the last token of a code mode other than white space and comments; it is null at the
   * buffer start and at the start of embedded code.
   */
  private IElementType myLastCodeToken;
  /** Modes, innermost first; a code mode counts the braces opened in it, a tag mode whether its name is read. */
  private final Deque<int[]> myModes = new ArrayDeque<>();

  public JavaScriptLexer(DialectOptionHolder dialect) {
    myDialect = dialect;
    // A keyword's text is its debug name without _KEYWORD, in lower case: FUNCTION_KEYWORD gives
    // function.
    for (IElementType type : TokenSet.orSet(JSKeywordSets.JS_RESERVED_WORDS, JSKeywordSets.SOFT_KEYWORDS).getTypes()) {
      String name = type.getDebugName();
      myKeywords.put(name.substring(0, name.length() - "_KEYWORD".length()).toLowerCase(), type);
    }
    // Outside TypeScript these words lex as identifiers.
    if (!dialect.isTypeScript()) {
      for (String word : new String[]{"type", "namespace", "module", "declare", "abstract", "readonly", "keyof", "infer", "is",
        "satisfies", "override", "accessor", "unique", "asserts"}) {
        myKeywords.remove(word);
      }
    }
  }

  @Override
  public void reset(CharSequence buf, int start, int end, int initialState) {
    myBuffer = buf;
    // initialState is ignored; lexing always restarts in a single code mode with no open braces.
    myTokenStart = myTokenEnd = start;
    myEnd = end;
    myLastCodeToken = null;
    myModes.clear();
    myModes.push(new int[]{CODE, 0});
  }

  @Override
  public void yybegin(int state) {
  }

  @Override
  public int yystate() {
    // The mode stack cannot be held in an int: 0 means no nested mode, 1 means some.
    return myModes.size() > 1 ? 1 : 0;
  }

  @Override
  public int getTokenStart() {
    return myTokenStart;
  }

  @Override
  public int getTokenEnd() {
    return myTokenEnd;
  }

  private char at(int offset) {
    // Reading past myEnd gives char 0, so lookahead needs no bounds checks.
    return offset < myEnd ? myBuffer.charAt(offset) : 0;
  }

  private boolean startsWith(int offset, String s) {
    for (int i = 0; i < s.length(); i++) {
      if (at(offset + i) != s.charAt(i)) return false;
    }
    return true;
  }

  @Override
  public IElementType advance() {
    myTokenStart = myTokenEnd;
    if (myTokenStart >= myEnd) return null;
    int[] mode = myModes.peek();
    IElementType type = switch (mode[0]) {
      case TEMPLATE -> template();
      case TAG -> tag(mode);
      case CONTENT -> content();
      default -> code(mode);
    };
    // The mode is taken before the token is read, so a token that pops its code mode still counts
    // as that mode's last token.
    if (mode[0] == CODE && type != WHITE_SPACE && !COMMENTS.contains(type)) myLastCodeToken = type;
    return type;
  }

  private IElementType token(int end, IElementType type) {
    myTokenEnd = end;
    return type;
  }

  private boolean expressionMayStart() {
    return myLastCodeToken == null || !EXPRESSION_ENDS.contains(myLastCodeToken);
  }

  private IElementType code(int[] mode) {
    int i = myTokenStart;
    char c = at(i);
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(at(i))) i++;
      return token(i, WHITE_SPACE);
    }
    // '#!' is a comment only at buffer offset 0.
    if (c == '#' && at(i + 1) == '!' && i == 0) return token(lineEnd(i), END_OF_LINE_COMMENT);
    if (c == '/' && at(i + 1) == '/') return token(lineEnd(i), END_OF_LINE_COMMENT);
    if (c == '/' && at(i + 1) == '*') {
      int end = indexOf("*/", i + 2);
      end = end < 0 ? myEnd : end + 2;
      return token(end, at(i + 2) == '*' && end - i > 4 ? DOC_COMMENT : C_STYLE_COMMENT);
    }
    // '#' followed by a name is a private identifier; a lone '#' becomes BAD_CHARACTER.
    if (Character.isJavaIdentifierStart(c) || c == '#' && Character.isJavaIdentifierStart(at(i + 1))) {
      i++;
      while (i < myEnd && Character.isJavaIdentifierPart(at(i))) i++;
      if (c == '#') return token(i, PRIVATE_IDENTIFIER);
      IElementType keyword = myKeywords.get(myBuffer.subSequence(myTokenStart, i).toString());
      // after a dot every word is a property name
      return token(i, keyword != null && myLastCodeToken != DOT && myLastCodeToken != ELVIS ? keyword : IDENTIFIER);
    }
    if (Character.isDigit(c) || c == '.' && Character.isDigit(at(i + 1))) return token(number(i), NUMERIC_LITERAL);
    if (c == '"' || c == '\'') return token(string(i, c), c == '"' ? STRING_LITERAL : SINGLE_QUOTE_STRING_LITERAL);
    if (c == '`') {
      myModes.push(new int[]{TEMPLATE});
      return token(i + 1, BACKQUOTE);
    }
    // When no closing '/' is found on the line, the slash falls through to division.
    if (c == '/' && expressionMayStart()) {
      int end = regexp(i);
      if (end > 0) return token(end, REGEXP_LITERAL);
    }
    if (c == '<' && myDialect.isJSX() && expressionMayStart() && startsJsx(i + 1)) {
      myModes.push(new int[]{TAG, 0, 0, 0});
      return token(i + 1, XML_START_TAG_START);
    }
    // Only the code mode that tag pushes for type arguments has a third element; it counts the
    // open '<'.
    if (mode.length > 2 && (c == '<' || c == '>')) {
      // the type arguments of a TSX tag, as in <Select<Option> ...>, end at their closing '>'
      if (c == '<') mode[2]++;
      else if (--mode[2] == 0) {
        myModes.pop();
        return token(i + 1, GT);
      }
    }
    if (c == '{') {
      // Braces are counted so that an object literal's '}' inside ${...} does not end it.
      mode[1]++;
    }
    else if (c == '}' && myModes.size() > 1) {
      // the brace that closes a ${...} or a JSX {...} ends this code mode
      if (--mode[1] == 0) {
        myModes.pop();
        // The mode below decides the kind: a template gets RBRACE, and a tag or JSX content gets
        // XML_RBRACE.
        boolean jsx = myModes.peek()[0] != TEMPLATE;
        return token(i + 1, jsx ? XML_RBRACE : RBRACE);
      }
    }
    for (int p = 0; p < PUNCTUATION.length; p++) {
      if (startsWith(i, PUNCTUATION[p])) {
        // '?.' before a digit is a conditional and a number, as in a?.5:1
        if (PUNCTUATION_TYPES[p] == ELVIS && Character.isDigit(at(i + 2))) continue;
        return token(i + PUNCTUATION[p].length(), PUNCTUATION_TYPES[p]);
      }
    }
    // Any other character becomes a one-character token, so lexing always moves forward.
    return token(i + 1, BAD_CHARACTER);
  }

  /** After '<' at the start of an expression: a tag name or '>' starts JSX, but TSX type parameters (&lt;T,&gt; or &lt;T extends ...&gt;) don't. */
  private boolean startsJsx(int i) {
    if (at(i) == '>') return true;
    if (!Character.isJavaIdentifierStart(at(i))) return false;
    if (!myDialect.isTypeScript()) return true;
    while (Character.isJavaIdentifierPart(at(i))) i++;
    while (at(i) == ' ') i++;
    // 'extends' must be followed by white space, so <T extendsX> is still a tag.
    return at(i) != ',' && !(startsWith(i, "extends") && Character.isWhitespace(at(i + 7)));
  }

  /**
   * The line break itself is not included.
   */
  private int lineEnd(int i) {
    while (i < myEnd && at(i) != '\n' && at(i) != '\r') i++;
    return i;
  }

  private int indexOf(String s, int from) {
    for (int i = from; i + s.length() <= myEnd; i++) {
      if (startsWith(i, s)) return i;
    }
    return -1;
  }

  private int number(int i) {
    // A radix prefix takes every following letter or digit, so 0xFFn ends after the n.
    if (at(i) == '0' && "xXoObB".indexOf(at(i + 1)) >= 0 && at(i + 1) != 0) {
      i += 2;
      while (Character.isLetterOrDigit(at(i)) || at(i) == '_') i++;
      return i;
    }
    while (Character.isDigit(at(i)) || at(i) == '_') i++;
    // The fraction may be empty: 1..toString lexes as '1.' and then '.'.
    if (at(i) == '.') {
      i++;
      while (Character.isDigit(at(i)) || at(i) == '_') i++;
    }
    // The exponent needs a digit, optionally after a sign; in 1em the e is not part of the number.
    if ((at(i) == 'e' || at(i) == 'E') && (Character.isDigit(at(i + 1)) || "+-".indexOf(at(i + 1)) >= 0 && Character.isDigit(at(i + 2)))) {
      i += 2;
      while (Character.isDigit(at(i))) i++;
    }
    if (at(i) == 'n') i++;
    return i;
  }

  /** The end of a string literal; an unterminated one ends at the end of its line. */
  private int string(int i, char quote) {
    i++;
    while (i < myEnd) {
      char c = at(i);
      if (c == quote) return i + 1;
      if (c == '\n' || c == '\r') return i;
      // A backslash skips the next character, so an escaped quote or line break does not end the
      // string.
      i += c == '\\' ? 2 : 1;
    }
    // A trailing backslash can step past myEnd; the end is clamped here.
    return myEnd;
  }

  /** The end of a regular expression literal at i, or -1 when none ends on this line. */
  private int regexp(int i) {
    // A '/' inside [...] does not close the literal, as in /[/]/.
    boolean inClass = false;
    for (i++; i < myEnd; i++) {
      char c = at(i);
      if (c == '\n' || c == '\r') return -1;
      if (c == '\\') i++;
      else if (c == '[') inClass = true;
      else if (c == ']') inClass = false;
      else if (c == '/' && !inClass) {
        // The flags are the letters after the closing slash.
        i++;
        while (Character.isLetter(at(i))) i++;
        return i;
      }
    }
    return -1;
  }

  private IElementType template() {
    int i = myTokenStart;
    if (at(i) == '`') {
      myModes.pop();
      return token(i + 1, BACKQUOTE);
    }
    if (startsWith(i, "${")) {
      myModes.push(new int[]{CODE, 0});
      // The embedded expression starts fresh, so a '/' at its start is a regular expression.
      myLastCodeToken = null;
      // Only '$' is this token; the '{' is read next in code mode as the first counted brace.
      return token(i + 1, DOLLAR);
    }
    while (i < myEnd && at(i) != '`' && !startsWith(i, "${")) i += at(i) == '\\' ? 2 : 1;
    // A backslash skips a character so that \` and \${ stay text; that step can pass myEnd, hence
    // the min.
    return token(Math.min(i, myEnd), STRING_TEMPLATE_PART);
  }

  private IElementType tag(int[] mode) {
    int i = myTokenStart;
    char c = at(i);
    // mode[2] is the quote of an attribute value being read, mode[3] whether its text is read
    if (mode[2] != 0) {
      if (c == mode[2]) {
        mode[2] = mode[3] = 0;
        return token(i + 1, XML_ATTR_VALUE_END);
      }
      while (i < myEnd && at(i) != mode[2]) i++;
      // The value text runs to its closing quote across lines, or to the buffer end when unclosed.
      mode[3] = 1;
      return token(i, XML_ATTR_VALUE);
    }
    if (Character.isWhitespace(c)) {
      while (i < myEnd && Character.isWhitespace(at(i))) i++;
      return token(i, WHITE_SPACE);
    }
    if (startsWith(i, "/>")) {
      myModes.pop();
      return token(i + 2, XML_EMPTY_TAG_END);
    }
    if (c == '>') {
      myModes.pop();
      // an opening tag (its mode is 0 or 1) is followed by content; a closing tag (2 or 3) ends the element
      if (mode[1] < 2) myModes.push(new int[]{CONTENT});
      return token(i + 1, XML_TAG_END);
    }
    if (Character.isJavaIdentifierStart(c)) {
      i++;
      while (Character.isJavaIdentifierPart(at(i)) || at(i) == '-' || at(i) == ':' || at(i) == '.' && mode[1] % 2 == 0) i++;
      // Bit 0 of mode[1] records that the name is read, and bit 1 marks a closing tag; '.' joins
      // only tag names, as in <Foo.Bar>.
      boolean tagName = mode[1] % 2 == 0;
      mode[1] |= 1;
      return token(i, tagName ? XML_TAG_NAME : XML_NAME);
    }
    // Type arguments are read only right after the name of an opening tag.
    if (c == '<' && mode[1] == 1 && myDialect.isTypeScript()) {
      // The third element starts at 1 for the '<' just read.
      myModes.push(new int[]{CODE, 0, 1});
      myLastCodeToken = null;
      return token(i + 1, LT);
    }
    if (c == '=') return token(i + 1, XML_ATTR_EQUAL);
    if (c == '"' || c == '\'') {
      mode[2] = c;
      return token(i + 1, XML_ATTR_VALUE_START);
    }
    if (c == '{') {
      // The brace count starts at 1 for the '{' consumed here.
      myModes.push(new int[]{CODE, 1});
      myLastCodeToken = null;
      return token(i + 1, XML_LBRACE);
    }
    return token(i + 1, BAD_CHARACTER);
  }

  private IElementType content() {
    int i = myTokenStart;
    char c = at(i);
    // '</' replaces the content mode with a closing tag mode (mode[1] is 2).
    if (startsWith(i, "</")) {
      myModes.pop();
      myModes.push(new int[]{TAG, 2, 0, 0});
      return token(i + 2, XML_END_TAG_START);
    }
    if (c == '<') {
      myModes.push(new int[]{TAG, 0, 0, 0});
      return token(i + 1, XML_START_TAG_START);
    }
    if (c == '{') {
      myModes.push(new int[]{CODE, 1});
      myLastCodeToken = null;
      return token(i + 1, XML_LBRACE);
    }
    // An entity is '&', then letters, digits or '#', then ';', as in &amp;; otherwise the '&' is
    // text.
    if (c == '&') {
      int end = i + 1;
      while (Character.isLetterOrDigit(at(end)) || at(end) == '#') end++;
      if (at(end) == ';') return token(end + 1, XML_ENTITY_REF);
    }
    boolean blank = true;
    // Text stops before '<', '{' or a later '&'; an '&' at the token start is taken, so a bare '&'
    // cannot stall.
    while (i < myEnd && at(i) != '<' && at(i) != '{' && (at(i) != '&' || i == myTokenStart)) {
      blank &= Character.isWhitespace(at(i));
      i++;
    }
    return token(i, blank ? WHITE_SPACE : XML_TAG_CONTENT);
  }
}
