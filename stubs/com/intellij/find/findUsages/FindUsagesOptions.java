// Stand-in for the IDE platform's FindUsagesOptions: what Find Usages looks for, and where.
package com.intellij.find.findUsages;

import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

public class FindUsagesOptions {
  public SearchScope searchScope;
  public SearchRequestCollector fastTrack;
  public boolean isUsages;

  public FindUsagesOptions(@NotNull SearchScope searchScope) {
    this.searchScope = searchScope;
  }
}
