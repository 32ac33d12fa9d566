/*
 * Batches the import fix-ups that follow a paste and runs them in the application service's own
 * coroutine scope. Each scheduled job goes into a shared, locked list. A later EDT callback then
 * drains every job that has the same project and paste command group, so the first callback to run
 * takes the whole batch. The batch resolves imports in the background inside a read action, then
 * inserts them in one write command joined to the paste's command group.
 */
package com.intellij.lang.javascript.editor

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil
import com.intellij.lang.typescript.psi.TypeScriptAutoImportUtil
import com.intellij.openapi.application.readAndWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import com.intellij.openapi.util.Pair as JPair

@Service
class JSCopyPasteService(val cs: CoroutineScope) {

  companion object {
    @JvmStatic
    fun get(): CoroutineScope = service<JSCopyPasteService>().cs
  }

  private val tasks = ArrayList<JSResolveAndCreateImportTask<*>>()
  private val tasksLock = Any()

  /**
   * Queues the import task and, later on the EDT, processes all tasks of the same project and paste command
   * together in a background [readAndWriteAction].
   */
  fun <T> scheduleImportProcessing(
    project: Project,
    collectImports: () -> List<Pair<T, List<JPair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>>>?>,
    insertImports: (List<Pair<T, List<JPair<ES6ImportPsiUtil.CreateImportExportInfo, PsiElement>>>?>) -> Unit,
  ) {
    // Read at scheduling time, while the paste command is current; the later callbacks use it to
    // group tasks and to attach the import edits to that command.
    val pasteCommandGroupId = CommandProcessor.getInstance().getCurrentCommandGroupId()

    synchronized(tasksLock) {
      tasks.add(
        JSResolveAndCreateImportTask(
          project = project,
          pasteCommandGroupId = pasteCommandGroupId,
          task = collectImports,
          insertImports = insertImports,
        )
      )
    }

    application.invokeLater {
      val currentTasks = ArrayList<JSResolveAndCreateImportTask<*>>()
      // Tasks can be added from other pastes at the same time, so the drain holds the same lock as
      // the add, and non-matching tasks stay queued.
      synchronized(tasksLock) {
        val iterator = tasks.listIterator()
        while (iterator.hasNext()) {
          val next = iterator.next()
          if (next.project == project && next.pasteCommandGroupId == pasteCommandGroupId) {
            currentTasks.add(next)
            iterator.remove()
          }
        }
      }

      // Empty when an earlier callback for the same paste already drained these tasks.
      if (currentTasks.isEmpty()) {
        return@invokeLater
      }

      cs.launch(Dispatchers.Default) {
        // Taken before readAndWriteAction, so any wait before the read block runs counts toward
        // the limit.
        val start = System.nanoTime()
        readAndWriteAction {
          val timeout = if (application.isUnitTestMode) {
            Long.MAX_VALUE // disable timeout during tests
          } else {
            TimeUnit.SECONDS.toNanos(10)
          }
          // Outside unit tests, more than 10 seconds since launch aborts the whole batch before
          // any import is resolved.
          if (System.nanoTime() - start > timeout) {
            throw TimeoutException("Cannot resolve imports")
          }
          for (task in currentTasks) {
            task.resolveImports()
          }
          writeAction {
            // Passing the paste's group id makes the import edits part of the same command as the
            // paste.
            CommandProcessor.getInstance().executeCommand(project, {
              application.runWriteAction {
                for (task in currentTasks) {
                  task.createImports()
                }
              }
            }, TypeScriptAutoImportUtil.getDialogTitle(), pasteCommandGroupId)
          }
        }
      }
    }
  }

}
