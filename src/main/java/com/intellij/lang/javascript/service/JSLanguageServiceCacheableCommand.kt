package com.intellij.lang.javascript.service

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand

/**
 * A command whose result the queue's cache may keep; the command itself is the cache key.
 */
interface JSLanguageServiceCacheableCommand : JSLanguageServiceCommand
