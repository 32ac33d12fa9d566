// Stand-in for the IDE platform's JsonParserDefinition: JSON's lexer, its parser, which takes trailing commas
// and comments, and its PSI.
package com.intellij.json;

import com.intellij.json.psi.impl.*;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

import static com.intellij.json.JsonElementTypes.*;

public final class JsonParserDefinition implements ParserDefinition {
  private static final IFileElementType FILE = new IFileElementType("FILE", JsonLanguage.INSTANCE);
  private static final TokenSet STRINGS = TokenSet.create(DOUBLE_QUOTED_STRING, SINGLE_QUOTED_STRING);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new JsonLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return (root, builder) -> {
      PsiBuilder.Marker file = builder.mark();
      if (!builder.eof()) parseValue(builder);
      if (!builder.eof()) {
        PsiBuilder.Marker rest = builder.mark();
        while (!builder.eof()) builder.advanceLexer();
        rest.error("Unexpected text after the value");
      }
      file.done(root);
      return builder.getTreeBuilt();
    };
  }

  private static void parseValue(PsiBuilder builder) {
    IElementType type = builder.getTokenType();
    PsiBuilder.Marker value = builder.mark();
    if (type == L_CURLY || type == L_BRACKET) {
      IElementType end = type == L_CURLY ? R_CURLY : R_BRACKET;
      builder.advanceLexer();
      while (!builder.eof() && builder.getTokenType() != end) {
        if (type == L_CURLY) parseProperty(builder);
        else parseValue(builder);
        if (builder.getTokenType() == COMMA) builder.advanceLexer();
        else if (builder.getTokenType() != end) break;
      }
      if (builder.getTokenType() == end) builder.advanceLexer();
      else builder.error("'" + end + "' expected");
      value.done(type == L_CURLY ? OBJECT : ARRAY);
    }
    else if (STRINGS.contains(type) || type == NUMBER || type == TRUE || type == FALSE || type == NULL) {
      builder.advanceLexer();
      value.done(STRINGS.contains(type) ? STRING_LITERAL : type == NUMBER ? NUMBER_LITERAL : type == NULL ? NULL_LITERAL : BOOLEAN_LITERAL);
    }
    else {
      // A bare identifier as a value, such as foo in {"a": foo}, is marked "Value expected" here,
      // while the platform's parser takes it as a reference expression.
      if (type != R_CURLY && type != R_BRACKET && type != COMMA) builder.advanceLexer();
      value.error("Value expected");
    }
  }

  private static void parseProperty(PsiBuilder builder) {
    PsiBuilder.Marker property = builder.mark();
    if (STRINGS.contains(builder.getTokenType()) || builder.getTokenType() == IDENTIFIER) {
      // An unquoted name gets a string-literal node here, where the platform makes a reference
      // expression; getName still returns its text, since getValue keeps text without quotes.
      PsiBuilder.Marker name = builder.mark();
      builder.advanceLexer();
      name.done(STRING_LITERAL);
    }
    else {
      builder.error("Property name expected");
    }
    if (builder.getTokenType() == COLON) {
      builder.advanceLexer();
      parseValue(builder);
    }
    else {
      builder.error("':' expected");
    }
    property.done(PROPERTY);
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public @NotNull TokenSet getWhitespaceTokens() {
    return TokenSet.create(TokenType.WHITE_SPACE);
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return TokenSet.create(LINE_COMMENT, BLOCK_COMMENT);
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return STRINGS;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    IElementType type = node.getElementType();
    if (type == OBJECT) return new JsonObjectImpl(node);
    if (type == ARRAY) return new JsonArrayImpl(node);
    if (type == PROPERTY) return new JsonPropertyImpl(node);
    if (type == STRING_LITERAL) return new JsonStringLiteralImpl(node);
    if (type == NUMBER_LITERAL) return new JsonNumberLiteralImpl(node);
    if (type == BOOLEAN_LITERAL) return new JsonBooleanLiteralImpl(node);
    return new JsonValueImpl(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new JsonFileImpl(viewProvider);
  }
}
