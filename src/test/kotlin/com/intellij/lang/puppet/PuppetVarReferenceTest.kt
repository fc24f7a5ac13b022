/*
 * Checks how Puppet variable references resolve, which completion variants they offer and how they
 * behave when renamed, using PSI trees built directly in code. Each element is built from its
 * parent, then a name, then a namespace qualifier (`"a"` for `$a::x`, `"::"` for `$::top`, or
 * null), then a flag that is true for an assignment and false for a use, as the comments above
 * each tree show. Each test starts the light host itself, and `tearDown` stops it after every
 * test.
 */
package com.intellij.lang.puppet

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.idea.TestHost
import com.intellij.lang.puppet.psi.impl.PuppetClassDefinition
import com.intellij.lang.puppet.psi.impl.PuppetFile
import com.intellij.lang.puppet.psi.impl.PuppetVariable
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PuppetVarReferenceTest {
  @AfterEach
  fun tearDown() = TestHost.stop()

  @Test
  fun `variables resolve by the scoping rules and completion offers those in scope`() {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    // $top = 1  class a { $x = 1  notice($x) }  class b { $y = 2 }  notice($a::x)
    val file = PuppetFile(TestHost.project!!, "site.pp")
    // The top-scope declaration is not kept in a variable; it matters only because it must appear
    // among the completion variants checked at the end.
    PuppetVariable(file, "top", null, true)
    val a = PuppetClassDefinition(file, "a")
    val x = PuppetVariable(a, "x", null, true)
    val xInA = PuppetVariable(a, "x", null, false)
    val y = PuppetVariable(PuppetClassDefinition(file, "b"), "y", null, true)
    // A qualified use outside the class (`$a::x`) must reach the declaration inside class `a`
    // through the qualifier alone.
    val aXOutside = PuppetVariable(file, "x", "a", false)

    assertSame(x, xInA.getReference().resolve())
    assertSame(x, aXOutside.getReference().resolve())
    assertTrue(aXOutside.getReference().isReferenceTo(x))
    assertFalse(aXOutside.getReference().isReferenceTo(y))
    // Inside class `a` completion offers the class's own `x`, then the top-scope `top`, in that
    // order; `y` from class `b` is out of scope and absent.
    assertEquals(listOf("x", "top"), xInA.getReference().variants.map { (it as LookupElement).lookupString })
    // A qualified reference offers only the variables of the named class, so `top` is not listed
    // here.
    assertEquals(listOf("x"), aXOutside.getReference().variants.map { (it as LookupElement).lookupString })
  }

  @Test
  fun `a use resolves to the declaration, not to another use, also after a rename`() {
    TestHost.start("light", Files.createTempDirectory("sources").toString())
    // init.pp: notice($::top)  class b { notice($top)  notice($a::x)  notice($c::x) }
    // site.pp: $top = 1  class a { $x = 1  notice($x) }  notice($a::x)
    val init = PuppetFile(TestHost.project!!, "init.pp")
    // This `$::top` use is never asserted on; it only adds another element to `init.pp`.
    PuppetVariable(init, "top", "::", false)
    val b = PuppetClassDefinition(init, "b")
    // An unqualified `$top` inside class `b` in `init.pp` resolves to the declaration in
    // `site.pp`, so top scope spans files.
    val topInB = PuppetVariable(b, "top", null, false)
    val aXInB = PuppetVariable(b, "x", "a", false)
    // No class `c` is declared anywhere, so this reference must resolve to null and must not be
    // touched by the rename.
    val cXInB = PuppetVariable(b, "x", "c", false)
    val site = PuppetFile(TestHost.project!!, "site.pp")
    val top = PuppetVariable(site, "top", null, true)
    val a = PuppetClassDefinition(site, "a")
    val x = PuppetVariable(a, "x", null, true)
    val uses = listOf(PuppetVariable(a, "x", null, false), PuppetVariable(site, "x", "a", false), aXInB)
    assertSame(top, topInB.getReference().resolve())
    assertNull(cXInB.getReference().resolve())

    (listOf(x, top, cXInB) + uses).map { it.getReference() }.filter { it.isReferenceTo(x) }.forEach { it.handleElementRename("z") }
    // The rename replaces only the name and keeps each use's qualifier, so `$a::x` becomes
    // `$a::z`.
    assertEquals(listOf("\$z", "\$a::z", "\$a::z"), uses.map { it.text })
    assertEquals("\$c::x", cXInB.text)
    // After the rename, each use must still resolve to the very same declaration object.
    for (use in uses) assertSame(x, use.getReference().resolve())
  }
}
