// Stand-in for the IDE platform's PsiManager: only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class PsiManager {
  public static @NotNull PsiManager getInstance(@NotNull Project project) { return project.getService(PsiManager.class); }

  public boolean areElementsEquivalent(@Nullable PsiElement element1, @Nullable PsiElement element2) { return Objects.equals(element1, element2); }
}
