package com.intellij.lang.typescript.tsc

import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.typescript.tsc.gen.Type
import com.intellij.lang.typescript.tsc.gen.TypeBase
import com.intellij.lang.typescript.tsc.gen.TypeObjectProperty
import java.time.Duration

class TypeScriptCompilerTransferredData {

  /**
   * Holds one checker entry per project id, dropped after a minute without access or when more
   * than 50 projects are held.
   */
  private val checkerPool = Caffeine.newBuilder().expireAfterAccess(Duration.ofMinutes(1)).maximumSize(50).build<Int, TypeScriptCompilerCheckerTransferredData>()

  fun getType(ideProjectId: Int, ideTypeCheckerId: Int, typeId: Int): Type? {
    // A pooled entry for a different checker id counts as a miss, so stale types are never
    // returned.
    val checkerData = checkerPool.getIfPresent(ideProjectId)
                        ?.takeIf { it.ideTypeCheckerId == ideTypeCheckerId }
                      ?: return null
    return checkerData.types?.get(typeId)
  }

  fun getJSType(type: Type): JSType? {
    // Returns null when no JSType was cached on this type or the stored value is not a JSType.
    return ((type as TypeBase).data[TypeObjectProperty.ideCachedJSType] as? JSType)
  }

  fun putJSType(type: Type, jsType: JSType) {
    (type as TypeBase).data.update(1) { set(TypeObjectProperty.ideCachedJSType, jsType) }
  }

  // A pooled entry for a newer checker is kept; requests for an older checker get a detached instance.
  fun getOrCreateChecker(ideProjectId: Int, ideTypeCheckerId: Int): TypeScriptCompilerCheckerTransferredData {
    // Loops after each atomic put so the returned entry is re-read from the pool rather than
    // assumed to be the one just stored.
    while (true) {
      val currentEntry = checkerPool.getIfPresent(ideProjectId)
      when {
        currentEntry != null -> {
          return when {
            currentEntry.ideTypeCheckerId == ideTypeCheckerId -> currentEntry
            currentEntry.ideTypeCheckerId > ideTypeCheckerId -> TypeScriptCompilerCheckerTransferredData(ideTypeCheckerId)
            else -> {
              // An older pooled checker is replaced by a fresh entry for the newer id.
              checkerPool.asMap().replace(ideProjectId, currentEntry, TypeScriptCompilerCheckerTransferredData(ideTypeCheckerId))
              continue
            }
          }
        }
        else -> {
          checkerPool.asMap().putIfAbsent(ideProjectId, TypeScriptCompilerCheckerTransferredData(ideTypeCheckerId))
          continue
        }
      }
    }
  }

  fun dropCaches() {
    checkerPool.invalidateAll()
  }

}
