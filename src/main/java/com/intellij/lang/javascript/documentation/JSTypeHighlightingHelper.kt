/*
 * Builds the HTML bodies shown for interfaces, enums and type aliases, and highlights JSType
 * values for tooltips. Interfaces and object-type aliases go through a type built from the class.
 * Enums are rendered field by field, and other aliases go through their parsed type declaration.
 * getTypeBody for a JSType renders literal types directly. Otherwise it swaps nested parts for
 * placeholder text, highlights that text through JSTooltipWithHtmlHighlighter, restores the parts
 * and tidies the line breaks.
 */
package com.intellij.lang.javascript.documentation

import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSVariable
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptEnumLiteralType
import com.intellij.lang.javascript.validation.JSTooltipWithHtmlHighlighter
import com.intellij.psi.PsiElement

object JSTypeHighlightingHelper {

  const val BR: String = "<br>"
  private const val MEMBER_INDENT = "    "

  // For longer types use multiline rendering
  private const val RAW_SINGLE_LINE_LIMIT = 33
  // Always use only single line, even the long ones
  private const val SINGLE_LINE_ONLY_LIMIT: Int = 10000

  @JvmStatic
  fun getTypeBody(jsClass: JSClass): String? = when {
    // isInterface is checked first, so it decides before the enum and alias checks; classes that
    // match no branch give null.
    jsClass.isInterface -> getClassBody(jsClass)
    jsClass is TypeScriptEnum -> getEnumBody(jsClass)
    // Object-type aliases get " =" with no trailing space because getClassBody already starts with
    // one; other aliases get " = ", or null when the declaration does not parse.
    jsClass is TypeScriptTypeAlias ->
      when (jsClass.typeDeclaration) {
        is TypeScriptObjectType -> " =" + getClassBody(jsClass)
        else -> jsClass.parsedTypeDeclaration?.let { " = " + getTypeBody(it, jsClass) }
      }
    else -> null
  }

  private fun getEnumBody(tsEnum: TypeScriptEnum): String =
    tsEnum.fields.let {
      val members = it.filterIsInstance<TypeScriptEnumField>().map { field -> getEnumFieldDeclaration(field) }
      when {
        // Fields A and B without literal values give " {<br>    A,<br>    B,<br>}".
        members.isEmpty() -> " {}"
        else -> members.joinToString(BR, " {$BR", "$BR}")
      }
    }

  /**
   * Each field is indented by four spaces and ends with a comma; " = value" is added only when
   * getEnumFieldValueBody returns a value.
   */
  private fun getEnumFieldDeclaration(field: TypeScriptEnumField): String =
    MEMBER_INDENT + field.name + getEnumFieldValueBody(field.constantValue, field)?.let { " = $it" }.orEmpty() + ","

  private fun getEnumFieldValueBody(value: EnumConstantValue, owner: PsiElement): String? {
    // Non-literal values give null, so the field shows without an initializer.
    if (!value.isLiteral) {
      return null
    }
    val type = value.getExpandedJSType(owner) ?: return null
    return JSHtmlHighlightingUtil.getTypeWithLinksHtmlHighlighting(type, owner, false).toString()
  }

  private fun getClassBody(jsClass: JSClass): String =
    TypeScriptTypeParser.buildTypeFromClass(jsClass, false, false).let {
      // An empty member list gives " {}" without calling the highlighter.
      if (it.typeMembers.isEmpty())
        " {}"
      else
        " " + getTypeBody(it, jsClass)
    }

  @JvmStatic
  fun getTypeBody(type: JSType, context: PsiElement): String = getTypeBody(type, context, context)

  @JvmStatic
  fun getTypeBody(type: JSType, typeOwner: PsiElement, context: PsiElement): String {
    if (type is TypeScriptEnumLiteralType) {
      (getEnumFieldValueBody(type.resolveType().enumConstValue, typeOwner))?.let {
        return it
      }
    }
    if (type is JSPrimitiveLiteralType) {
      return JSHtmlHighlightingUtil.getTypeWithLinksHtmlHighlighting(type, context, false).toString()
    }
    // Nested parts of the type become placeholder text so that only plain text is highlighted;
    // restoreText puts them back into the highlighted HTML.
    val placeholder = JSHtmlHighlightingUtil.getFullTypeWithLinksPlaceholder(type)
    val typeText = placeholder.getHolderText().toString()
    // Single-line mode needs a variable or property owner, raw type text under 33 characters and
    // placeholder text under 66; it gives wrap limit 10000, otherwise the limit is 0.
    val singleLineMode = isSoftMultilineTarget(typeOwner) &&
                         typeText.length < RAW_SINGLE_LINE_LIMIT * 2 &&
                         type.typeText.length < RAW_SINGLE_LINE_LIMIT
    // After restoring, the $$MoreMembers$$ marker is localized, a comma before <br> is removed,
    // and a <br> just before a closing span is moved after it.
    return placeholder
             .restoreText(JSTooltipWithHtmlHighlighter.highlightTypeOrStmt(context.project, typeText, false, wrapLimit = if (singleLineMode) SINGLE_LINE_ONLY_LIMIT else 0))
             .toString()
             .replace("\$\$MoreMembers\$\$", JavaScriptBundle.message("and.more"))
             .replace(",$BR", BR)
             .replace("$BR</span>", "</span>$BR")
  }

  private fun isSoftMultilineTarget(typeOwner: PsiElement): Boolean =
    typeOwner is JSVariable || typeOwner is JSProperty || typeOwner is TypeScriptPropertySignature
}
