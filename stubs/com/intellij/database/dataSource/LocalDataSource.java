// Stand-in for the database framework's LocalDataSource: only what this project calls. A data
// source's URL, user, driver, DBMS and additional properties, held in memory.
package com.intellij.database.dataSource;

import com.intellij.database.Dbms;
import com.intellij.database.util.Version;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalDataSource implements DatabaseConnectionConfig {
  private String myName;
  private String myUrl;
  private String myUsername;
  private DatabaseDriver myDriver;
  private Dbms myDbms = Dbms.UNKNOWN;
  private final Map<String, String> myAdditionalProperties = new HashMap<>();

  public String getName() { return myName; }

  public void setName(String name) { myName = name; }

  public String getUrl() { return myUrl; }

  public void setUrl(String url) { myUrl = url; }

  public String getUsername() { return myUsername; }

  public void setUsername(String username) { myUsername = username; }

  @Override
  public DatabaseDriver getDatabaseDriver() { return myDriver; }

  public void setDatabaseDriver(DatabaseDriver driver) { myDriver = driver; }

  @Override
  public @NotNull Dbms getDbms() { return myDbms; }

  public void setDbms(@NotNull Dbms dbms) { myDbms = dbms; }

  @Override
  public @NotNull LocalDataSource getDataSource() { return this; }

  @Override
  public @Nullable String getDriverClass() { return myDriver == null ? null : myDriver.getDriverClass(); }

  @Override
  public @Nullable String getAdditionalProperty(@NotNull String name) { return myAdditionalProperties.get(name); }

  @Override
  public void setAdditionalProperty(@NotNull String name, @Nullable String value) {
    if (value == null) myAdditionalProperties.remove(name);
    else myAdditionalProperties.put(name, value);
  }

  /** The version of the driver's first artifact. */
  public @NotNull Version getExactDriverVersion() {
    return myDriver == null || myDriver.getArtifacts().isEmpty() ? new Version() : myDriver.getArtifacts().get(0).getArtifactVersion();
  }

  public static @Nullable String getUsername(@NotNull DatabaseConnectionPoint point) { return point.getDataSource().getUsername(); }

  public static void setUsername(@NotNull DatabaseConnectionConfig config, @Nullable String username) {
    config.getDataSource().setUsername(username);
  }
}
