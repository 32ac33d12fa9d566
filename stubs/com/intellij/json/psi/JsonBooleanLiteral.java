// Stand-in for the IDE platform's JsonBooleanLiteral.
package com.intellij.json.psi;

public interface JsonBooleanLiteral extends JsonValue {
  boolean getValue();
}
