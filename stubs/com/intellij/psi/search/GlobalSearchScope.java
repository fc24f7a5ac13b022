// Stand-in for the IDE platform's GlobalSearchScope: only what this project calls. Every search
// here covers the whole project.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class GlobalSearchScope {
  private static final GlobalSearchScope ALL = new GlobalSearchScope();

  public static @NotNull GlobalSearchScope allScope(@NotNull Project project) { return ALL; }
}
