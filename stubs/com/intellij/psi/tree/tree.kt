// Stand-in for the IDE platform's element types and token sets: only what this project calls.
package com.intellij.psi.tree

open class IElementType(private val debugName: String) {
  override fun toString(): String = debugName
}

class TokenSet private constructor(private val types: Set<IElementType>) {
  fun contains(type: IElementType?): Boolean = type in types

  companion object {
    @JvmField
    val EMPTY: TokenSet = TokenSet(emptySet())

    @JvmStatic
    fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
  }
}
