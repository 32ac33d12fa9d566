// Stand-in for the IDE platform's BackgroundUpdateHighlightersUtil: the highlights each pass set on a
// document's range, which replace the ones that pass set there before.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class BackgroundUpdateHighlightersUtil {
  private static final Map<Document, Map<Integer, List<HighlightInfo>>> ourHighlights = new WeakHashMap<>();

  public static synchronized void setHighlightersToEditor(@NotNull Project project, @NotNull PsiFile file, @NotNull Document document,
                                                          int startOffset, int endOffset, @NotNull List<? extends HighlightInfo> infos,
                                                          int passId) {
    List<HighlightInfo> pass = ourHighlights.computeIfAbsent(document, d -> new java.util.HashMap<>()).computeIfAbsent(passId, id -> new ArrayList<>());
    // the range markers of the IDE follow edits; here a range up to the end of the text also takes what the text has lost
    boolean toEnd = endOffset >= document.getTextLength();
    pass.removeIf(info -> info.startOffset >= startOffset && (info.endOffset <= endOffset || toEnd));
    pass.addAll(infos);
  }

  /** The highlights all passes set on the document, by start offset. */
  public static synchronized @NotNull List<HighlightInfo> getHighlights(@NotNull Document document) {
    List<HighlightInfo> result = new ArrayList<>();
    ourHighlights.getOrDefault(document, Map.of()).values().forEach(result::addAll);
    result.sort(java.util.Comparator.comparingInt(info -> info.startOffset));
    return result;
  }
}
