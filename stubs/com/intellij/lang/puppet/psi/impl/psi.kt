// Stand-in for the Puppet language front end's PSI: only what this project calls. There is no
// parser: a tree is built by creating its elements, each under its parent (a file, a class or
// define, ...), and each variable declaration goes into the symbol index under its name as it is
// created, and under its new name when it is renamed; each class, define or node goes into the
// definitions index under its name.
package com.intellij.lang.puppet.psi.impl

import com.intellij.lang.puppet.PuppetTokenTypes
import com.intellij.lang.puppet.psi.references.PuppetVarReference
import com.intellij.lang.puppet.psi.stubs.PuppetStubBasedPsiElement
import com.intellij.lang.puppet.psi.stubs.indices.PuppetDefinitionsIndex
import com.intellij.lang.puppet.psi.stubs.indices.PuppetSymbolStubsIndex
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.tree.IElementType

abstract class PuppetPsiElementBase(val parent: PuppetPsiElementBase?) : PsiElement {
  val children: MutableList<PuppetPsiElementBase> = mutableListOf()

  init {
    parent?.children?.add(this)
  }

  abstract val text: String

  override fun getContainingFile(): PsiFile = generateSequence(this) { it.parent }.last() as PuppetFile

  override fun getProject(): Project = (containingFile as PuppetFile).project

  /** The innermost class, define or node around this element; null at top scope. */
  val definition: PuppetDefinition? get() = generateSequence(parent) { it.parent }.filterIsInstance<PuppetDefinition>().firstOrNull()
}

class PuppetFile(private val project: Project, private val name: String) : PuppetPsiElementBase(null), PsiFile {
  override val text: String get() = name

  override fun getName(): String = name

  override fun getProject(): Project = project
}

/** A named scope: `class name`, `define name` or `node name`; the name is the full one (`a::b`). */
abstract class PuppetDefinition(parent: PuppetPsiElementBase, val name: String) : PuppetPsiElementBase(parent) {
  init {
    StubIndex.put(PuppetDefinitionsIndex.KEY, name, this)
  }

  override val text: String get() = name
}

class PuppetClassDefinition(parent: PuppetPsiElementBase, name: String) : PuppetDefinition(parent, name)

class PuppetResourceDefinition(parent: PuppetPsiElementBase, name: String) : PuppetDefinition(parent, name)

/** `$name` or `$path::name`; a declaration is the target of an assignment or a parameter. */
class PuppetVariable(parent: PuppetPsiElementBase, private var myName: String, val namespacePath: String?, val isDeclaration: Boolean)
  : PuppetPsiElementBase(parent), PuppetStubBasedPsiElement {
  val isFact: Boolean get() = false
  val isMetaparameter: Boolean get() = false

  init {
    if (isDeclaration) StubIndex.put(PuppetSymbolStubsIndex.KEY, myName, this)
  }

  override val text: String get() = "$" + (namespacePath?.let { "$it::" } ?: "") + myName

  override fun getElementType(): IElementType = PuppetTokenTypes.VAR_WRAPPER

  fun getName(): String? = myName

  fun setName(name: String, range: TextRange): PsiElement = also {
    if (isDeclaration) {
      StubIndex.remove(PuppetSymbolStubsIndex.KEY, myName, this)
      StubIndex.put(PuppetSymbolStubsIndex.KEY, name, this)
    }
    myName = name
  }

  fun getReference(): PuppetVarReference = PuppetVarReference(this, TextRange(text.length - myName.length, text.length), namespacePath)
}
