// Stand-in for the C++ language plug-in's new-file framework: only what this project calls. A
// new-file action whose files take the source and header extensions of a configured pair
// (here the defaults cpp/h and c/h).
package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.settings.NamingConventionStyle;
import java.util.List;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public abstract class OCNewFileWithSelectedExtensionAction<D extends OCNewFileActionBase.CreateFileDialog> extends OCNewFileActionBase<D> {
  protected OCNewFileWithSelectedExtensionAction(@NotNull FileType fileType, String text, String description, Icon icon) {
    super(fileType, text, description, icon);
  }

  protected @NotNull List<FileExtensionPair> getExtensions(@NotNull Project project) {
    return List.of(new FileExtensionPair("cpp", "h", NamingConventionStyle.NONE), new FileExtensionPair("c", "h", NamingConventionStyle.NONE));
  }
}
