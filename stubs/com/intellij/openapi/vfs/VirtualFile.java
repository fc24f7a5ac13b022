// Stand-in for the IDE platform's VirtualFile: only what this project calls.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFile extends UserDataHolderBase {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];

  public abstract @NotNull String getName();

  public abstract @NotNull String getPath();

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract VirtualFile getParent();

  public abstract VirtualFile @NotNull [] getChildren();

  public abstract byte @NotNull [] contentsToByteArray() throws IOException;

  public abstract long getLength();

  public abstract @NotNull VirtualFileSystem getFileSystem();

  public @NotNull String getUrl() { return getFileSystem().getProtocol() + "://" + getPath(); }

  public boolean exists() { return isValid(); }

  /**
   * Always true here; the platform's files report whether they can really be written.
   */
  public boolean isWritable() { return true; }

  /**
   * Fixed at UTF-8 here; the platform takes it from the file's detected or configured encoding.
   */
  public @NotNull Charset getCharset() { return StandardCharsets.UTF_8; }

  public @NotNull InputStream getInputStream() throws IOException { return new java.io.ByteArrayInputStream(contentsToByteArray()); }

  public @Nullable String getCanonicalPath() { return getPath(); }

  public @NotNull Path toNioPath() { return Path.of(getPath()); }

  public @Nullable com.intellij.openapi.fileTypes.FileType getFileType() {
    return com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFile(this);
  }

  public @Nullable String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public @NotNull String getNameWithoutExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }

  public @Nullable VirtualFile findChild(@NotNull String name) {
    for (VirtualFile child : getChildren()) {
      if (child.getName().equals(name)) return child;
    }
    return null;
  }

  public @Nullable VirtualFile findFileByRelativePath(@NotNull String relativePath) {
    VirtualFile file = this;
    for (String part : relativePath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      file = part.equals("..") ? file.getParent() : file.findChild(part);
      if (file == null) return null;
    }
    return file;
  }

  /**
   * Empty here; the platform's refresh syncs the file, and its children when recursive, with the
   * disk.
   */
  public void refresh(boolean asynchronous, boolean recursive) { }

  /** A new empty file in this directory; an existing one is an error. */
  public @NotNull VirtualFile createChildData(@Nullable Object requestor, @NotNull String name) throws IOException {
    return LocalFileSystem.getInstance().findFileByNioFile(java.nio.file.Files.createFile(toNioPath().resolve(name)));
  }

  public @NotNull VirtualFile createChildDirectory(@Nullable Object requestor, @NotNull String name) throws IOException {
    return LocalFileSystem.getInstance().findFileByNioFile(java.nio.file.Files.createDirectory(toNioPath().resolve(name)));
  }

  @Override
  public String toString() { return "file://" + getPath(); }
}
