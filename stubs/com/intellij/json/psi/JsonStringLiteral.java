// Stand-in for the IDE platform's JsonStringLiteral.
package com.intellij.json.psi;

import org.jetbrains.annotations.NotNull;

public interface JsonStringLiteral extends JsonValue {
  /** The text between the quotes, escapes undone. */
  @NotNull String getValue();
}
