/*
 * Holds a snapshot of a project's Puppet environments that cannot be changed. The list is copied
 * on construction, and Holder reads and replaces the settings as a whole instead of changing them
 * in place. Environments compare by both name and modulepath.
 */
package com.intellij.lang.puppet.settings;

import java.util.List;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Puppet environments of a project (name and modulepath each), the current one, and whether it follows the VCS branch. */
public final class PuppetEnvironmentSettings {
  /**
   * By default there is a single production environment with modulepath "modules"; it is current
   * and follows the branch.
   */
  public static final PuppetEnvironmentSettings DEFAULT =
    new PuppetEnvironmentSettings(List.of(new Environment("production", "modules")), "production", true);

  private final List<Environment> myEnvironments;
  private final @Nullable String myCurrentName;
  private final boolean mySyncWithVcsBranch;

  public PuppetEnvironmentSettings(@NotNull List<Environment> environments, @Nullable String currentName, boolean syncWithVcsBranch) {
    // List.copyOf throws on a null element, and it keeps later changes to the caller's list out of
    // these settings.
    myEnvironments = List.copyOf(environments);
    myCurrentName = currentName;
    mySyncWithVcsBranch = syncWithVcsBranch;
  }

  public @NotNull List<Environment> getEnvironmentsList() {
    return myEnvironments;
  }

  /** The environment of the current name; without one, the first environment. */
  public @Nullable Environment getCurrentEnvironment() {
    // The name match is case-sensitive, and with duplicate names the first one wins. With current
    // name "staging" and only "production" listed, production is returned; a null name also falls
    // back to the first, and an empty list gives null.
    for (Environment environment : myEnvironments) {
      if (environment.getName().equals(myCurrentName)) return environment;
    }
    return myEnvironments.isEmpty() ? null : myEnvironments.get(0);
  }

  public boolean isSyncWithVcsBranch() {
    return mySyncWithVcsBranch;
  }

  /** What shows and edits the settings. */
  public interface Holder {
    @NotNull PuppetEnvironmentSettings getEnvironmentSettings();

    void setEnvironmentSettings(@NotNull PuppetEnvironmentSettings environmentSettings);
  }

  public static final class Environment {
    private final String myName;
    private final String myModulepath;

    public Environment(@NotNull String name, @NotNull String modulepath) {
      myName = name;
      myModulepath = modulepath;
    }

    public @NotNull String getName() {
      return myName;
    }

    public @NotNull String getModulepath() {
      return myModulepath;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Environment e && myName.equals(e.myName) && myModulepath.equals(e.myModulepath);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myName, myModulepath);
    }
  }
}
