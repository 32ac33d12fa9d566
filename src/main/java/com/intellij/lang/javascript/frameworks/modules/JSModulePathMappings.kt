package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceContext
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager

/** A module path pattern, with at most one `*`, and the paths it stands for. */
interface JSModulePathSubstitution {
  val pattern: String
  val mappings: List<String>
}

data class JSModulePathSubstitutionImpl(override val pattern: String, override val mappings: List<String>) : JSModulePathSubstitution

class JSModulePathMappings<T : JSModulePathSubstitution> private constructor(val substitutions: List<T>) {
  fun isEmpty(): Boolean = substitutions.isEmpty()

  /** The substitution whose pattern matches the path with the longest fixed part, and the text its `*` matched. */
  fun findMaxElementByPaths(path: String): Pair<T?, String?>? {
    var best: Pair<T?, String?>? = null
    // Starts at -1 so that a bare "*" pattern, whose fixed part is 0 long, can still win.
    var bestLength = -1
    for (substitution in substitutions) {
      val pattern = substitution.pattern
      val star = pattern.indexOf('*')
      val (prefix, suffix) = if (star < 0) pattern to "" else pattern.substring(0, star) to pattern.substring(star + 1)
      val matched = if (star < 0) path == pattern
      else path.length >= prefix.length + suffix.length && path.startsWith(prefix) && path.endsWith(suffix)
      // On a tie the first pattern in list order stays, as only a strictly longer fixed part
      // replaces the best.
      if (!matched || prefix.length + suffix.length <= bestLength) continue
      bestLength = prefix.length + suffix.length
      best = substitution to (if (star < 0) null else path.substring(prefix.length, path.length - suffix.length))
    }
    // Null when no pattern matches.
    return best
  }

  companion object {
    @JvmStatic
    fun <T : JSModulePathSubstitution> build(substitutions: List<T>): JSModulePathMappings<T> = JSModulePathMappings(substitutions)
  }
}

/** The reference to the file a module path names in a context; the file is looked up on each resolve. */
class JSModuleFileReferenceSet(private val text: String, private val context: JSDefaultFileReferenceContext,
                               private val host: PsiElement, private val offset: Int) {
  val allReferences: Array<JSModuleBaseReference>
    get() = arrayOf(object : JSModuleBaseReference {
      override fun getElement(): PsiElement = host

      override fun getWeight(): Int = context.getReferencesWeight()

      // Looked up on each call. The first path that has a PSI file wins, and paths without one are
      // skipped.
      override fun resolve(): PsiElement? =
        context.resolve().firstNotNullOfOrNull { PsiManager.getInstance(host.project).findFile(it) }

      override fun toString(): String = "$text@$offset"
    })
}

/** Completion of module paths offers other files than the one being edited. */
class JSDefaultFileReferenceCompletionFilter(private val host: PsiElement) : Condition<PsiFileSystemItem> {
  override fun value(item: PsiFileSystemItem): Boolean = item != host.containingFile
}
