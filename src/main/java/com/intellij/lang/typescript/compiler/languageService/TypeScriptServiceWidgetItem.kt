package com.intellij.lang.typescript.compiler.languageService

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lang.lsWidget.LanguageServiceWidgetItem
import javax.swing.Icon

/**
 * The TypeScript service in the status bar's widget of language services: its status for the current file, and its
 * settings page.
 */
class TypeScriptServiceWidgetItem(
  private val service: TypeScriptServerServiceImpl,
  private val currentFile: VirtualFile?,
  val fileIcon: Icon,
  val statusBarIcon: Icon,
  val settingsPageClass: Class<*>,
) : LanguageServiceWidgetItem() {
  /** The status of the running service, and whether it takes the current file. */
  val widgetActionText: String
    get() {
      // A service that has not started shows just its name.
      val status = service.serverStateIfStarted?.status ?: return service.getName()
      // No current file counts as not taken: "<status> (not for this file)".
      return if (currentFile != null && service.isAcceptable(currentFile)) status else "$status (not for this file)"
    }
}
