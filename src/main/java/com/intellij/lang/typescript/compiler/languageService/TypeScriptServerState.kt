/*
 * Holds the state of one TypeScript language service process: it routes server events to
 * registered handlers, batches compile updates, remembers recently changed files for a short time,
 * and checks whether the service installation on disk is still the one it started with.
 * processEvent picks handlers by the answer's "event" property. The handlers registered in init
 * store config diagnostics or pass syntax, semantic and suggestion diagnostics to projectErrors.
 * Both update queues are owned by this object, and dispose cancels them, clears the handlers and
 * disposes projectErrors.
 */
package com.intellij.lang.typescript.compiler.languageService

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSAnnotationErrorsFilter
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.compiler.languageService.protocol.TypeScriptLanguageServiceCache
import com.intellij.lang.typescript.library.TypeScriptServiceDirectoryWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Alarm
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.text.SemVer
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.function.Consumer

/**
 * Both MergingUpdateQueues take this object as their parent disposable, so they are torn down
 * together with it.
 */
class TypeScriptServerState(private val myProject: Project,
                            private val myCacheData: TypeScriptLanguageServiceCache,
                            protocol: JSLanguageServiceProtocol,
                            reporter: JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter,
                            filter: JSAnnotationErrorsFilter,
                            servicePath: String) : Disposable {
  private val myCommandQueue: MergingUpdateQueue
  /**
   * Maps an event name to its handlers. CopyOnWriteArraySet lets processEvent iterate while
   * registerEventTracker adds, and stores the same consumer instance only once.
   */
  private val myEventCollector: ConcurrentMap<String, CopyOnWriteArraySet<Consumer<JSLanguageServiceAnswer>>>
  /**
   * Keyed by system-independent config path; a newer configFileDiag answer for the same path
   * replaces the older one.
   */
  private val myConfigDiagnostics: ConcurrentMap<String, JSLanguageServiceAnswer>

  private val myRemoveVfsEventsQueue: MergingUpdateQueue
  private val myChangedContentFiles: MutableSet<VirtualFile>
  /**
   * The service's package.json and its modification stamp, captured once at construction; the
   * stamp is -1 when no package.json was found.
   */
  private val myServicePackageJsonInfo: Pair<VirtualFile?, Long>

  private val myCompiledProjects: MutableSet<String> = ContainerUtil.newConcurrentSet<String>()
  @Volatile
  var errorCodeFixes: Set<String> = emptySet()
    private set

  val projectErrors: TypeScriptServiceProjectErrors

  @Volatile
  var languageServiceInfo: LanguageServiceInfo? = null
  @Volatile
  private var myServerVersion: String? = null

  @Volatile
  private var myProcessName: String

  val defaultConfig: VirtualFile?

  init {
    myConfigDiagnostics = ConcurrentHashMap<String, JSLanguageServiceAnswer>()

    val packageJson = getPackageJsonFromServicePath(servicePath)
    myServicePackageJsonInfo = Pair.create<VirtualFile?, Long>(packageJson, if (packageJson != null) packageJson.getModificationStamp() else -1L)
    myEventCollector = ConcurrentHashMap<String, CopyOnWriteArraySet<Consumer<JSLanguageServiceAnswer>>>()


    // Updates with equal identity that are queued within the 2000 ms window merge into one run,
    // which happens on a pooled thread.
    myCommandQueue = MergingUpdateQueue("TypeScript service compile queue", TIME_TO_MERGE_COMPILE_EVENTS_MILLS, true, null, this, null, Alarm.ThreadToUse.POOLED_THREAD)
    projectErrors = TypeScriptServiceProjectErrors(myProject, protocol, reporter, filter)


    myRemoveVfsEventsQueue = MergingUpdateQueue("TypeScript service files to reload", TIME_TO_REMOVE_USELESS_EVENTS, true, null, this, null, Alarm.ThreadToUse.POOLED_THREAD)
    // Every add restarts the timer, so pending removals run only after 5000 ms with no new change
    // at all. A change to A at 0 s and one to B at 3 s both expire at about 8 s.
    myRemoveVfsEventsQueue.setRestartTimerOnAdd(true)
    myChangedContentFiles = ConcurrentCollectionFactory.createConcurrentSet<VirtualFile>()

    // Only stores the answer when body.configFile is a JSON primitive; other shapes are dropped
    // silently.
    registerEventTracker("configFileDiag", Consumer { el: JSLanguageServiceAnswer ->
      val body = el.element.getAsJsonObject("body")
      val file = body.get("configFile")
      if (file != null && file.isJsonPrimitive()) {
        val configPath = file.getAsString()
        myConfigDiagnostics.put(FileUtil.toSystemIndependentName(configPath), el)
        JSLanguageServiceQueue.Holder.LOGGER.debug("Updated config diagnostics: " + el.element)
      }
    })

    // languageServiceInfo is read when the handler runs, not when it is registered.
    registerEventTracker("syntaxDiag", Consumer { it: JSLanguageServiceAnswer -> projectErrors.pushSyntaxErrors(it, languageServiceInfo) })
    registerEventTracker("semanticDiag", Consumer { it: JSLanguageServiceAnswer -> projectErrors.pushSemanticErrors(it, languageServiceInfo) })
    registerEventTracker("suggestionDiag", Consumer { it: JSLanguageServiceAnswer -> projectErrors.pushSuggestions(it, languageServiceInfo) })

    myProcessName = JavaScriptBundle.message("typescript.compiler.starting")
    defaultConfig = TypeScriptLanguageServiceUtil.getDefaultConfig(myProject)
  }

  fun registerEventTracker(eventName: String, tracker: Consumer<JSLanguageServiceAnswer>) {
    myEventCollector.computeIfAbsent(eventName) { CopyOnWriteArraySet<Consumer<JSLanguageServiceAnswer>>() }.add(tracker)
  }

  fun processEvent(el: JSLanguageServiceAnswer) {
    // Answers without an "event" property are ignored here.
    val type = el.getProperty("event")
    if (type == null) return

    val trackers = myEventCollector.get(type)
    if (trackers != null) {
      for (tracker in trackers) {
        // Each handler runs as its own pooled task, so nothing here orders handlers or successive
        // events relative to each other.
        ApplicationManager.getApplication().executeOnPooledThread(Runnable {
          try {
            tracker.accept(el)
          } catch (e: Exception) {
            // ControlFlowException (for example cancellation) is swallowed without logging; any
            // other exception is logged and does not reach other handlers.
            if (!(e is ControlFlowException)) {
              JSLanguageServiceQueue.Holder.LOGGER.error("Exception during TS server event handling", e)
            }
          }
        })
      }
    }
    else {
      JSLanguageServiceQueue.Holder.LOGGER.debug("Unprocessed event: " + el.element)
    }
  }

  /**
   * The argument must be system-independent to match the stored keys; returns null if no
   * diagnostics have arrived for that config.
   */
  fun getConfigDiagnostics(config: String): JSLanguageServiceAnswer? {
    return myConfigDiagnostics.get(config)
  }

  fun flushQueue() {
    // Runs the pending compile updates now instead of waiting for the merge window.
    myCommandQueue.flush()
  }

  fun addUpdate(update: Update) {
    myCommandQueue.queue(update)
  }

  fun addFileToContentChangedQueue(update: TypeScriptCompilerService.UpdateFileInfo) {
    val file = update.file
    if (update.isVfsChange) {
      // The file is added to the cache at once and removed again once the removal queue fires; its
      // Update identity is the file, so repeated changes to one file merge into a single removal.
      myCacheData.addVfsFile(file)
      myRemoveVfsEventsQueue.queue(object : Update(file) {
        override fun run() {
          myCacheData.removeVfsFile(file)
        }
      })
    }
    else {
      // Editor content changes follow the same expiry rule as VFS changes, but are kept in a local
      // set instead of the cache; their removal has its own identity, so it doesn't merge with the
      // VFS one.
      myChangedContentFiles.add(file)
      myRemoveVfsEventsQueue.queue(object : Update(file to "content") {
        override fun run() {
          myChangedContentFiles.remove(file)
        }
      })
    }
  }

  val changedContentFiles: Set<VirtualFile>
    get() = HashSet(myChangedContentFiles)

  override fun dispose() {
    // Pending compile and expiry updates are dropped, not run.
    myCommandQueue.cancelAllUpdates()
    myChangedContentFiles.clear()
    myRemoveVfsEventsQueue.cancelAllUpdates()
    myEventCollector.clear()
    Disposer.dispose(projectErrors)
  }

  fun isProjectCompiled(projectName: String): Boolean {
    return myCompiledProjects.contains(projectName)
  }

  fun setProjectCompiled(projectName: String) {
    myCompiledProjects.add(projectName)
  }

  fun clearCompiledProject(projectName: String) {
    myCompiledProjects.remove(projectName)
  }

  fun forceProjectOwner(projectContext: String?, globalErrors: List<JSAnnotationError>?) {
    // The project context and its global errors go straight to projectErrors.
    projectErrors.setProjectContext(projectContext, globalErrors)
  }

  fun setErrorCodes(errorCodeFixes: Set<String>) {
    this.errorCodeFixes = errorCodeFixes
  }

  fun setProcessName(processName: String) {
    myProcessName = processName
  }

  fun setServerVersion(versionAsString: String?) {
    this.myServerVersion = versionAsString
  }

  val status: String
    get() = if (myServerVersion != null) myProcessName + " " + myServerVersion else myProcessName

  val isServiceValid: Boolean
    get() {
      // Returns false in three cases: the original package.json is no longer valid, the service
      // directory now resolves to a different package.json (null versus non-null counts), or its
      // modification stamp has changed.
      val packageJson = myServicePackageJsonInfo.first
      if (packageJson != null && !packageJson.isValid()) {
        return false
      }

      // This call also refreshes the service directory, so each read of the property has that side
      // effect.
      val path: String = TypeScriptServiceDirectoryWatcher.getService(myProject).calcServiceDirectoryAndRefresh()
      val currentPackageJson = getPackageJsonFromServicePath(path)
      if (packageJson != currentPackageJson) return false

      if (packageJson != null) {
        val modificationStamp = packageJson.getModificationStamp()
        if (modificationStamp != myServicePackageJsonInfo.second) return false
      }
      return true
    }

  val serverVersion: SemVer?
    get() {
      // Parsed from the stored string on every access rather than cached.
      return SemVer.parseFromText(myServerVersion)
    }

  companion object {
    const val TYPESCRIPT_PACKAGE: String = "typescript"

    // The service path is either the typescript package directory itself or a directory inside it
    @JvmStatic
    fun getPackageJsonFromServicePath(servicePath: String): VirtualFile? {
      val serviceDirectory = LocalFileSystem.getInstance().findFileByPath(servicePath)
      val packageRoot = if (serviceDirectory == null) null
      else if (serviceDirectory.getName() == TypeScriptServerState.TYPESCRIPT_PACKAGE) serviceDirectory
      else serviceDirectory.getParent()

      return if (packageRoot == null) null else packageRoot.findChild("package.json")
    }

    /**
     * Merge window for compile updates, in milliseconds.
     */
    private const val TIME_TO_MERGE_COMPILE_EVENTS_MILLS = 2000
    /**
     * Quiet period in milliseconds before recorded file changes expire.
     */
    private const val TIME_TO_REMOVE_USELESS_EVENTS = 5000
  }
}
