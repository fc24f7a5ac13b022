package com.intellij.qt.common;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extension point for locating Qt tool executables; implementations are looked up through EP_NAME,
 * so several providers may be registered and each returns null when it finds nothing.
 */
public interface QtPathProvider {
    ExtensionPointName<QtPathProvider> EP_NAME = ExtensionPointName.create("qt.pathProvider");
    /**
     * Tool name used when none is given, passed as the toolName argument of findQtTool.
     */
    String DEFAULT_TOOL_NAME = "designer";

    /**
     * Find path to Qt tool in Qt binary distribution directories
     */
    @Nullable
    Path findQtTool(@NotNull Project project, @NotNull String toolName);

    /**
     * Find path to Qt distribution and to an executable file of <b>given binary Qt tool</b>
     */
    @Nullable
    Path findQtTool(@NotNull Project project, @NotNull VirtualFile file, @NotNull String toolName);
}
