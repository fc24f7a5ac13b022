// Stand-in for the database framework's AuthWidgetBuilder: only what this project calls. The host
// draws no form here: each field method adds nothing unless an implementation records it.
package com.intellij.database.dataSource.ui;

import com.intellij.credentialStore.OneTimeString;
import com.intellij.database.access.DatabaseCredentials;
import com.intellij.database.dataSource.DatabaseAuthProvider;
import com.intellij.database.dataSource.DatabaseConnectionConfig;
import com.intellij.database.dataSource.DatabaseConnectionPoint;
import com.intellij.database.dataSource.url.template.MutableParametersHolder;
import com.intellij.database.dataSource.url.template.ParametersHolder;
import com.intellij.openapi.project.Project;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface AuthWidgetBuilder {
  /**
   * Gives null in this stub, where the framework's builder returns a widget holding the fields
   * added before it.
   */
  default DatabaseAuthProvider.AuthWidget build(Project project, DatabaseCredentials credentials, DatabaseConnectionConfig config) {
    return null;
  }

  default AuthWidgetBuilder addUserField() { return this; }

  default AuthWidgetBuilder addUserField(Supplier<String> label) { return this; }

  default AuthWidgetBuilder addPasswordField() { return this; }

  default AuthWidgetBuilder addPasswordField(Supplier<String> label) { return this; }

  default AuthWidgetBuilder addPasswordField(Supplier<String> label, Serialiser<OneTimeString> serialiser, boolean withStorage,
                                             UrlHandler<OneTimeString> urlHandler) { return this; }

  default AuthWidgetBuilder addTextField(Supplier<String> label, Serialiser<String> serialiser, UrlHandler<String> urlHandler) { return this; }

  default AuthWidgetBuilder addTextField(Supplier<String> label, CompletionProvider completion, Serialiser<String> serialiser,
                                         UrlHandler<String> urlHandler) { return this; }

  default AuthWidgetBuilder addFileField(Supplier<String> label, Supplier<String> description, Serialiser<String> serialiser,
                                         UrlHandler<String> urlHandler) { return this; }

  default AuthWidgetBuilder addCheckBox(Supplier<String> label, Serialiser<Boolean> serialiser, UrlHandler<Boolean> urlHandler) { return this; }

  default AuthWidgetBuilder addHandler(String value, Serialiser<String> serialiser, UrlHandler<String> urlHandler) { return this; }

  /** Where a field's value is kept in the data source. */
  interface Serialiser<T> { }

  /** Where a field's value is kept in the JDBC URL. */
  interface UrlHandler<T> {
    T fromUrl(ParametersHolder holder);

    void toUrl(T value, MutableParametersHolder holder);
  }

  interface CompletionProvider {
    List<String> getItems(DatabaseConnectionPoint point, Consumer<String> error);
  }

  static Serialiser<String> additionalPropertySerializer(String name) { return new Serialiser<>() { }; }

  /** The URL parameter {@code name}: read as it stands, written by removing it. */
  @SuppressWarnings("unchecked")
  static <T> UrlHandler<T> removeParameterHandler(String name) {
    return new UrlHandler<>() {
      @Override
      public T fromUrl(ParametersHolder holder) { return (T)holder.getParameter(name); }

      @Override
      public void toUrl(T value, MutableParametersHolder holder) { holder.setParameter(name, null); }
    };
  }
}
