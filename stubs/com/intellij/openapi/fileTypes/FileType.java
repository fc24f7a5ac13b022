// Stand-in for the IDE platform's FileType: only what this project calls. File types are
// registered as <fileType name="..." implementationClass="..." extensions="a;b"/>.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileType {
  @NotNull String getName();

  @NotNull String getDescription();

  default @NotNull String getDisplayName() { return getName(); }

  @NotNull String getDefaultExtension();

  @Nullable Icon getIcon();
}
