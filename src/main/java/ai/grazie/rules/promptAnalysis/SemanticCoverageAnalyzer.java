/*
 * Finds coverage gaps and missing error handling in a prompt definition by sending a fixed
 * instruction prompt followed by the prompt text through the inherited analyze flow. parseItem
 * turns each returned JSON object into a CoverageIssue with offsets -1, which analyze replaces
 * with the located quote's range or drops when the quote cannot be found. getMessage builds the UI
 * text from the issue type, impact and suggestion.
 */
package ai.grazie.rules.promptAnalysis;

import ai.grazie.model.llm.profile.LLMProfileID;

import com.google.gson.JsonObject;

/**
 * Detects semantic coverage gaps and missing error handling in AI prompt definitions.
 */
public class SemanticCoverageAnalyzer extends LlmAnalyzer<SemanticCoverageAnalyzer.CoverageIssue> {

  /**
   * The constant names match the "type" strings the prompt asks for, so parseItem can read them
   * with valueOf.
   */
  public enum IssueType {COVERAGE_GAP, MISSING_ERROR_HANDLING}

  /**
   * impact and suggestion are kept as the raw strings returned by the model.
   */
  public record CoverageIssue(IssueType type, String text, String impact, String suggestion) {}

  /**
   * A non-"openai-" profile, so callChat routes requests through the v8 chat endpoint.
   */
  private static final LLMProfileID GEMINI_MODEL = new LLMProfileID("google-gemini-3-1-flash-lite");

  /**
   * The "n/a" text requested for global gaps is the value resolveOffsets rejects outright.
   */
  private static final String ANALYSIS_PROMPT = """
  You are a semantic coverage analyzer for AI prompt files (system prompts, instructions, agent definitions).
  Analyze the following prompt and identify gaps in its behavioral specification.

  Look for two types of issues:

  1. COVERAGE_GAP — user intents or scenarios that the prompt doesn't address, leaving the model to guess.
     Examples: a coding assistant that never says what to do with non-code questions; a prompt that handles
     success cases but says nothing about what format to use for ambiguous requests.

  2. MISSING_ERROR_HANDLING — specific error conditions or edge cases the prompt never mentions.
     Examples: what to do when required input is missing; how to handle malformed requests;
     behavior when the task is outside the model's capabilities.

  For each issue found, output a JSON array with objects containing:
  - "type": either "COVERAGE_GAP" or "MISSING_ERROR_HANDLING"
  - "text": a verbatim short quote from the prompt that is most relevant to the gap (or "n/a" if it's a global gap with no specific anchor)
  - "impact": "high", "medium", or "low"
  - "suggestion": a concise instruction that could be added to fix the gap

  Report only clear, actionable gaps — do not invent issues for well-specified prompts.
  If no issues are found, output an empty JSON array: []

  IMPORTANT: Output ONLY the JSON array, no other text.

  Prompt to analyze:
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
  protected LlmCoverageIssue parseItem(JsonObject obj) {
    // valueOf is case-sensitive, so a missing, unknown or lowercase value such as
    // "missing_error_handling" falls back to COVERAGE_GAP.
    var typeStr = getStringField(obj, "type");
    IssueType type;
    try {
      type = IssueType.valueOf(typeStr);
    } catch (IllegalArgumentException e) {
      type = IssueType.COVERAGE_GAP;
    }
    // Missing fields become "" through getStringField; impact is not checked against the three
    // levels the prompt lists.
    var issue = new CoverageIssue(type, getStringField(obj, "text"), getStringField(obj, "impact"), getStringField(obj, "suggestion"));
    // Issues quoted as "n/a" or with an empty text never resolve, so analyze filters them out.
    return new LlmCoverageIssue(issue, -1, -1);
  }

  public record LlmCoverageIssue(CoverageIssue issue, int startOffset, int endOffset) implements LlmIssue<CoverageIssue> {

    @Override
    public String getText() {
      return issue.text();
    }

    @Override
    public String getMessage() {
      // Example: type MISSING_ERROR_HANDLING, impact "high" and suggestion "Ask for the file."
      // give "Missing error handling(high severity): Ask for the file."
      return (issue.type == IssueType.COVERAGE_GAP ? "Coverage gap" : "Missing error handling")
        + "(" + issue.impact + " severity): " + issue.suggestion;
    }

    @Override
    public CoverageIssue getIssue() {
      return issue;
    }

    @Override
    public int getStartOffset() {
      return startOffset;
    }

    @Override
    public int getEndOffset() {
      return endOffset;
    }

    @Override
    public LlmCoverageIssue withOffsets(int startOffset, int endOffset) {
      return new LlmCoverageIssue(issue, startOffset, endOffset);
    }
  }
}
