package com.intellij.lang.javascript.library.typings

import com.intellij.lang.javascript.config.graph.JSImportGraph
import com.intellij.lang.typescript.tsconfig.IntPredicate
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import java.nio.file.Path

/** Typings that the IDE keeps for packages that have none, in its system folder, one folder per package. */
class TypeScriptExternalDefinitionsRegistry {
  companion object {
    /** For a file of these typings, the files of its package's typings; null for any other file. */
    fun getTypingsScope(file: VirtualFile): IntPredicate? {
      val root = Path.of(PathManager.getSystemPath(), "javascript", "typings").toAbsolutePath().normalize()
      val path = Path.of(file.path)
      // The file must lie at least two levels below the root, as in root/pkg/file. A package
      // folder itself is refused: with a root of 4 names it has 5, and it needs more than 5.
      if (!path.startsWith(root) || path.nameCount <= root.nameCount + 1) return null
      val ids = IntOpenHashSet()
      fun collect(f: VirtualFile) {
        ids.add(JSImportGraph.getFileId(f))
        f.children.forEach(::collect)
      }
      // getName(root.nameCount) is the package folder. Every file and folder under it, at any
      // depth, adds its id. A folder that is not found leaves the set empty, and the predicate
      // then matches nothing.
      LocalFileSystem.getInstance().findFileByNioFile(root.resolve(path.getName(root.nameCount)))?.let(::collect)
      return IntPredicate(ids::contains)
    }
  }
}
