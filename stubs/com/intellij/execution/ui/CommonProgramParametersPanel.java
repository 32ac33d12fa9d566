// Stand-in for the IDE platform's CommonProgramParametersPanel: the host offers no path macros.
package com.intellij.execution.ui;

import com.intellij.ui.components.fields.ExtendableTextField;

public final class CommonProgramParametersPanel {
  /**
   * Does nothing here; the platform adds a macro picker to the field.
   */
  public static void addMacroSupport(ExtendableTextField textField) {
  }
}
