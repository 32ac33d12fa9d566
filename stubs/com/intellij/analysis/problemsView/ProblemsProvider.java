// Stand-in for the IDE platform's ProblemsProvider: a source of problems for the Problems view.
package com.intellij.analysis.problemsView;

import com.intellij.openapi.Disposable;

public interface ProblemsProvider extends Disposable {
  @Override
  default void dispose() {
  }
}
