package com.intellij.lang.puppet.ide.libraries;

import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.nio.file.Files;
import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Switches a project's Puppet environment along with its Git branch; it works where Git is installed and the project is a Git repository. */
@Service(Service.Level.PROJECT)
public final class PuppetEnvironmentGitSynchronizerService {
  private final Project myProject;

  public PuppetEnvironmentGitSynchronizerService(@NotNull Project project) {
    myProject = project;
  }

  /** Whether Git is there to sync with. */
  public static boolean isInitialized() {
    return PathEnvironmentVariableUtil.findInPath("git") != null;
  }

  public static @Nullable PuppetEnvironmentGitSynchronizerService getInstance(@NotNull Project project) {
    return project.getService(PuppetEnvironmentGitSynchronizerService.class);
  }

  public boolean isAbleToSyncWithGit() {
    String basePath = myProject.getBasePath();
    return basePath != null && Files.exists(Path.of(basePath, ".git"));
  }
}
