package com.intellij.lang.javascript.service.protocol

import com.intellij.openapi.util.NlsSafe
import com.intellij.util.PlatformUtils
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.Objects
import org.jetbrains.annotations.Contract

/**
 * Marker for local file path (as opposite of remote file IDE path)
 */
class LocalFilePath private constructor(val path : String) {

  /**
   * Equality and hash depend only on the path string, so the same text gives equal keys.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    other as LocalFilePath
    return path == other.path
  }

  override fun hashCode(): Int = Objects.hash(path)

  override fun toString(): String = path

  companion object {
    @JvmStatic
    internal fun String.asLocalFilePath(): LocalFilePath = LocalFilePath(this)

    @JvmStatic
    @Contract("null -> null; !null -> !null")
    fun create(path: String?): LocalFilePath? = path?.let(::LocalFilePath)

    @JvmStatic
    @Contract("null -> null; !null -> !null")
    fun getPath(filePath: LocalFilePath?): String? = filePath?.path

    /**
     * Blank or unparsable strings give null instead of throwing InvalidPathException.
     */
    @JvmStatic
    fun getNioPath(filePath: LocalFilePath?): Path? = filePath?.path
        ?.takeIf(String::isNotBlank)
        ?.let { try { Path.of(it) } catch (e: InvalidPathException) { null } }

    @JvmStatic
    fun Path.asLocalFilePath(): String {
      return this.toFile().absolutePath
    }

    /**
     * When running as Fleet backend, converts a path starting with "/fsd:" to an absolute local path;
     * other paths are returned unchanged.
     */
    @JvmStatic
    fun stripRemoteProtocol(path: @NlsSafe String): String {
      // On all other platforms the "/fsd:" prefix is kept as is.
      if (!PlatformUtils.isFleetBackend() || !path.startsWith("/fsd:")) return path
      return Path.of(path).asLocalFilePath()
    }
  }
}
