/*
 * Turns file-open and file-close notifications into events on a channel, which one coroutine
 * started in the constructor drains in arrival order. fileOpenedImpl and fileClosedImpl ask each
 * registered provider whether the file is a highlighting candidate and queue an event for each
 * provider that says yes. Open events for providers that are not dumb-aware wait for smart mode.
 * The consumer looks up the provider's service for the file and opens or closes the file's editor
 * in it; for TypeScript compiler services it also watches scrolling so inlay hints are redrawn.
 */
package com.intellij.lang.javascript.service.ide

import com.intellij.ide.lightEdit.LightEdit
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.lang.javascript.service.JSLanguageServiceUtil
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService
import com.intellij.lang.typescript.editing.TypeScriptServiceInlayHintsService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.progress.blockingContext
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.PossiblyDumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

/**
 * Base class for [JSLanguageService] editor listeners.
 */
open class JSLanguageServiceEditorListenerBase(
  val project: Project,
  cs: CoroutineScope,
) {
  /**
   * With capacity Int.MAX_VALUE the channel is unbounded, so trySendBlocking hands off events
   * without waiting for the consumer.
   */
  private val myChannel: Channel<FileEditorEvent> = Channel(Int.MAX_VALUE)

  init {
    cs.launch(Dispatchers.Default) {
      for (event in myChannel) {
        // The timeout is read again for each event, so a changed setting applies to the next
        // event.
        val moderateTimeout = JSLanguageServiceUtil.getModerateTimeout()
        // each event is processed with a bounded time so a slow service does not block the queue
        withTimeoutOrNull<Unit>(moderateTimeout) {
          // An event is dropped if the provider has no service for the file or the service does
          // not accept the file.
          val service = readAction {
            event.provider.getService(event.file)
          } ?: return@withTimeoutOrNull
          if (!readAction { service.isAcceptable(event.file) }) return@withTimeoutOrNull
          if (!event.isOpen) {
            service.closeLastEditor(event.file)
            return@withTimeoutOrNull
          }
          // Only a TypeScriptCompilerService opens the editor inside a read action and gets a
          // scroll listener.
          if (service !is TypeScriptCompilerService) {
            service.openEditor(event.file)
          }
          else {
            readAction { service.openEditor(event.file) }
            addVisibleAreaListener(event.file)
          }
        }
      }
    }
  }

  /**
   * Does nothing unless the file's selected editor is a text editor; after that, each scroll
   * queues an inlay-hint render delayed by the registry value.
   */
  suspend fun addVisibleAreaListener(file: VirtualFile) {
    val fileEditor = blockingContext {
      FileEditorManager.getInstance(project).getSelectedEditor(file)
    } ?: return
    val textEditor = fileEditor as? TextEditor ?: return
    val editor = textEditor.editor ?: return
    val service = project.getService(TypeScriptServiceInlayHintsService::class.java)
    val listener = VisibleAreaListener {
      service.enqueueRenderHints(TypeScriptServiceInlayHintsService.RenderHintsRequest(
        file,
        Registry.intValue("typescript.service.provideInlayHints.scrollDelayMs"),
        false
      ))
    }
    // The listener's removal is tied to the file editor's lifetime, and the listener is added only
    // if this registration succeeds, so it is not left on an editor already disposed.
    val result = Disposer.tryRegister(fileEditor, Disposable {
      editor.scrollingModel.removeVisibleAreaListener(listener)
    })
    if (result) {
      editor.scrollingModel.addVisibleAreaListener(listener)
    }
  }

  protected fun fileOpenedImpl(file: VirtualFile) {
    JSLanguageServiceProvider.getProviders(project).forEach { provider: JSLanguageServiceProvider ->
      if (provider !is PossiblyDumbAware || provider.isDumbAware) {
        openEditorIfFileRelevant(file, provider)
      }
      else if (!LightEdit.owns(project)) {
        DumbService.getInstance(project).runWhenSmart {
          openEditorIfFileRelevant(file, provider)
        }
      }
    }
  }

  /**
   * Close events go straight to the channel without waiting for smart mode.
   */
  protected fun fileClosedImpl(file: VirtualFile) {
    JSLanguageServiceProvider.getProviders(project).forEach { provider: JSLanguageServiceProvider ->
      if (provider.isHighlightingCandidate(file)) {
        myChannel.trySendBlocking(FileEditorEvent(provider, file, false))
      }
    }
  }

  private fun openEditorIfFileRelevant(file: VirtualFile, provider: JSLanguageServiceProvider) {
    if (provider.isHighlightingCandidate(file)) {
      myChannel.trySendBlocking(FileEditorEvent(provider, file, true))
    }
  }

  private data class FileEditorEvent(val provider: JSLanguageServiceProvider, val file: VirtualFile, val isOpen: Boolean)
}
