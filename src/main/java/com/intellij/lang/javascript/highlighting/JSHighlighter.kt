/*
 * Maps JavaScript lexer tokens to editor text attribute keys for syntax coloring. Each highlighter
 * builds a lexer configured by its dialect option holder. getTokenHighlights then returns either
 * the keyword key or up to two keys looked up in two static maps, which are filled once in the
 * Keys initializer. Subclasses can change the keyword set and remap any returned key through
 * getMappedKey. The nested embedded highlighter exposes the same two maps unchanged, and the
 * companion holds the shared attribute keys, each obtained from a highlight descriptor.
 */
package com.intellij.lang.javascript.highlighting

import com.intellij.ide.highlighter.EmbeddedTokenHighlighter
import com.intellij.lang.javascript.DialectOptionHolder
import com.intellij.lang.javascript.JSDocElementType
import com.intellij.lang.javascript.JSDocTokenTypes
import com.intellij.lang.javascript.JSKeywordSets
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.JavaScriptHighlightingLexer
import com.intellij.lang.javascript.JavascriptLanguage
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.XmlHighlighterColors
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.StringEscapesTokenTypes
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.util.containers.MultiMap

open class JSHighlighter @JvmOverloads constructor(
  val dialectOptionsHolder: DialectOptionHolder,
  private val skipKeywordHighlights: Boolean = false,
) : SyntaxHighlighterBase() {

  /**
   * Builds a new lexer on every call, so dialect options are read from dialectOptionsHolder each
   * time a lexer is requested.
   */
  override fun getHighlightingLexer(): Lexer {
    return JavaScriptHighlightingLexer(dialectOptionsHolder)
  }

  /**
   * For non-keywords, the keys1 entry is the base layer and the keys2 entry is laid over it. For
   * example, DOC_TAG_NAME yields JS_DOC_COMMENT then JS_DOC_TAG, while a token in neither map
   * yields an empty array.
   */
  override fun getTokenHighlights(tokenType: IElementType): Array<TextAttributesKey> {
    // Keywords are checked through the overridable getKeywords before the maps are consulted. A
    // subclass keyword set therefore wins over whatever keys1 and keys2 hold for that token; a
    // highlighter that skips keyword highlights gives keywords no key. Every key passes through
    // getMappedKey.
    val keyword = getKeywords().contains(tokenType)
    return if (keyword) {
      if (skipKeywordHighlights) emptyArray() else pack(getMappedKey(JS_KEYWORD))
    }
    else pack(Keys.keys1[tokenType]?.let(::getMappedKey), Keys.keys2[tokenType]?.let(::getMappedKey))
  }

  /**
   * Identity by default. It is applied per call to the looked-up key and never stored in the maps,
   * so a subclass remap does not reach JSXmlTokenHighlighter.
   */
  public open fun getMappedKey(original: TextAttributesKey): TextAttributesKey = original

  /**
   * Reads the static maps directly, bypassing getKeywords, getMappedKey and skipKeywordHighlights.
   * Reserved words therefore get JS_KEYWORD here through keys1.
   */
  class JSXmlTokenHighlighter : EmbeddedTokenHighlighter {
    override fun getEmbeddedTokenAttributes(): MultiMap<IElementType, TextAttributesKey> {
      // The capacity is the sum of both map sizes because a token such as DOC_TAG_NAME appears in
      // both and collects two values.
      val map = MultiMap<IElementType, TextAttributesKey>(Keys.keys1.size + Keys.keys2.size)
      // keys1 goes in before keys2, so for a token in both maps the base key is listed first,
      // matching the order used by getTokenHighlights.
      map.putAllValues(Keys.keys1)
      map.putAllValues(Keys.keys2)
      return map
    }
  }

  /**
   * Overriding this affects only the keyword branch of getTokenHighlights. A reserved word left
   * out of an overriding set still falls through to keys1 and gets JS_KEYWORD there, even when
   * keyword highlights are skipped.
   */
  open fun getKeywords(): TokenSet {
    return JSKeywordSets.JS_RESERVED_WORDS
  }

  /**
   * Initialized on first access and shared by every highlighter instance. The maps are written
   * only in init, and a later put for the same token replaces an earlier one, so the order of
   * statements below decides the final key.
   */
  private object Keys {
    val keys1: MutableMap<IElementType, TextAttributesKey> = HashMap()
    val keys2: MutableMap<IElementType, TextAttributesKey> = HashMap()

    init {
      // Reading OPERATORS_LIKE here triggers its lazy union of operations and arrows, and fillMap
      // gives every token in it the operation-sign key.
      fillMap(keys1, OPERATORS_LIKE, JS_OPERATION_SIGN)
      fillMap(keys1, JSKeywordSets.JS_RESERVED_WORDS, JS_KEYWORD)
      // Escape tokens inside string literals get their own keys, and both invalid escape kinds
      // share one key.
      keys1.put(StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN, JS_VALID_STRING_ESCAPE)
      keys1.put(StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN, JS_INVALID_STRING_ESCAPE)
      keys1.put(StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN, JS_INVALID_STRING_ESCAPE)

      keys1.put(JSTokenTypes.NUMERIC_LITERAL, JS_NUMBER)
      keys1.put(JSTokenTypes.STRING_LITERAL, JS_STRING)
      keys1.put(JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL, JS_STRING)
      keys1.put(JSTokenTypes.STRING_TEMPLATE_PART, JS_STRING)
      // Backquotes get the string key, so template delimiters are colored like the template text
      // between them.
      keys1.put(JSTokenTypes.BACKQUOTE, JS_STRING)
      keys1.put(JSTokenTypes.REGEXP_LITERAL, JS_REGEXP)
      keys1.put(JSTokenTypes.LPAR, JS_PARENTHS)
      keys1.put(JSTokenTypes.RPAR, JS_PARENTHS)
      keys1.put(JSTokenTypes.LBRACE, JS_BRACES)
      keys1.put(JSTokenTypes.RBRACE, JS_BRACES)
      keys1.put(JSTokenTypes.LBRACKET, JS_BRACKETS)
      keys1.put(JSTokenTypes.RBRACKET, JS_BRACKETS)
      keys1.put(JSTokenTypes.COMMA, JS_COMMA)
      keys1.put(JSTokenTypes.DOT, JS_DOT)
      // ELVIS shares the dot key with DOT.
      keys1.put(JSTokenTypes.ELVIS, JS_DOT)
      keys1.put(JSTokenTypes.SEMICOLON, JS_SEMICOLON)
      keys1.put(JSTokenTypes.C_STYLE_COMMENT, JS_BLOCK_COMMENT)
      keys1.put(JSTokenTypes.XML_STYLE_COMMENT, JS_BLOCK_COMMENT)
      keys1.put(JSTokenTypes.DOC_COMMENT, JS_DOC_COMMENT)
      keys1.put(JSTokenTypes.END_OF_LINE_COMMENT, JS_LINE_COMMENT)
      keys1.put(JSTokenTypes.BAD_CHARACTER, JS_BAD_CHARACTER)

      // DOC_TAG_NAME is the one token in both maps: the doc-comment color is the base, and the
      // doc-tag color is layered on top.
      keys1.put(JSDocTokenTypes.DOC_TAG_NAME, JS_DOC_COMMENT)
      keys2.put(JSDocTokenTypes.DOC_TAG_NAME, JS_DOC_TAG)

      // Only element types already registered when Keys is first initialized are found by
      // enumerate and given the doc-comment key.
      val types = IElementType.enumerate { elementType -> elementType is JSDocElementType }
      for (type in types) {
        keys1.put(type, JS_DOC_COMMENT)
      }

      // These puts come after the loop, so if the loop covered these types, the specific type and
      // namepath keys still win.
      keys1.put(JSDocTokenTypes.DOC_DESCRIPTION, JS_DOC_COMMENT)
      keys1.put(JSDocTokenTypes.DOC_TAG_TYPE, JS_DOC_TYPE)
      keys1.put(JSDocTokenTypes.DOC_TAG_NAMEPATH, JS_DOC_TAG_NAMEPATH)

      // Gives every XML token the tag key as a base. The brace, comment and tag-content puts below
      // come later and replace it for those tokens.
      for (type in JSTokenTypes.XML_TOKENS.types) {
        keys1.put(type, XmlHighlighterColors.XML_TAG)
      }

      // XML brace tokens are colored like JavaScript braces rather than with the tag key set in
      // the loop.
      keys1.put(JSTokenTypes.XML_LBRACE, JS_BRACES)
      keys1.put(JSTokenTypes.XML_RBRACE, JS_BRACES)

      // These keys2 entries are layered over whatever keys1 holds for the same tokens.
      keys2.put(JSTokenTypes.XML_TAG_NAME, XmlHighlighterColors.XML_TAG_NAME)
      keys2.put(JSTokenTypes.XML_NAME, XmlHighlighterColors.XML_ATTRIBUTE_NAME)
      keys2.put(JSTokenTypes.XML_ATTR_VALUE, XmlHighlighterColors.XML_ATTRIBUTE_VALUE)
      keys2.put(JSTokenTypes.XML_ATTR_VALUE_END, XmlHighlighterColors.XML_ATTRIBUTE_VALUE)
      keys2.put(JSTokenTypes.XML_ATTR_VALUE_START, XmlHighlighterColors.XML_ATTRIBUTE_VALUE)
      // The attribute equals sign shares the attribute value key.
      keys2.put(JSTokenTypes.XML_ATTR_EQUAL, XmlHighlighterColors.XML_ATTRIBUTE_VALUE)
      keys2.put(JSTokenTypes.XML_ENTITY_REF, XmlHighlighterColors.XML_ENTITY_REFERENCE)
      // Replaces the JS_BLOCK_COMMENT entry put earlier for this token, so XML-style comments end
      // up with the XML comment key.
      keys1.put(JSTokenTypes.XML_STYLE_COMMENT, XmlHighlighterColors.XML_COMMENT)
      keys1.put(JSTokenTypes.XML_TAG_CONTENT, XmlHighlighterColors.XML_TAG_DATA)
    }
  }


  companion object {
    @JvmField
    val JS_KEYWORD: TextAttributesKey = JavaScriptHighlightDescriptor.KEYWORD.orCreateTextAttributesKey
    @JvmField
    val JS_STRING: TextAttributesKey = JavaScriptHighlightDescriptor.STRING.orCreateTextAttributesKey
    @JvmField
    val JS_NUMBER: TextAttributesKey = JavaScriptHighlightDescriptor.NUMBER.orCreateTextAttributesKey
    @JvmField
    val JS_REGEXP: TextAttributesKey = JavaScriptHighlightDescriptor.REGEXP.orCreateTextAttributesKey
    @JvmField
    val JS_LINE_COMMENT: TextAttributesKey = JavaScriptHighlightDescriptor.LINE_COMMENT.orCreateTextAttributesKey
    @JvmField
    val JS_BLOCK_COMMENT: TextAttributesKey = JavaScriptHighlightDescriptor.BLOCK_COMMENT.orCreateTextAttributesKey
    @JvmField
    val JS_DOC_COMMENT: TextAttributesKey = JavaScriptHighlightDescriptor.DOC_COMMENT.orCreateTextAttributesKey
    @JvmField
    val JS_OPERATION_SIGN: TextAttributesKey = JavaScriptHighlightDescriptor.OPERATION_SIGN.orCreateTextAttributesKey
    @JvmField
    val JS_PARENTHS: TextAttributesKey = JavaScriptHighlightDescriptor.PARENTHESES.orCreateTextAttributesKey
    @JvmField
    val JS_BRACKETS: TextAttributesKey = JavaScriptHighlightDescriptor.BRACKETS.orCreateTextAttributesKey
    @JvmField
    val JS_BRACES: TextAttributesKey = JavaScriptHighlightDescriptor.BRACES.orCreateTextAttributesKey
    @JvmField
    val JS_COMMA: TextAttributesKey = JavaScriptHighlightDescriptor.COMMA.orCreateTextAttributesKey
    @JvmField
    val JS_DOT: TextAttributesKey = JavaScriptHighlightDescriptor.DOT.orCreateTextAttributesKey
    @JvmField
    val JS_SEMICOLON: TextAttributesKey = JavaScriptHighlightDescriptor.SEMICOLON.orCreateTextAttributesKey
    @JvmField
    val JS_BAD_CHARACTER: TextAttributesKey = JavaScriptHighlightDescriptor.BAD_CHARACTER.orCreateTextAttributesKey
    @JvmField
    val JS_DOC_TAG: TextAttributesKey = JavaScriptHighlightDescriptor.DOC_TAG.orCreateTextAttributesKey
    @JvmField
    val JS_DOC_TAG_NAMEPATH: TextAttributesKey = JavaScriptHighlightDescriptor.DOC_TAG_NAMEPATH.orCreateTextAttributesKey
    @JvmField
    val JS_DOC_TYPE: TextAttributesKey = JavaScriptHighlightDescriptor.DOC_TYPE.orCreateTextAttributesKey

    @JvmField
    val JS_VALID_STRING_ESCAPE: TextAttributesKey = JavaScriptHighlightDescriptor.VALID_STRING_ESCAPE.orCreateTextAttributesKey
    @JvmField
    val JS_INVALID_STRING_ESCAPE: TextAttributesKey = JavaScriptHighlightDescriptor.INVALID_STRING_ESCAPE.orCreateTextAttributesKey

    @JvmField
    val JS_LOCAL_VARIABLE: TextAttributesKey = JavaScriptHighlightDescriptor.LOCAL_VARIABLE.orCreateTextAttributesKey
    @JvmField
    val JS_PARAMETER: TextAttributesKey = JavaScriptHighlightDescriptor.PARAMETER.orCreateTextAttributesKey
    @JvmField
    val JS_INSTANCE_MEMBER_VARIABLE: TextAttributesKey = JavaScriptHighlightDescriptor.INSTANCE_MEMBER_VARIABLE.orCreateTextAttributesKey
    @JvmField
    val JS_STATIC_MEMBER_VARIABLE: TextAttributesKey = JavaScriptHighlightDescriptor.STATIC_MEMBER_VARIABLE.orCreateTextAttributesKey
    @JvmField
    val JS_GLOBAL_VARIABLE: TextAttributesKey = JavaScriptHighlightDescriptor.GLOBAL_VARIABLE.orCreateTextAttributesKey

    @JvmField
    val JS_GLOBAL_FUNCTION: TextAttributesKey = JavaScriptHighlightDescriptor.GLOBAL_FUNCTION.orCreateTextAttributesKey
    @JvmField
    val JS_LOCAL_FUNCTION: TextAttributesKey = JavaScriptHighlightDescriptor.LOCAL_FUNCTION.orCreateTextAttributesKey

    @JvmField
    val ES6_DECORATOR: TextAttributesKey = JavaScriptHighlightDescriptor.DECORATOR.orCreateTextAttributesKey

    @JvmField
    val JS_STATIC_MEMBER_FUNCTION: TextAttributesKey = JavaScriptHighlightDescriptor.STATIC_MEMBER_FUNCTION.orCreateTextAttributesKey
    @JvmField
    val JS_INSTANCE_MEMBER_FUNCTION: TextAttributesKey = JavaScriptHighlightDescriptor.INSTANCE_MEMBER_FUNCTION.orCreateTextAttributesKey

    @JvmField
    val JS_CLASS: TextAttributesKey = JavaScriptHighlightDescriptor.CLASS.orCreateTextAttributesKey

    @JvmField
    val JS_INTERFACE: TextAttributesKey = JavaScriptHighlightDescriptor.INTERFACE.orCreateTextAttributesKey
    @JvmField
    val JS_TYPE_ALIAS: TextAttributesKey = JavaScriptHighlightDescriptor.TYPE_ALIAS.orCreateTextAttributesKey

    @JvmField
    val JS_LABEL: TextAttributesKey = JavaScriptHighlightDescriptor.LABEL.orCreateTextAttributesKey
    @JvmField
    val JS_MODULE_NAME: TextAttributesKey = JavaScriptHighlightDescriptor.MODULE_NAME.orCreateTextAttributesKey
    @JvmField
    val FUNCTION_ARROW: TextAttributesKey = JavaScriptHighlightDescriptor.FUNCTION_ARROW.orCreateTextAttributesKey
    @JvmField
    val JS_PRIMITIVE_TYPE: TextAttributesKey = JavaScriptHighlightDescriptor.PRIMITIVE_TYPE.orCreateTextAttributesKey

    /**
     * The types of these exported-symbol keys are inferred from orCreateTextAttributesKey.
     */
    @JvmField
    val JS_EXPORTED_VARIABLE = JavaScriptHighlightDescriptor.EXPORTED_VARIABLE.orCreateTextAttributesKey
    @JvmField
    val JS_EXPORTED_FUNCTION = JavaScriptHighlightDescriptor.EXPORTED_FUNCTION.orCreateTextAttributesKey
    @JvmField
    val JS_EXPORTED_CLASS = JavaScriptHighlightDescriptor.EXPORTED_CLASS.orCreateTextAttributesKey

    @JvmField
    val JSX_CLIENT_COMPONENT: TextAttributesKey = JavaScriptHighlightDescriptor.JSX_CLIENT_COMPONENT.orCreateTextAttributesKey

    @JvmField
    val JS_TEMPLATE_LITERAL_PLACEHOLDER_DELIMITERS: TextAttributesKey =
      JavaScriptHighlightDescriptor.TEMPLATE_LITERAL_PLACEHOLDER_DELIMITERS.orCreateTextAttributesKey


    /**
     * Unlike the other keys, this one is created through EditorColors for JavascriptLanguage
     * rather than from a highlight descriptor.
     */
    @JvmField
    val JS_INJECTED_LANGUAGE_FRAGMENT: TextAttributesKey = EditorColors.createInjectedLanguageFragmentKey(JavascriptLanguage)


    /**
     * Computed on first access, which happens at the latest when the Keys initializer calls
     * fillMap. As a protected static, subclasses can reuse the same union.
     */
    @JvmStatic
    protected val OPERATORS_LIKE: TokenSet by lazy {
      TokenSet.orSet(JSTokenTypes.OPERATIONS,
                     JSTokenTypes.ARROWS
      )
    }
  }

}
