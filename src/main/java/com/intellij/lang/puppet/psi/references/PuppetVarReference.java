/*
 * Resolves and completes Puppet variable references, optionally narrowed by a namespace path.
 * Completion and resolution both walk scope roots through processRootsByPuppetScopingRules,
 * passing each root to a Processor. Completion collects module paths, the variable declarations
 * under each root and metaparameters for resource definitions. Resolution takes every symbol-index
 * match for the name and keeps those belonging to each visited scope. For an unqualified or "::"
 * path, both also draw on the Puppet types stubs file or the external facts index.
 */
package com.intellij.lang.puppet.psi.references;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.puppet.PuppetTokenTypes;
import com.intellij.lang.puppet.ide.completion.PuppetLookupElements;
import com.intellij.lang.puppet.ide.libraries.PuppetLibraryUtil;
import com.intellij.lang.puppet.ide.navigation.plugins.facts.PuppetFactsIndex;
import com.intellij.lang.puppet.psi.impl.PuppetResourceDefinition;
import com.intellij.lang.puppet.psi.impl.PuppetVariable;
import com.intellij.lang.puppet.psi.resolve.PuppetResolveResult;
import com.intellij.lang.puppet.psi.resolve.PuppetResolveUtil;
import com.intellij.lang.puppet.psi.resolve.PuppetScopeUtil;
import com.intellij.lang.puppet.psi.stubs.PuppetStubBasedPsiElement;
import com.intellij.lang.puppet.psi.stubs.indices.PuppetSymbolStubsIndex;
import com.intellij.lang.puppet.psi.stubs.indices.PuppetTextSearchIndex;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PuppetVarReference extends PuppetPolyVariantReferenceBase<PuppetVariable>
{
	/**
	 * Null when no namespace was given or it was empty, so later checks only need
	 * StringUtil.isEmpty or a null test.
	 */
	@Nullable
	private String myQualifiedPath;

	public PuppetVarReference(@NotNull PuppetVariable element, TextRange textRange, @Nullable String namespacePath)
	{
		super(element, textRange, PuppetTextSearchIndex.Types.VARIABLE);
		// An empty path is stored as null, the same as having no path.
		if(namespacePath == null || namespacePath.isEmpty())
		{
			myQualifiedPath = null;
		}
		else
		{
			myQualifiedPath = namespacePath;
		}
	}

	@Override
	@NotNull
	protected String getKeyForTextualSearch()
	{
		// The textual-search key joins the namespace path and the variable name, so qualified and
		// unqualified uses are searched separately.
		return PuppetResolveUtil.concatQualifiedPathAndName(myQualifiedPath, getCanonicalText());
	}

	public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException
	{
		// Only the text inside this reference's range is renamed, leaving the namespace prefix
		// intact.
		return getElement().setName(newElementName, getRangeInElement());
	}

	@Nullable
	@Override
	public PsiElement resolve()
	{
		ResolveResult[] rr = multiResolve(false);
		// With several results whose first is a textual PuppetResolveResult, the reference is
		// treated as ambiguous and null is returned; a single result, textual or not, is returned
		// as is.
		return rr.length == 0 ? null : rr.length > 1 && rr[0] instanceof PuppetResolveResult && ((PuppetResolveResult) rr[0]).isTextual
				() ? null : rr[0].getElement();
	}

	@NotNull
	@Override
	public Object[] getVariants()
	{
		final Collection<LookupElement> result = new ArrayList<LookupElement>();
		// getOriginalFile maps the completion copy back to the real file, used as the scope root
		// when the walk passes null.
		final PsiFile containingFile = getElement().getContainingFile().getOriginalFile();
		result.addAll(PuppetResolveUtil.suggestModulePaths(getElement(), myQualifiedPath, TokenSet.EMPTY));

		Processor<PsiElement> rootProcessor = new Processor<PsiElement>()
		{
			@Override
			public boolean process(final PsiElement element)
			{
				// A null root stands for the top scope, so the whole containing file is scanned.
				PsiElement scopeRoot = element != null ? element : containingFile;

				PuppetResolveUtil.processStubBasedChildren(scopeRoot, TokenSet.create(PuppetTokenTypes.VAR_WRAPPER),
						new Processor<PuppetStubBasedPsiElement>()
						{
							@Override
							public boolean process(PuppetStubBasedPsiElement stubElement)
							{
								// Only declarations are offered, and never the variable being
								// completed, so the text being typed is not suggested back to
								// itself.
								if(isDeclaration(stubElement) && stubElement != PuppetVarReference.this.getElement())
								{
									String name = ((PuppetVariable) stubElement).getName();
									// A declaration without a name is skipped.
									if(name == null)
										return true;
									result.add(PuppetLookupElements.forVariable((PuppetVariable) stubElement));
								}
								return true;
							}
						});
				// Inside a resource definition, the project's metaparameters are valid variables
				// too.
				if(element instanceof PuppetResourceDefinition)
				{
					for(PuppetVariable puppetVariable : PuppetResolveUtil.getMetaparameters(element.getProject()))
					{
						result.add(PuppetLookupElements.forVariable(puppetVariable));
					}
				}
				// Returning true keeps the scope walk going outward to further roots.
				return true;
			}
		};
		PuppetResolveUtil.processRootsByPuppetScopingRules(getElement(), myQualifiedPath, rootProcessor);

		// Built-in types and external facts live at top scope, so they are offered only when no
		// namespace or just "::" is given.
		if(StringUtil.isEmpty(myQualifiedPath) || "::".equals(myQualifiedPath))
		{
			// process puppet types
			rootProcessor.process(PuppetLibraryUtil.getPuppetTypesStubsFile(getElement().getProject()));

			// process external facts
			result.addAll(ContainerUtil.map(PuppetFactsIndex.getAllEntries(getElement().getProject()), new Function<Pair<String, PsiElement>, LookupElement>()
			{
				@Override
				public LookupElement fun(Pair<String, PsiElement> stringPsiElementPair)
				{
					return PuppetLookupElements.forExternalFact(stringPsiElementPair.first, stringPsiElementPair.second);
				}
			}));
		}

		return ArrayUtil.toObjectArray(result);
	}

	@NotNull
	@Override
	protected List<? extends PsiElement> getMultiResolveElements()
	{
		final Project project = getElement().getProject();
		// Every stub element with this name in the whole project is a candidate; scoping below
		// decides which are kept.
		final Collection<PuppetStubBasedPsiElement> elements = StubIndex.getElements(PuppetSymbolStubsIndex.KEY, getCanonicalText(),
				project, GlobalSearchScope.allScope(project),
				PuppetStubBasedPsiElement.class);

		final List<PsiElement> result = new ArrayList<PsiElement>();
		// Shared across all calls of the processor, so a scope reached through several roots
		// contributes its elements only once.
		final Set<PuppetScopeUtil.PuppetScope> filteredScopes = new HashSet<PuppetScopeUtil.PuppetScope>();
		Processor<PsiElement> variableFilter = new Processor<PsiElement>()
		{
			@Override
			public boolean process(PsiElement element)
			{
				final PuppetScopeUtil.PuppetScope scope = PuppetScopeUtil.PuppetScope.getElementScope(element, true);

				// Each scope is handled once; a root whose scope was already handled is skipped, and
				// the walk goes on to the outer scopes.
				if(filteredScopes.contains(scope))
				{
					return true;
				}

				filteredScopes.add(scope);

				final List<PuppetStubBasedPsiElement> elementsInScope = PuppetScopeUtil.getElementsWithScope(elements, scope);

				// For the top scope, candidates are filtered and ordered by files relative to this
				// file, and facts with this name are added as well.
				if(element == null)
				{
					result.addAll(PuppetResolveUtil.filterAndSortByFiles(elementsInScope, getElement().getContainingFile()));
					result.addAll(ContainerUtil.filter(elementsInScope, new Condition<PuppetStubBasedPsiElement>()
					{
						@Override
						public boolean value(PuppetStubBasedPsiElement stubElement)
						{
							return stubElement instanceof PuppetVariable && ((PuppetVariable) stubElement).isFact();
						}
					}));
				}
				else
				{
					result.addAll(elementsInScope);
				}
				if(element instanceof PuppetResourceDefinition)
				{
					// Metaparameters are taken from the full candidate list, not just the current
					// scope, since they are not declared in the definition.
					result.addAll(ContainerUtil.filter(elements, new Condition<PuppetStubBasedPsiElement>()
					{
						@Override
						public boolean value(PuppetStubBasedPsiElement stubElement)
						{
							return stubElement instanceof PuppetVariable && ((PuppetVariable) stubElement).isMetaparameter();
						}
					}));
				}
				return true;
			}
		};

		// Removing this element first keeps the index walk from resolving the reference to itself;
		// it is re-added below only when it is a declaration.
		elements.remove(getElement());

		PuppetResolveUtil.processRootsByPuppetScopingRules(getElement(), myQualifiedPath, variableFilter);

		if(isDeclaration(getElement()))
			result.add(getElement());

		if(StringUtil.isEmpty(myQualifiedPath) || "::".equals(myQualifiedPath))
			result.addAll(PuppetFactsIndex.findElementsByKey(getCanonicalText(), project, Integer.MAX_VALUE));

		return result;
	}

	@Override
	public boolean isReferenceTo(PsiElement element)
	{
		// Runs the full resolution again on each call, then compares by PSI equivalence rather
		// than identity.
		Collection<? extends PsiElement> variables = getMultiResolveElements();
		for(PsiElement e : variables)
		{
			if(getElement().getManager().areElementsEquivalent(e, element))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isDeclaration(@NotNull PsiElement element)
	{
		// Any element that is not a PuppetVariable counts as a non-declaration.
		return element instanceof PuppetVariable && ((PuppetVariable) element).isDeclaration();
	}
}
