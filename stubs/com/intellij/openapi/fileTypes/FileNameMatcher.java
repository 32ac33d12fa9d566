// Stand-in for the IDE platform's FileNameMatcher: which file names a file type is associated with.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileNameMatcher {
  boolean acceptsCharSequence(@NotNull CharSequence fileName);
}
