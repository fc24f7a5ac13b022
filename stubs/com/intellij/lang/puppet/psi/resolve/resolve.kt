// Stand-in for the Puppet language front end's scoping and resolve helpers: only what this
// project calls. Scoping rules: an unqualified name is looked up in the enclosing classes and
// defines, innermost first, then in top scope (the root null); `::name` in top scope alone;
// `path::name` in the classes named path, in any Puppet file of the project. There are no
// built-in types, metaparameters or external facts here, and no module paths to suggest.
package com.intellij.lang.puppet.psi.resolve

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.puppet.psi.impl.PuppetDefinition
import com.intellij.lang.puppet.psi.impl.PuppetPsiElementBase
import com.intellij.lang.puppet.psi.impl.PuppetVariable
import com.intellij.lang.puppet.psi.stubs.PuppetStubBasedPsiElement
import com.intellij.lang.puppet.psi.stubs.indices.PuppetDefinitionsIndex
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.tree.TokenSet
import com.intellij.util.Processor

object PuppetResolveUtil {
  @JvmStatic
  fun concatQualifiedPathAndName(path: String?, name: String): String = if (path.isNullOrEmpty()) name else "$path::$name"

  @JvmStatic
  fun suggestModulePaths(element: PsiElement, path: String?, types: TokenSet): Collection<LookupElement> = emptyList()

  @JvmStatic
  fun getMetaparameters(project: Project): List<PuppetVariable> = emptyList()

  @JvmStatic
  fun processRootsByPuppetScopingRules(element: PsiElement, qualifiedPath: String?, processor: Processor<PsiElement?>) {
    val roots: Sequence<PsiElement?> = when {
      qualifiedPath == null -> generateSequence((element as PuppetPsiElementBase).definition) { it.definition } + sequenceOf(null)
      qualifiedPath.removePrefix("::").isEmpty() -> sequenceOf(null)
      else -> StubIndex.getElements(PuppetDefinitionsIndex.KEY, qualifiedPath.removePrefix("::"), element.project, null,
                                    PuppetDefinition::class.java).asSequence()
    }
    for (root in roots) if (!processor.process(root)) return
  }

  /** The elements of those types under the root, not inside a nested class or define; false when the processor stopped. */
  @JvmStatic
  fun processStubBasedChildren(root: PsiElement, types: TokenSet, processor: Processor<PuppetStubBasedPsiElement>): Boolean =
    (root as PuppetPsiElementBase).children.all {
      when {
        it is PuppetDefinition -> true
        it is PuppetStubBasedPsiElement && types.contains(it.elementType) && !processor.process(it) -> false
        else -> processStubBasedChildren(it, types, processor)
      }
    }

  /** The elements that are no facts, those of the file first. */
  @JvmStatic
  fun filterAndSortByFiles(elements: Collection<PuppetStubBasedPsiElement>, file: PsiFile?): List<PuppetStubBasedPsiElement> =
    elements.filter { !(it is PuppetVariable && it.isFact) }.sortedBy { it.containingFile != file }
}

object PuppetScopeUtil {
  /** A class's, define's or node's scope, or top scope (no definition). */
  class PuppetScope private constructor(private val definition: PuppetDefinition?) {
    override fun equals(other: Any?): Boolean = other is PuppetScope && other.definition == definition

    override fun hashCode(): Int = definition.hashCode()

    companion object {
      /** The scope an element is in; a definition's own scope when [ownScope]. A null element is top scope. */
      @JvmStatic
      fun getElementScope(element: PsiElement?, ownScope: Boolean): PuppetScope =
        PuppetScope(if (ownScope && element is PuppetDefinition) element else (element as? PuppetPsiElementBase)?.definition)
    }
  }

  @JvmStatic
  fun getElementsWithScope(elements: Collection<PuppetStubBasedPsiElement>, scope: PuppetScope): List<PuppetStubBasedPsiElement> =
    elements.filter { PuppetScope.getElementScope(it, false) == scope }
}
