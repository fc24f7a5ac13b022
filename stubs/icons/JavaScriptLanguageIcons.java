// Stand-in for the JavaScript plug-in's icons: only what this project calls. Blank placeholders.
package icons;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public final class JavaScriptLanguageIcons {
  public static final class FileTypes {
    public static final Icon Stylelint = EmptyIcon.ICON_16;
  }
}
