// Stand-in for the IDE platform's JsonNumberLiteral.
package com.intellij.json.psi;

public interface JsonNumberLiteral extends JsonValue {
  double getValue();
}
