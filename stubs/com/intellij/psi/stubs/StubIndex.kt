// Stand-in for the IDE platform's stub indexes: only what this project calls. There is no indexer:
// a language front end puts each element under its key when it creates it; the index of a project
// lives in the project's user data.
package com.intellij.psi.stubs

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubIndexKey<K, Psi : PsiElement> private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmStatic
    fun <K, Psi : PsiElement> createIndexKey(name: String): StubIndexKey<K, Psi> = StubIndexKey(name)
  }
}

object StubIndex {
  private val INDEX = Key.create<ConcurrentHashMap<Pair<StubIndexKey<*, *>, Any?>, MutableList<PsiElement>>>("stand-in stub index")

  private fun index(project: Project) = synchronized(project) {
    project.getUserData(INDEX) ?: ConcurrentHashMap<Pair<StubIndexKey<*, *>, Any?>, MutableList<PsiElement>>().also { project.putUserData(INDEX, it) }
  }

  @JvmStatic
  fun <K> put(indexKey: StubIndexKey<K, *>, key: K, element: PsiElement) {
    index(element.project).computeIfAbsent(indexKey to key) { CopyOnWriteArrayList() } += element
  }

  /** Takes the element out from under the key, as when a front end re-indexes an element whose key changed. */
  @JvmStatic
  fun <K> remove(indexKey: StubIndexKey<K, *>, key: K, element: PsiElement) {
    index(element.project)[indexKey to key]?.remove(element)
  }

  /** A new, modifiable collection of the elements of that class under the key. */
  @JvmStatic
  fun <K, Psi : PsiElement> getElements(indexKey: StubIndexKey<K, Psi>, key: K, project: Project, scope: GlobalSearchScope?,
                                        requiredClass: Class<Psi>): MutableCollection<Psi> =
    index(project)[indexKey to key].orEmpty().filterIsInstance(requiredClass).toMutableList()
}
