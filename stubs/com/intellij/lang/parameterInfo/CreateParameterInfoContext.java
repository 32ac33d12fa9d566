// Stand-in for the IDE platform's CreateParameterInfoContext: the editor and offset where parameter info was asked for.
package com.intellij.lang.parameterInfo;

import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;

public interface CreateParameterInfoContext {
  @NotNull Editor getEditor();

  int getOffset();
}
