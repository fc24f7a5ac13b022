// Stand-in for the IDE platform's facets: only what this project calls. A module's facets are the
// ones added to it.
package com.intellij.facet

import com.intellij.openapi.module.Module
import java.util.concurrent.CopyOnWriteArrayList

abstract class Facet<C>(val module: Module, val configuration: C)

class FacetManager {
  private val facets = CopyOnWriteArrayList<Facet<*>>()

  fun addFacet(facet: Facet<*>) {
    facets += facet
  }

  fun <F : Facet<*>> getFacetByType(type: Class<F>): F? = facets.firstNotNullOfOrNull { type.takeIf { t -> t.isInstance(it) }?.cast(it) }

  companion object {
    @JvmStatic
    fun getInstance(module: Module): FacetManager = module.facetManager
  }
}
