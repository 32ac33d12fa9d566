// The host program: plays the IDE for the plug-in. It makes the application and a project over a folder,
// takes what META-INF/plugin.xml declares, and runs one command that does the IDE's part of a job.
// Usage: <project-folder> <command> [args]
package host

import com.intellij.javascript.nodejs.NodePackageVersionUtil
import com.intellij.javascript.nodejs.npm.registry.NamePrefixSearchQuery
import com.intellij.javascript.nodejs.npm.registry.NpmRegistryService
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import java.nio.file.Path
import kotlin.system.exitProcess

private val commands: Map<String, (Project, List<String>) -> Unit> = mapOf(
  "npm-search" to ::npmSearch,
  "npm-versions" to ::npmVersions,
  "npm-package-json" to ::npmPackageJson,
  "package-version" to ::packageVersion,
  "compare-versions" to ::compareVersions,
  "psi" to ::printPsi,
  "tokens" to ::printTokens,
  "element-type" to ::printElementTypes,
  "embedded-token-types" to ::printEmbeddedTokenTypes,
  // tsconfig
  "tsconfig" to ::printTsConfig,
  "tsconfig-access" to ::printTsConfigAccess,
  "tsconfig-util" to ::printTsConfigUtil,
  "tsconfig-add" to ::addToTsConfig,
  // editing
  "inlays" to ::printDeclarativeInlays,

  // language service
  "ts-errors" to ::printServiceErrors,
  "ts-edit" to ::printErrorsAfterEdit,
  "ts-project-errors" to ::printProjectErrors,
  "ts-restart" to ::restartService,
  "ts-open-close" to ::openAndClose,
  "ts-inlays" to ::printInlaysFromService,

  // service jobs
  "ts-quickinfo" to ::printQuickInfo,
  "ts-checker" to ::printCheckers,
  "ts-goto" to ::printDeclarations,
  "ts-completion" to ::printCompletion,
  "ts-signature" to ::printSignatureHelp,
  "ts-compile" to ::printCompile,
  "ts-diag-templates" to ::printDiagnosticTemplates,
  "ts-type" to ::printTypes,

  // node
  "monorepo-root" to ::printMonorepoRoot,
  "monorepo-related" to ::printMonorepoRelated,
  "npm-install-headless" to ::configureHeadless,
  "package-json-entities" to ::printPackageJsonEntities,

  // ui
  "smart-keys" to ::smartKeys,
  "test-scope" to ::testScope,
  "jest-editor" to ::jestEditor,
  "npm-generate" to ::npmGenerate,

  // lang features
  "semantic-highlight" to ::printSemanticHighlights,
  "tolerant-tracker" to ::printTolerantTracker,
  "augmentations" to ::printAugmentations,
  "expression-type" to ::printExpressionTypes,

  // editing features
  "last-comma" to ::fixLastCommas,
  "minified" to ::printMinified,
  "keyword" to ::completeKeyword,
  "type-html" to ::printTypeHtml,
  "type-body" to ::printTypeBodies,

  // references
  "module-refs" to ::printModuleReferences,
  "component-usages" to ::printComponentUsages,
  "rename-component" to ::renameComponent,
  "copy-paste" to ::copyPaste,

  // web symbols
  "js-symbol" to ::printJSSymbol,
  "web-symbols" to ::printWebSymbols,
)

fun main(args: Array<String>) {
  // The command is the second argument. A missing or unknown one prints the usage with every
  // command name and exits with status 2 before any application is started.
  val command = commands[args.getOrNull(1)]
  if (command == null) {
    System.err.println("Usage: <project-folder> <command> [args]; commands: ${commands.keys.joinToString()}")
    exitProcess(2)
  }
  val application = ApplicationImpl.start(unitTestMode = false)
  // The status is 0 when the command returns and 1 when it throws an Exception. In both cases the
  // application is disposed before the process exits.
  val status = try {
    command(ProjectImpl(application, Path.of(args[0])), args.drop(2))
    0
  }
  catch (e: Exception) {
    System.err.println("error: $e")
    1
  }
  Disposer.dispose(application)
  exitProcess(status)
}

/** N1: npm-search text|prefix|registry-prefix <query> [limit], as the package search field asks. */
private fun npmSearch(project: Project, args: List<String>) {
  val text = args.getOrElse(1) { "" }
  val query = when (args[0]) {
    "text" -> NpmRegistryService.fullTextSearch(text)
    "prefix" -> NpmRegistryService.namePrefixSearch(text)
    "registry-prefix" -> NamePrefixSearchQuery(text)
    else -> throw IllegalArgumentException("unknown search kind ${args[0]}")
  }
  runBlockingCancellable {
    // The limit defaults to 10. The Condition accepts every package, so no result is filtered out
    // here.
    NpmRegistryService.instance.findPackages(query, args.getOrNull(2)?.toInt() ?: 10, Condition { true }).collect {
      println("${it!!.name}  ${it.description ?: ""}")
    }
  }
}

/** N2: npm-versions <package>...: the versions and dist-tags of each package. */
private fun npmVersions(project: Project, args: List<String>) {
  for (name in args) {
    val versions = runBlockingCancellable { NpmRegistryService.instance.getCachedOrFetchPackageVersions(name) }
    println("$name: ${versions.versions.size} versions; dist-tags: ${versions.distTags.entries.joinToString { "${it.key}=${it.value}" }}")
    // takeLast(5) prints at most the last five versions, in the order the registry service returns
    // them.
    if (versions.versions.isNotEmpty()) println("  last: ${versions.versions.takeLast(5).joinToString(" ")}")
  }
}

/** N3: npm-package-json <package> <version|range|tag>: the package.json the registry has for it. */
private fun npmPackageJson(project: Project, args: List<String>) {
  val json = runBlockingCancellable { NpmRegistryService.instance.fetchPackageJson(args[0], args[1]) }
  if (json == null) {
    println("no package.json of ${args[0]} for '${args[1]}'")
    return
  }
  println("${json.get("name")?.asString}@${json.get("version")?.asString}: ${json.get("description")?.asString ?: ""}")
  json.getAsJsonObject("dependencies")?.let { deps -> println("  dependencies: ${deps.entrySet().joinToString { "${it.key} ${it.value.asString}" }}") }
}

/** N4: package-version <package-folder>: the name and version of an installed package. */
private fun packageVersion(project: Project, args: List<String>) {
  val version = NodePackageVersionUtil.getPackageVersion(Path.of(project.basePath!!).resolve(args[0]).toString())
  println(if (version == null) "no package.json in ${args[0]}" else "${version.name} ${version.semVer}")
}

/** N4: compare-versions <a> <b>. */
private fun compareVersions(project: Project, args: List<String>) {
  val result = NodePackageVersionUtil.comparePackageVersions(args[0], args[1])
  println("${args[0]} ${if (result < 0) "<" else if (result > 0) ">" else "="} ${args[1]}")
}
