// Stand-in for the IDE platform's coroutine read actions and the event-thread dispatcher.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

/** Runs [action] as a read action; the stand-in has no read lock, so it just runs. */
suspend fun <T> readAction(action: () -> T): T = action()

/**
 * The project is ignored and the action runs at once; IntelliJ first waits for indexing to finish.
 */
suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = action()

/** The IDE's event thread, which is the AWT event thread here. */
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

/** Runs [action] under read access, which the stand-in doesn't lock. */
fun <T> runReadAction(action: () -> T): T = action()

/** The result of the read part of [readAndWriteAction]: the write part to run. */
class ReadResult<T>(internal val write: () -> T)

interface ReadAndWriteScope {
  fun <T> writeAction(action: () -> T): ReadResult<T> = ReadResult(action)
}

/** Runs the read part, then the write part it gives on the event thread. */
suspend fun <T> readAndWriteAction(action: ReadAndWriteScope.() -> ReadResult<T>): T {
  val result = object : ReadAndWriteScope {}.action()
  return kotlinx.coroutines.withContext(Dispatchers.EDT) { result.write() }
}
