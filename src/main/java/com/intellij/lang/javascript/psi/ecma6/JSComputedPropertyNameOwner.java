/*
 * Finds a member's computed name, [expression], as its first ES6ComputedName child, or null when
 * the name is written plainly.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * A member whose name may be computed: [expression].
 */
public interface JSComputedPropertyNameOwner extends JSElement {
  default @Nullable ES6ComputedName getComputedPropertyName() {
    for (PsiElement child : getChildren()) {
      if (child instanceof ES6ComputedName name) return name;
    }
    return null;
  }
}
