// Stand-in for the Puppet language front end's stub-based PSI: only what this project calls.
package com.intellij.lang.puppet.psi.stubs;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface PuppetStubBasedPsiElement extends PsiElement {
  @NotNull IElementType getElementType();
}
