/*
 * Runs once after the application has initialized and removes extensions from a series of
 * application extension points, then turns off startup tips. Most removals go through
 * unregisterExtensions, whose filter returns true to keep an extension and false to drop it. Two
 * points instead drop one class through unregisterExtension, and two are emptied through
 * unregisterEverything. Filters match either on the name handed to the filter or on the adapter's
 * orderId, checked against the local ID sets.
 */
package com.intellij.platform.frontend.split.base.core

import com.intellij.codeInsight.codeVision.CodeVisionProviderFactory
import com.intellij.codeInsight.daemon.impl.GutterIntentionMenuContributor
import com.intellij.codeInsight.daemon.impl.IntentionMenuContributor
import com.intellij.find.impl.TextSearchContributor
import com.intellij.ide.ApplicationInitializedListener
import com.intellij.ide.GeneralSettings
import com.intellij.ide.actions.searcheverywhere.ClassSearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.FileSearchEverywhereContributorFactory
import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.ide.actions.searcheverywhere.SymbolSearchEverywhereContributor
import com.intellij.internal.statistic.collectors.fus.fileTypes.FileTypeUsagesCollector
import com.intellij.internal.statistic.service.fus.collectors.UsageCollectorBean
import com.intellij.internal.statistic.service.fus.collectors.UsageCollectors
import com.intellij.navigation.ChooseByNameContributor
import com.intellij.openapi.fileEditor.impl.EditorTabColorProvider
import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowEP
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.status.widget.StatusBarActionManager
import com.intellij.projectImport.ProjectOpenProcessor
import com.intellij.psi.stubs.StubIndexExtension
import com.intellij.usages.impl.UsageGroupingRuleProviderImpl
import com.intellij.usages.rules.UsageGroupingRuleProvider
import com.intellij.util.application
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.IndexableSetContributor

/**
 * The class keeps no state; execute does all its work against application.extensionArea.
 */
private class ThinClientAppExtensionsConfigurator : ApplicationInitializedListener {
  override suspend fun execute() {
    // Keeps only the processor with this ID and removes every other project open processor.
    unregisterExtensions(application.extensionArea.getExtensionPoint(ProjectOpenProcessor.EXTENSION_POINT_NAME)) { id, _ ->
      id == "com.jetbrains.thinclient.project.ThinClientProjectOpenProcessor"
    }

    // Removes just the UsageGroupingRuleProviderImpl extension; other grouping rule providers
    // stay.
    application.extensionArea.getExtensionPoint(UsageGroupingRuleProvider.EP_NAME)
      .unregisterExtension(UsageGroupingRuleProviderImpl::class.java)

    // The filter is false only for the class, symbol, file and text factories, so those four
    // Search Everywhere contributors are removed and all the others are kept.
    unregisterExtensions(application.extensionArea.getExtensionPoint(SearchEverywhereContributor.EP_NAME)) { name, _ ->
      name != ClassSearchEverywhereContributor.Factory::class.java.name &&
      name != SymbolSearchEverywhereContributor.Factory::class.java.name &&
      name != FileSearchEverywhereContributorFactory::class.java.name &&
      name != TextSearchContributor.Companion.Factory::class.java.name
    }

    // A filter that is always false clears every contributor on the file extension point.
    unregisterExtensions<ChooseByNameContributor>(application.extensionArea.getExtensionPoint(ChooseByNameContributor.FILE_EP_NAME)) { _, _ -> false }

    // Keeps only this title provider; all other editor tab title providers are removed.
    unregisterExtensions(application.extensionArea.getExtensionPoint(EditorTabTitleProvider.EP_NAME)) { name, _ ->
      name == "com.intellij.platform.vcs.frontend.split.diff.FrontendDiffEditorTabTitleProvider"
    }

    // Same pattern for tab colors: only this provider stays registered.
    unregisterExtensions(application.extensionArea.getExtensionPoint(EditorTabColorProvider.EP_NAME)) { name, _ ->
      name == "com.jetbrains.thinclient.editors.ThinClientEditorTabColorProvider"
    }

    application.extensionArea.getExtensionPoint(IntentionMenuContributor.EP_NAME)
      .unregisterExtension(GutterIntentionMenuContributor::class.java)

    // Of the file-based indexes, only FileTypeIndexImpl stays registered.
    unregisterExtensions<FileBasedIndexExtension<*, *>>(application.extensionArea.getExtensionPoint(FileBasedIndexExtension.EXTENSION_POINT_NAME)) { name, _ ->
      name == "com.intellij.psi.search.FileTypeIndexImpl"
    }

    // Both the indexable set contributors and the stub indexes are emptied entirely.
    unregisterEverything<IndexableSetContributor>(IndexableSetContributor.EP_NAME)
    unregisterEverything<StubIndexExtension<*, *>>(StubIndexExtension.EP_NAME)


    // The filter instantiates each project collector bean to read its implementationClass, and
    // keeps only the bean that points at FileTypeUsagesCollector. A null instance gives a null
    // class, so its filter result is false and it is removed.
    unregisterExtensions(application.extensionArea.getExtensionPoint(UsageCollectors.PROJECT_EP_NAME))
    { _, extensionComponentAdapter ->
        (extensionComponentAdapter.createInstance(application) as UsageCollectorBean?)?.implementationClass == FileTypeUsagesCollector::class.qualifiedName
    }

    // Only this welcome tab factory is kept.
    unregisterExtensions(application.extensionArea.getExtensionPoint(WelcomeTabFactory.WELCOME_TAB_FACTORY_EP)) { name, _ ->
      name == "com.jetbrains.thinclient.welcomeScreen.ThinClientWelcomeTabFactory"
    }

    // Tool window extensions whose orderId is in this set are removed; any other ID, including a
    // null one, keeps its tool window.
    val toolWindowIdsToRemove = setOf(
        "Version Control",
        "Favorites",
        "Bookmarks",
        "Hierarchy",
        "Dependencies",
        "Problems View",
    )

    unregisterExtensions(application.extensionArea.getExtensionPoint(ToolWindowEP.EP_NAME)) { _, extension ->
      !toolWindowIdsToRemove.contains(extension.orderId)
    }

    // Application-level settings pages whose orderId is listed here are dropped; all other pages
    // stay.
    val applicationSettingIdsToRemove = setOf(
        "ide.date.format",
        "preferences.pathVariables",
        "editing.templates",
        "preferences.toDoOptions",
        "trusted.hosts",
        "diff.base",
    )

    unregisterExtensions(application.extensionArea.getExtensionPoint(Configurable.APPLICATION_CONFIGURABLE)) { _, configurable ->
      !applicationSettingIdsToRemove.contains(configurable.orderId)
    }

    // Set on every run, so it overrides any stored choice for startup tips.
    GeneralSettings.getInstance().showTipsOnStartup = false

    // For example, a factory with orderId "Encoding" makes the filter below return false, so it is
    // unregistered; unlisted widgets stay.
    val statusBarWidgetIdsToRemove = setOf(
        "VfsRefresh",
        "LanguageServiceStatusBarWidget",
        "LineSeparator",
        "Encoding",
        "PowerSaveMode",
        "largeFileEncodingWidget",
        "CodeStyleStatusBarWidget",
        "ReadOnlyAttribute",
        "inspectionProfileWidget",
        "SmartModeIndicator",
        "IndexesAndVfsFlushIndicator",
    )
    unregisterExtensions(application.extensionArea.getExtensionPoint(StatusBarWidgetFactory.EP_NAME)) { _, extension ->
      !statusBarWidgetIdsToRemove.contains(extension.orderId)
    }

    // Initializes the `StatusBarActionManager` service early
    StatusBarActionManager.getInstance()

    // Only this code vision provider factory is kept; all others are removed.
    unregisterExtensions(application.extensionArea.getExtensionPoint(CodeVisionProviderFactory.EP_NAME)) { className, _ ->
      className == "com.jetbrains.rdclient.codeVision.FrontendCodeVisionProviderFactory"
    }
  }
}
