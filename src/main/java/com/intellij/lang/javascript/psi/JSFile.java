package com.intellij.lang.javascript.psi;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * A JavaScript or TypeScript file.
 */
public interface JSFile extends PsiFile, JSElement, JSExecutionScope, JSModuleStatusOwner {
  @Override
  default @NotNull ModuleStatus getModuleStatus() {
    // ES6 is checked first, so a file that is an ES module is never reported as CommonJS.
    return ES6PsiUtil.isExternalModule(this) ? ModuleStatus.ES6 : isCommonJSModule() ? ModuleStatus.COMMONJS : ModuleStatus.NONE;
  }

  /** Whether the file is a CommonJS module: it has no import or export declarations, and it calls require or sets exports. */
  boolean isCommonJSModule();
}
