// Stand-in for the IDE platform's ConcurrentFactoryMap: only what this project calls. A missing
// key's value is computed on get and kept in the map that mapCreator makes.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentMap

object ConcurrentFactoryMap {
  @JvmStatic
  fun <K, V> create(computeValue: (K) -> V?, mapCreator: () -> ConcurrentMap<K, V>): ConcurrentMap<K, V> {
    val map = mapCreator()
    return object : ConcurrentMap<K, V> by map {
      override fun get(key: K): V? = map[key] ?: computeValue(key)?.let { map.putIfAbsent(key, it) ?: it }
    }
  }
}
