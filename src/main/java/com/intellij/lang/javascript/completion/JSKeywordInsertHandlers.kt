/*
 * Picks and runs what happens in the editor after a JavaScript or TypeScript keyword is chosen
 * from completion, such as adding a space, parentheses, a semicolon or a whole constructor.
 * getInsertHandlerForKeyword is the entry point and returns one of the shared handler instances
 * held by this object, or null. Most handlers look at the PSI element at the completion start
 * offset, or its enclosing function or class, and read code style settings to decide what text to
 * add. Two small reusable classes at the end build handlers that add call parentheses or open a
 * name-suggestion popup.
 */
package com.intellij.lang.javascript.completion

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.AddSpaceInsertHandler
import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.ecmascript6.psi.JSClassExpression
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl
import com.intellij.lang.javascript.completion.JSCompletionKeyword.*
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil
import com.intellij.lang.javascript.psi.JSField
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSReturnStatement
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeUtils
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.containers.JBIterable

object JSKeywordInsertHandlers {
  private val FUNCTION_EXPRESSION_INSERT_HANDLER = FunctionExpressionInsertHandler()

  /**
   * Inside a function expression the expression handler is used; any other place, such as a
   * declaration, only gets a trailing space.
   */
  private val functionInsertHandler = InsertHandler<LookupElement> { context, item ->
    val at = context.file.findElementAt(context.startOffset)
    if (at != null && at.parent is JSFunctionExpression) {
      FUNCTION_EXPRESSION_INSERT_HANDLER.handleInsert(context, item)
    }
    else {
      AddSpaceInsertHandler.INSTANCE.handleInsert(context, item)
    }
  }

  private val whileInsertHandler = WhileInsertHandler()
  private val forInsertHandler = ForInsertHandler()
  private val ifInsertHandler = IfInsertHandler()
  private val switchInsertHandler = SwitchInsertHandler()
  /**
   * with shares the very same handler instance as while.
   */
  private val withInsertHandler = whileInsertHandler
  /**
   * do, try and finally all share one block-statement handler.
   */
  private val doInsertHandler = JSKeywordTemplateInsertHandlers.STATEMENT_WITH_BLOCK_INSERT_HANDLER
  private val tryInsertHandler = JSKeywordTemplateInsertHandlers.STATEMENT_WITH_BLOCK_INSERT_HANDLER
  private val finallyInsertHandler = JSKeywordTemplateInsertHandlers.STATEMENT_WITH_BLOCK_INSERT_HANDLER
  private val catchInsertHandler = CatchInsertHandler()

  /**
   * With no enclosing function, nothing is inserted after the keyword.
   */
  private val returnInsertHandler = InsertHandler<LookupElement> { ctx, _ ->
    val function = PsiTreeUtil.getParentOfType(ctx.file.findElementAt(ctx.startOffset), JSFunction::class.java) ?: return@InsertHandler
    val type = function.returnType
    val semicolon = JSCodeStyleSettings.getSemicolon(function)
    // A void or undefined function that already has a bare return somewhere else gets its
    // semicolon added at once, e.g. completing ret in function f(): void { if (a) return; ret }
    // yields return;.
    if ((type is JSVoidType || type is JSUndefinedType)
        && iterateReturns(function).filter { s -> isReturnWithoutExpressionOutside(ctx, s) }.isNotEmpty()) {
      if (semicolon.isNotEmpty()) {
        JSKeywordInsertHandlerBase.insertString(ctx, semicolon)
      }
    }
    // A typed space already separates the keyword, so nothing more is added.
    if (ctx.completionChar == ' ') {
      return@InsertHandler
    }
    else if (skipWhitespaceForType(type)
             && iterateReturns(function).filter { s -> s.expression != null }.isEmpty()) {
      return@InsertHandler
    }
    JSKeywordInsertHandlerBase.insertWhitespace(ctx)
  }

  // Turns a class field named like the keyword into a constructor declaration
  private val constructorInsertHandler = InsertHandler<LookupElement> { ctx, _ ->
    val file = ctx.file
    // Only a field whose name token is the completed keyword is rewritten; any other position is
    // left as typed.
    val at = file.findElementAt(ctx.startOffset) ?: return@InsertHandler
    val parent = at.parent
    if (parent is JSField && parent.getNameIdentifier() === at) {
      var prefix = ""
      val grandParent = parent.getParent()
      // Text before the field name in its statement is kept as a prefix, e.g. grandText private
      // constructor and text constructor give i = 8 and prefix private followed by a space.
      if (grandParent is ES6FieldStatementImpl) {
        val grandText = grandParent.text
        val text = parent.getText()
        val i = grandText.indexOf(text)
        if (i > 0) {
          prefix = grandText.substring(0, i)
        }
      }
      val jsClass = JSResolveUtil.getClassOfContext(parent) ?: return@InsertHandler
      val extendsList = jsClass.getExtendsList()
      var body = ""
      // Declared classes and definition files get a constructor without a body.
      if (!JSPsiImplUtils.hasModifier(jsClass.getAttributeList(), JSAttributeList.ModifierType.DECLARE) &&
          !TypeScriptUtil.isDefinitionFile(at.containingFile)) {
        var superCall = ""
        // A class with at least one extends member gets super() in the body, since a derived
        // constructor must call super.
        if (extendsList != null) {
          if (extendsList.members.isNotEmpty()) {
            superCall = "super()" + JSCodeStyleSettings.getSemicolon(at)
          }
        }
        body = " {$superCall}"
      }
      // The constructor is parsed from a throwaway class, e.g. prefix private and a derived class
      // yield class Z { private  constructor() {super();} }, and only its constructor is kept.
      val newConstructor = JSPsiElementFactory.createJSClass("class Z { " + prefix + " constructor()" + body + " }", parent)
        .constructor
      // The whole field statement, prefix included, is replaced by the new constructor.
      val insertedConstructor = grandParent!!.replace(newConstructor!!) as JSFunction
      // The caret lands one past the start of the parameter list, just inside the opening
      // parenthesis.
      ctx.editor.caretModel.moveToOffset(insertedConstructor.parameterList!!.textOffset + 1)
    }
  }

  private val classInsertHandler = AutoPopupNameInsertHandler(InsertHandler<LookupElement> { context, item ->
    val at = context.file.findElementAt(context.startOffset)
    // For a class expression with no space wanted before the brace, nothing is added, giving
    // class{; the wrapper may still open the name popup.
    if (at != null && at.parent is JSClassExpression && !JSCodeStyleSettings.getSettings(at).SPACE_BEFORE_CLASS_LBRACE) {
      return@InsertHandler
    }
    AddSpaceInsertHandler.INSTANCE.handleInsert(context, item)
  })

  /**
   * require is formatted like a method call, with both spacing choices taken from the method-call
   * parenthesis settings.
   */
  private val requireInsertHandler: InsertHandler<LookupElement> = object : JSParenthesesInsertHandler() {
    override fun addSpaceBeforeParentheses(context: PsiElement): Boolean =
      getCommonSettings(context).SPACE_BEFORE_METHOD_CALL_PARENTHESES

    override fun addSpacesWithinParentheses(context: PsiElement): Boolean =
      getCommonSettings(context).SPACE_WITHIN_METHOD_CALL_PARENTHESES
  }

  /**
   * interface and enum get a space and then, where a name can be suggested, a completion popup.
   */
  private val interfaceInsertHandler = AutoPopupNameInsertHandler(AddSpaceInsertHandler.INSTANCE)
  private val enumInsertHandler = AutoPopupNameInsertHandler(AddSpaceInsertHandler.INSTANCE)

  /**
   * Keywords without special handling map to null.
   */
  fun getInsertHandlerForKeyword(keyword: JSCompletionKeyword): InsertHandler<LookupElement>? = when (keyword) {
    FUNCTION -> functionInsertHandler
    WHILE -> whileInsertHandler
    FOR -> forInsertHandler
    IF -> ifInsertHandler
    SWITCH -> switchInsertHandler
    WITH -> withInsertHandler
    DO -> doInsertHandler
    TRY -> tryInsertHandler
    FINALLY -> finallyInsertHandler
    CATCH -> catchInsertHandler
    RETURN -> returnInsertHandler
    CONSTRUCTOR -> constructorInsertHandler
    CLASS -> classInsertHandler
    REQUIRE -> requireInsertHandler
    INTERFACE -> interfaceInsertHandler
    ENUM -> enumInsertHandler
    else -> null
  }

  private fun skipWhitespaceForType(type: JSType?): Boolean =
    type == null || type is JSVoidType || type is JSUndefinedType || JSTypeUtils.isAnyType(type)

  /**
   * Nested function bodies are not walked, so their returns are not counted for this function.
   */
  private fun iterateReturns(function: JSFunction): JBIterable<JSReturnStatement> =
    SyntaxTraverser.psiTraverser(function)
      .forceIgnore { el -> el is JSFunction }
      .filter(JSReturnStatement::class.java)

  /**
   * The return being completed covers the start offset, so this range check leaves it out.
   */
  private fun isReturnWithoutExpressionOutside(ctx: InsertionContext, s: JSReturnStatement): Boolean =
    s.expression == null && !s.textRange.contains(ctx.startOffset)

  private abstract class JSParenthesesInsertHandler : InsertHandler<LookupElement> {
    override fun handleInsert(context: InsertionContext, item: LookupElement) {
      // With automatic parentheses turned off, they are added only when the completion was
      // confirmed by typing an opening parenthesis.
      if (!EditorSettingsExternalizable.getInstance().isInsertParenthesesAutomatically && context.completionChar != '(') {
        return
      }
      // At a position with no token, such as the end of the file, the file itself is used to look
      // up settings.
      val contextElement: PsiElement = context.file.findElementAt(context.startOffset) ?: context.file
      // The spacing flags come from the subclass hooks, so each subclass picks which code style
      // settings govern the call.
      ParenthesesInsertHandler.getInstance(
        true,
        addSpaceBeforeParentheses(contextElement),
        addSpacesWithinParentheses(contextElement),
        true, false).handleInsert(context, item)
    }

    abstract fun addSpaceBeforeParentheses(context: PsiElement): Boolean

    abstract fun addSpacesWithinParentheses(context: PsiElement): Boolean

    protected fun getCommonSettings(context: PsiElement): CommonCodeStyleSettings = JSCodeStyleSettings.getCommonSettings(context)

    protected fun getCustomSettings(context: PsiElement): JSCodeStyleSettings = JSCodeStyleSettings.getSettings(context)
  }

  /**
   * The wrapped handler runs first so its text is in the document before the popup is scheduled at
   * the updated position.
   */
  private class AutoPopupNameInsertHandler(private val baseInsertHandler: InsertHandler<LookupElement>) : InsertHandler<LookupElement> {
    override fun handleInsert(context: InsertionContext, item: LookupElement) {
      baseInsertHandler.handleInsert(context, item)
      val place = context.file.findElementAt(context.startOffset)
      if (JSNameSuggestionsUtil.isSmartNameAvailable(place)) {
        AutoPopupController.getInstance(context.project).scheduleAutoPopup(context.editor)
      }
    }
  }
}
