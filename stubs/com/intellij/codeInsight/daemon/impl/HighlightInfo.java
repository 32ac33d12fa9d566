// Stand-in for the IDE platform's HighlightInfo: a highlighted range of a file with its description.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class HighlightInfo {
  public final int startOffset;
  public final int endOffset;
  private final HighlightSeverity mySeverity;
  private final String myDescription;
  private final String myToolTip;
  private final TextAttributesKey myTextAttributes;
  private final boolean myAfterEndOfLine;
  private final List<IntentionAction> myFixes;

  private HighlightInfo(Builder b) {
    startOffset = b.myRange.getStartOffset();
    endOffset = b.myRange.getEndOffset();
    mySeverity = b.myType.getSeverity();
    myDescription = b.myDescription;
    myToolTip = b.myToolTip;
    myTextAttributes = b.myTextAttributes;
    myAfterEndOfLine = b.myEndOfLine;
    myFixes = b.myFixes;
  }

  public static @NotNull Builder newHighlightInfo(@NotNull HighlightInfoType type) {
    return new Builder(type);
  }

  public static @NotNull ProblemHighlightType convertSeverityToProblemHighlight(@NotNull HighlightSeverity severity) {
    return severity == HighlightSeverity.ERROR ? ProblemHighlightType.ERROR
           : severity == HighlightSeverity.WARNING ? ProblemHighlightType.WARNING
           : severity == HighlightSeverity.WEAK_WARNING ? ProblemHighlightType.WEAK_WARNING : ProblemHighlightType.INFORMATION;
  }

  public @NotNull HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public @Nullable String getDescription() {
    return myDescription;
  }

  public @Nullable String getToolTip() {
    return myToolTip;
  }

  public @Nullable TextAttributesKey getTextAttributesKey() {
    return myTextAttributes;
  }

  public boolean isAfterEndOfLine() {
    return myAfterEndOfLine;
  }

  public @NotNull List<IntentionAction> getFixes() {
    return myFixes;
  }

  @Override
  public String toString() {
    return mySeverity + " (" + startOffset + "," + endOffset + ") " + myDescription;
  }

  public static final class Builder {
    private final HighlightInfoType myType;
    private TextRange myRange;
    private String myDescription;
    private String myToolTip;
    private TextAttributesKey myTextAttributes;
    private boolean myEndOfLine;
    private final List<IntentionAction> myFixes = new ArrayList<>();

    private Builder(HighlightInfoType type) {
      myType = type;
    }

    public @NotNull Builder range(@NotNull TextRange range) {
      myRange = range;
      return this;
    }

    public @NotNull Builder range(@NotNull PsiElement element) {
      return range(element.getTextRange());
    }

    public @NotNull Builder description(@NotNull String description) {
      myDescription = description;
      return this;
    }

    public @NotNull Builder escapedToolTip(@NotNull String toolTip) {
      myToolTip = toolTip;
      return this;
    }

    /**
     * The tooltip keeps the description as it is, while the IDE escapes it as markup first.
     */
    public @NotNull Builder descriptionAndTooltip(@NotNull String description) {
      return description(description).escapedToolTip(description);
    }

    public @NotNull Builder textAttributes(@NotNull TextAttributesKey key) {
      myTextAttributes = key;
      return this;
    }

    public @NotNull Builder endOfLine() {
      myEndOfLine = true;
      return this;
    }

    /**
     * Only the action is kept; the options, display name, fix range and key are ignored.
     */
    public @NotNull Builder registerFix(@NotNull IntentionAction action, @Nullable List<?> options, @Nullable String displayName,
                                        @Nullable TextRange fixRange, @Nullable HighlightDisplayKey key) {
      myFixes.add(action);
      return this;
    }

    /**
     * A highlight always comes back here, while the IDE returns null when a highlight filter
     * rejects it.
     */
    public @Nullable HighlightInfo create() {
      return new HighlightInfo(this);
    }
  }
}
