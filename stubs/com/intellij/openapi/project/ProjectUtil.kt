// Stand-in for the IDE platform's project utilities: the project's folder.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

fun Project.guessProjectDir(): VirtualFile? = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
