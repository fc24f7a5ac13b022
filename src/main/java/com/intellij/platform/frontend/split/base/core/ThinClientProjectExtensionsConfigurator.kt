/*
 * Removes project-level extensions this thin client does not use, once while each project
 * initializes. All removals act on the project's own extension area: an editor notification
 * provider, project view panes, listed settings pages and a breadcrumbs collector. Which panes
 * survive depends on the light-frontend flag, so that flag must already be set on the project
 * before init.
 */
package com.intellij.platform.frontend.split.base.core

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.InitProjectActivity
import com.intellij.openapi.updateSettings.impl.pluginsAdvertisement.PluginAdvertiserEditorNotificationProvider
import com.intellij.platform.frontend.split.base.light.isRdLightFrontend
import com.intellij.ui.EditorNotificationProvider
import com.intellij.xml.breadcrumbs.PsiFileBreadcrumbsCollector

private class ThinClientProjectExtensionsConfigurator : InitProjectActivity {
  override val isEssential: Boolean get() = false

  override suspend fun run(project: Project) {
    EditorNotificationProvider.EP_NAME.getPoint(project).unregisterExtension(PluginAdvertiserEditorNotificationProvider::class.java)

    // Keep only ProjectViewPane in light mode, drop all panes otherwise
    if (isRdLightFrontend(project))
      // unregisterExtensions keeps an adapter when the predicate returns true; passing false as
      // the last argument scans every adapter instead of stopping at the first match.
      project.getExtensionArea().getExtensionPoint<Any>("com.intellij.projectViewPane")
        .unregisterExtensions({ className, _ -> className == "com.intellij.ide.projectView.impl.ProjectViewPane" }, false)
    else
      project.getExtensionArea().getExtensionPoint<Any>("com.intellij.projectViewPane")
        .unregisterExtensions({ _, _ -> false }, false)

    // Top-level project settings to unregister
    val projectSettingIdsToRemove = setOf(
      "reference.settings.ide.settings.file-colors",
      "project.scopes",
      "editor.preferences.import",
      "File.Encoding",
      "preferences.externalDependencies",
      "preferences.startup.tasks",
      "inlay.hints",
      "build.tools",
      "preferences.sourceCode"
    )
    // Settings pages are matched by adapter order id: a page whose id is in the set gets false and
    // is removed, and all others stay.
    project.getExtensionArea().getExtensionPoint<Any>(Configurable.PROJECT_CONFIGURABLE.name).unregisterExtensions({ _, adapter ->
      val id = adapter.orderId
      // Unregister the settings listed above
      !projectSettingIdsToRemove.contains(id)
    }, false)

    FileBreadcrumbsCollector.EP_NAME.getPoint(project).unregisterExtension(PsiFileBreadcrumbsCollector::class.java)
  }
}
