package com.intellij.lang.typescript.compiler.languageService

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** The message templates of diagnostic codes, read once from each diagnostic messages file; none for a missing file. */
internal class DiagnosticTemplatesMemoryCache(private val read: (Path) -> Sequence<Pair<Int, String>>) {
  /** Which templates are wanted: those of a diagnostic code. */
  data class GetCriteria(val code: Int)

  private val myFiles = ConcurrentHashMap<Path, Map<Int, List<String>>>()

  fun getTemplates(file: Path, getCriteria: GetCriteria): List<String> {
    /**
     * A file missing at the first lookup is cached as an empty map, so it isn't checked again even
     * if it appears later. Read runs at most once per path.
     */
    val templates = myFiles.computeIfAbsent(file) {
      // A code can have several templates, and groupBy keeps them in file order.
      if (Files.isRegularFile(it)) read(it).groupBy({ pair -> pair.first }, { pair -> pair.second }) else emptyMap()
    }
    /**
     * An unknown code gives an empty list.
     */
    return templates[getCriteria.code].orEmpty()
  }
}
