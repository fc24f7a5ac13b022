package com.jetbrains.django.testRunner;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.python.testing.PythonUnitTestUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a dot-separated test id against one root: leading parts map to directories or .py
 * files, and the parts left over are read as class name, then function name. The lookup is
 * stateful, so a fresh instance is made per call through getLocations.
 */
final class DjangoDotToElementConverter {

  /**
   * findDeepestFile leaves this at the first part it could not resolve, and nextPathPart reads on
   * from there, so findDeepestFile must run first.
   */
  private int index;
  @NotNull
  private final List<String> pathParts;
  @NotNull
  private final VirtualFile root;
  @NotNull
  private final Project project;

  /**
   * Converts dot-separated path to elements
   *
   * @param path    path parts
   * @param root    where to search
   * @param project project
   * @return elements
   */
  @NotNull
  static List<Location> getLocations(@NotNull final List<String> path, @NotNull final VirtualFile root,
                                     @NotNull final Project project) {
    return new DjangoDotToElementConverter(path, root, project).collectLocations();
  }

  private DjangoDotToElementConverter(@NotNull final List<String> path, @NotNull final VirtualFile root,
                                      @NotNull final Project project) {
    pathParts = new ArrayList<>(path);
    this.root = root;
    this.project = project;
  }

  /**
   * First, tries to find deepest directory and use it as prefix to find {@link PythonUnitTestUtil}
   *
   * @return location
   */
  @NotNull
  private List<Location> collectLocations() {

    // Find deepest existing entity
    final VirtualFile deepest = findDeepestFile();
    if (deepest == null) {
      return Collections.emptyList();
    }
    VirtualFile finalEntry = deepest;   // It may become __init__.py, so we need finalEntry

    // A package directory is replaced by its __init__.py so the class and function are looked up
    // in a file; without one, the directory itself is passed on.
    if (deepest.isDirectory()) { // Add __init__.py if possible
      final VirtualFile initPy = deepest.findChild("__init__.py");
      if (initPy != null) {
        finalEntry = initPy;
      }
    }

    // Entry may have class name
    final String className = nextPathPart();
    final String funcName = nextPathPart();

    final String path = finalEntry.getCanonicalPath();
    if (path == null) {
      return Collections.emptyList();
    }

    return PythonUnitTestUtil.findLocations(project, path, className, funcName);
  }


  /**
   * Finds deepest file/dir in {@link #pathParts}
   *
   * @return deepest file or null
   */
  @Nullable
  private VirtualFile findDeepestFile() {
    VirtualFile result = null;
    // Example: for "app.tests.MyTest.test_x" with app/ and app/tests.py present, parts 0 and 1
    // resolve and the loop stops at index 2, giving tests.py with class MyTest and function
    // test_x. If the first part does not resolve, the result is null.
    for (index = 0; index < pathParts.size(); index++) {
      // Join parts including current
      final String relativePath = StringUtil.join(pathParts.subList(0, index + 1), "//");
      // It may be a directory or a file without extension
      VirtualFile currentItem = root.findFileByRelativePath(relativePath);
      if (currentItem != null) {
        result = currentItem;
        continue;
      }
      // Now try to locate file with .py extension
      currentItem = root.findFileByRelativePath(relativePath + ".py");
      if (currentItem != null) {
        result = currentItem;
      } else {
        return result;
      }

    }
    return result;
  }

  /**
   * Gets next path part.
   *
   * @return next part of path (null if no more parts) and moves pointer
   */
  @Nullable
  private String nextPathPart() {
    if (index < pathParts.size()) {
      return pathParts.get(index++);
    } else {
      return null;
    }
  }

}
