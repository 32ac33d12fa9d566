package com.intellij.lang.javascript.frameworks.modules

import com.intellij.openapi.util.io.FileUtil

/** Paths as configs and path mappings write them. */
object JSPathMappingsUtil {
  /** Whether a path starts at a root: "/", "\\" or a Windows drive. */
  @JvmStatic
  fun isAbsolutePath(path: String): Boolean = FileUtil.isAbsolute(path)

  /** [path] taken from [baseUrl], with "." and ".." resolved, unless it is absolute. */
  @JvmStatic
  fun getStringPathRelativeBaseUrlOrSelfIfAbsolute(baseUrl: String, path: String): String =
    if (isAbsolutePath(path)) path else FileUtil.toCanonicalPath("$baseUrl/$path")
}
