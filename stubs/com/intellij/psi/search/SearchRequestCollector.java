// Stand-in for the IDE platform's SearchRequestCollector: searches queued to run later in one session.
package com.intellij.psi.search;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class SearchRequestCollector {
  private final SearchSession mySession;
  private final List<QuerySearchRequest> myQueries = new ArrayList<>();

  public SearchRequestCollector(@NotNull SearchSession session) {
    mySession = session;
  }

  public @NotNull SearchSession getSearchSession() {
    return mySession;
  }

  public void searchQuery(@NotNull QuerySearchRequest request) {
    myQueries.add(request);
  }

  /** The queued searches, taken out of the queue. */
  @NotNull List<QuerySearchRequest> takeQueryRequests() {
    List<QuerySearchRequest> result = new ArrayList<>(myQueries);
    myQueries.clear();
    return result;
  }
}
