// Stand-in for the IDE platform's Language: only what this project calls. Languages register
// themselves by id. The host knows the notebook language of .ipynb files and the SQL dialects of
// the database plug-in.
package com.intellij.lang;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Language {
  private static final Map<String, Language> ourLanguages = new ConcurrentHashMap<>();
  public static final Language ANY = new HostLanguage(null, "");
  private static final Language NOTEBOOK = new HostLanguage(null, "Jupyter");
  private static final Language POSTGRES = new HostLanguage(new HostLanguage(null, "GenericSQL"), "PostgreSQL");

  private final String myID;
  private final @Nullable Language myBaseLanguage;

  protected Language(@NotNull String id) { this(null, id); }

  protected Language(@Nullable Language baseLanguage, @NotNull String id) {
    myBaseLanguage = baseLanguage;
    myID = id;
    ourLanguages.put(id, this);
  }

  public @NotNull String getID() { return myID; }

  public @Nullable Language getBaseLanguage() { return myBaseLanguage; }

  public static @Nullable Language findLanguageByID(@Nullable String id) { return id == null ? null : ourLanguages.get(id); }

  public static @NotNull Collection<Language> getRegisteredLanguages() { return ourLanguages.values(); }

  /** The language of a file with this extension, as the host's file types give it. */
  public static @Nullable Language forFileExtension(@Nullable String extension) { return "ipynb".equals(extension) ? NOTEBOOK : null; }

  private static final class HostLanguage extends Language {
    HostLanguage(@Nullable Language baseLanguage, @NotNull String id) { super(baseLanguage, id); }
  }
}
