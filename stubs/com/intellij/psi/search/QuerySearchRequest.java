// Stand-in for the IDE platform's QuerySearchRequest: a queued query whose results go to a processor with a collector.
package com.intellij.psi.search;

import com.intellij.psi.PsiReference;
import com.intellij.util.PairProcessor;
import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;

public class QuerySearchRequest {
  public final Query<PsiReference> query;
  public final SearchRequestCollector collector;
  public final PairProcessor<? super PsiReference, ? super SearchRequestCollector> processor;

  /**
   * inReadAction is ignored here, unlike in the platform.
   */
  public QuerySearchRequest(@NotNull Query<PsiReference> query, @NotNull SearchRequestCollector collector, boolean inReadAction,
                            @NotNull PairProcessor<? super PsiReference, ? super SearchRequestCollector> processor) {
    this.query = query;
    this.collector = collector;
    this.processor = processor;
  }

  public boolean runQuery() {
    return query.forEach(ref -> processor.process(ref, collector));
  }
}
