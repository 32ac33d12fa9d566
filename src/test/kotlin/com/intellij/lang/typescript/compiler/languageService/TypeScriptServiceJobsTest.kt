/*
 * Drives the requests that IDE features send to the TypeScript language service, which runs from
 * the repository's node_modules/typescript package. The requests covered are quick info, the
 * choice of checker, navigation, completion and signature help, compiling, and reading the
 * service's types. The init block turns the service on for every feature and points it at that
 * package. It also writes a strict tsconfig that includes src, and a lib.ts with a documented add
 * and an overloaded pick. Each test opens its file in the service through openInService or
 * startService before it asks anything, and the project is disposed after each test.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.lang.javascript.JSTestProject
import com.intellij.lang.javascript.evaluation.JSTypeEvaluationLocationProvider
import com.intellij.lang.javascript.psi.JSPsiReferenceElement
import com.intellij.lang.javascript.psi.types.JSTypeBaseImpl
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.parameterInfo.CreateParameterInfoContext
import com.intellij.lang.typescript.TypeScriptServiceGotoDeclarationHandler
import com.intellij.lang.typescript.compiler.TypeScriptServiceResolveFacade
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceAnnotatorCheckerProvider
import com.intellij.lang.typescript.documentation.TypeScriptServiceQuickInfoFetcher
import com.intellij.lang.typescript.documentation.TypeScriptServiceQuickInfoParser
import com.intellij.lang.typescript.resolve.TypeScriptCompilerEvaluationFacade
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import host.elementOf
import host.offsetOf
import host.startService
import host.openInService
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

/** The jobs the IDE's features ask of the TypeScript service as plugin.xml registers it. */
class TypeScriptServiceJobsTest {
  /**
   * JUnit Jupiter makes a new instance for each test method by default, so each test gets its own
   * project built by the init block below.
   */
  private val p = JSTestProject()

  init {
    // This switch is set on the util class, not on the project, so it holds for every project in
    // the JVM; each instance sets it again.
    TypeScriptLanguageServiceUtil.ourUseService = TypeScriptLanguageServiceUtil.TypeScriptUseServiceState.USE_FOR_EVERYTHING
    // The path is resolved against the working directory, so the tests must run from the folder
    // that holds node_modules/typescript.
    TypeScriptCompilerSettings.getSettings(p.project).typeScriptServiceDirectory = Path.of("node_modules/typescript").toAbsolutePath().toString()
    p.file("tsconfig.json", """{ "compilerOptions": { "strict": true, "outDir": "out" }, "include": ["src"] }""")
    // pick has two overload signatures and one implementation signature; signature help in S7
    // lists only the two overloads.
    p.file("src/lib.ts", "/** Adds two numbers. */\nexport function add(a: number, b: number): number { return a + b; }\n" +
                         "export function pick(x: string): string;\nexport function pick(x: number, y: boolean): number;\n" +
                         "export function pick(x: any, y?: any): any { return x; }\n")
  }

  @AfterEach
  fun dispose() = Disposer.dispose(p.project as ProjectImpl)

  @Test
  fun `S5 quick info gives the type text and the JSDoc of an identifier, nothing on whitespace`() {
    p.file("src/main.ts", "import { add } from './lib';\n/** The total. */\nconst total = add(1, 2);\n")
    // Destructuring takes only the first component, the PSI file of main.ts.
    val (file) = openInService(p.project, "src/main.ts")
    // The '|' in a search text marks the caret, so "const| total" lands on the space before total,
    // where both lookups give null.
    fun info(text: String) = file.findElementAt(offsetOf(file, text))!!.let {
      val fetcher = TypeScriptServiceQuickInfoFetcher()
      // The pair is the service's one-line type text, then the JSDoc text.
      listOf(fetcher.getServiceResult(it), fetcher.getServiceDocumentation(it))
    }
    assertEquals(listOf("const total: number", "The total."), info("const |total"))
    // For an imported name the service prefixes "(alias)" and appends the import line, while the
    // JSDoc comes from the declaration in lib.ts.
    assertEquals(listOf("(alias) add(a: number, b: number): number\nimport add", "Adds two numbers."), info("add(1"))
    assertEquals(listOf(null, null), info("const| total"))
    // The parser needs no file: the kind is the text inside the parentheses, the name runs up to
    // the colon, and the type follows it.
    val parsed = TypeScriptServiceQuickInfoParser.parseServiceTextAsInfo("(property) Box.label: string")
    assertEquals(listOf("property", "Box.label", "string"), listOf(parsed.kind, parsed.name, parsed.type))
  }

  @Test
  fun `S12 the built-in checker stands back where the service takes the file, not for a file it does not take or with the service off`() {
    val ts = p.file("src/main.ts", "export const a = 1;\n")
    val js = p.file("src/plain.js", "export const j = 1;\n")
    openInService(p.project, "src/main.ts")
    fun checker(file: PsiFile) = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(file).let {
      // The triple is whether the service's provider was chosen, whether the built-in type checker
      // is swapped for an empty one, and whether the built-in errors are skipped.
      listOf(it is TypeScriptLanguageServiceAnnotatorCheckerProvider, it.useEmptyTypeChecker(), it.skipErrors(file))
    }
    assertEquals(listOf(true, true, true), checker(ts))
    // tsconfig includes src, but allowJs is not set, so the service does not take plain.js and the
    // built-in checker keeps it.
    assertEquals(listOf(false, false, false), checker(js))
    // Turning the service off in the settings is enough, with no restart, to give main.ts the
    // built-in checker again.
    TypeScriptCompilerSettings.getSettings(p.project).setUseService(false)
    assertEquals(listOf(false, false, false), checker(ts))
  }

  @Test
  fun `S6 the service resolves a reference to another file's export and to a built-in, nothing off a reference`() {
    p.file("src/main.ts", "import { add } from './lib';\nconst total = add(1, Math.random());\n")
    val (file) = openInService(p.project, "src/main.ts")
    // The handler is only reachable as a registered extension, so this checks the registration
    // before the handler's results are used.
    assertTrue(GotoDeclarationHandler.EP_NAME.extensionList.any { it is TypeScriptServiceGotoDeclarationHandler })
    // The test walks up from the leaf to the enclosing reference. Whitespace has no reference
    // above it, so the chain stops at null.
    fun targets(text: String) = PsiTreeUtil.getParentOfType(file.findElementAt(offsetOf(file, text)), JSPsiReferenceElement::class.java)
      ?.let { TypeScriptServiceResolveFacade.getInstance().getServiceNavigationTargets(it) }
      ?.map { "${it.containingFile.name}:${it.text.substringBefore('(')}" }
    assertEquals(listOf("lib.ts:export function add"), targets("add(1"))
    // Math.random resolves into lib.es5.d.ts, the package's bundled library file, and "random():
    // number" cuts to "random".
    assertEquals(listOf("lib.es5.d.ts:random"), targets("ran|dom"))
    assertNull(targets("const| total"))
    // the handler asks the service where the IDE's own resolve finds nothing
    val editor = FileEditorManager.getInstance(p.project).openFile(file.virtualFile).editor
    // The targets of every registered handler are merged, so the expected lists also prove that no
    // other handler answers at these offsets.
    fun handlerTargets(text: String) = GotoDeclarationHandler.EP_NAME.extensionList
      .flatMap { it.getGotoDeclarationTargets(file.findElementAt(offsetOf(file, text)), offsetOf(file, text), editor)?.toList() ?: emptyList() }
      .map { it.containingFile.name }
    assertEquals(listOf("lib.es5.d.ts"), handlerTargets("ran|dom"))
    assertEquals(emptyList<String>(), handlerTargets("add(1"))
  }

  @Test
  fun `S7 completion after a dot and a prefix, an entry's details, and signature help of an overloaded function`() {
    p.file("src/main.ts", "import { pick } from './lib';\nconst box = { size: 1, label: 'a' };\nbox.size;\npick(box.label);\nMath.ran;\n" +
                          "function gen<T, U = string>(a: T, ...rest: U[]): [T, U[]] { return [a, rest]; }\ngen(1, 'a', 'b');\n" +
                          "function keep(pair: readonly [string, number] | null) {}\nkeep(null);\n")
    val (file, service) = openInService(p.project, "src/main.ts")
    val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
    // The future is awaited for at most ten seconds. filterIsInstance keeps only the entries the
    // service produced.
    fun completion(text: String) = offsetOf(file, text).let {
      JSLanguageServiceUtil.awaitFuture(service.getCompletionItems(file.virtualFile, document, it, CompletionParameters(file.findElementAt(it)!!, it)), 10_000)
    }!!.filterIsInstance<TypeScriptServerServiceCompletionEntry>()
    // After "box." both properties of the object literal are offered, whatever is typed after the
    // dot. The names are sorted so that the service's order does not matter.
    assertEquals(listOf("label", "size"), completion("box.|size").map { it.name }.sorted())
    // single fails unless exactly one entry named random comes back for the prefix "Math.ran".
    val random = completion("Math.ran|;").single { it.name == "random" }
    val offset = offsetOf(file, "Math.ran|;")
    // Details are asked for that one entry at the same offset. Its displayParts, joined, give the
    // full signature text.
    val details = JSLanguageServiceUtil.awaitFuture(service.getDetailedCompletionItems(file.virtualFile, listOf(random), document, offset), 10_000)!!
    assertEquals("(method) Math.random(): number", (details.single() as TypeScriptServerServiceCompletionEntry).entry.displayParts!!.joinToString("") { it.text })
    // resolveCompletionItem works from the raw service entry rather than the wrapper and reports
    // its kind.
    assertEquals("method", service.resolveCompletionItem(file.virtualFile, document, offset, random.entry)!!.kind)

    val editor = FileEditorManager.getInstance(p.project).openFile(file.virtualFile).editor
    // Signature help needs a parameter-info context. This one supplies only the editor and the
    // caret offset, and the result becomes one presentable function type per signature.
    fun signatures(text: String) = JSLanguageServiceUtil.awaitFuture(service.getSignatureHelp(file, object : CreateParameterInfoContext {
      override fun getEditor() = editor
      override fun getOffset() = offsetOf(file, text)
    }), 10_000)?.toList()?.map { it.getTypeText(JSTypeBaseImpl.TypeTextFormat.PRESENTABLE) }
    assertEquals(listOf("(x: string) => string", "(x: number, y: boolean) => number"), signatures("pick(|box"))
    // "Math.ran;" is no call, so there are no signatures and the result is null.
    assertNull(signatures("Math.ran|;"))
    // a tuple type, and readonly taken off, in the parameters and return types the service sends
    assertEquals(listOf(listOf("(a: number, ...rest: string[]) => [number, string[]]"), listOf("(pair: [string, number] | null) => void")),
                 listOf("gen(1, 'a', |'b'", "keep(|null").map { signatures(it) })
  }

  @Test
  fun `S9 compiling a file and the project writes to the outDir, an error is given and stops the output where the config says`() {
    // bad.ts assigns a string to a number, giving the TS2322 error that the project compiles below
    // report.
    val bad = p.file("src/bad.ts", "export const wrong: number = 's';\n").virtualFile
    val service = startService(p.project, bad)
    // p.file first rewrites lib.ts to a single constant. With outDir "out" and src as the common
    // root of the included files, the output is out/lib.js.
    val lib = JSLanguageServiceUtil.awaitFuture(service.compileFile(p.file("src/lib.ts", "export const one = 1;\n").virtualFile, true), 30_000)!!
    assertEquals(listOf("out/lib.js"), lib.emittedFiles.map { p.dir.relativize(Path.of(it)).toString() })
    // With no module option the emitted JavaScript is CommonJS, so the export appears as
    // "exports.one = 1".
    assertTrue(Files.readString(p.dir.resolve("out/lib.js")).contains("exports.one = 1"))
    val loose = service.compileFile(p.file("loose.ts", "export const two = 2;\n").virtualFile, true) // no tsconfig includes it
    // With no config the output is written next to the source, which gives loose.js at the project
    // root.
    assertEquals(listOf("loose.js"), JSLanguageServiceUtil.awaitFuture(loose, 30_000)!!.emittedFiles.map { p.dir.relativize(Path.of(it)).toString() })
    val config = LocalFileSystem.getInstance().findFileByNioFile(p.dir.resolve("tsconfig.json"))!!
    fun compileProject() = JSLanguageServiceUtil.awaitFuture(service.compileProject(config), 30_000)!!
    // noEmitOnError is off in this config, so both files are written despite bad.ts's error, and
    // results carries that one diagnostic.
    val all = compileProject()
    assertEquals(listOf("bad.js", "lib.js"), all.emittedFiles.map { Path.of(it).fileName.toString() }.sorted())
    assertEquals(listOf("TS2322: Type 'string' is not assignable to type 'number'."), all.results.map { it.description })
    // A declaration file has no output, and compileFile gives null for it instead of a future.
    assertNull(service.compileFile(p.file("src/types.d.ts", "declare const t: number;\n").virtualFile, true))

    // The new config sets a fresh outDir, stops output on any error, and names an option the
    // compiler does not know.
    p.file("tsconfig.json", """{ "compilerOptions": { "strict": true, "outDir": "out2", "noEmitOnError": true, "noSuchOption": true }, "include": ["src"] }""")
    // The restart makes the service read the rewritten config, and startService waits for the new
    // process before the compile.
    TypeScriptService.restartServices(p.project)
    startService(p.project, bad)
    val stopped = compileProject()
    // With noEmitOnError the type error stops all output, the unknown option adds TS5023, and out2
    // is never created. The messages are sorted because their order is not fixed.
    assertEquals(listOf<String>(), stopped.emittedFiles)
    assertEquals(listOf("TS2322: Type 'string' is not assignable to type 'number'.", "TS5023: Unknown compiler option 'noSuchOption'."),
                 stopped.results.map { it.description }.sorted())
    assertFalse(Files.exists(p.dir.resolve("out2")))
  }

  @Test
  fun `S10 the service's types of a union, an object literal, a function and a generic instance become the IDE's types`() {
    // Without this setting the facade does not take types from the service.
    TypeScriptCompilerSettings.getSettings(p.project).setUseTypesFromServer(true)
    // The es2020 target brings in the library that declares Map.
    p.file("tsconfig.json", """{ "compilerOptions": { "strict": true, "target": "es2020" }, "include": ["src"] }""")
    p.file("src/main.ts", "const u = Math.random() > 0.5 ? 'a' : 1;\nconst o = { k: 1, s: 'x' };\n" +
                          "const f = (x: number) => String(x);\nconst m = new Map<string, number>();\nu; o; f; m;\n" +
                          "const tup: [number, string] = [1, 'a'];\nconst tmpl: `x-\${string}` = 'x-a';\nenum Color { Red, Green }\nconst col = Color.Red;\ntup; tmpl; col;\n")
    val (file) = openInService(p.project, "src/main.ts")
    val facade = p.project.getService(TypeScriptCompilerEvaluationFacade::class.java)
    // The service is asked inside a type-evaluation location set at the element, and the result is
    // printed in the presentable format.
    fun type(text: String) = elementOf(file, text).let { element ->
      JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(element) { facade.getTypeFromService(element) }?.getTypeText(JSTypeBaseImpl.TypeTextFormat.PRESENTABLE)
    }
    // Because u is a const, its literals stay narrow as "a" | 1, while the object literal's
    // properties are widened to number and string.
    assertEquals(listOf("\"a\" | 1", "{k: number; s: string}", "(x: number) => string", "Map<string, number>"),
                 listOf("u;", "o;", "f;", "m;").map { type(it.replace(";", "|;")) })
    // At the const keyword itself the conversion gives any.
    assertEquals("any", type("const"))
    // A tuple, a template literal type and an enum member's literal type each come back in their
    // TypeScript spelling.
    assertEquals(listOf("[number, string]", "`x-\${string}`", "Color.Red"), listOf("tup;", "tmpl;", "col;").map { type(it.replace(";", "|;")) })
  }
}
