// Stand-in for the IDE platform's QuickDocHighlightingHelper: code as HTML for documentation. The host has no colour
// scheme, so a fragment is a span whose class is the name of its colour key.
package com.intellij.lang.documentation;

import com.intellij.lang.Language;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.xml.util.XmlStringUtil;
import org.jetbrains.annotations.NotNull;

public final class QuickDocHighlightingHelper {
  public static @NotNull String getStyledFragment(@NotNull String text, @NotNull TextAttributesKey key) {
    return "<span class=\"" + key.getExternalName() + "\">" + XmlStringUtil.escapeString(text) + "</span>";
  }

  /** The code lexed by the language's syntax highlighter, each token styled by its last key; line breaks as br. */
  public static @NotNull String getStyledCodeFragment(@NotNull Project project, @NotNull Language language, @NotNull String code) {
    SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(language, project, null);
    if (highlighter == null) return XmlStringUtil.escapeString(code).replace("\n", "<br>");
    StringBuilder html = new StringBuilder();
    Lexer lexer = highlighter.getHighlightingLexer();
    for (lexer.start(code, 0, code.length(), 0); lexer.getTokenType() != null; lexer.advance()) {
      String text = code.substring(lexer.getTokenStart(), lexer.getTokenEnd());
      TextAttributesKey[] keys = highlighter.getTokenHighlights(lexer.getTokenType());
      html.append(keys.length == 0 ? XmlStringUtil.escapeString(text).replace("\n", "<br>") : getStyledFragment(text, keys[keys.length - 1]));
    }
    return html.toString();
  }
}
