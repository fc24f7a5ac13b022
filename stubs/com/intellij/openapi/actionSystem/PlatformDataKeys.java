// Stand-in for the IDE platform's PlatformDataKeys: only what this project calls.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.fileEditor.FileEditor;

public class PlatformDataKeys extends CommonDataKeys {
  public static final DataKey<FileEditor> LAST_ACTIVE_FILE_EDITOR = DataKey.create("lastActiveFileEditor");
}
