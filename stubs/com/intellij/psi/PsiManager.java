// Stand-in for the IDE platform's PsiManager: only what this project calls.
package com.intellij.psi;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(Service.Level.PROJECT)
public final class PsiManager {
  private final Project myProject;

  public PsiManager(@NotNull Project project) { myProject = project; }

  public static @NotNull PsiManager getInstance(@NotNull Project project) { return project.getService(PsiManager.class); }

  /** The file's PSI: its text, as no language is parsed here; null for a directory or a deleted file. */
  public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
    return file.isValid() && !file.isDirectory() ? new PsiPlainTextFileImpl(myProject, file) : null;
  }

  public boolean areElementsEquivalent(@Nullable PsiElement element1, @Nullable PsiElement element2) { return Objects.equals(element1, element2); }
}
