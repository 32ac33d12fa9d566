// Stand-in for the IDE platform's JsonValue.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;

public interface JsonValue extends PsiElement {
}
