// The host program's commands for the language features: semantic colours, module augmentations, the tolerant
// modification tracker and the evaluation cache.
package host

import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.lang.javascript.psi.resolve.TolerantPsiModificationTrackerService
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil
import com.intellij.lang.typescript.resolve.TypeScriptAugmentationUtil
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiModificationTracker

private fun lineCol(text: CharSequence, offset: Int): String {
  val line = text.subSequence(0, offset).count { it == '\n' }
  return "${line + 1}:${offset - text.lastIndexOf('\n', offset - 1).let { if (it < 0) 0 else it + 1 } + 1}"
}

/** L4: semantic-highlight <file>...: the identifiers the annotators colour, with the colour key of each. */
fun printSemanticHighlights(project: Project, args: List<String>) {
  for (path in args) {
    val file = psiFile(project, path)
    val infos = AnnotationHolderImpl.runAnnotators(file).filter { it.textAttributesKey != null }
    println("$path: ${infos.size} coloured")
    for (info in infos.sortedBy { it.startOffset }) {
      println("  ${lineCol(file.text, info.startOffset)} ${file.text.substring(info.startOffset, info.endOffset)} ${info.textAttributesKey!!.externalName}")
    }
  }
}

/**
 * E8: tolerant-tracker <file> <after> <typed>...: types each text, a character at a time, in the file's document after
 * the first <after> (the empty text: at the start); the real PSI modification count and that of the tolerant tracker
 * after each, counted from before.
 */
fun printTolerantTracker(project: Project, args: List<String>) {
  val file = psiFile(project, args[0])
  val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
  val tracker = project.getService(TolerantPsiModificationTrackerService::class.java).getModificationTracker()
  val psi = PsiModificationTracker.getInstance(project)
  val (psi0, tolerant0) = psi.modificationCount to tracker.modificationCount
  var offset = document.text.indexOf(args[1]).also { require(it >= 0) { "No '${args[1]}' in ${args[0]}" } } + args[1].length
  for (typed in args.drop(2)) {
    for (c in typed) document.insertString(offset++, c.toString())
    val kept = tracker.modificationCount == tolerant0
    println("typed '$typed': psi +${psi.modificationCount - psi0}, tolerant +${tracker.modificationCount - tolerant0}${if (kept) " (kept)" else ""}")
  }
}

private fun describe(e: PsiElement): String = "${e.containingFile.name}:${lineCol(e.containingFile.text, e.textRange.startOffset)}" +
                                              if (e is PsiFile) "" else " " + e.text.substringBefore('{').trim()

/** T3: augmentations <file>...: the augmentations of each file's module, then the modules each `declare module` in it augments. */
fun printAugmentations(project: Project, args: List<String>) {
  for (path in args) {
    val file = psiFile(project, path)
    println("$path augmented by: " + TypeScriptAugmentationUtil.getModuleAugmentations(file, file).map(::describe).sorted())
    for (module in file.children.filter { it is TypeScriptModule && TypeScriptPsiUtil.isAmbientModule(it) }) {
      println("  ${describe(module)} augments: " + TypeScriptAugmentationUtil.resolveAugmentation(module).map(::describe).sorted())
    }
  }
}
