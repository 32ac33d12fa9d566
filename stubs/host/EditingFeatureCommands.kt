// The host program's commands for the editing features: an inspection and its fix, minified files,
// keyword insert handlers, types as HTML.
package host

import com.intellij.codeInsight.daemon.HighlightDisplayKey
import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.Language
import com.intellij.lang.javascript.JSMinifiedFileGistService
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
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
