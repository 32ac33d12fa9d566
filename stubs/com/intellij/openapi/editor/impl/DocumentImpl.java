// Stand-in for the IDE platform's DocumentImpl: text with line starts and a stamp that grows on each edit.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DocumentImpl implements Document {
  private static final AtomicLong ourStamps = new AtomicLong();
  /** Grows with each edit of a document; a document made for a file leaves it as it is. */
  public static final ModificationTracker EDITS = ourStamps::get;
  private volatile String myText;
  private volatile List<Integer> myLineStarts;
  private volatile long myStamp;

  public DocumentImpl(@NotNull CharSequence text) {
    setTextImpl(text.toString(), ourStamps.get());
  }

  private synchronized void setTextImpl(String text, long stamp) {
    List<Integer> lineStarts = new ArrayList<>();
    lineStarts.add(0);
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') lineStarts.add(i + 1);
    }
    myText = text;
    myLineStarts = lineStarts;
    myStamp = stamp;
  }

  @Override
  public @NotNull String getText() {
    return myText;
  }

  @Override
  public @NotNull CharSequence getCharsSequence() {
    return myText;
  }

  @Override
  public @NotNull CharSequence getImmutableCharSequence() {
    return myText;
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  @Override
  public long getModificationStamp() {
    return myStamp;
  }

  @Override
  public int getLineCount() {
    // an empty last line after a final line break counts only when there is text before it
    List<Integer> starts = myLineStarts;
    return myText.isEmpty() ? 0 : starts.size();
  }

  @Override
  public int getLineNumber(int offset) {
    List<Integer> starts = myLineStarts;
    int line = 0;
    while (line + 1 < starts.size() && starts.get(line + 1) <= offset) line++;
    return line;
  }

  @Override
  public int getLineStartOffset(int line) {
    return myLineStarts.get(line);
  }

  @Override
  public int getLineEndOffset(int line) {
    List<Integer> starts = myLineStarts;
    return line + 1 < starts.size() ? starts.get(line + 1) - 1 : myText.length();
  }

  @Override
  public void setText(@NotNull CharSequence text) {
    setTextImpl(text.toString(), ourStamps.incrementAndGet());
  }

  /** The editor factory's document listeners that plugin.xml registers are told of the edit before the stamp moves. */
  @Override
  public void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
    // No write-access check, unlike IntelliJ, which throws outside a write action.
    synchronized (this) {
      myText = myText.substring(0, startOffset) + s + myText.substring(endOffset);
    }
    // Listeners see the new text with the old line starts and stamp; IntelliJ updates both before
    // telling them.
    if (ApplicationManager.getApplication() instanceof ApplicationImpl application) {
      DocumentEvent event = new DocumentEvent(this, startOffset, endOffset - startOffset, s);
      for (Object listener : application.getExtensions("com.intellij.editorFactoryDocumentListener")) ((DocumentListener)listener).documentChanged(event);
    }
    setTextImpl(myText, ourStamps.incrementAndGet());
  }
}
