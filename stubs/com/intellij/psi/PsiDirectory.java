// Stand-in for the IDE platform's PsiDirectory: only what this project calls.
package com.intellij.psi;

public interface PsiDirectory extends PsiFileSystemItem { }
