/*
 * Tells the platform how JavaScript with JSX is lexed, parsed and turned into PSI. createParser
 * wraps createJSParser, which runs a JSXParser in ECMAScript 6 mode over the PsiBuilder; parseJS
 * marks the builder and the built tree is then returned. createElement maps each finished AST node
 * to a PSI element by its element type, and createComposite builds composite nodes for two XML
 * element types through one shared static factory. The lexer also serves
 * spaceExistenceTypeBetweenTokens, which re-lexes neighbouring tokens.
 */
package com.intellij.lang.javascript;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageUtil;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXmlTagImpl;
import com.intellij.lang.javascript.psi.impl.JSFileImpl;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocCommentImpl;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lang.javascript.types.PsiGenerator;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavascriptParserDefinition extends ASTFactory implements ParserDefinition {

  @NotNull
  public Lexer createLexer(Project project) {
    // A new lexer with the JS_WITH_JSX dialect options is built on every call, including each call
    // made from spaceExistenceTypeBetweenTokens.
    return new JSFlexAdapter(DialectOptionHolder.JS_WITH_JSX);
  }

  @NotNull
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.FILE;
  }

  @NotNull
  public TokenSet getWhitespaceTokens() {
    return JSTokenTypes.PARSER_WHITE_SPACE_TOKENS;
  }

  @NotNull
  public TokenSet getCommentTokens() {
    return JSTokenTypes.COMMENTS;
  }

  @NotNull
  public TokenSet getStringLiteralElements() {
    return JSTokenTypes.STRING_LITERALS;
  }

  @NotNull
  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @NotNull
      @Override
      public ASTNode parse(@NotNull final IElementType root, @NotNull final PsiBuilder builder) {
        // createJSParser is public and not final, so a subclass that overrides it changes the
        // parser used here while this parse flow stays the same.
        JavaScriptParser<?, ?, ?, ?> jsParser = createJSParser(builder);
        jsParser.parseJS(root);
        // parseJS only records markers in the builder; getTreeBuilt turns them into the tree
        // rooted at root.
        return builder.getTreeBuilt();
      }
    };
  }

  @NotNull
  public JavaScriptParser<?, ?, ?, ?> createJSParser(@NotNull final PsiBuilder builder) {
    return new JSXParser(JavaScriptSupportLoader.ECMA_SCRIPT_6, builder);
  }

  @NotNull
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new JSFileImpl(viewProvider, getFileNodeType().getLanguage());
  }

  @NotNull
  public SpaceRequirements spaceExistenceTypeBetweenTokens(final ASTNode left, final ASTNode right) {
    // Whitespace, a backquote or an XML_LBRACE on the left side allows a space or none without any
    // lexing.
    if (left instanceof PsiWhiteSpace) {
      return SpaceRequirements.MAY;
    }
    else if (left.getElementType() == JSTokenTypes.BACKQUOTE) {
      return SpaceRequirements.MAY;
    } else if (left.getElementType() == JSTokenTypes.XML_LBRACE) {
      return SpaceRequirements.MAY;
    }
    // Every other pair is checked by lexing the two tokens joined together, to see whether they
    // would merge into a different token without a space between them.
    Lexer lexer = createLexer(left.getPsi().getProject());
    return LanguageUtil.canStickTokensTogetherByLexer(left, right, lexer);
  }

  @NotNull
  public PsiElement createElement(@NotNull ASTNode node) {
    IElementType type = node.getElementType();
    // Nodes of this type must already be PSI elements, so they are returned as they are; any other
    // node fails the assertion.
    if (JSElementTypes.XML_LITERAL_EXPRESSION == type) {
      if (!(node instanceof PsiElement)) {
        throw new AssertionError("Literal must be PsiElement but was: " + node + " (" + node.getClass() + ")");
      }
      return (PsiElement)node;
    }

    // Element types that implement PsiGenerator build their own PSI; a null result falls through
    // to the checks below.
    if (type instanceof PsiGenerator) {
      PsiElement element = ((PsiGenerator)type).construct(node);
      if (element != null) return element;
    }

    if (type == JSTokenTypes.DOC_COMMENT) {
      return new JSDocCommentImpl(node);
    }
    if (type == XmlElementType.XML_TAG) {
      return new JSXmlTagImpl(node);
    }

    // Any node type not handled above gets a plain wrapper.
    return new ASTWrapperPsiElement(node);
  }

  @Nullable
  public CompositeElement createComposite(@NotNull IElementType type) {
    // Only these two XML types get composites here; every other type returns null.
    if (type == JSElementTypes.XML_TEXT || type == JSElementTypes.XML_ATTRIBUTE_VALUE) {
      return ourAstFactory.createComposite(type);
    }
    return null;
  }

  private static final JavascriptASTFactory ourAstFactory = new JavascriptASTFactory();
}
