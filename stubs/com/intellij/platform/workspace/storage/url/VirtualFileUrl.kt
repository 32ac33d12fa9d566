// Stand-in for the IDE platform's VirtualFileUrl and its manager: the URL of a file that may not exist.
package com.intellij.platform.workspace.storage.url

class VirtualFileUrl internal constructor(val url: String) {
  /** The path of a file: URL. */
  val presentableUrl: String get() = url.removePrefix("file://")

  fun append(relativePath: String): VirtualFileUrl = VirtualFileUrl(url.trimEnd('/') + "/" + relativePath.trim('/'))

  override fun equals(other: Any?): Boolean = other is VirtualFileUrl && other.url == url

  override fun hashCode(): Int = url.hashCode()

  override fun toString(): String = url
}

class VirtualFileUrlManager {
  fun getOrCreateFromUrl(uri: String): VirtualFileUrl = VirtualFileUrl(uri.trimEnd('/'))
}
