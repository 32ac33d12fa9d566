/*
 * A project service that merges repeated requests to restart TypeScript services and to prompt for
 * an IDE restart. Callers emit into two shared flows. Coroutines launched at construction debounce
 * each flow by 100 ms and run the work on the EDT. In unit test mode, requests skip the flows and
 * restart the services directly.
 */
package com.intellij.lang.typescript.compiler.ui

import com.intellij.ide.ui.RegistryBooleanOptionDescriptor
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

@Service(Service.Level.PROJECT)
class TypeScriptServiceRestartService(private val project: Project, coroutineScope: CoroutineScope) {
  /**
   * Because replay is 1 and the oldest value is dropped on overflow, tryEmit never fails, so the
   * checks in restartServices do not throw.
   */
  private val restartServicesRequests: MutableSharedFlow<Unit> = MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  private val restartIdeRequests: MutableSharedFlow<Unit> = MutableSharedFlow(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  init {
    coroutineScope.launch {
      // A burst of requests within 100 ms produces one restart. collectLatest cancels a restart
      // that is still running when a newer request arrives.
      restartServicesRequests.debounce(100L).collectLatest {
        withContext(Dispatchers.EDT) {
          TypeScriptService.restartServices(project)
        }
      }
    }
    coroutineScope.launch {
      restartIdeRequests.debounce(100L).collectLatest {
        withContext(Dispatchers.EDT) {
          @Suppress("UnstableApiUsage")
          RegistryBooleanOptionDescriptor.suggestRestart(null)
        }
      }
    }
  }


  fun restartServices(askToRestartIde: Boolean) {
    if (application.isUnitTestMode) {
      application.invokeLater { TypeScriptService.restartServices(project) }
    }
    else {
      check(restartServicesRequests.tryEmit(Unit))
      if (askToRestartIde) {
        check(restartIdeRequests.tryEmit(Unit))
      }
    }
  }
}
