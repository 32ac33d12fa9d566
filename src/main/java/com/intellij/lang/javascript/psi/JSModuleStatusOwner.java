package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;

/**
 * A file or embedded code that may be a module.
 */
public interface JSModuleStatusOwner extends JSElement {
  enum ModuleStatus { NONE, ES6, COMMONJS, MAYBE_COMMONJS }

  /**
   * Never null: every owner reports one of the four statuses.
   */
  @NotNull ModuleStatus getModuleStatus();
}
