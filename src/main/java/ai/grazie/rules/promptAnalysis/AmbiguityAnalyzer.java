/*
 * Supplies a model profile and an instruction prompt that asks for vague wording in AI prompt
 * files, and turns each JSON object of the model's reply into an LlmAmbiguity. The reply format
 * requested by the prompt lines up with the fields of the Ambiguity record. parseItem cannot know
 * where a quote sits in the analyzed text, so it leaves both offsets at -1. withOffsets returns a
 * copy that carries positions set later.
 */
package ai.grazie.rules.promptAnalysis;

import ai.grazie.model.llm.profile.LLMProfileID;

import com.google.gson.JsonObject;

public class AmbiguityAnalyzer extends LlmAnalyzer<AmbiguityAnalyzer.Ambiguity> {

	/**
	 * The five categories the prompt asks the model to use. OTHER is also the fallback for any
	 * type string the model invents.
	 */
	public enum AmbiguityType {
		QUANTIFIER,
		REFERENCE,
		TERM,
		SCOPE,
		OTHER
	}

	private static final LLMProfileID GEMINI_MODEL = new LLMProfileID("google-gemini-3-1-flash-lite");

	/**
	 * Ends with a label and a line break, so text placed right after it reads as the subject. The
	 * prompt asks for a bare JSON array, because the reply is parsed as JSON.
	 */
	private static final String ANALYSIS_PROMPT =
		"""
		You are a semantic ambiguity analyzer for AI prompt files (system prompts, instructions, agent definitions).
		Analyze the following prompt and identify vague or underspecified wording that a model could interpret
		in multiple ways, producing inconsistent or unexpected results.

		Classify each ambiguity as one of:

		1. QUANTIFIER — vague quantities, thresholds, frequencies, or durations.
		   Examples: "a few", "several", "many", "soon", "quickly", "long response" with no number or unit.

		2. REFERENCE — unclear pronoun or object references.
		   Examples: "it", "this", "they", "the previous output" with more than one plausible antecedent.

		3. TERM — poorly defined or overloaded terminology.
		   Examples: undefined domain terms; words used inconsistently with multiple possible meanings.

		4. SCOPE — unclear boundaries or applicability of a rule.
		   Examples: instructions that don't say which cases they apply to; conditions like "when relevant",
		   "if appropriate", "as needed" with no criteria.

		5. OTHER — any other ambiguity that could cause inconsistent model behavior.

		For each ambiguity found, output a JSON array with objects containing:
		- "type": one of "QUANTIFIER", "REFERENCE", "TERM", "SCOPE", "OTHER"
		- "text": a verbatim short quote from the prompt containing the ambiguous wording
		- "severity": "warning" or "info"
		- "problem": what makes this ambiguous — describe the different possible interpretations
		- "suggestion": a concrete rewrite that removes the ambiguity (e.g. replace "a few" with "2-3") or several possible rewrites
		   if it's really unclear what was meant in the original text

		Report only clear, actionable ambiguities — do not invent issues for well-specified prompts.
		If no ambiguities are found, output an empty JSON array: []

		IMPORTANT: Output ONLY the JSON array, no other text.

		Prompt to analyze:
		""";

	@Override
	public LLMProfileID getModel() { return GEMINI_MODEL; }

	@Override
	public String getAnalysisPrompt() { return ANALYSIS_PROMPT; }

	@Override
	protected LlmAmbiguity parseItem(JsonObject obj) {
		AmbiguityType type;
		// valueOf needs an exact, case-sensitive constant name, so a reply such as "Scope" or
		// "VAGUE" throws IllegalArgumentException and becomes OTHER instead of dropping the item.
		try {
			type = AmbiguityType.valueOf(getStringField(obj, "type"));
		} catch (IllegalArgumentException e) {
			type = AmbiguityType.OTHER;
		}
		var ambiguity = new Ambiguity(
			type,
			getStringField(obj, "text"),
			getStringField(obj, "severity"),
			getStringField(obj, "problem"),
			getStringField(obj, "suggestion")
		);
		// Both offsets are -1 because the quote has not yet been located in the source text.
		return new LlmAmbiguity(ambiguity, -1, -1);
	}

	public record Ambiguity(
		AmbiguityType type,
		String text,
		String severity,
		String problem,
		String suggestion
	) {}

	public record LlmAmbiguity(Ambiguity issue, int startOffset, int endOffset) implements LlmIssue<Ambiguity> {
		@Override
		public String getText() { return issue.text(); }

		/**
		 * Joins the explanation and the rewrite with one space, so "unclear count" and "use 2-3"
		 * become "unclear count use 2-3".
		 */
		@Override
		public String getMessage() { return issue.problem + " " + issue.suggestion; }

		@Override
		public Ambiguity getIssue() { return issue; }

		@Override
		public int getStartOffset() { return startOffset; }

		@Override
		public int getEndOffset() { return endOffset; }

		/**
		 * The Ambiguity itself is kept as is; only the position pair changes.
		 */
		@Override
		public LlmAmbiguity withOffsets(int startOffset, int endOffset) {
			return new LlmAmbiguity(issue, startOffset, endOffset);
		}
	}
}
