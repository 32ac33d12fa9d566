/*
 * Checks the life of the TypeScript service process and how its diagnostics reach the editor, the
 * Problems view and its own semantic queries. Each test gets a project with a strict tsconfig that
 * includes src, the service turned on for everything and pointed at node_modules/typescript. The
 * errors helper runs the highlighting pass on a file and formats each result against its document.
 * Tests start the service on a file before they ask it anything, and the project is disposed after
 * each test.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.analysis.problemsView.ProblemsCollector
import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.javascript.service.JSLanguageServiceBase
import com.intellij.lang.javascript.service.JSLanguageServiceExecutor
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import host.awaitEditorEvent
import host.describe
import host.highlight
import host.semanticErrors
import host.startService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Path

/** The TypeScript service as plugin.xml registers it, running the typescript package of this repository. */
class TypeScriptServiceTest {
  private val p = JSTestProject()

  init {
    TypeScriptLanguageServiceUtil.ourUseService = TypeScriptLanguageServiceUtil.TypeScriptUseServiceState.USE_FOR_EVERYTHING
    TypeScriptCompilerSettings.getSettings(p.project).typeScriptServiceDirectory = Path.of("node_modules/typescript").toAbsolutePath().toString()
    p.file("tsconfig.json", """{ "compilerOptions": { "strict": true }, "include": ["src"] }""")
  }

  @AfterEach
  fun dispose() = Disposer.dispose(p.project as ProjectImpl)

  /**
   * p.file writes the file and returns its PSI file; only the virtual file is kept.
   */
  private fun vf(name: String, text: String): VirtualFile = p.file(name, text).virtualFile

  /**
   * The document lets describe turn offsets into 1-based line:column spans; the first expected
   * error, "1:5-1:6", is the a of "let a".
   */
  private fun errors(file: VirtualFile): List<String> {
    val document = FileDocumentManager.getInstance().getDocument(file)!!
    return highlight(p.project, file).map { describe(it, document) }
  }

  @Test
  fun `S1 the service starts, a restart brings a new process, and without the typescript package its start error shows`() {
    val file = vf("src/a.ts", "export const a = 1;\n")
    // the first ask for a type checker starts the service's alive checker, which brings the process up with no request
    TypeScriptAnnotatorCheckerProvider.getCheckerProvider(PsiManager.getInstance(p.project).findFile(file)!!)
    // The cast to the base class gives access to getProcessIfCreated, which does not start a
    // process itself.
    val started = TypeScriptService.getCompilerServiceForFile(p.project, file) as JSLanguageServiceBase
    val deadline = System.currentTimeMillis() + 20_000
    // The process comes up in the background, so this polls every 50 ms for at most 20 seconds.
    while (started.getProcessIfCreated() == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
    assertNotNull(started.getProcessIfCreated())
    val service = startService(p.project, file)
    // The reported version is the one of the typescript package under node_modules.
    assertEquals("5.9.3", service.getServiceVersion().toString())
    val first = service.getProcessIfCreated()
    TypeScriptService.restartServices(p.project)
    startService(p.project, file)
    // A restart replaces the executor: the old process object is disposed, and the next start
    // makes a new one.
    assertNotSame(first, service.getProcessIfCreated())
    assertEquals(JSLanguageServiceExecutor.State.DISPOSED, first!!.state)

    // No typescript.js exists under this directory, so the next start throws with the start error.
    TypeScriptCompilerSettings.getSettings(p.project).typeScriptServiceDirectory = "no/typescript"
    TypeScriptService.restartServices(p.project)
    val error = assertThrows(IllegalStateException::class.java) { startService(p.project, file) }
    assertTrue(error.message!!.contains("No typescript.js"), error.message)
  }

  @Test
  fun `S2 the highlighting pass shows the service's errors of a file, none for a clean file, and sees an edit`() {
    val file = vf("src/a.ts", "let a: string = 1;\nlet b: number = 'b';\nlet c = ;\n")
    startService(p.project, file)
    // In "let c = ;" the ninth character is the semicolon, where TS1109 is reported as 3:9-3:10.
    assertEquals(listOf("ERROR 1:5-1:6 TS2322: Type 'number' is not assignable to type 'string'.",
                        "ERROR 2:5-2:6 TS2322: Type 'string' is not assignable to type 'number'.",
                        "ERROR 3:9-3:10 TS1109: Expression expected."), errors(file))
    assertEquals(emptyList<String>(), errors(vf("src/clean.ts", "export const clean: number = 1;\n")))

    val document = FileDocumentManager.getInstance().getDocument(file)!!
    // Only the in-memory document changes; the next highlighting already sees the edit without a
    // save.
    document.setText("let a: string = 'a';\n")
    assertEquals(emptyList<String>(), errors(file))
  }

  @Test
  fun `S3 the errors of the project's files appear in the Problems view`() {
    // Without this setting only open files would be checked, and b.ts's error would not be
    // collected.
    TypeScriptCompilerSettings.getSettings(p.project).isShowAllProjectErrors = true
    val a = vf("src/a.ts", "export const a: string = 1;\n")
    vf("src/b.ts", "import { a } from './a';\nexport const b: number = a;\n")
    startService(p.project, a)
    highlight(p.project, a)
    val collector = ProblemsCollector.getInstance(p.project)
    val deadline = System.currentTimeMillis() + 10_000
    // Project problems arrive in the background, so this polls every 100 ms, for at most 10
    // seconds, until both are there.
    while (collector.problems.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100)
    // Problem lines and columns are 0-based, hence the +1; column 14 is the name in "export const
    // a", and likewise in "export const b".
    assertEquals(listOf("a.ts:1:14 TS2322: Type 'number' is not assignable to type 'string'.",
                        "b.ts:2:14 TS2322: Type 'string' is not assignable to type 'number'."),
                 collector.problems.map { "${it.file.name}:${it.line + 1}:${it.column + 1} ${it.text}" }.sorted())
  }

  @Test
  fun `S4 opening an editor sends the unsaved text to the service, and once it is closed the service reads the saved file`() {
    val file = vf("src/a.ts", "export const a: string = 1;\n")
    val loose = vf("loose.ts", "export const a: string = 1;\n") // no tsconfig includes it
    val service = startService(p.project, file)
    val manager = FileEditorManager.getInstance(p.project)
    val saved = listOf("Type 'number' is not assignable to type 'string'.")
    for (f in listOf(file, loose)) {
      assertEquals(saved, semanticErrors(service, f)) // no editor yet: from disk
      // setText changes only the unsaved document, so the disk still holds the error.
      FileDocumentManager.getInstance().getDocument(f)!!.setText("export const a: string = 'a';\n")
      manager.openFile(f)
      // This waits until the service has seen the editor open, so that the next query uses the
      // document's text.
      awaitEditorEvent(service, f, true)
      assertEquals(emptyList<String>(), semanticErrors(service, f))
      manager.closeFile(f)
      awaitEditorEvent(service, f, false)
      // After the close the service falls back to the saved file, which still has the error.
      assertEquals(saved, semanticErrors(service, f))
    }
    p.file("loose.ts", "export const a: number = 'a';\n") // saved after the close
    // The service rereads the saved loose.ts on this query, so it reports the new error.
    assertEquals(listOf("Type 'string' is not assignable to type 'number'."), semanticErrors(service, loose))
  }
}
