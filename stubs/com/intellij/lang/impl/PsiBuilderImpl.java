// Stand-in for the IDE platform's PsiBuilder: lexes the whole text first, then keeps the markers as a list
// of starts and ends in text order, from which getTreeBuilt makes the tree. A marker starts at a token and
// ends after the last token before the current one, so whitespace and comments at its edges stay outside;
// the root marker takes the whole text.
package com.intellij.lang.impl;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.PsiCommentImpl;
import com.intellij.psi.impl.source.tree.PsiErrorElementImpl;
import com.intellij.psi.impl.source.tree.PsiWhiteSpaceImpl;
import com.intellij.psi.tree.ICompositeElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * getTreeBuilt walks the production list once, with a stack of open composites, adding each token
 * as a leaf between marker edges. For types that are neither file types nor ICompositeElementType,
 * composites come from the parser definition when it is an ASTFactory. The platform instead asks
 * the AST factory registered for the type's language. A marker done twice gets a second end item
 * here, where the platform reports that the marker is already done.
 */
public class PsiBuilderImpl implements PsiBuilder {
  private final ParserDefinition myDefinition;
  private final CharSequence myText;
  private final List<IElementType> myTypes = new ArrayList<>();
  private final List<Integer> myStarts = new ArrayList<>();
  private final List<Object> myProduction = new ArrayList<>();
  private int myCurrent;

  public PsiBuilderImpl(@NotNull ParserDefinition definition, @NotNull Lexer lexer, @NotNull CharSequence text) {
    myDefinition = definition;
    myText = text;
    lexer.start(text, 0, text.length(), 0);
    for (; lexer.getTokenType() != null; lexer.advance()) {
      myTypes.add(lexer.getTokenType());
      myStarts.add(lexer.getTokenStart());
    }
    myStarts.add(text.length());
    skipWhitespace();
  }

  private boolean isWhitespaceOrComment(int lexeme) {
    IElementType type = myTypes.get(lexeme);
    return myDefinition.getWhitespaceTokens().contains(type) || myDefinition.getCommentTokens().contains(type);
  }

  private void skipWhitespace() {
    while (myCurrent < myTypes.size() && isWhitespaceOrComment(myCurrent)) myCurrent++;
  }

  @Override
  public @NotNull CharSequence getOriginalText() {
    return myText;
  }

  @Override
  public @Nullable IElementType getTokenType() {
    return eof() ? null : myTypes.get(myCurrent);
  }

  @Override
  public @Nullable String getTokenText() {
    return eof() ? null : myText.subSequence(myStarts.get(myCurrent), myStarts.get(myCurrent + 1)).toString();
  }

  @Override
  public int getCurrentOffset() {
    return myStarts.get(myCurrent);
  }

  @Override
  public void advanceLexer() {
    if (eof()) return;
    myCurrent++;
    skipWhitespace();
  }

  @Override
  public boolean eof() {
    return myCurrent >= myTypes.size();
  }

  @Override
  public @Nullable IElementType lookAhead(int steps) {
    int lexeme = myCurrent;
    for (int i = 0; i < steps && lexeme < myTypes.size(); i++) {
      lexeme++;
      while (lexeme < myTypes.size() && isWhitespaceOrComment(lexeme)) lexeme++;
    }
    return lexeme < myTypes.size() ? myTypes.get(lexeme) : null;
  }

  @Override
  public @Nullable IElementType rawLookup(int steps) {
    int lexeme = myCurrent + steps;
    return lexeme >= 0 && lexeme < myTypes.size() ? myTypes.get(lexeme) : null;
  }

  @Override
  public int rawTokenTypeStart(int steps) {
    return myStarts.get(Math.max(0, Math.min(myCurrent + steps, myTypes.size())));
  }

  @Override
  public void remapCurrentToken(@NotNull IElementType type) {
    if (!eof()) myTypes.set(myCurrent, type);
  }

  @Override
  public @NotNull Marker mark() {
    StartMarker marker = new StartMarker(myCurrent);
    myProduction.add(marker);
    return marker;
  }

  @Override
  public void error(@NotNull String messageText) {
    myProduction.add(new ErrorItem(myCurrent, messageText));
  }

  private record ErrorItem(int lexeme, String message) {
  }

  private record DoneMarker(StartMarker start, int lexeme) {
  }

  private final class StartMarker implements Marker {
    private final int myLexeme;
    private IElementType myType;
    private String myError;
    private boolean myCollapse;
    private DoneMarker myDone;

    private StartMarker(int lexeme) {
      myLexeme = lexeme;
    }

    /** The end of a marker done now: after the last token before the current one, not after whitespace. */
    private int end(int before) {
      int end = before;
      while (end > myLexeme && isWhitespaceOrComment(end - 1)) end--;
      return end;
    }

    @Override
    public @NotNull Marker precede() {
      StartMarker marker = new StartMarker(myLexeme);
      myProduction.add(myProduction.indexOf(this), marker);
      return marker;
    }

    @Override
    public void drop() {
      myProduction.remove(this);
    }

    @Override
    public void rollbackTo() {
      myCurrent = myLexeme;
      myProduction.subList(myProduction.indexOf(this), myProduction.size()).clear();
    }

    @Override
    public void done(@NotNull IElementType type) {
      myType = type;
      myDone = new DoneMarker(this, end(myCurrent));
      myProduction.add(myDone);
    }

    @Override
    public void collapse(@NotNull IElementType type) {
      myCollapse = true;
      done(type);
    }

    @Override
    public void doneBefore(@NotNull IElementType type, @NotNull Marker before) {
      myType = type;
      myDone = new DoneMarker(this, end(((StartMarker)before).myLexeme));
      myProduction.add(myProduction.indexOf(before), myDone);
    }

    @Override
    public void error(@NotNull String message) {
      myError = message;
      done(com.intellij.psi.TokenType.ERROR_ELEMENT);
    }

    @Override
    public void errorBefore(@NotNull String message, @NotNull Marker before) {
      myError = message;
      doneBefore(com.intellij.psi.TokenType.ERROR_ELEMENT, before);
    }
  }

  @Override
  public @NotNull ASTNode getTreeBuilt() {
    StartMarker root = (StartMarker)myProduction.get(0);
    CompositeElement rootNode = composite(root.myType);
    Deque<CompositeElement> stack = new ArrayDeque<>();
    stack.push(rootNode);
    int lexeme = 0;
    for (int i = 1; i < myProduction.size() - 1; i++) {
      Object item = myProduction.get(i);
      if (item instanceof StartMarker start) {
        if (start.myDone == null) throw new IllegalStateException("Marker of " + myText.subSequence(myStarts.get(start.myLexeme), myText.length()) + " is not done");
        lexeme = addLeaves(stack.peek(), lexeme, start.myLexeme);
        if (start.myCollapse) {
          stack.peek().rawAddChildren(leaf(start.myType, start.myLexeme, start.myDone.lexeme()));
          lexeme = start.myDone.lexeme();
          i = myProduction.indexOf(start.myDone);
          continue;
        }
        CompositeElement node = start.myError != null ? new PsiErrorElementImpl(start.myError) : composite(start.myType);
        stack.peek().rawAddChildren(node);
        stack.push(node);
      }
      else if (item instanceof DoneMarker done) {
        lexeme = addLeaves(stack.pop(), lexeme, done.lexeme());
      }
      else if (item instanceof ErrorItem error) {
        lexeme = addLeaves(stack.peek(), lexeme, error.lexeme());
        stack.peek().rawAddChildren(new PsiErrorElementImpl(error.message()));
      }
    }
    addLeaves(rootNode, lexeme, myTypes.size());
    return rootNode;
  }

  private int addLeaves(CompositeElement parent, int from, int to) {
    for (int i = from; i < to; i++) parent.rawAddChildren(leaf(myTypes.get(i), i, i + 1));
    return Math.max(from, to);
  }

  private LeafElement leaf(IElementType type, int from, int to) {
    CharSequence text = myText.subSequence(myStarts.get(from), myStarts.get(to));
    if (myDefinition.getWhitespaceTokens().contains(type)) return new PsiWhiteSpaceImpl(type, text);
    if (myDefinition.getCommentTokens().contains(type)) return new PsiCommentImpl(type, text);
    return new LeafElement(type, text);
  }

  private CompositeElement composite(IElementType type) {
    if (type instanceof IFileElementType) return new FileElement(type, myDefinition);
    if (type instanceof ICompositeElementType composite) return (CompositeElement)composite.createCompositeNode();
    CompositeElement node = myDefinition instanceof ASTFactory factory ? factory.createComposite(type) : null;
    return node != null ? node : new CompositeElement(type);
  }
}
