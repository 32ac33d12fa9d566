package com.intellij.lang.javascript.psi;

import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl.TypeTextFormat;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a value, as the IDE knows it: built from code or from the TypeScript service.
 */
public interface JSType {
  /** Where the type comes from. */
  @NotNull JSTypeSource getSource();

  default @Nullable PsiElement getSourceElement() {
    // Taken from the source; null when the source has no element.
    return getSource().getSourceElement();
  }

  /** This type from another source; this very type when the source is the same. */
  @NotNull JSType withNewSource(@NotNull JSTypeSource source);

  /** Whether both stand for the same type, wherever they come from. */
  boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext context);

  void buildTypeText(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder);

  default @NotNull String getTypeText(@NotNull TypeTextFormat format) {
    // A fresh builder on every call, so the text is built anew each time.
    JSTypeTextBuilder builder = new JSTypeTextBuilder();
    buildTypeText(format, builder);
    return builder.toString();
  }

  /** Whether the type is all there is to its values, as a declared type is. */
  default boolean isSourceStrict() {
    return getSource().isStrict();
  }

  default @NotNull String getTypeText() {
    // Display text uses the presentable format.
    return getTypeText(TypeTextFormat.PRESENTABLE);
  }
}
