// Stand-in for the Puppet language front end's token types: only what this project calls.
package com.intellij.lang.puppet;

import com.intellij.psi.tree.IElementType;

public interface PuppetTokenTypes {
  IElementType VAR_WRAPPER = new IElementType("VAR_WRAPPER");
}
