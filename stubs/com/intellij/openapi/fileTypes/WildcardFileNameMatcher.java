// Stand-in for the IDE platform's WildcardFileNameMatcher: a file name pattern with * and ?.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

import java.util.regex.Pattern;

public final class WildcardFileNameMatcher implements FileNameMatcher {
  private final Pattern myPattern;

  public WildcardFileNameMatcher(@NotNull String pattern) {
    myPattern = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
  }

  @Override
  public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
    return myPattern.matcher(fileName).matches();
  }
}
