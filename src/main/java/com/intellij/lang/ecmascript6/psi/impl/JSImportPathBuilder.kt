package com.intellij.lang.ecmascript6.psi.impl

import com.intellij.lang.javascript.config.JSConfig
import com.intellij.lang.javascript.frameworks.modules.JSModulePathMappings
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.lang.javascript.modules.imports.JSModuleDescriptor
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile

/** What an import path is built for: the file to import, the package roots of it and of the importing place. */
interface JSImportPathConfiguration {
  val importedFile: VirtualFile
  val placeRoot: VirtualFile?
  val importedFileRoot: VirtualFile?
  val config: JSConfig?

  /** The extensions an import path may leave out. */
  fun getExtensions(): List<String>
}

/** Builds the module names a file can be imported by. */
class JSImportPathBuilder private constructor(private val configuration: JSImportPathConfiguration) {
  /**
   * The names the mappings give the file: a mapping's path, taken from [baseUrl], that covers the file (without one of the extensions
   * first, then as it is) gives its pattern with the `*` filled in.
   */
  fun getMappingsForBaseUrl(baseUrl: VirtualFile, mappings: JSModulePathMappings<out JSModulePathSubstitution>): List<JSImportDescriptor> {
    val path = configuration.importedFile.path
    // The extensionless forms come first, then the full path. For example, /p/a.ts with .ts gives
    // /p/a and then /p/a.ts.
    val paths = configuration.getExtensions().filter(path::endsWith).map(path::removeSuffix) + path
    return mappings.substitutions.flatMap { substitution ->
      substitution.mappings.mapNotNull { mapping ->
        val target = FileUtil.toCanonicalPath(baseUrl.path + "/" + mapping)
        // A mapping with no star must match the path exactly.
        val star = target.indexOf('*')
        // The first form that matches wins, so a name without an extension is preferred.
        val name = paths.firstNotNullOfOrNull { p ->
          if (star < 0) substitution.pattern.takeIf { p == target }
          else if (p.length > target.length - 1 && p.startsWith(target.substring(0, star)) && p.endsWith(target.substring(star + 1)))
            substitution.pattern.replace("*", p.substring(star, p.length - target.length + star + 1))
          else null
        }
        // A mapping that matches no form adds nothing.
        name?.let { JSImportDescriptor(it, JSModuleDescriptor(null)) }
      }
    }
  }

  companion object {
    @JvmStatic
    fun createBuilder(configuration: JSImportPathConfiguration): JSImportPathBuilder = JSImportPathBuilder(configuration)
  }
}
