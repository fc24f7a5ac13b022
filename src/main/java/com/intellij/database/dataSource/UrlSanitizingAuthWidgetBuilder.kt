/*
 * Stands in for a UI builder so that an auth provider's configureWidget can be replayed only to
 * collect the URL handlers of its fields; no widget is built. Calling sanitize afterwards clears
 * every parameter in the shared UrlEditorModel whose handler reads a non-null value, so
 * configureWidget must run before sanitize.
 */
package com.intellij.database.dataSource

import com.intellij.credentialStore.OneTimeString
import com.intellij.database.access.DatabaseCredentials
import com.intellij.database.dataSource.ui.AuthWidgetBuilder
import com.intellij.database.dataSource.url.template.UrlEditorModel
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.Nls
import java.util.function.Supplier

internal class UrlSanitizingAuthWidgetBuilder(private val model: UrlEditorModel) : AuthWidgetBuilder {

  private val urlHandlers: MutableList<UrlHandler<Any?>> = mutableListOf()

  /**
   * Writing null through the handler is what removes the value; handlers that read nothing are
   * left alone.
   */
  fun sanitize() {
    for (urlHandler in urlHandlers) {
      if (urlHandler.fromUrl(model) != null) {
        urlHandler.toUrl(null, model)
      }
    }
  }

  override fun build(project: Project?,
                     credentials: DatabaseCredentials,
                     config: DatabaseConnectionConfig): DatabaseAuthProvider.AuthWidget? {
    return null
  }

  /**
   * Plain user and password fields map to removal handlers for the user and password URL
   * parameters.
   */
  override fun addUserField(): AuthWidgetBuilder = addUrlHandler<String>(AuthWidgetBuilder.removeParameterHandler("user"))

  override fun addUserField(label: Supplier<@Nls String>): AuthWidgetBuilder = addUserField()

  override fun addPasswordField(): AuthWidgetBuilder = addUrlHandler<OneTimeString>(AuthWidgetBuilder.removeParameterHandler("password"))

  override fun addPasswordField(label: Supplier<@Nls String>): AuthWidgetBuilder = addPasswordField()

  /**
   * Overloads with an explicit handler record only that handler; a null handler adds nothing, so
   * such fields leave the URL untouched.
   */
  override fun addPasswordField(
    label: Supplier<@Nls String>,
    serialiser: Serialiser<OneTimeString>,
    withStorage: Boolean,
    urlHandler: UrlHandler<OneTimeString>?): AuthWidgetBuilder = addUrlHandler(urlHandler)

  override fun addTextField(
    label: Supplier<@Nls String>,
    serialiser: Serialiser<String>,
    urlHandler: UrlHandler<String>?): AuthWidgetBuilder = addUrlHandler(urlHandler)

  override fun addTextField(
    label: Supplier<@Nls String>,
    completion: CompletionProvider,
    serialiser: Serialiser<String>,
    urlHandler: UrlHandler<String>?): AuthWidgetBuilder = addUrlHandler(urlHandler)

  override fun addFileField(
    label: Supplier<@Nls String>,
    description: Supplier<@Nls String>,
    serialiser: Serialiser<String>,
    urlHandler: UrlHandler<String>?): AuthWidgetBuilder = addUrlHandler(urlHandler)

  override fun addCheckBox(
    label: Supplier<@Nls String>,
    serialiser: Serialiser<Boolean>,
    urlHandler: UrlHandler<Boolean>?): AuthWidgetBuilder = addUrlHandler(urlHandler)

  override fun addHandler(
    value: @Nls String?,
    serialiser: Serialiser<String>?,
    urlHandler: UrlHandler<String>?): AuthWidgetBuilder = addUrlHandler(urlHandler)

  private fun <T> addUrlHandler(urlHandler: UrlHandler<T>?): AuthWidgetBuilder {
    if (urlHandler != null) {
      // The cast erases the value type so that handlers of every field kind share one list;
      // sanitize only ever passes null as the value.
      @Suppress("UNCHECKED_CAST") urlHandlers += urlHandler as UrlHandler<Any?>
    }
    return this
  }
}
