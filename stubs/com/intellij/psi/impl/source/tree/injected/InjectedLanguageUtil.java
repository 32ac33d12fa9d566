// Stand-in for the IDE platform's InjectedLanguageUtil. The host injects no languages: no element is in an
// injected fragment.
package com.intellij.psi.impl.source.tree.injected;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class InjectedLanguageUtil {
  public static @Nullable DocumentWindow getDocumentWindow(PsiElement element) {
    return null;
  }

  /**
   * Returns the offset unchanged; the platform maps it into the injected text.
   */
  public static int hostToInjectedUnescaped(DocumentWindow window, int hostOffset) {
    return hostOffset;
  }
}
