package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.ecmascript6.psi.*
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.psi.*
import com.intellij.lang.javascript.psi.ecma6.*
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl
import com.intellij.lang.javascript.psi.impl.*
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.lang.typescript.TypeScriptElementTypes
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.ResolveResult
import com.intellij.psi.util.PsiTreeUtil

/**
 * Resolve of JavaScript and TypeScript names: a name to its declaration through the scopes of the file, a qualified
 * name to a member, and an ES6 import to the export it names in the module it imports.
 */
object JSResolveUtil {
  /** What the reference names: the declarations, with imports followed to the exports they name. */
  @JvmStatic
  fun multiResolve(ref: JSPsiReferenceElement): Array<ResolveResult> {
    // Strips one pair of matching quotes, so a quoted specifier name resolves like a plain one. A
    // reference without a name resolves to nothing.
    val name = ref.referenceName?.removeSurrounding("\"")?.removeSurrounding("'") ?: return ResolveResult.EMPTY_ARRAY
    val targets = when (ref) {
      is ES6ImportSpecifier -> modulesOf(ref).flatMap { findExports(it, name) }
      is ES6ExportSpecifier -> PsiTreeUtil.getParentOfType(ref, ES6ExportDeclaration::class.java)?.fromClause
                                 ?.let { from -> JSFileReferencesUtil.resolveModuleReferences(from).flatMap { findExports(it, name) } }
                               ?: listOfNotNull(resolveLocally(name, ref)?.let(::followImport))
      is JSReferenceExpression -> ref.qualifier?.let { getMembers(it, name) } ?: listOfNotNull(resolveName(name, ref))
      else -> emptyList()
    }
    // Removes a declaration that was reached twice, through two modules or two re-export paths.
    return targets.distinct().map(::JSResolveResult).toTypedArray()
  }

  /** What an unqualified [name] at [place] names: its declaration, with an import followed to the export it names. */
  @JvmStatic
  fun resolveName(name: String, place: PsiElement): PsiElement? = resolveLocally(name, place)?.let(::followImport)

  /** The declaration of [name] in the nearest scope around [place] that declares it. */
  @JvmStatic
  fun resolveLocally(name: String, place: PsiElement): PsiElement? {
    var scope: PsiElement? = place
    while (scope != null) {
      JSStubBasedPsiTreeUtil.resolveLocally(name, scope)?.let { return it }
      // Stops after the file, so the search never goes past the file around place.
      scope = if (scope is PsiFile) null else scope.context
    }
    return null
  }

  /**
   * The declarations [scope] holds for the code inside it: parameters and type parameters, the own name of a function
   * or class expression, and in files, blocks, module bodies, for statements and case clauses the variables, functions,
   * classes, types and imports declared there; a file or function body also holds the `var`s of the blocks inside it.
   */
  @JvmStatic
  fun getDeclarations(scope: PsiElement): Sequence<PsiElement> = sequence {
    // The own name of a function or class expression is visible only inside it.
    if (scope is JSFunctionExpression || scope is JSClassExpression) yield(scope)
    val block = isBlockScope(scope)
    for (c in scope.children) when {
      c is JSParameterList -> yieldAll(c.children.flatMap(::variables))
      c is JSParameter -> yieldAll(variables(c))
      c.node.elementType == TypeScriptElementTypes.TYPE_PARAMETER_LIST -> yieldAll(c.children.filterIsInstance<TypeScriptTypeParameter>())
      // Outside block scopes only parameters and type parameters count. The cases above this one
      // must stay ahead of it.
      !block -> {}
      c is JSVarStatement -> yieldAll(c.children.flatMap(::variables))
      c is ES6ImportDeclaration -> yieldAll(c.children.flatMap { if (it is ES6ImportedBinding) listOf(it) else it.children.filterIsInstance<ES6ImportSpecifier>() })
      // Must come before the next case, since a function expression is also a JSFunction. These,
      // like external modules, add no name to the scope around them.
      c is JSFunctionExpression || c is JSClassExpression || c is TypeScriptModule && c.isExternal -> {}
      c is JSFunction || c is JSClass || c is TypeScriptModule || c is TypeScriptTypeAlias || c is TypeScriptImportStatement -> yield(c)
    }
    // var declarations in nested blocks are hoisted to the file or to the function body.
    if (scope is JSFile || block && scope.parent is JSFunction) yieldAll(hoistedVars(scope, scope))
  }

  private fun isBlockScope(e: PsiElement) = e is JSFile || e is TypeScriptModule || e is JSEmbeddedContent || e is JSBlockStatementImpl ||
                                            e is JSForStatementImpl || e is JSForInStatementImpl || e is JSCaseClauseImpl

  private fun hoistedVars(e: PsiElement, scope: PsiElement): List<PsiElement> = e.children.flatMap {
    when {
      // Nested functions and classes keep their own vars.
      it is JSFunction || it is JSClass -> emptyList()
      // Statements directly in scope were already yielded; only var is hoisted, never let or
      // const.
      it is JSVarStatement && it.parent != scope && it.node.findChildByType(JSTokenTypes.VAR_KEYWORD) != null -> it.children.flatMap(::variables)
      else -> hoistedVars(it, scope)
    }
  }

  /** The variable, or those a destructuring declares. */
  private fun variables(e: PsiElement): List<PsiElement> = when {
    // A destructuring is not a variable itself; the variables are its parts.
    e is JSVariable && e !is JSDestructuringElement -> listOf(e)
    // Initializers and default values are not searched, so nothing they contain is taken as
    // declared.
    e is JSExpression -> emptyList()
    else -> e.children.flatMap(::variables)
  }

  /** The name a declaration is known by in its scope. */
  @JvmStatic
  fun getDeclaredName(e: PsiElement): String? = when (e) {
    is ES6ImportExportSpecifier -> e.declaredName
    is JSNamedElement -> e.name
    else -> null
  }

  /**
   * Falls back to the import itself when it does not resolve, so a name still gets a target.
   */
  private fun followImport(e: PsiElement): PsiElement = when (e) {
    is ES6ImportSpecifier -> e.multiResolve(false).firstOrNull()?.element ?: e
    is ES6ImportedBinding -> e.findReferencedElements().firstOrNull() ?: e
    else -> e
  }

  private fun modulesOf(part: PsiElement): Collection<PsiElement> =
    PsiTreeUtil.getParentOfType(part, ES6ImportDeclaration::class.java)?.let(JSFileReferencesUtil::resolveModuleReferences).orEmpty()

  /** The default export of the module a default import names, or the module itself for `* as name`. */
  @JvmStatic
  fun resolveImportedBinding(binding: ES6ImportedBinding): Collection<PsiElement> =
    if (binding.isNamespaceImport) modulesOf(binding) else modulesOf(binding).flatMap { findExports(it, "default") }

  /** The declarations [module] (a file or module body) exports as [name], through re-exports too. */
  @JvmStatic
  fun findExports(module: PsiElement, name: String, visited: MutableSet<PsiElement> = HashSet()): List<PsiElement> {
    // A module reached twice adds nothing the second time, which ends re-export cycles.
    if (!visited.add(module)) return emptyList()
    val ambient = module is TypeScriptModule && module.isExternal
    val result = ArrayList<PsiElement>()
    for (c in module.children) {
      if (c is ES6ExportDeclaration) {
        val from = c.fromClause?.let(JSFileReferencesUtil::resolveModuleReferences)
        if (c.isExportAll) {
          // `export * as alias` exports the whole module under alias. Without an alias, every name
          // comes from the target module.
          val alias = c.node.findChildByType(JSTokenTypes.IDENTIFIER)?.text
          if (alias == null) from?.forEach { result += findExports(it, name, visited) } else if (alias == name) result += from.orEmpty()
        }
        for (spec in c.children.filterIsInstance<ES6ExportSpecifier>().filter { it.declaredName == name }) {
          result += spec.multiResolve(false).mapNotNull { it.element }
        }
      }
      else if (c is ES6ExportDefaultAssignment) {
        // A default assignment answers only to the name "default".
        if (name != "default") continue
        // The exported value is the last expression, class or function child.
        val value = c.children.lastOrNull { it is JSExpression || it is JSClass || it is JSFunction } ?: continue
        result += (value as? JSReferenceExpression)?.resolve() ?: value
      }
      else if (ambient || ES6PsiUtil.isExported(c)) {
        // Ambient modules export every declaration. A declaration marked default answers only to
        // "default", and any other one only to its own name.
        val default = c.children.any { it is JSAttributeList && it.node.findChildByType(JSTokenTypes.DEFAULT_KEYWORD) != null }
        val declared = if (c is JSVarStatement) c.children.flatMap(::variables) else listOf(c)
        result += declared.filter { if (name == "default") default else !default && getDeclaredName(it) == name }
      }
    }
    return result
  }

  /** The members named [name] of what [qualifier] stands for: a class (`this` in it), enum, namespace, module or object literal. */
  private fun getMembers(qualifier: JSExpression, name: String): List<PsiElement> {
    // `this` stands for the class around it; any other qualifier has to be a reference.
    val owner = if (qualifier is JSThisExpression) getClassOfContext(qualifier) else (qualifier as? JSReferenceExpression)?.resolve()
    return when (owner) {
      is PsiFile, is TypeScriptModule -> findExports(owner, name)
      is JSClass -> owner.children.flatMap { if (it is ES6FieldStatementImpl) it.children.toList() else listOf(it) }
        .filter { it is JSNamedElement && it.name == name }
      is JSVariable -> (owner.initializer as? JSObjectLiteralExpression)?.children?.filter { it is JSNamedElement && it.name == name }.orEmpty()
      else -> emptyList()
    }
  }

  /** The class whose body holds the element. */
  @JvmStatic
  fun getClassOfContext(element: PsiElement): JSClass? = PsiTreeUtil.getParentOfType(element, JSClass::class.java)

  /** Whether the reference names a type: it stands where a type is written. */
  @JvmStatic
  fun isExprInTypeContext(ref: JSReferenceExpression): Boolean = ref.parent is TypeScriptType

  @JvmStatic
  fun isConstructorFunction(element: PsiElement?): Boolean = element is JSFunction && element.isConstructor

  /** What a CommonJS file exports: the values assigned to `module.exports`. */
  @JvmStatic
  fun getExportedElements(file: JSFile): Collection<PsiElement> = file.children.mapNotNull { statement ->
    val assignment = statement.firstChild as? JSAssignmentExpression ?: return@mapNotNull null
    // The first child is compared as text, so only the exact text `module.exports` matches.
    val value = assignment.lastChild as? JSExpression
    // A reference is followed to its declaration; any other value is returned as the expression.
    if (assignment.firstChild?.text != "module.exports" || value == null) null else (value as? JSReferenceExpression)?.resolve() ?: value
  }
}
