// Stand-in for the IDE platform's SmartPsiElementPointer: only what this project calls. Gives its
// element while that is valid, null after.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface SmartPsiElementPointer<E extends PsiElement> {
  @Nullable E getElement();
}
