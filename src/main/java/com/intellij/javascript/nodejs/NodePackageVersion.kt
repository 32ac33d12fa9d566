package com.intellij.javascript.nodejs

import com.intellij.util.text.SemVer

/**
 * Name and version read from a package's package.json; either is null when missing or unreadable.
 */
data class NodePackageVersion(val name: String?, val semVer: SemVer?)
