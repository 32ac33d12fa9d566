// Stand-in for the IDE platform's coroutine read actions and the event-thread dispatcher.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

/** Runs [action] as a read action; the stand-in has no read lock, so it just runs. */
suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> smartReadAction(project: com.intellij.openapi.project.Project, action: () -> T): T = action()

/** The IDE's event thread, which is the AWT event thread here. */
val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing

/** Runs [action] under read access, which the stand-in doesn't lock. */
fun <T> runReadAction(action: () -> T): T = action()
