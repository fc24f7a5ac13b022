/*
 * Resolves Django test ids given with the django_testid protocol into source locations. The
 * dot-separated id is split into parts, and a list of candidate roots is built. For each root,
 * DjangoDotToElementConverter maps the parts onto directories and .py files, and treats up to two
 * leftover parts as a class name and a function name. The first non-empty result is returned.
 */
package com.jetbrains.django.testRunner;

import com.intellij.execution.Location;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.jetbrains.django.facet.DjangoFacet;
import com.jetbrains.django.util.DjangoUtil;
import com.jetbrains.python.testing.PythonTestLocator;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Converts Django test id to tree location
 */
public class DjangoTestTestIdUrlProvider implements PythonTestLocator, DumbAware {
  private static final String PROTOCOL_ID = "django_testid";
  public static final DjangoTestTestIdUrlProvider INSTANCE = new DjangoTestTestIdUrlProvider();

  @NotNull
  @Override
  public final String getProtocolId() {
    return PROTOCOL_ID;
  }

  @NotNull
  @Override
  public List<Location> getLocation(@NotNull final String protocol,
                                    @NotNull final String path,
                                    @NotNull final Project project,
                                    @NotNull final GlobalSearchScope scope) {
    // Locators for other protocols may receive this URL, so any other protocol yields an empty
    // list rather than a search.
    if (!PROTOCOL_ID.equals(protocol)) {
      return Collections.emptyList();
    }
    final Module module = DjangoUtil.getDjangoModule(project);
    // Path is dot-separated. We need to guess first part (which is file relative to some module and others,
    // which are functions/classes there. Let's start with all possible roots

    if (module == null) {
      return Collections.emptyList();
    }
    final DjangoFacet facet = DjangoFacet.getInstance(module);
    if (facet == null) {
      return Collections.emptyList();
    }
    final VirtualFile djangoRoot = facet.getConfiguration().getProjectRootFolderFile();
    if (djangoRoot == null) {
      return Collections.emptyList();
    }


    // For example, "app.tests.MyTest.test_x" gives four parts. If app/tests.py exists under a
    // root, the converter resolves it, and MyTest and test_x become the class and function names.
    final List<String> pathParts = StringUtil.split(path, ".");
    if (pathParts.isEmpty()) {
      return Collections.emptyList();
    }

    // Start with django root, then source and content roots
    final ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
    // Order sets priority, because the loop stops at the first root that yields locations. The
    // Django project root comes first, then the source roots (the true argument includes test
    // roots), then the content roots.
    final VirtualFile[] files = ArrayUtil.mergeArrays(new VirtualFile[]{djangoRoot},
            ArrayUtil.mergeArrays(rootManager.getSourceRoots(true), rootManager.getContentRoots()));
    for (final VirtualFile file : files) {
      final List<Location> locations = DjangoDotToElementConverter.getLocations(pathParts, file, project);
      if (!locations.isEmpty()) {
        return locations;
      }

    }
    return Collections.emptyList();
  }
}
