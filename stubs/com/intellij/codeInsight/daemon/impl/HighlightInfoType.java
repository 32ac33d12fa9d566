// Stand-in for the IDE platform's HighlightInfoType: the kind of a highlight, with its severity.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;

public interface HighlightInfoType {
  HighlightInfoType ERROR = () -> HighlightSeverity.ERROR;
  HighlightInfoType WARNING = () -> HighlightSeverity.WARNING;
  HighlightInfoType WEAK_WARNING = () -> HighlightSeverity.WEAK_WARNING;
  HighlightInfoType INFORMATION = () -> HighlightSeverity.INFORMATION;
  HighlightSeverity SYMBOL_TYPE_SEVERITY = new HighlightSeverity("SYMBOL_TYPE_SEVERITY", 11);

  @NotNull HighlightSeverity getSeverity();
}
