package com.intellij.javascript.nodejs.packageJson

import com.intellij.openapi.util.NlsSafe

/**
 * A package as a registry search lists it: its name and, when known, its description.
 */
data class NodePackageBasicInfo(val name: @NlsSafe String, val description: @NlsSafe String?)
