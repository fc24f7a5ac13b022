// Stand-in for the database framework's auth widget types, as its data source package names them:
// the same types as AuthWidgetBuilder's nested ones.
package com.intellij.database.dataSource

import com.intellij.database.dataSource.ui.AuthWidgetBuilder

typealias Serialiser<T> = AuthWidgetBuilder.Serialiser<T>

typealias UrlHandler<T> = AuthWidgetBuilder.UrlHandler<T>

typealias CompletionProvider = AuthWidgetBuilder.CompletionProvider
