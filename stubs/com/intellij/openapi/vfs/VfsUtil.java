// Stand-in for the IDE platform's VfsUtil: only what this project calls (VfsUtilCore's).
package com.intellij.openapi.vfs;

public final class VfsUtil extends VfsUtilCore { }
