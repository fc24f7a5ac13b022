/*
 * Finds contradictory statement pairs in text in two stages. The first model call lists candidate
 * pairs as JSON. Candidates whose quotes look like headings, code or table rows are dropped. Each
 * side of a remaining pair is then located in the original text, and pairs that cannot be placed,
 * or whose two sides start at the same spot, are discarded. When verification is on, each survivor
 * gets its own YES/NO model call. Only confirmed pairs are kept, and the credits of every call are
 * summed into the result.
 */
package ai.grazie.rules.promptAnalysis;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;
import ai.grazie.model.llm.profile.LLMProfileID;
import ai.grazie.utils.mpp.number.FixedPrecisionFloat;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContradictionAnalyzer extends LlmAnalyzer<ContradictionAnalyzer.Contradiction> {

	private static final LLMProfileID GEMINI_MODEL = new LLMProfileID("google-gemini-3-1-flash-lite");
	/**
	 * Used only by verify(). analyze() reaches the first-stage model through getModel().
	 */
	private static final LLMProfileID VERIFICATION_MODEL = new LLMProfileID("google-gemini-3-1-flash-lite");

	/**
	 * When false, analyze makes a single model call. When true, it makes one extra blocking call
	 * per candidate.
	 */
	private final boolean verifyCandidates;

	/**
	 * Verification is on by default.
	 */
	public ContradictionAnalyzer() {
		this(true);
	}

	public ContradictionAnalyzer(boolean verifyCandidates) {
		this.verifyCandidates = verifyCandidates;
	}

	/**
	 * verify fills {context}, {text} and {contradicts} with String.replace. A backslash at a line
	 * end is a text-block continuation, so the two lines join without a newline.
	 */
	private static final String VERIFICATION_PROMPT =
		"""
		You are a contradiction verifier. Determine if the two statements below genuinely contradict each other.

		Full document context:
		{context}

		Statement 1: {text}
		Statement 2: {contradicts}

		A genuine contradiction means both statements CANNOT simultaneously be true or followed as instructions.

		DO classify as a contradiction if any of the following holds:
		- Following both instructions for the same input produces conflicting behavior or output.
		- One instruction adds something to the response (e.g. "include a note", "flag uncertainty") \
		that another instruction excludes (e.g. "return only", "do not include").
		- Two conditional rules could both apply to the same input but prescribe incompatible actions.

		Do NOT classify as a contradiction if:
		- One statement is more specific than the other but still compatible (e.g. a subset or specialization).
		- They describe the same behavior or outcome from different angles or levels of detail.
		- One is an MVP/temporary exception clearly scoped as such.
		- One is a paraphrase, summary, or consequence of the other with no logical conflict.

		Answer with exactly one word: YES or NO.
		""";

	/**
	 * The earlier-first order and the bullet stripping it asks for are also enforced in code, by
	 * parseItem and resolveOffsets, so results do not depend on the model obeying.
	 */
	private static final String ANALYSIS_PROMPT =
		"""
		You are a contradiction analyzer that detects explicit conflicts in product specs, acceptance criteria,
		implementation notes, and agent-generated action plans.

		Analyze the following text and identify statements that cannot all be true or cannot all be followed.
		Treat headings such as "File:", "# File:", and "Path:" as file boundaries and detect contradictions across
		those files or sections as well as within a single file.

		Pay special attention to:
		- Requirements that disagree across files or file sections.
		- Requirements in one spec that contradict requirements in another spec.
		- Plan steps that violate acceptance criteria.
		- Generated agent action plans that contradict the spec they are supposed to implement.
		- Numeric, boolean, permission, inclusion/exclusion, ordering, and deadline conflicts.
		- Conditional rules whose trigger conditions may overlap or be ambiguous — where the same input could \
		satisfy both conditions but the prescribed behaviors conflict.
		- Instructions that add content to the response (e.g. "include a note", "flag uncertainty") \
		that conflict with instructions that restrict output (e.g. "return only", "do not include").

		Do NOT report:
		- Two compatible details where one is more specific than the other.
		- Alternative options that are clearly presented as choices.
		- Two statements that describe the same behavior or outcome from different angles or levels of detail.
		- A statement and its paraphrase, summary, or consequence when no logical conflict exists.
		- Headings and table column names, commands without context.

		For each contradiction found, output a JSON array with objects containing:
		- "text": the full line containing the contradiction (do not split a single line into multiple entries)
		- "contradicts": the full line containing the other side of the contradiction
		- "suggestion": a concise change that would resolve the contradiction, or "" if no clear fix is available

		For every contradiction, put the earlier statement in input order into "text" and the later statement into
		"contradicts".
		Strip leading Markdown bullet markers or numbering such as "-", "*", or "1." from \
		"text" and "contradicts".
		Report at most one contradiction per line of input.

		If no contradictions are found, output an empty JSON array: []

		IMPORTANT: Output ONLY the JSON array, no other text.

		Text to analyze:
		""";

	@Override
	public LLMProfileID getModel() {
		return GEMINI_MODEL;
	}

	@Override
	public String getAnalysisPrompt() {
		return ANALYSIS_PROMPT;
	}

	@Override
	public WithSpending<List<LlmIssue<Contradiction>>> analyze(String text, SuspendableAPIGatewayClient client) {
		try {
			// The prompt ends with a newline, so plain concatenation puts the text on its own
			// line.
			var response = callChatBlocking(getModel(), getAnalysisPrompt() + text, client);
			// The cast holds because parseItem builds LlmContradiction items. The offset filters
			// remove pairs that resolveOffsets left at -1 because either side could not be placed
			// reliably. They also remove pairs whose two quotes resolve to the same start, such as
			// one line quoted twice.
			var candidates = parseResponse(response.data()).stream()
				.filter(issue -> !isHeading(issue.getText()) && !isHeading(issue.getIssue().contradicts()))
				.filter(issue -> !isCodeOrCommand(issue.getText()) && !isCodeOrCommand(issue.getIssue().contradicts()))
				.map(issue -> (LlmContradiction) issue)
				.map(issue -> resolveOffsets(issue, text))
				.filter(i -> i.getStartOffset() >= 0 && i.getIssue().contradictsStartOffset() >= 0)
				.filter(i -> i.getStartOffset() != i.getIssue().contradictsStartOffset())
				.<LlmIssue<Contradiction>>map(issue -> issue)
				.toList();

			// Spending here covers only the first call.
			if (!verifyCandidates) {
				return new WithSpending<>(candidates, response.spentCredits());
			}

			// Runs sequentially in list order, so index i of verifications belongs to index i of
			// candidates.
			var verifications = candidates.stream()
				.map(issue -> verify(issue, text, client))
				.toList();

			var verified = new ArrayList<LlmIssue<Contradiction>>();
			for (int i = 0; i < candidates.size(); i++) {
				if (verifications.get(i).data()) verified.add(candidates.get(i));
			}

			// The reduction starts from the first call's credits and adds each verification, so
			// with no candidates the total equals the first call alone.
			var totalSpend = verifications.stream()
				.map(WithSpending::spentCredits)
				.reduce(response.spentCredits(), FixedPrecisionFloat::plus);
			return new WithSpending<>(verified, totalSpend);
		} catch (Exception e) {
			System.err.println("Error analyzing text: " + e.getMessage());
			return new WithSpending<>(List.of(), FixedPrecisionFloat.Companion.getZERO());
		}
	}

	private static WithSpending<Boolean> verify(LlmIssue<Contradiction> issue, String context, SuspendableAPIGatewayClient client) {
		// The whole original text is the context, so every verification prompt grows with the
		// input size.
		var prompt = VERIFICATION_PROMPT
			.replace("{context}", context)
			.replace("{text}", issue.getIssue().text())
			.replace("{contradicts}", issue.getIssue().contradicts());
		var response = callChatBlocking(VERIFICATION_MODEL, prompt, client);
		// A reply starting with YES in any letter case confirms, so "yes, but" counts; "NO, not yes"
		// and an empty reply do not.
		boolean confirmed = response.data().strip().toUpperCase(Locale.ROOT).startsWith("YES");
		return new WithSpending<>(confirmed, response.spentCredits());
	}

	@Override
	protected LlmContradiction parseItem(JsonObject obj) {
		// Stripping the bullets lets the quotes match the body text later. For example, "- Use
		// tabs" is located as "Use tabs".
		var text = stripLeadingMarkdownMarker(getStringField(obj, "text"));
		var contradicts = stripLeadingMarkdownMarker(getStringField(obj, "contradicts"));
		// The suggestion is left untouched and may be "".
		var suggestion = getStringField(obj, "suggestion");
		return new LlmContradiction(
			new Contradiction(text, contradicts, suggestion),
			-1,
			-1
		);
	}

	/**
	 * If either side cannot be placed reliably, the input comes back unchanged with offsets of -1,
	 * and analyze filters it out. Otherwise the earlier statement becomes text. For example, if
	 * text resolves to 120–140 and contradicts to 30–50, the sides swap, and the outer offsets
	 * become 30 and 50.
	 */
	public static LlmContradiction resolveOffsets(LlmContradiction issue, String original) {
		var contradiction = issue.getIssue();
		var textRange = LlmTextOffsetResolver.resolveOffsets(original, contradiction.text());
		var contradictsRange = LlmTextOffsetResolver.resolveOffsets(original, contradiction.contradicts());
		if (!LlmTextOffsetResolver.isReliableRange(original, contradiction.text(), textRange) || !LlmTextOffsetResolver.isReliableRange(original, contradiction.contradicts(), contradictsRange)) {
			return issue;
		}
		if (contradictsRange.startOffset() < textRange.startOffset()) {
			return new LlmContradiction(
				new Contradiction(
					contradiction.contradicts(),
					contradiction.text(),
					contradiction.suggestion(),
					contradictsRange.startOffset(),
					contradictsRange.endOffset(),
					textRange.startOffset(),
					textRange.endOffset()
				),
				contradictsRange.startOffset(),
				contradictsRange.endOffset()
			);
		}
		return new LlmContradiction(
			new Contradiction(
				contradiction.text(),
				contradiction.contradicts(),
				contradiction.suggestion(),
				textRange.startOffset(),
				textRange.endOffset(),
				contradictsRange.startOffset(),
				contradictsRange.endOffset()
			),
			textRange.startOffset(),
			textRange.endOffset()
		);
	}

	/**
	 * Holds the positions of both sides. The three-argument constructor sets all four to -1,
	 * meaning not yet located.
	 */
	public record Contradiction(String text, String contradicts, String suggestion, int startOffset, int endOffset, int contradictsStartOffset, int contradictsEndOffset) {
		public Contradiction(String text, String contradicts, String suggestion) {
			this(text, contradicts, suggestion, -1, -1, -1, -1);
		}
	}

	public record LlmContradiction(Contradiction issue, int startOffset, int endOffset) implements LlmIssue<Contradiction> {
		@Override
		public String getText() { return issue.text(); }

		/**
		 * Only the suggestion is shown, which can be empty when the model saw no clear fix.
		 */
		@Override
		public String getMessage() { return issue.suggestion(); }

		@Override
		public Contradiction getIssue() { return issue; }

		@Override
		public int getStartOffset() { return startOffset; }

		@Override
		public int getEndOffset() { return endOffset; }

		/**
		 * Updates the text-side offsets both here and inside Contradiction, so the two stay equal.
		 * The contradicts-side offsets are kept.
		 */
		@Override
		public LlmContradiction withOffsets(int startOffset, int endOffset) {
			return new LlmContradiction(
				new Contradiction(issue.text(), issue.contradicts(), issue.suggestion(), startOffset, endOffset, issue.contradictsStartOffset(), issue.contradictsEndOffset()),
				startOffset,
				endOffset
			);
		}
	}

	/**
	 * Any quote whose first non-blank character is '#' counts, which covers "# File:" markers and
	 * also text such as "#tag".
	 */
	private static boolean isHeading(String text) {
		return text.stripLeading().startsWith("#");
	}

	/**
	 * The '|' test checks the whole unstripped string. This catches table rows, and also any
	 * sentence that contains a pipe anywhere.
	 */
	private static boolean isCodeOrCommand(String text) {
		var stripped = text.stripLeading();
		return stripped.startsWith("//")
			|| stripped.startsWith("./")
			|| text.contains("|");
	}

	/**
	 * Removes only the first marker: optional whitespace, then '-' or '*' followed by whitespace,
	 * or digits followed by '.' or ')' and whitespace. So "  12) Use JSON" becomes "Use JSON",
	 * while "-5 items" and "**bold**" stay unchanged.
	 */
	private static String stripLeadingMarkdownMarker(String text) {
		return text.replaceFirst("^\\s*(?:[-*]\\s+|\\d+[.)]\\s+)", "");
	}
}
