// Stand-in for the IDE platform's ResolveResult: only what this project calls.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface ResolveResult {
  @Nullable PsiElement getElement();
}
