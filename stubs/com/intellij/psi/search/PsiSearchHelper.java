// Stand-in for the IDE platform's PsiSearchHelper: runs the searches queued on a collector.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class PsiSearchHelper {
  private static final PsiSearchHelper INSTANCE = new PsiSearchHelper();

  /**
   * One instance for every project, unlike the platform's per-project service.
   */
  public static @NotNull PsiSearchHelper getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /** Runs each queued query, then what its processing queued in turn, until none is left or a processor stops. */
  public boolean processRequests(@NotNull SearchRequestCollector collector, @NotNull Processor<? super PsiReference> processor) {
    for (List<QuerySearchRequest> requests; !(requests = collector.takeQueryRequests()).isEmpty(); ) {
      for (QuerySearchRequest request : requests) {
        if (!request.runQuery() || request.collector != collector && !processRequests(request.collector, processor)) return false;
      }
    }
    return true;
  }
}
