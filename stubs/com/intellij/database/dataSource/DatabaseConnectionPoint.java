// Stand-in for the database framework's DatabaseConnectionPoint: only what this project calls.
package com.intellij.database.dataSource;

import com.intellij.database.Dbms;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DatabaseConnectionPoint {
  @NotNull LocalDataSource getDataSource();

  DatabaseDriver getDatabaseDriver();

  @NotNull Dbms getDbms();

  @Nullable String getDriverClass();

  @Nullable String getAdditionalProperty(@NotNull String name);
}
