package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

/**
 * Which JavaScript dialect an element is written in, from the language of its file.
 */
public final class DialectDetector {
  /** The file types of JavaScript itself, not of TypeScript or other dialects. */
  public static final Set<FileType> JAVASCRIPT_FILE_TYPES = Set.of(JavaScriptFileType.INSTANCE);

  /**
   * An element outside any file gets Language.ANY, which none of the dialect checks below accept.
   */
  public static @NotNull Language languageOfElement(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file == null ? Language.ANY : file.getLanguage();
  }

  /**
   * The options of the element's dialect; plain JavaScript is JavaScript with JSX, and a language that is no
   * JavaScript has none.
   */
  public static @Nullable DialectOptionHolder dialectOfElement(@NotNull PsiElement element) {
    Language language = languageOfElement(element);
    // A dialect carries its own options.
    if (language instanceof JSLanguageDialect) return ((JSLanguageDialect)language).getOptionHolder();
    // A language of the JavaScript kind that is no JSLanguageDialect is treated as JavaScript with
    // JSX.
    return language != null && language.isKindOf(JavascriptLanguage.INSTANCE) ? DialectOptionHolder.JS_WITH_JSX : null;
  }

  public static boolean isTypeScript(@NotNull PsiElement element) {
    DialectOptionHolder dialect = dialectOfElement(element);
    // False for elements that are not JavaScript.
    return dialect != null && dialect.isTypeScript();
  }

  public static boolean isJSX(@NotNull PsiElement element) {
    DialectOptionHolder dialect = dialectOfElement(element);
    return dialect != null && dialect.isJSX();
  }

  /**
   * True also for JS_WITH_JSX, ECMA_6 and FLOW, none of which is TypeScript or ECMA4.
   */
  public static boolean isJavaScript(@NotNull PsiElement element) {
    DialectOptionHolder dialect = dialectOfElement(element);
    return dialect != null && dialect.isJavaScript();
  }

  /**
   * Compares identity, so only ECMA_6 itself matches, not JS_WITH_JSX with the same flags.
   */
  public static boolean isES6(@NotNull PsiElement element) {
    return dialectOfElement(element) == DialectOptionHolder.ECMA_6;
  }

  /**
   * ActionScript is the ECMA4 dialect.
   */
  public static boolean isActionScript(@NotNull PsiElement element) {
    DialectOptionHolder dialect = dialectOfElement(element);
    return dialect != null && dialect.isECMA4();
  }
}
