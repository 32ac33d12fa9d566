/*
 * Keeps one web symbols scope per project package.json that is not inside node_modules, and
 * refreshes these scopes when VFS events, package.json change notifications or Web Types extension
 * changes arrive. In unit tests a refresh runs synchronously inside a write action. Otherwise two
 * chained non-blocking read actions run: the first collects package info in the background, the
 * second reconciles each scope, and the resulting updates are applied in a write action on the UI
 * thread. Lookups by PSI element or directory climb to the nearest suitable package.json and fall
 * back to a default scope. A shared counter, bumped on every effective refresh, feeds the
 * modification trackers, and a context-change event is then published.
 */
package com.intellij.javascript.webSymbols.nodejs

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.model.Pointer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointAdapter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager
import com.intellij.psi.PsiElement
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.containers.MultiMap
import com.intellij.util.containers.Stack
import com.intellij.util.ui.EDT
import com.intellij.webSymbols.WebSymbol
import com.intellij.webSymbols.WebSymbolQualifiedKind
import com.intellij.webSymbols.WebSymbolQualifiedName
import com.intellij.webSymbols.WebSymbolsScope
import com.intellij.webSymbols.completion.WebSymbolCodeCompletionItem
import com.intellij.webSymbols.context.WebSymbolContextChangeListener
import com.intellij.webSymbols.context.WebSymbolsContext
import com.intellij.webSymbols.context.WebSymbolsContextKindRules
import com.intellij.webSymbols.context.WebSymbolsContextRulesProvider
import com.intellij.webSymbols.impl.StaticWebSymbolsScope
import com.intellij.webSymbols.query.WebSymbolNameConversionRulesProvider
import com.intellij.webSymbols.query.WebSymbolsCodeCompletionQueryParams
import com.intellij.webSymbols.query.WebSymbolsListSymbolsQueryParams
import com.intellij.webSymbols.query.WebSymbolsNameMatchQueryParams
import com.intellij.webSymbols.query.WebSymbolsQueryConfigurator
import com.intellij.webSymbols.query.WebSymbolsQueryExecutorFactory
import com.intellij.webSymbols.utils.FileUtils
import com.intellij.webSymbols.webTypes.WebTypesEmbeddedDefinitionsLoader
import com.intellij.webSymbols.webTypes.impl.WebTypesDefinitionsEP
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class PackageJsonWebSymbolsRegistryManager(private val project: Project) : Disposable {

  /**
   * Keyed by package.json file. The background read action in nonBlockingRefresh adds entries, and
   * UI-thread code removes entries whose files became invalid.
   */
  private val packageJsonContainers: MutableMap<VirtualFile, PackageJsonWebSymbolsScopeImpl> = ConcurrentHashMap()

  /**
   * Used only in unit test mode: it is set when a refresh is queued and cleared at the end of
   * immediateRefresh, so ensureRefreshedInTests can run a pending refresh before a query.
   */
  @Volatile
  private var needsRefresh: Boolean = false

  /**
   * Bumped by restartCodeAnalysis and added to every tracker and default-scope count, so these
   * change even when a container's own count does not.
   */
  private var modificationCount: Long = 0
  /**
   * Submissions coalesced by the same key cancel earlier unfinished ones, so a burst of events
   * collapses into a single collection pass.
   */
  private val refreshKey = Any()

  init {
    // The connection is tied to this service as its Disposable, so the subscriptions end when the
    // service is disposed.
    val connection = project.messageBus.connect(this)
    connection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
      override fun after(events: MutableList<out VFileEvent>) {
        val updates = mutableSetOf<VirtualFile>()
        for (event in events) {
          // Create and copy events report the new child's name and its target parent. For any
          // other event, the event's own file supplies both the name and the recorded entry.
          val (newFileName, parentDir) = when (event) {
            is VFileCreateEvent -> Pair(event.childName, event.parent)
            is VFileCopyEvent -> Pair(event.newChildName, event.newParent)
            else -> {
              val file = event.file!!
              Pair(file.name, file)
            }
          }
          // For example, creating "package.json" in /app adds /app, and any name containing
          // "web-types" also counts; only whether the set ends up non-empty is used afterwards.
          if (newFileName == "node_modules" || newFileName == "package.json" || newFileName.contains("web-types")) {
            updates.add(parentDir)
          }
        }
        if (updates.isNotEmpty()) {
          scheduleRefresh()
        }
      }
    })
    connection.subscribe(PackageJsonFileManager.CHANGES_TOPIC, PackageJsonFileManager.PackageJsonChangesListener { scheduleRefresh() })

    // On the EDT in tests, scopes are built and reconciled right away, so data is available as
    // soon as the project opens without waiting for invokeLater.
    if (ApplicationManager.getApplication().isUnitTestMode && EDT.isCurrentThreadEdt()) {
      // Load data when opening project
      projectPackageJsonFiles().forEach { packageJson ->
        val scope = PackageJsonWebSymbolsScopeImpl(project, packageJson, PackageJsonPointerProvider(project, packageJson))
        // reconcile turns freshly collected package info into an update list, and runUpdates
        // applies it to the scope.
        scope.reconcile(scope.getPackagesInfo()).runUpdates()
        packageJsonContainers[packageJson] = scope
      }
    }
    else {
      scheduleRefresh()
    }

    // Adding or removing Web Types definition extensions changes the available symbols, so a
    // refresh is scheduled; the listener is removed when this service is disposed.
    WebTypesDefinitionsEP.EP_NAME.addExtensionPointListener(
      object : ExtensionPointAdapter<WebTypesDefinitionsEP>() {
        override fun extensionListChanged() {
          scheduleRefresh()
        }
      }, this)
  }

  companion object {
    /**
     * Static entry points so Java callers can reach the project service.
     */
    @JvmStatic
    fun getNodeModulesWithoutWebTypes(project: Project, packageJson: VirtualFile): List<PackageJsonData> =
      project.manager().getNodeModulesWithoutWebTypes(packageJson)

    @JvmStatic
    fun getModificationTracker(project: Project, packageJson: VirtualFile?): ModificationTracker =
      project.manager().getModificationTracker(packageJson)

    private fun Project.manager(): PackageJsonWebSymbolsRegistryManager =
      service()
  }

  /**
   * Candidates are the package.json files known to the file manager, minus any that have a
   * node_modules directory in their path.
   */
  private fun projectPackageJsonFiles(): Sequence<VirtualFile> =
    PackageJsonFileManager.getInstance(project).validPackageJsonFiles.asSequence()
      .filterNot { NodeModuleUtil.hasNodeModulesDirInPath(it, null) }

  /**
   * Maps the element to its top-level file across language injection, then to the original virtual
   * file, then to the nearest package.json. A null at any step yields the default scope.
   */
  private fun get(contextElement: PsiElement?): StaticWebSymbolsScope {
    val packageJson = contextElement?.let { element ->
      InjectedLanguageManager.getInstance(element.project).getTopLevelFile(element)
        ?.run { originalFile.virtualFile?.let { FileUtils.findOriginalFile(it) } }
        ?.let { locatePackageJson(it) }
    }
    return getWebSymbolsScope(packageJson)
  }

  private fun getNodeModulesWithoutWebTypes(packageJson: VirtualFile): List<PackageJsonData> =
    packageJsonContainers[packageJson]?.getNodeModulesWithoutWebTypes() ?: emptyList()

  /**
   * The container is looked up once, when the tracker is created. For example, a container count
   * of 3 plus a manager count of 2 gives 5, and after restartCodeAnalysis the tracker returns 6.
   */
  private fun getModificationTracker(packageJson: VirtualFile?): ModificationTracker {
    val container = packageJson?.let { packageJsonContainers[it] }
    return ModificationTracker { (container?.getModificationCount() ?: 0L) + modificationCount }
  }

  override fun dispose() {
  }

  /**
   * In tests the needsRefresh flag allows only one invokeLater to be queued at a time. Outside
   * tests every call submits a new pass, and refreshKey coalesces these passes.
   */
  internal fun scheduleRefresh() {
    if (ApplicationManager.getApplication().isUnitTestMode) {
      if (!needsRefresh) {
        needsRefresh = true
        ApplicationManager.getApplication().invokeLater {
          WriteAction.run<RuntimeException> {
            immediateRefresh()
          }
        }
      }
    }
    else {
      nonBlockingRefresh()
    }
  }

  /**
   * Requires read access. The flag is checked again under the lock on packageJsonContainers, so
   * concurrent callers run the pending refresh only once.
   */
  private fun ensureRefreshedInTests() {
    val application = ApplicationManager.getApplication()
    application.assertReadAccessAllowed()
    if (needsRefresh && application.isUnitTestMode) {
      synchronized(packageJsonContainers) {
        if (needsRefresh) {
          immediateRefresh()
        }
      }
    }
  }

  private fun immediateRefresh() {
    // Dropping a container whose file became invalid counts as a change on its own, even when no
    // other update follows.
    var doRestartCodeAnalysis = packageJsonContainers.keys.removeIf { !it.isValid }
    // The flag is cleared before returning, so a closed project does not keep triggering refreshes
    // in tests.
    if (project.isDisposed || !project.isOpen) {
      // The project is disposed or not open
      needsRefresh = false
      return
    }
    // New files get new containers, while existing containers are kept and reconciled in place.
    projectPackageJsonFiles().forEach { file ->
      packageJsonContainers.computeIfAbsent(file) {
        PackageJsonWebSymbolsScopeImpl(project, file, PackageJsonPointerProvider(project, file))
      }
    }

    // Every container is reconciled before any update list is applied.
    val updates = packageJsonContainers.values
      .map { it.reconcile(it.getPackagesInfo()) }

    if (updates.any { it.isNotEmpty() }) {
      doRestartCodeAnalysis = true
    }

    updates.forEach(PackageJsonWebSymbolsScopeImpl.UpdatesList::runUpdates)

    if (doRestartCodeAnalysis) {
      restartCodeAnalysis()
    }

    needsRefresh = false
  }

  private fun nonBlockingRefresh() {
    // First stage: ensure a container exists for every current file, then pair each container
    // whose file is still valid with freshly read package info.
    val promise = ReadAction.nonBlocking<List<Pair<PackageJsonWebSymbolsScopeImpl, PackageJsonWebSymbolsScopeImpl.PackagesInfo>>> {
      projectPackageJsonFiles().forEach { file ->
        packageJsonContainers.computeIfAbsent(file) {
          PackageJsonWebSymbolsScopeImpl(project, file, PackageJsonPointerProvider(project, file))
        }
      }
      packageJsonContainers.entries
        .filter { it.key.isValid }
        .map { Pair(it.value, it.value.getPackagesInfo()) }
    }
      .coalesceBy(refreshKey)
      .expireWhen { !project.isOpen || project.isDisposed }
      .submit(AppExecutorUtil.getAppExecutorService())

    // Second stage: overlapping refresh chains may reach the same container, so each reconcile
    // holds that container's monitor.
    promise.then { allNodeModuleJsonsByContainer ->
      ReadAction.nonBlocking<List<PackageJsonWebSymbolsScopeImpl.UpdatesList>> {
        allNodeModuleJsonsByContainer.map { (container, nodeModuleJsons) ->
          synchronized(container) {
            return@map container.reconcile(nodeModuleJsons)
          }
        }
      }
        .expireWhen { !project.isOpen || project.isDisposed }
        .finishOnUiThread(ModalityState.any()) { updates ->
          var doRestartCodeAnalysis = packageJsonContainers.keys.removeIf { !it.isValid }
          if (updates.any { it.isNotEmpty() }) {
            doRestartCodeAnalysis = true
            // A write action is taken only when at least one update list is non-empty.
            WriteAction.run<RuntimeException> {
              updates.forEach(PackageJsonWebSymbolsScopeImpl.UpdatesList::runUpdates)
            }
          }
          if (doRestartCodeAnalysis) {
            restartCodeAnalysis()
          }
        }
        .submit(AppExecutorUtil.getAppExecutorService())
    }
  }

  /**
   * The counter is bumped right away so trackers change immediately, while the log entry and the
   * context-change event are sent from a pooled thread.
   */
  private fun restartCodeAnalysis() {
    modificationCount++
    ApplicationManager.getApplication().executeOnPooledThread {
      Logger.getInstance(PackageJsonWebSymbolsRegistryManager::class.java)
        .info("Notifying that Web Symbol context may have changed due to changes in loaded Web Types from package.jsons.")
      project.messageBus.syncPublisher(WebSymbolContextChangeListener.TOPIC).contextMayHaveChanged()
    }
  }
  private fun getContextRulesProvider(dir: VirtualFile): WebSymbolsContextRulesProvider {
    // Directories outside the local file system never resolve to a package.json and receive the
    // default scope.
    val initialFile = dir.takeIf { it.isInLocalFileSystem }
    val packageJson = initialFile?.let { file ->
      locatePackageJson(file)
    }
    return getWebSymbolsScope(packageJson)
  }

  private fun getWebSymbolsScope(packageJson: VirtualFile?): StaticWebSymbolsScope =
    if (packageJson != null)
      /**
       * A package.json that has no container yet, for example before the first refresh finishes,
       * gets a new default scope; its equality rule makes such instances interchangeable.
       */
      packageJsonContainers[packageJson] ?: DefaultStaticWebSymbolsScope(this)
    else
      DefaultStaticWebSymbolsScope(this)

  /**
   * Returning false from the callback stops the upward walk at the first candidate that is not
   * under node_modules, and that candidate becomes the result.
   */
  private fun locatePackageJson(context: VirtualFile): VirtualFile? {
    var result: VirtualFile? = null
    PackageJsonUtil.processUpPackageJsonFilesInAllScope(context) { candidate ->
      // Skip package.json files located within a node_modules directory (up to a few levels up)
      var level = 4
      var parent = candidate.parent
      while (parent != null && level-- >= 0) {
        if ("node_modules" == parent.name) {
          return@processUpPackageJsonFilesInAllScope true
        }
        parent = parent.parent
      }
      result = candidate
      false
    }
    return result
  }

  /**
   * Delegates every query to the default Web Types scope and adds the manager's counter to its
   * modification count.
   */
  private class DefaultStaticWebSymbolsScope(private val manager: PackageJsonWebSymbolsRegistryManager) : StaticWebSymbolsScope {

    private val originalScope = WebTypesEmbeddedDefinitionsLoader.getDefaultWebTypesScope(manager.project)

    /**
     * The object holds no PSI, so a hard pointer to itself is enough.
     */
    override fun createPointer(): Pointer<DefaultStaticWebSymbolsScope> =
      Pointer.hardPointer(this)

    override fun getModificationCount(): Long =
      manager.modificationCount + originalScope.getModificationCount()

    override fun getContextRules(): MultiMap<String, WebSymbolsContextKindRules> =
      originalScope.getContextRules()

    override fun getNameConversionRulesProvider(framework: String): WebSymbolNameConversionRulesProvider =
      originalScope.getNameConversionRulesProvider(framework)

    override fun getCodeCompletions(qualifiedName: WebSymbolQualifiedName,
                                    params: WebSymbolsCodeCompletionQueryParams,
                                    scope: Stack<WebSymbolsScope>): List<WebSymbolCodeCompletionItem> =
      originalScope.getCodeCompletions(qualifiedName, params, scope)

    override fun getMatchingSymbols(qualifiedName: WebSymbolQualifiedName,
                                    params: WebSymbolsNameMatchQueryParams,
                                    scope: Stack<WebSymbolsScope>): List<WebSymbol> =
      originalScope.getMatchingSymbols(qualifiedName, params, scope)

    override fun getSymbols(qualifiedKind: WebSymbolQualifiedKind,
                            params: WebSymbolsListSymbolsQueryParams,
                            scope: Stack<WebSymbolsScope>): List<WebSymbolsScope> =
      originalScope.getSymbols(qualifiedKind, params, scope)

    override fun isExclusiveFor(qualifiedKind: WebSymbolQualifiedKind): Boolean =
      originalScope.isExclusiveFor(qualifiedKind)

    /**
     * Equality and hash depend only on the manager, so default scopes created separately for the
     * same project compare equal.
     */
    override fun equals(other: Any?): Boolean =
      other === this || other is DefaultStaticWebSymbolsScope && other.manager == manager

    override fun hashCode(): Int =
      manager.hashCode()

  }

  /**
   * Given to each scope so it can build a pointer that later resolves back to the live container
   * for the same file.
   */
  private class PackageJsonPointerProvider(
    private val project: Project,
    private val packageJson: VirtualFile,
  ) : () -> Pointer<PackageJsonWebSymbolsScopeImpl?> {

    override fun invoke(): Pointer<PackageJsonWebSymbolsScopeImpl?> {
      // The file pointer's lifetime is tied to the query executor factory, which is passed as its
      // parent disposable.
      val packageJsonPointer = VirtualFilePointerManager.getInstance().create(
        packageJson,
        WebSymbolsQueryExecutorFactory.getInstance(project),
        null
      )
      // Dereferencing yields null when the project is disposed, the file is gone, or the container
      // has been removed from the map.
      return Pointer {
        if (project.isDisposed) return@Pointer null
        packageJsonPointer.file
                 ?.let { project.manager().packageJsonContainers[it] }
      }
    }

  }

  /**
   * Connects the manager to web symbols queries: it supplies the scope for a location, the context
   * rules for a directory and the name conversion rules.
   */
  class NodeJSWebSymbolsQueryConfigurator : WebSymbolsQueryConfigurator {
    override fun getScope(
      project: Project,
      location: PsiElement?,
      context: WebSymbolsContext,
      allowResolve: Boolean,
    ): List<WebSymbolsScope> =
      listOf(project.manager().get(location))

    override fun getContextRulesProviders(project: Project, dir: VirtualFile): List<WebSymbolsContextRulesProvider> =
      listOf(project.manager().getContextRulesProvider(dir))

    /**
     * When the context has no framework, no name conversion providers are returned.
     */
    override fun getNameConversionRulesProviders(
      project: Project,
      element: PsiElement?,
      context: WebSymbolsContext,
    ): List<WebSymbolNameConversionRulesProvider> =
      context.framework?.let {
        listOf(project.manager().get(element).getNameConversionRulesProvider(it))
      } ?: emptyList()

    /**
     * Runs before each query executor is created, so tests see any pending refresh already
     * applied.
     */
    override fun beforeQueryExecutorCreation(project: Project) {
      project.manager().ensureRefreshedInTests()
    }

  }

}
