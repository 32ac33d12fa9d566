/*
 * Helpers that turn a pure text insertion into an InsertedString record, merge later edits into
 * that record, and decide whether the result is tolerated. The listener keeps at most one record
 * per project under toleratedChangesKey. The record keeps the PSI modification count read when it
 * was first created.
 */
@file:JvmName("TolerantPsiModificationTrackerServiceKt")

package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.xml.XmlTokenType.XML_DATA_CHARACTERS
import com.intellij.psi.xml.XmlTokenType.XML_END_TAG_START
import com.intellij.psi.xml.XmlTokenType.XML_NAME
import com.intellij.psi.xml.XmlTokenType.XML_START_TAG_START
import com.intellij.psi.xml.XmlTokenType.XML_TAG_NAME

import java.util.regex.Pattern

internal val toleratedChangesKey = Key<InsertedString>("js.TolerantPsiModificationTracker.toleratedChanges")

internal fun getInsertedString(project: Project, psiFile: PsiFile, change: DocumentEvent): InsertedString? {
  // Only a pure insertion starts a record, meaning nothing is removed and the offset equals the
  // move offset; the PSI count read here becomes the record's count.
  if (change.oldLength == 0 && change.offset == change.moveOffset)
    return InsertedString(PsiModificationTracker.getInstance(project).modificationCount, psiFile, change.offset, change.newFragment)
  else
    return null
}

internal fun appendInsertedString(currentString: InsertedString, change: DocumentEvent): InsertedString? {
  if (change.offset != change.moveOffset)
    return null

  // Example: record at offset 100 holding "<di". Typing "v" at 103 gives 3, which equals the
  // length, so it appends and yields "<div". A backspace at 102 with oldLength 1 gives bound 3 and
  // yields "<d". An edit at 99 gives -1 and returns null.
  val offsetInInsertedString = change.offset - currentString.offset
  if (offsetInInsertedString < 0 || offsetInInsertedString > currentString.newFragment.length)
    return null
  val removedBound = offsetInInsertedString + change.oldLength
  if (removedBound > currentString.newFragment.length)
    return null
  return InsertedString(currentString.beforePsiModCount,
                        currentString.file,
                        currentString.offset,
                        currentString.newFragment.replaceRange(offsetInInsertedString, removedBound, change.newFragment))
}

internal fun isToleratedChange(insertedString: InsertedString): Boolean {
  val psiFile = insertedString.file
  // Only files of an XML-kind language or JSX files can hold tolerated changes.
  if (!(psiFile.language.isKindOf(XMLLanguage.INSTANCE) || DialectDetector.isJSX(psiFile))) {
    return false
  }
  // An empty fragment, for example typed text deleted again, is tolerated without checking tokens.
  if (insertedString.newFragment.length == 0)
    return true
  // Only a tag start ("<" followed by name characters) typed at an acceptable token is tolerated.
  val currentToken = psiFile.findElementAt(insertedString.offset)
  // matches() needs the whole fragment to fit, so "<div>" or "<a b" fail. A null token, as at an
  // offset past the end, counts as acceptable.
  return if (tagStart.matcher(insertedString.newFragment).matches() &&
             (currentToken == null || currentToken.isAcceptable())) {
    true
  }
  else
    false
}

private fun PsiElement.isAcceptable(): Boolean {
  val type = this.node.elementType
  // Whitespace made only of spaces and tabs is accepted. Whitespace holding a line break falls
  // through to the check below and is rejected.
  if (this is PsiWhiteSpace && text.all { it == ' ' || it == '\t' })
    return true
  return this is PsiComment ||
         type == XML_START_TAG_START ||
         type == XML_TAG_NAME ||
         type == XML_NAME ||
         type == XML_DATA_CHARACTERS ||
         type == XML_END_TAG_START
}

/**
 * Hyphens and word characters are allowed, so "<my-tag" and a bare "<" both match.
 */
private val tagStart = Pattern.compile("<[-\\w]*")
