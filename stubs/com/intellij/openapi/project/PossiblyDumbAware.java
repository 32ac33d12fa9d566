// Stand-in for the IDE platform's PossiblyDumbAware: whether something works while indexes are built.
package com.intellij.openapi.project;

public interface PossiblyDumbAware {
  default boolean isDumbAware() {
    return false;
  }
}
