// Stand-in for the Puppet language front end's PuppetResolveResult: only what this project calls.
// A textual result comes from a text search rather than from the scoping rules.
package com.intellij.lang.puppet.psi.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;

public class PuppetResolveResult implements ResolveResult {
  private final PsiElement myElement;
  private final boolean myTextual;

  public PuppetResolveResult(@NotNull PsiElement element, boolean textual) {
    myElement = element;
    myTextual = textual;
  }

  @Override
  public @NotNull PsiElement getElement() { return myElement; }

  public boolean isTextual() { return myTextual; }
}
