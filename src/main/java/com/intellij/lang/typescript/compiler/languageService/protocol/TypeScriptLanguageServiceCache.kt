/*
 * Keeps a client-side record of what the TypeScript language service has been told about each
 * file, and turns incoming commands into the requests that bring the service in line with the
 * editor state. updateCacheAndGetServiceObject dispatches commands by type. The open, close and
 * bulk-update paths build their requests inside a non-blocking read action and return them
 * together with a list of deferred cache mutations. Those mutations run only once the computation
 * has finished without cancellation. The shared state is four concurrent collections: a per-file
 * snapshot of what was last sent, files opened by explicit events, non-standard config files
 * registered as external projects, and files flagged as changed on disk.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.lang.javascript.service.JSLanguageServiceDefaultCacheData
import com.intellij.lang.javascript.service.JSLanguageServiceQueue
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceRequest
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand
import com.intellij.lang.javascript.service.protocol.LocalFilePath
import com.intellij.lang.typescript.compiler.languageService.TypeScriptServerServiceImpl
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptChangeCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptChangeRequestArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseEditorCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCloseExternalProjectRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandSetRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCommandWithArguments
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompositeCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompositeRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileObject
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileWithConfigArgs
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptLanguageServiceUpdateCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenEditorCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptOpenExternalProjectRequest
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadFileCommand
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptReloadProjectsCommand
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.SmartList
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.containers.CollectionFactory
import org.jetbrains.annotations.ApiStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Supplier

/**
 * Cache data that decides which requests reach the TypeScript service. It mutates its own state
 * only through the Runnables returned in ServiceObjectWithCacheUpdate, so a cancelled computation
 * leaves the cache matching what the service last received.
 */
@ApiStatus.Experimental
open class TypeScriptLanguageServiceCache(protected val myProject: Project) : JSLanguageServiceDefaultCacheData() {

  /**
   * Files the service currently holds open, each mapped to the snapshot (timestamp, length, line
   * layout, normalized path) last sent for it; change requests describe the old extent from this
   * snapshot.
   */
  protected val myUpdateFiles: MutableMap<VirtualFile, LastUpdateInfo> = ConcurrentHashMap()

  /**
   * Files opened by an explicit open-editor command; bulk updates never close these, only a
   * close-editor command removes them.
   */
  protected val myOpenedFilesByEvent: MutableSet<VirtualFile> = ConcurrentCollectionFactory.createConcurrentSet()
  /**
   * Config files with non-standard names that have been sent to the service as external projects.
   */
  private val myExternalConfigs: MutableSet<VirtualFile> = ConcurrentCollectionFactory.createConcurrentSet()
  /**
   * Files flagged through addVfsFile; opening one forces a project reload first, after which the
   * flag is cleared.
   */
  private val myVfsChangedFiles: MutableSet<VirtualFile> = ConcurrentCollectionFactory.createConcurrentSet()

  /**
   * Translates one command into the object to send, or null when nothing needs sending; may
   * recurse through composite commands.
   */
  override fun updateCacheAndGetServiceObject(command: JSLanguageServiceCommand): JSLanguageServiceObject? {
    return when {
      // Bulk update: diffs the editor's files against myUpdateFiles, and its cache mutations apply
      // only if the read action completes.
      command is TypeScriptLanguageServiceUpdateCommand -> {
        computeInNonBlockingReadAction { getUpdateFilesServiceObject(command) }
      }

      // Each nested command is translated recursively; a null result drops it, and a command set
      // is flattened into one request per contained pair.
      command is TypeScriptCompositeCommand -> {
        val list = command.nestedCommands.flatMap { nested ->
          val requests = updateCacheAndGetServiceObject(nested)
          when {
            requests == null -> emptyList()
            requests is TypeScriptCommandSetRequest -> {
              requests.nestedRequests.map { (nestedServiceObject, nestedCommand) ->
                JSLanguageServiceRequest(nestedCommand!!, nestedServiceObject!!, -1L, -1)
              }
            }

            else -> listOf(JSLanguageServiceRequest(nested, requests, -1L, -1))
          }
        }
        // A composite whose nested commands all produced nothing yields null rather than an empty
        // request.
        if (list.isNotEmpty()) {
          TypeScriptCompositeRequest(list)
        } else null
      }

      command is JSLanguageServiceSimpleCommand -> when {
        command is TypeScriptOpenEditorCommand -> {
          computeInNonBlockingReadAction { refreshAndGetOpenEditorCommand(command) }
        }

        command is TypeScriptCloseEditorCommand -> {
          computeInNonBlockingReadAction { refreshAndGetCloseEditorCommand(command) }
        }

        // A reload is suppressed while the file is open by event or tracked as open, and is sent
        // as-is otherwise.
        command is TypeScriptReloadFileCommand -> {
          val file: VirtualFile = command.file
          if (file in myOpenedFilesByEvent || myUpdateFiles.containsKey(file)) {
            null
          } else {
            command.toSerializableObject()
          }
        }

        else -> command.toSerializableObject()
      }

      else -> {
        // Commands that are neither update, composite nor simple produce nothing.
        null
      }
    }
  }

  /**
   * Builds the close request for a file and, when it was the last open file using a registered
   * non-standard config, also closes that external project. Must run under read lock because
   * config lookup reads PSI.
   */
  @RequiresReadLock
  fun refreshAndGetCloseEditorCommand(command: JSLanguageServiceSimpleCommand): ServiceObjectWithCacheUpdate {
    val typeScriptCloseEditorCommand = command as TypeScriptCloseEditorCommand
    val fileToClose = typeScriptCloseEditorCommand.file
    val cacheUpdates = ArrayList<Runnable>()
    // Removal from the event set is scheduled in every outcome, including the early return below.
    cacheUpdates.add(Runnable { myOpenedFilesByEvent.remove(fileToClose) })
    // A file not tracked in myUpdateFiles yields a null object, so nothing is sent, though the
    // event flag is still cleared.
    if (!myUpdateFiles.containsKey(fileToClose)) {
      // do not process file which was not open previously
      return ServiceObjectWithCacheUpdate(null, cacheUpdates)
    }
    cacheUpdates.add(Runnable { myUpdateFiles.remove(fileToClose) })
    val config = getConfigForFile(fileToClose)
    // Standard-named configs never become external projects, so a plain close is enough.
    if (!TypeScriptConfigUtil.isNonStandardName(config)) {
      return ServiceObjectWithCacheUpdate(typeScriptCloseEditorCommand.toSerializableObject(), cacheUpdates)
    }
    if (!myExternalConfigs.contains(config!!.configFile)) {
      return ServiceObjectWithCacheUpdate(typeScriptCloseEditorCommand.toSerializableObject(), cacheUpdates)
    }
    val configFile = config.configFile
    val name = JSLanguageServiceUtil.normalizeNameAndPath(configFile)
    if (name == null) {
      return ServiceObjectWithCacheUpdate(typeScriptCloseEditorCommand.toSerializableObject(), cacheUpdates)
    }
    // All other open or updated files are checked; if any still resolves to the same non-standard
    // config, the external project must stay open.
    val openOrUpdatedFiles = HashSet<VirtualFile>()
    openOrUpdatedFiles.addAll(myUpdateFiles.keys)
    openOrUpdatedFiles.addAll(myOpenedFilesByEvent)
    openOrUpdatedFiles.remove(fileToClose)
    val configs = getNonStandardConfigsForFiles(openOrUpdatedFiles)
    if (configs.contains(configFile)) {
      return ServiceObjectWithCacheUpdate(typeScriptCloseEditorCommand.toSerializableObject(), cacheUpdates)
    }
    // The external project is forgotten only on this path, where the close-external request is
    // actually sent.
    cacheUpdates.add(Runnable { myExternalConfigs.remove(configFile) })
    // The close-external request is placed before the editor close in the set.
    return ServiceObjectWithCacheUpdate(TypeScriptCommandSetRequest(listOf(
      TypeScriptCloseExternalProjectRequest(name),
      command
    )), cacheUpdates)
  }

  /**
   * Config lookup is routed through this one method so that open, close and update resolve configs
   * the same way.
   */
  protected fun getConfigForFile(virtualFile: VirtualFile): TypeScriptConfig? {
    return TypeScriptConfigUtil.getConfigForFile(myProject, virtualFile)
  }

  /**
   * Builds the open request for a file, preceded when needed by a project reload and by opening
   * its non-standard config as an external project. Requires read lock for config lookup.
   */
  @RequiresReadLock
  fun refreshAndGetOpenEditorCommand(command: JSLanguageServiceSimpleCommand): ServiceObjectWithCacheUpdate {
    val openCommand = command as TypeScriptOpenEditorCommand
    val file = openCommand.file
    val cacheUpdates = ArrayList<Runnable>()
    // The event flag is scheduled even if the file is already tracked, so a later bulk update will
    // not close it.
    cacheUpdates.add(Runnable { myOpenedFilesByEvent.add(file) })
    // Already tracked means the service already has the file open; only the event flag is
    // recorded.
    if (myUpdateFiles.containsKey(file)) {
      return ServiceObjectWithCacheUpdate(null, cacheUpdates)
    }

    // The snapshot is taken from the command's own metadata, so the next change request measures
    // against what this open sent.
    val path = JSLanguageServiceUtil.normalizeNameAndPath(file)
    val info = LastUpdateInfo(path,
                              command.timestamp,
                              command.contentLength,
                              command.lineCount,
                              command.lastLineStartOffset)
    cacheUpdates.add(Runnable { myUpdateFiles.put(file, info) })
    val config = getConfigForFile(file)
    val commands = SmartList<JSLanguageServiceCommand>()

    // Example: a file created at time T and opened empty at T+1000 ms gives 1000 < 2500, so a
    // reload is forced; at T+3000 ms it is not, unless the file is VFS-flagged. A null config
    // yields a reload with no project file name.
    if (file in myVfsChangedFiles || command.contentLength == 0L && System.currentTimeMillis() - file.timeStamp<2500) {
      // force a project reload for files changed on disk or opened empty right after creation
      commands.add(createReloadCommand(config))
      cacheUpdates.add(Runnable { myVfsChangedFiles.remove(file) })
    }

    if (TypeScriptConfigUtil.isNonStandardName(config)) {
      val configFile = config!!.configFile
      val name = JSLanguageServiceUtil.normalizeNameAndPath(configFile)
      if (name == null) {
        // do nothing
      } else {
        // The open command is pointed at the external project by name, so the service associates
        // the file with that config.
        command.arguments.projectFileName =
          LocalFilePath.create(name)
        // Only the first opener of a config sends the open-external request; later ones just
        // reference it.
        if (!myExternalConfigs.contains(config.configFile)) {
          cacheUpdates.add(Runnable { myExternalConfigs.add(configFile) })
          commands.add(TypeScriptOpenExternalProjectRequest(name))
        }
      }
    }

    // The open command goes last, after any reload and external-project open it depends on.
    commands.add(command)
    return ServiceObjectWithCacheUpdate(TypeScriptCommandSetRequest.createSet(commands), cacheUpdates)
  }

  /**
   * Pairs a computed service object with the cache mutations that must follow it; nothing changes
   * until executeUpdates is called.
   */
  class ServiceObjectWithCacheUpdate(private val myObject: JSLanguageServiceObject?,
                                     private val myUpdates: List<Runnable>) {

    /**
     * Runs the mutations in list order, then returns the object, which may be null when only cache
     * state changes.
     */
    fun executeUpdates(): JSLanguageServiceObject? {
      for (update in myUpdates) {
        update.run()
      }
      return myObject
    }
  }

  /**
   * Snapshot of a file as last sent to the service; used to describe the old extent in change
   * requests and to detect path changes.
   */
  class LastUpdateInfo {
    val myTimestamp: Long
    val myContentLength: Long
    val myLineCount: Int
    val myLastLineStartOffset: Int
    /**
     * Normalized path at send time; null when normalization failed. Compared with the current path
     * to detect renames.
     */
    val myLastPath: String?

    constructor(toCopy: LastUpdateInfo, newPath: String) {
      // Copy constructor used on rename: keeps the content metadata and replaces only the path.
      myTimestamp = toCopy.myTimestamp
      myContentLength = toCopy.myContentLength
      myLineCount = toCopy.myLineCount
      myLastLineStartOffset = toCopy.myLastLineStartOffset
      myLastPath = newPath
    }

    constructor(path: String?, timestamp: Long, contentLength: Long, lineCount: Int, lastLineStartOffset: Int) {
      myTimestamp = timestamp
      myContentLength = contentLength
      myLineCount = lineCount
      myLastLineStartOffset = lastLineStartOffset
      myLastPath = path
    }
  }

  companion object {
    /**
     * Runs the supplier under a non-blocking read action with a timeout and applies its cache
     * mutations only on success.
     */
    @JvmStatic
    protected fun computeInNonBlockingReadAction(action: Supplier<ServiceObjectWithCacheUpdate>): JSLanguageServiceObject? {
      return try {
        // A null result from the read action skips the mutations, as does the cancellation caught
        // below.
        val update = JSLanguageServiceUtil.nonBlockingReadActionWithTimeout(action) ?: return null
        update.executeUpdates()
      }
      catch (e: ProcessCanceledException) {
        null
      }
    }

    private fun addReloadCommands(configsToReload: Collection<TypeScriptConfig>,
                                  result: MutableList<TypeScriptCommandWithArguments<*>>) {
      for (config in configsToReload) {
        result.add(createReloadCommand(config))
      }
    }

    /**
     * A null config gives a reload with a null project file name.
     */
    private fun createReloadCommand(config: TypeScriptConfig?): TypeScriptReloadProjectsCommand {
      val args = TypeScriptFileWithConfigArgs()
      args.projectFileName = if (config != null) LocalFilePath.create(TypeScriptConfigUtil.getConfigProjectFileName(config)) else null
      return TypeScriptReloadProjectsCommand(args)
    }

    /**
     * Measures text already converted to the file's original line separators, so the length and
     * offsets match what is sent as text.
     */
    private fun createLastUpdateInfo(file: VirtualFile, text: CharSequence, newTimestamp: Long): LastUpdateInfo {
      val lineCount = TypeScriptServerServiceImpl.getLineCountForText(text)
      val lastLineStartOffset = TypeScriptServerServiceImpl.getLastLineStartOffsetFromText(text, lineCount)
      val newContentLength = text.length.toLong()
      val path = JSLanguageServiceUtil.normalizeNameAndPath(file)
      return LastUpdateInfo(path, newTimestamp, newContentLength, lineCount, lastLineStartOffset)
    }

    /**
     * Files whose path cannot be normalized produce no command.
     */
    private fun convertToCommands(toOpen: Set<VirtualFile>,
                                  factory: (String) -> TypeScriptCommandWithArguments<*>)
      : Set<TypeScriptCommandWithArguments<*>> {
      return toOpen.asSequence()
        .mapNotNull { JSLanguageServiceUtil.normalizeNameAndPath(it) }
        .map { factory(it) }
        .toSet()
    }

    /**
     * Takes the path explicitly so a renamed file can be closed under its old path rather than its
     * current one.
     */
    private fun createCloseCommand(file: VirtualFile, path: String?): TypeScriptCloseEditorCommand {
      val arguments: TypeScriptFileObject = TypeScriptFileObject()
      arguments.file = LocalFilePath.create(path)
      return TypeScriptCloseEditorCommand(arguments, file)
    }
  }

  /**
   * Diffs the editor's current files and their timestamps against myUpdateFiles and produces one
   * ordered command set. The cache is then replaced by the recomputed map and external-config set.
   * Requires read lock for PSI and config lookups.
   */
  @RequiresReadLock
  private fun getUpdateFilesServiceObject(command: TypeScriptLanguageServiceUpdateCommand): ServiceObjectWithCacheUpdate {
    val currentChangedFiles = command.myChangedFilesToTimeStamp
    val unsavedContents = command.myUnsavedFilesContent
    val currentFiles = currentChangedFiles.keys
    // Tracked files absent from this update and not opened by event.
    val filesToClose = getFilesToClose(currentFiles)
    val cacheUpdates = ArrayList<Runnable>()
    // Files in this update that the cache does not yet track.
    val filesToOpen = getFilesToOpen(currentChangedFiles)
    val changedFiles = getFilesToChange(currentChangedFiles, filesToOpen)
    val toUpdateCache = HashMap<VirtualFile, LastUpdateInfo>()
    // Only files with an unsaved document are opened with text; one without a document gets no
    // open command and no cache entry.
    val toOpen = filesToOpen.asSequence()
      .filter { el -> !(el in filesToClose) && unsavedContents.containsKey(el) }
      .map { el ->
        val document = unsavedContents[el]
        val timestampObject = currentChangedFiles[el]
        val text = getPreprocessedDocumentText(el, document!!)
        // A missing timestamp is stored as -1, which makes getFilesToChange treat the file as
        // changed next time.
        val timestamp: Long = timestampObject ?: -1
        val value = createLastUpdateInfo(el, text, timestamp)
        toUpdateCache[el] = value

        val file = PsiManager.getInstance(myProject).findFile(el)
        // The project file name is taken only when a PSI file exists for the virtual file.
        val projectFileName = if (file != null) TypeScriptConfigUtil.getNonStandardProjectFileName(file) else null
        createOpenCommand(el, value, text, projectFileName, timestamp)
      }.toList()

    val toCloseByRename = ArrayList<TypeScriptCommandWithArguments<*>>()
    val toOpenByRename = ArrayList<TypeScriptCommandWithArguments<*>>()
    val filesToCloseByRename = HashSet<VirtualFile>()
    val configsToReload = HashSet<TypeScriptConfig>()
    val filesToOpenByRename = HashSet<VirtualFile>()
    // files whose normalized path changed are closed under the old path and reopened under the new one
    for ((file, storedInfo) in myUpdateFiles.entries) {
      // Normalized paths are memoized per project in a weak map that is discarded on VFS structure
      // modifications, so each file is normalized at most once between such changes.
      val cachedValue = CachedValuesManager.getManager(myProject).getCachedValue(myProject) {
        CachedValueProvider.Result.create(
          CollectionFactory.createConcurrentWeakMap<Any, Any>(),
          VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS
        )
      }
      val fileNameCache = cachedValue as MutableMap<VirtualFile, String?>
      val newPath = fileNameCache.computeIfAbsent(file) { it -> JSLanguageServiceUtil.normalizeNameAndPath(it) }
      val oldPath = storedInfo.myLastPath
      if (newPath == null || newPath == oldPath) {
        continue
      }
      // The close uses the stored old path so the service drops the entry it actually holds.
      toCloseByRename.add(createCloseCommand(file, oldPath))
      filesToCloseByRename.add(file)
      // A file that is closing needs no reopen under the new path.
      if (file in filesToOpen || file in filesToClose) {
        continue
      }
      val updateInfo = toUpdateCache[file]
      // The stored content metadata is kept and only the path is replaced; the reopen sends
      // current document text when a document exists, or null text otherwise.
      val renamedInfo = LastUpdateInfo(updateInfo ?: storedInfo, newPath)
      val document = unsavedContents[file]
      val text = if (document == null) null else getPreprocessedDocumentText(file, document)
      val config = getConfigForFile(file)
      toOpenByRename.add(createOpenCommand(file, renamedInfo, text, TypeScriptConfigUtil.getNonStandardProjectFileName(config),
                                                          renamedInfo.myTimestamp))
      toUpdateCache[file] = renamedInfo
      filesToOpenByRename.add(file)
      // The renamed file's config is reloaded after the path change.
      if (config != null) {
        configsToReload.add(config)
      }
    }

    // Change requests skip files closed or reopened in this update. Each one still requires an
    // unsaved document and a timestamp in the command.
    val toChange = changedFiles.asSequence()
      .filter { el -> !(el in filesToClose) && !(el in filesToOpenByRename) }
      .map { el ->
        val info = myUpdateFiles[el]!!
        val document = unsavedContents[el]
        val text = getPreprocessedDocumentText(el, document!!)
        val newTimestamp = currentChangedFiles[el]!!
        val value = createLastUpdateInfo(el, text, newTimestamp)
        toUpdateCache[el] = value
        // The old length, line count and last-line offset come from the stored snapshot, so the
        // request describes the exact range the service currently holds.
        val args = TypeScriptChangeRequestArgs.build(el, text, info.myContentLength, info.myLineCount, info.myLastLineStartOffset)
        TypeScriptChangeCommand(args)
      }
      .toList()
    // Files already closed under their old path by the rename pass are not closed again.
    val toClose = filesToClose.asSequence()
      .filter { el -> !(el in filesToCloseByRename) }
      .map { el ->
        val filePath: String? = JSLanguageServiceUtil.normalizeNameAndPath(el)
        createCloseCommand(el, filePath)
      }.toList()
    // The new cache is built on a copy and swapped in by a deferred mutation, so myUpdateFiles is
    // untouched if this read action is cancelled.
    val newUpdateFiles = HashMap(myUpdateFiles)
    for (file in filesToClose) {
      newUpdateFiles.remove(file)
    }

    newUpdateFiles.putAll(toUpdateCache)
    cacheUpdates.add(Runnable {
      myUpdateFiles.clear()
      myUpdateFiles.putAll(newUpdateFiles)
    })
    // The cache swap is still scheduled when no command is produced.
    if (toChange.isEmpty() && toClose.isEmpty() && toOpen.isEmpty() && toCloseByRename.isEmpty() && toOpenByRename.isEmpty()) {
      return ServiceObjectWithCacheUpdate(null, cacheUpdates)
    }


    // External configs are recomputed from all files that will be open after this update,
    // including those opened by event.
    val openOrUpdatedFiles = HashSet<VirtualFile>(myOpenedFilesByEvent)
    openOrUpdatedFiles.addAll(newUpdateFiles.keys)
    val actualExternalConfigs: Set<VirtualFile> = getNonStandardConfigsForFiles(openOrUpdatedFiles)
    val (openExternal, closeExternal) = getAndUpdateExternalConfigsCommand(actualExternalConfigs)
    cacheUpdates.add(Runnable {
      myExternalConfigs.clear()
      myExternalConfigs.addAll(actualExternalConfigs)
    })
    val result = ArrayList<TypeScriptCommandWithArguments<*>>()

    // Configs of newly opened files that were flagged as changed on disk join the reload set, and
    // their flags are cleared once the update applies.
    configsToReload.addAll(getConfigsForReload(filesToOpen))
    cacheUpdates.add(Runnable {
      myVfsChangedFiles.removeAll(filesToOpen.intersect(myVfsChangedFiles))
    })

    // Order: reloads, then external-project opens before any file that references them, then
    // closes of old paths before reopening under new ones, then opens, changes and closes, and
    // external-project closes last, after their files.
    addReloadCommands(configsToReload, result)
    result.addAll(openExternal)
    result.addAll(toCloseByRename)
    result.addAll(toOpen)
    result.addAll(toOpenByRename)
    result.addAll(toChange)
    result.addAll(toClose)
    result.addAll(closeExternal)
    return ServiceObjectWithCacheUpdate(TypeScriptCommandSetRequest(result), cacheUpdates)
  }

  /**
   * Reads from a snapshot of the VFS-flagged set; files without a resolvable config are dropped.
   */
  private fun getConfigsForReload(filesToOpen: Collection<VirtualFile>): Collection<TypeScriptConfig> {
    val vfsFiles = HashSet(myVfsChangedFiles)
    return filesToOpen.mapNotNull { file ->
      if (file in vfsFiles)
        getConfigForFile(file)
      else null
    }
  }

  /**
   * The timestamp is passed apart from info because rename reopens pass the snapshot's timestamp,
   * while fresh opens pass the one from the update.
   */
  protected fun createOpenCommand(file: VirtualFile,
                                  info: LastUpdateInfo,
                                  text: CharSequence?,
                                  projectFileName: String?,
                                  timestamp: Long): TypeScriptOpenEditorCommand {
    return TypeScriptOpenEditorCommand(file,
                                       timestamp,
                                       info.myContentLength,
                                       info.myLineCount,
                                       info.myLastLineStartOffset,
                                       text,
                                       projectFileName)
  }

  /**
   * Converts document text back to the file's original line separators before it is measured or
   * sent.
   */
  protected fun getPreprocessedDocumentText(file: VirtualFile, document: Document): CharSequence {
    val text = getDocumentText(file, document)
    return JSLanguageServiceUtil.convertLineSeparatorsToFileOriginal(myProject, text, file)
  }

  protected fun getDocumentText(file: VirtualFile, document: Document): CharSequence {
    return document.immutableCharSequence
  }

  /**
   * Computes only the difference against myExternalConfigs: configs newly required are opened,
   * configs no longer required are closed. The set itself is replaced by the caller's deferred
   * mutation.
   */
  private fun getAndUpdateExternalConfigsCommand(actualExternalConfigs: Set<VirtualFile>):
    Pair<Collection<TypeScriptCommandWithArguments<*>>, Collection<TypeScriptCommandWithArguments<*>>> {
    val toClose = HashSet(myExternalConfigs)
    toClose.removeAll(actualExternalConfigs)

    val toOpen = HashSet(actualExternalConfigs)
    toOpen.removeAll(myExternalConfigs)
    val openExternal = convertToCommands(toOpen) { projectFileName -> TypeScriptOpenExternalProjectRequest(projectFileName) }
    val closeExternal: Collection<TypeScriptCommandWithArguments<*>> = convertToCommands(toClose) { projectFileName ->
      TypeScriptCloseExternalProjectRequest(projectFileName)
    }
    return Pair(openExternal, closeExternal)
  }

  /**
   * Collects the config files of those files whose configs have non-standard names; files without
   * a config are dropped.
   */
  @RequiresReadLock
  private fun getNonStandardConfigsForFiles(files: Collection<VirtualFile>): Set<VirtualFile> {
    return files.asSequence().mapNotNull { file -> getConfigForFile(file)}
      .filter {TypeScriptConfigUtil.isNonStandardName(it)}
      .map { it.configFile }
      .toSet()
  }

  /**
   * Clears the on-disk change flag for a file.
   */
  fun removeVfsFile(file: VirtualFile) {
    myVfsChangedFiles.remove(file)
  }

  /**
   * Flags a file as changed on disk, so its next open through either path forces a project reload.
   */
  fun addVfsFile(file: VirtualFile) {
    myVfsChangedFiles.add(file)
  }

  /**
   * Any file in the update that myUpdateFiles lacks counts as new.
   */
  private fun getFilesToOpen(currentChangedFiles: Map<VirtualFile, Long>): Collection<VirtualFile> {
    return currentChangedFiles.keys.filterTo(HashSet()) { !myUpdateFiles.containsKey(it) }
  }

  /**
   * Selects tracked files whose timestamp differs from the stored one. Example: stored 100 and new
   * 100 is unchanged; new 120 is changed; a negative new value, or a stored -1, always counts as
   * changed.
   */
  private fun getFilesToChange(currentChangedFiles: Map<VirtualFile, Long>,
                               filesToOpen: Collection<VirtualFile>): Collection<VirtualFile> {
    val realChangedFiles = ArrayList<VirtualFile>()

    for ((file, modified) in currentChangedFiles.entries) {
      if (file in filesToOpen) {
        continue
      }
      val lastUpdateInfo = myUpdateFiles[file]
      // A file that is neither new nor tracked should not occur here; it is logged and skipped.
      if (lastUpdateInfo == null) {
        JSLanguageServiceQueue.Holder.LOGGER.error("Incorrect cache")
        continue
      }
      val timeStamp = lastUpdateInfo.myTimestamp
      if (modified < 0 || timeStamp == -1L || modified != timeStamp) {
        realChangedFiles.add(file)
      }
    }
    return realChangedFiles
  }

  /**
   * Files opened by event are kept even when an update no longer lists them.
   */
  protected fun getFilesToClose(currentFiles: Set<VirtualFile>): Set<VirtualFile> {
    return myUpdateFiles.keys.filterTo(HashSet()) {
      !currentFiles.contains(it) && !myOpenedFilesByEvent.contains(it)
    }
  }

  /**
   * Clears the inherited data through clear(), then this class's sets and the file map.
   */
  override fun dispose() {
    clear()
    myExternalConfigs.clear()
    myOpenedFilesByEvent.clear()
    myUpdateFiles.clear()
  }
}
