/*
 * Turns compiler symbols from the TypeScript service into IDE types. buildTypeOfSymbol asks the
 * symbol's type-checker context service for the type directly. buildTypeFromDeclarations instead
 * maps each declaration to a PSI element through the project's TypeScriptCompilerTypeConverter.
 * Declarations that stand for an instance type are merged into one named type placed first, while
 * the others are typed one by one in buildTypeFromDeclaration. All parts are then joined in a
 * contextual union.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.lang.ecmascript6.psi.JSClassExpression
import com.intellij.lang.javascript.psi.JSElementBase
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory
import com.intellij.lang.javascript.psi.types.JSContext
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImpl
import com.intellij.lang.javascript.psi.types.JSContextualUnionTypeImplNoSubstitute
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory
import com.intellij.lang.javascript.psi.types.JSTypeContext
import com.intellij.lang.javascript.psi.types.JSTypeImpl
import com.intellij.lang.javascript.psi.types.JSTypeSource
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.lang.javascript.psi.types.evaluable.JSClassExpressionType
import com.intellij.lang.typescript.tsc.gen.Symbol
import com.intellij.lang.typescript.tsc.gen.getIdeTypeCheckerContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

@Service(Service.Level.PROJECT)
class TypeScriptCompilerSymbolTypeBuilder(private val project: Project) {

  fun buildTypeOfSymbol(symbol: Symbol): JSType? {
    val context = symbol.getIdeTypeCheckerContext()
    return context.service.typeEvaluationSupport.getSymbolType(symbol)
  }

  /**
   * All or nothing: null when the symbol has no declarations or when any one declaration maps to
   * no PSI element; an empty declaration list gives an empty list.
   */
  fun findPsiDeclarations(symbol: Symbol): List<PsiElement>? {
    val declarations = symbol.getDeclarations() ?: return null
    val psiElements = mutableListOf<PsiElement>()

    for (declaration in declarations) {
      val psiElement = project.service<TypeScriptCompilerTypeConverter>()
                         .findPsiElement(declaration) ?: return null
      psiElements.add(psiElement)
    }

    return psiElements
  }

  /**
   * Lazy, lenient variant: unmapped declarations are dropped instead of failing the lookup, and
   * missing declarations give an empty sequence.
   */
  fun findPsiDeclarationsSeq(symbol: Symbol): Sequence<PsiElement> =
    (symbol.getDeclarations() ?: emptyList()).asSequence().mapNotNull {
      project.service<TypeScriptCompilerTypeConverter>().findPsiElement(it)
    }

  fun buildTypeFromDeclarations(symbol: Symbol, isSymbolOfType: Boolean): JSType? {
    val symbolDeclarations = findPsiDeclarations(symbol) ?: return null
    val types = mutableListOf<JSType>()
    val instanceTypeDeclarations = mutableListOf<PsiElement>()

    for (psiElement in symbolDeclarations) {
      // Interfaces, classes and enums join the named instance type only when the symbol is a type;
      // class expressions are left out because buildTypeFromDeclaration gives them a
      // JSClassExpressionType.
      if ((psiElement is TypeScriptInterfaceClass || psiElement is TypeScriptEnum)
          && psiElement !is JSClassExpression && isSymbolOfType
      ) {
        instanceTypeDeclarations.add(psiElement)
        continue
      }
      // Type aliases always join the named instance type, whatever isSymbolOfType says.
      if (psiElement is TypeScriptTypeAlias) {
        instanceTypeDeclarations.add(psiElement)
        continue
      }
      buildTypeFromDeclaration(psiElement, isSymbolOfType)?.let {
        types.add(it)
      }
    }

    if (instanceTypeDeclarations.isNotEmpty()) {
      // One JSTypeImpl is built from the escaped name over the deduplicated declarations and put
      // at index 0 so it leads the union. For example, interface A plus namespace A with
      // isSymbolOfType gives [A, namespace type of A].
      val impl = JSTypeImpl.fromDeclarations(symbol.getEscapedName(), instanceTypeDeclarations.toSet())
      types.add(0, impl)
    }

    // Null when no declaration produced a type, e.g. only declarations that
    // buildTypeFromDeclaration turns away.
    if (types.isEmpty()) return null

    val source = JSTypeSource.EMPTY_TS_EXPLICITLY_DECLARED
    val unionType = JSCompositeTypeFactory.createContextualUnionType(types, source, false)

    // a contextual union is replaced by its non-substituting variant
    return if (unionType is JSContextualUnionTypeImpl) {
      JSContextualUnionTypeImplNoSubstitute(source, unionType.types)
    }
    else {
      unionType
    }
  }

  /**
   * Types one declaration, or returns null for kinds it does not handle. Interfaces, enums and
   * modules become class-expression or namespace types, mapped types are rebuilt from their parts,
   * and functions get a function type.
   */
  private fun buildTypeFromDeclaration(psiElement: PsiElement, isSymbolOfType: Boolean): JSType? {
    if (psiElement is TypeScriptInterfaceClass || psiElement is TypeScriptEnum || psiElement is TypeScriptModule) {
      psiElement as JSElementBase

      // isSymbolOfType picks the instance side; otherwise the static side is used.
      val jsContext = if (isSymbolOfType) JSContext.INSTANCE else JSContext.STATIC
      return if (psiElement is JSClassExpression) {
        JSClassExpressionType(psiElement, JSTypeContext.fromJSContext(jsContext))
      }
      else {
        val qName = JSQualifiedNameImpl.fromQualifiedNamedElement(psiElement)
        // The namespace type is keyed by the element's qualified name and keeps the element itself
        // as its source.
        JSNamedTypeFactory.createNamespace(qName, jsContext, psiElement, true, false)
      }
    }
    if (psiElement is TypeScriptMappedType) {
      val typeParameter = psiElement.typeParameter
      val parameterElementJSType = typeParameter?.typeElement?.jsType
      val resultTypeElement: TypeScriptType? = psiElement.resultTypeElement
      val resultElementJSType = resultTypeElement?.jsType

      // A mapped type with no type parameter, no parameter constraint type or no result type
      // yields no type.
      if (typeParameter == null || parameterElementJSType == null || resultElementJSType == null) return null

      val source = JSTypeSourceFactory.createTypeSource(psiElement)
      val readonly = psiElement.isReadonly
      val optional = psiElement.isOptional
      val minusReadonly = psiElement.isMinusReadonly
      val minusOptional = psiElement.isMinusOptional
      val genericId = typeParameter.genericId
      // The optional name type is passed through; when absent the factory gets null for it.
      val nameType: TypeScriptType? = typeParameter.nameType
      return JSCompositeTypeFactory.createMappedType(source,
                                                     readonly,
                                                     optional,
                                                     minusReadonly,
                                                     minusOptional,
                                                     genericId,
                                                     parameterElementJSType,
                                                     resultElementJSType,
                                                     nameType?.jsType)
    }
    // Type declarations not matched above yield no type, and this test runs before the function
    // check.
    if (psiElement is JSTypeDeclaration) {
      return null
    }
    if (psiElement is TypeScriptFunction) {
      return TypeScriptTypeParser.buildFunctionType(psiElement)
    }
    return null
  }
}
