// Stand-in for the Puppet language front end's PuppetPolyVariantReferenceBase: only what this
// project calls. A reference from a range of an element to the elements it may mean; there is no
// text index here, so every result comes from the scoping rules (none is textual).
package com.intellij.lang.puppet.psi.references;

import com.intellij.lang.puppet.psi.impl.PuppetPsiElementBase;
import com.intellij.lang.puppet.psi.resolve.PuppetResolveResult;
import com.intellij.lang.puppet.psi.stubs.indices.PuppetTextSearchIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PuppetPolyVariantReferenceBase<T extends PuppetPsiElementBase> {
  private final T myElement;
  private final TextRange myRange;

  protected PuppetPolyVariantReferenceBase(@NotNull T element, TextRange range, PuppetTextSearchIndex.Types type) {
    myElement = element;
    myRange = range;
  }

  public @NotNull T getElement() { return myElement; }

  public @NotNull TextRange getRangeInElement() { return myRange; }

  public @NotNull String getCanonicalText() { return myRange.substring(myElement.getText()); }

  protected abstract @NotNull String getKeyForTextualSearch();

  protected abstract @NotNull List<? extends PsiElement> getMultiResolveElements();

  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return getMultiResolveElements().stream().map(e -> new PuppetResolveResult(e, false)).toArray(ResolveResult[]::new);
  }

  public abstract @Nullable PsiElement resolve();

  public abstract Object @NotNull [] getVariants();

  public abstract boolean isReferenceTo(PsiElement element);
}
