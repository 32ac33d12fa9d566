// The host program's commands for the editing features: an inspection and its fix, minified files,
// keyword insert handlers, types as HTML.
package host

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.Language
import com.intellij.lang.javascript.JSMinifiedFileGistService
import com.intellij.lang.javascript.completion.JSCompletionKeyword
import com.intellij.lang.javascript.completion.JSKeywordInsertHandlerBase
import com.intellij.lang.javascript.completion.JSKeywordInsertHandlers
import com.intellij.lang.javascript.documentation.JSTypeHighlightingHelper
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.validation.JSTooltipWithHtmlHighlighter
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import java.nio.file.Files
import java.nio.file.Path

/** The problems the enabled inspection of the project's profile finds in the file, each element visited as the IDE does. */
fun inspect(file: PsiFile, shortName: String): List<ProblemDescriptor> {
  val profile = InspectionProjectProfileManager.getInstance(file.project).currentProfile
  val wrapper = profile.tools.map { it.tool }.firstOrNull { it.shortName == shortName } ?: throw IllegalArgumentException("No inspection $shortName")
  val language = wrapper.language?.let { Language.findLanguageByID(it) }
  if (!profile.isToolEnabled(HighlightDisplayKey.find(shortName), file) || language != null && !file.language.isKindOf(language)) return emptyList()
  val holder = ProblemsHolder(InspectionManager.getInstance(file.project), file, false)
  val visitor = (wrapper.tool as LocalInspectionTool).buildVisitor(holder, false, LocalInspectionToolSession(file))
  fun visit(element: PsiElement, visitor: PsiElementVisitor) {
    element.accept(visitor)
    element.children.forEach { visit(it, visitor) }
  }
  visit(file, visitor)
  return holder.results
}

/** L5: last-comma <file>...: the problems of the trailing-comma inspection, then the file's text after its fixes. */
fun fixLastCommas(project: Project, args: List<String>) {
  for (path in args) {
    var problems = inspect(psiFile(project, path), "JSLastCommaInArrayLiteral")
    println("$path: ${problems.size} problem(s)")
    for (p in problems) println("  ${p.psiElement!!.textOffset}: ${p.descriptionTemplate} [${p.fixes!!.joinToString { it.name }}]")
    if (problems.isEmpty()) continue
    while (problems.isNotEmpty()) {
      problems[0].fixes!![0].applyFix(project, problems[0])
      problems = inspect(psiFile(project, path), "JSLastCommaInArrayLiteral")
    }
    println("  after the fixes: " + FileDocumentManager.getInstance().getDocument(projectFile(project, path))!!.text)
  }
}

/** L6: minified <file> [<new text>]: whether the file is minified, from its gist; with a text, again after it is written. */
fun printMinified(project: Project, args: List<String>) {
  val file = projectFile(project, args[0])
  val gist = JSMinifiedFileGistService.instance.gist
  println("${args[0]} (stamp ${file.modificationStamp}): minified ${gist.getFileData(project, file)}")
  if (args.size < 2) return
  Files.writeString(Path.of(file.path), args[1])
  println("${args[0]} rewritten (stamp ${file.modificationStamp}): minified ${gist.getFileData(project, file)}")
}

/**
 * The first (or n-th, after '@') occurrence of the prefix in the file's editor completed to the keyword, whose insert handler then
 * runs with the options of the editor and code style set; the text after, with the caret, or null when the keyword has no handler.
 * A completion character other than Enter is typed after the handler, as the IDE does.
 */
fun insertKeyword(file: PsiFile, prefixAt: String, keyword: JSCompletionKeyword, char: Char = '\n', options: Map<String, String> = emptyMap()): String? {
  val project = file.project
  val editor = FileEditorManager.getInstance(project).openFile(file.virtualFile).editor
  for ((name, value) in options) {
    val owner = listOf(EditorSettingsExternalizable.getInstance(), JSCodeStyleSettings.getSettings(file), JSCodeStyleSettings.getCommonSettings(file))
      .firstOrNull { o -> o.javaClass.fields.any { it.name == name } } ?: throw IllegalArgumentException("No option $name")
    owner.javaClass.getField(name).setBoolean(owner, value.toBoolean())
  }
  val prefix = prefixAt.substringBeforeLast('@')
  val start = (1..prefixAt.substringAfterLast('@', "1").toInt()).fold(-1) { at, _ -> editor.document.text.indexOf(prefix, at + 1) }
  require(start >= 0) { "No '$prefixAt' in ${file.name}" }
  val text = keyword.name.lowercase()
  editor.document.replaceString(start, start + prefix.length, text)
  editor.caretModel.moveToOffset(start + text.length)
  val handler = JSKeywordInsertHandlers.getInsertHandlerForKeyword(keyword) ?: return null
  handler.handleInsert(InsertionContext(project, editor, start, char), object : LookupElement() {
    override fun getLookupString() = text
  })
  if (char != '\n') JSKeywordInsertHandlerBase.insertString(InsertionContext(project, editor, start, char), char.toString())
  val after = editor.document.text
  return after.substring(0, editor.caretModel.offset) + "<caret>" + after.substring(editor.caretModel.offset)
}

/**
 * E1: keyword <file> <prefix>[@n] <keyword> [char=<c>|space] [OPTION=true|false...]: the text after the keyword is chosen from
 * completion over the typed prefix, with the caret.
 */
fun completeKeyword(project: Project, args: List<String>) {
  val file = psiFile(project, args[0])
  val options = args.drop(3).associate { it.substringBefore('=') to it.substringAfter('=') }
  val text = insertKeyword(file, args[1], JSCompletionKeyword.valueOf(args[2].uppercase()),
                           options["char"]?.let { if (it == "space") ' ' else it[0] } ?: '\n', options - "char")
  println(text?.let { "${args[2]} inserted by its handler:\n$it" } ?: "no insert handler for ${args[2]}: the keyword alone")
  if (AutoPopupController.getInstance(project).scheduledEditor != null) println("the completion popup is scheduled")
}

/** E2: type-html <text> [<wrap limit>]: the type or code as HTML, from the project's JSTooltipWithHtmlHighlighter, in its code tag. */
fun printTypeHtml(project: Project, args: List<String>) {
  println(JSTooltipWithHtmlHighlighter.highlightTypeOrStmt(project, args[0], true, args.getOrNull(1)?.toInt() ?: JSTooltipWithHtmlHighlighter.minCodeLengthToMultiline))
}

/** E2: type-body <file>: the body of each interface, enum and type alias of the file as HTML, as documentation shows it. */
fun printTypeBodies(project: Project, args: List<String>) {
  SyntaxTraverser.psiTraverser(psiFile(project, args[0])).filter(JSClass::class.java).forEach {
    println("${it.name}: ${JSTypeHighlightingHelper.getTypeBody(it) ?: "no body shown"}")
  }
}
