// Stand-in for the IDE platform's ProblemDescriptorUtil.
package com.intellij.codeInspection;

import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;

public final class ProblemDescriptorUtil {
  /** The highlight of a problem: an error type is always an error, otherwise the severity decides. */
  public static @NotNull HighlightInfoType getHighlightInfoType(@NotNull ProblemHighlightType type, @NotNull HighlightSeverity severity,
                                                                @NotNull SeverityRegistrar registrar) {
    if (type == ProblemHighlightType.GENERIC_ERROR || type == ProblemHighlightType.ERROR) return HighlightInfoType.ERROR;
    return () -> severity;
  }
}
