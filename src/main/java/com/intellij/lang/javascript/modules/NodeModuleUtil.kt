package com.intellij.lang.javascript.modules

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.library.JSLibraryUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

/** Packages installed in node_modules. */
object NodeModuleUtil {
  /** Whether the folder is a node_modules/@types folder or a package of typings in it. */
  @JvmStatic
  fun isTypesDir(dir: VirtualFile): Boolean = dir.name == "@types" || dir.parent?.name == "@types"

  /** Whether a node_modules folder holds the file, below [stopAt] when given. */
  @JvmStatic
  fun hasNodeModulesDirInPath(file: VirtualFile, stopAt: VirtualFile?): Boolean = JSLibraryUtil.hasDirectoryInPath(file, "node_modules", stopAt)

  /** The folder of the package.json nearest above the element's file. */
  @JvmStatic
  fun getMainModuleRoot(element: PsiElement): VirtualFile? =
    element.containingFile?.originalFile?.virtualFile?.let(PackageJsonUtil::findUpPackageJson)?.parent
}
