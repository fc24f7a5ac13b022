// Stand-in for the IDE platform's PsiElement: only what this project calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiElement {
  @NotNull Project getProject();

  default @Nullable PsiFile getContainingFile() { return null; }

  default @NotNull Language getLanguage() { return Language.ANY; }

  default @NotNull PsiManager getManager() { return PsiManager.getInstance(getProject()); }
}
