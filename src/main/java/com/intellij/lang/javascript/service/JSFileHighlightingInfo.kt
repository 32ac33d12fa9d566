package com.intellij.lang.javascript.service

import com.intellij.openapi.vfs.VirtualFile

/**
 * A file being highlighted by a service, and the update the service gets first.
 */
class JSFileHighlightingInfo(val file: VirtualFile, val updateContext: JSLanguageServiceUpdateContext)
