// Stand-in for the IDE platform's PsiElement: only what this project calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiElement {
  @NotNull Project getProject();

  /**
   * Elements here have no containing file unless they override this; in the platform, each PSI
   * class provides its own.
   */
  default PsiFile getContainingFile() { return null; }

  default @Nullable PsiElement getParent() { return null; }

  default int getTextOffset() { return 0; }

  default TextRange getTextRange() { return new TextRange(getTextOffset(), getTextOffset()); }

  default @NotNull Language getLanguage() { return Language.ANY; }

  default @NotNull PsiManager getManager() { return PsiManager.getInstance(getProject()); }
}
