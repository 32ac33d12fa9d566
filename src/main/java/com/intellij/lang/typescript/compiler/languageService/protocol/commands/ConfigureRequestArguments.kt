/*
 * Arguments for a configure request: required host info plus optional file, extra file extensions
 * and preferences.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject

class ConfigureRequestArguments(val hostInfo: String): JSLanguageServiceObject {
  var file: String? = null
  var extraFileExtensions: Array<FileExtensionInfo> = arrayOf()
  var preferences: UserPreferences? = null
}
