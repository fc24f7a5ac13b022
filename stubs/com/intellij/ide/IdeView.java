// Stand-in for the IDE platform's IdeView: only what this project calls. The view where new files
// are created and shown.
package com.intellij.ide;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface IdeView {
  void selectElement(@NotNull PsiElement element);
}
