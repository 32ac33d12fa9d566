// Stand-in for the IDE platform's VisibleAreaListener: told when an editor scrolls.
package com.intellij.openapi.editor.event;

@FunctionalInterface
public interface VisibleAreaListener {
  void visibleAreaChanged(Object event);
}
