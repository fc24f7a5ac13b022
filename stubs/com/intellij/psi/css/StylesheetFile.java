// Stand-in for the CSS plug-in's StylesheetFile: only what this project calls. There is no CSS
// parser here, so no file is one.
package com.intellij.psi.css;

import com.intellij.psi.PsiFile;

public interface StylesheetFile extends PsiFile {
}
