package ai.grazie.rules.promptAnalysis;

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient;
import ai.grazie.model.cloud.exceptions.HTTPStatusException;
import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException;
import ai.grazie.model.llm.data.LLMData;
import ai.grazie.model.llm.data.stream.LLMStreamData;
import ai.grazie.model.llm.data.stream.LLMStreamQuotaMetaData;
import ai.grazie.model.llm.parameters.LLMConfig;
import ai.grazie.model.llm.profile.LLMProfileID;
import ai.grazie.model.llm.prompt.LLMPromptID;
import ai.grazie.rules.util.EmptyContinuation;
import ai.grazie.utils.mpp.number.FixedPrecisionFloat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import one.util.streamex.StreamEx;

import org.jspecify.annotations.Nullable;

/**
 * Base for analyzers that send a fixed prompt followed by the user's text to an LLM and turn the
 * returned JSON array into issues located in that text.
 */
public abstract class LlmAnalyzer<T> {

  private static final LLMProfileID DEFAULT_MODEL = new LLMProfileID("openai-gpt-5-4");
  private static final Gson gson = new Gson();

  /**
   * Returns the analysis prompt template.
   * The prompt should instruct the LLM to return a JSON array of issues.
   * The prompt should include "IMPORTANT: Output ONLY the JSON array, no other text."
   */
  public abstract String getAnalysisPrompt();

  /**
   * Parses a single JSON object from the response into an issue of type T.
   */
  protected abstract LlmIssue<T> parseItem(JsonObject obj);

  /**
   * Returns the LLM profile to use for this analyzer. Default is an OpenAI GPT model.
   */
  public LLMProfileID getModel() {
    return DEFAULT_MODEL;
  }

  /**
   * Analyzes the given text using the configured Grazie LLM Gateway.
   */
  public WithSpending<List<LlmIssue<T>>> analyze(String text, SuspendableAPIGatewayClient llmClient) {
    try {
      // The text is appended directly after the prompt, so each prompt has to end with its own
      // label line, as the subclasses' "Text to analyze:" does.
      var response = callChatBlocking(getModel(), getAnalysisPrompt() + text, llmClient);
      System.err.println("Response: " + response);
      // resolveOffsets returns an issue unchanged when its text can't be found, so it keeps the
      // offsets parseItem gave it. With the -1 used by the subclasses, those issues are dropped by
      // the filter below.
      var withOffsets = parseResponse(response.data()).stream()
        .map(it -> resolveOffsets(it, text))
        .filter(it -> it.getStartOffset() >= 0)
        .toList();
      return new WithSpending<>(withOffsets, response.spentCredits());
    } catch (Exception e) {
      System.err.println("Error analyzing text: " + e.getMessage());
    }
    return new WithSpending<>(List.of(), FixedPrecisionFloat.Companion.getZERO());
  }

  private LlmIssue<T> resolveOffsets(LlmIssue<T> it, String original) {
    var resolved = LlmTextOffsetResolver.resolveOffsets(original, it.getText());
    if (!resolved.isResolved()) {
      return it;
    }
    return it.withOffsets(resolved.startOffset(), resolved.endOffset());
  }

  /**
   * Parses the LLM response JSON array into a list of LLM issues.
   */
  public final List<LlmIssue<T>> parseResponse(String response) {
    List<LlmIssue<T>> items = new ArrayList<>();
    try {
      var json = response.strip();
      // Models may wrap the array in a markdown code fence despite the prompt. Stripping only
      // happens when the reply starts with one, with any label or none, e.g. "```json\n[...]\n```"
      // and "```\n[...]\n```" become "[...]".
      if (json.startsWith("```")) {
        json = json.replaceAll("^```\\w*\\s*", "")
          .replaceAll("```\\s*$", "")
          .strip();
      }

      var array = gson.fromJson(json, JsonArray.class);
      // Elements that are not objects are skipped. Invalid JSON, an empty reply, or a parseItem
      // failure partway through all end in the catch, which returns the items added so far.
      for (var item : array) {
        if (item instanceof JsonObject obj) {
          items.add(parseItem(obj));
        }
      }
    } catch (Exception e) {
      System.err.println("Error parsing response: " + e.getMessage() + "\nResponse: " + response);
    }
    return items;
  }

  /**
   * Helper to extract a string field from a JsonObject, returning "" if missing.
   */
  protected static String getStringField(JsonObject obj, String field) {
    // Missing fields, JSON null, objects and arrays all read as "", so parseItem never gets null
    // from here.
    var el = obj.get(field);
    return el != null && el.isJsonPrimitive() ? el.getAsString() : "";
  }

  /**
   * Streaming call: returns a {@link Flow} of {@link LLMStreamData}. Collect it with
   * {@code runBlocking { FlowKt.toList(flow) }} if you need the complete content, or feed chunks directly.
   */
  public static Flow<LLMStreamData> callChat(LLMProfileID model, String prompt, SuspendableAPIGatewayClient llmClient, @Nullable String reasoningSummary) {
    // Profile ids with the "openai-" prefix go through the v9 responses call, the only path that
    // passes reasoningSummary on. All other ids use v8 chat and ignore it.
    var flow = (Flow<LLMStreamData>) (model.getId().startsWith("openai-") ?
      llmClient.llm().v9().responses(
        LLMPromptID.Companion.getUNKNOWN(),
        model,
        chatBuilder -> {
          chatBuilder.user(prompt);
          // Returning null stands in for Kotlin Unit when the builder lambda is written in Java.
          return null;
        },
        reasoningSummary != null ? new LLMConfig(null, null, null, null, null, null, null, null, null, null, null, null, reasoningSummary, null, null, null, null, null, null) : null,
        EmptyContinuation.INSTANCE
      )
      : llmClient.llm().v8().chat(
        chatRequest -> {
          chatRequest.setProfile(model);
          chatRequest.setPrompt(LLMPromptID.Companion.getUNKNOWN());
          chatRequest.messages(
            null,
            chatBuilder -> {
              chatBuilder.user(prompt);
              return null;
            }
          );
          return null;
        },
        EmptyContinuation.INSTANCE
      ));
    Objects.requireNonNull(flow);
    return flow;
  }

  /**
   * Blocking chat call without a reasoning summary.
   */
  public static WithSpending<String> callChatBlocking(LLMProfileID model, String prompt, SuspendableAPIGatewayClient llmClient) {
    return callChatBlocking(model, prompt, llmClient, null);
  }

  /**
   * Blocking chat call that can optionally request a reasoning summary.
   */
  public static WithSpending<String> callChatBlocking(LLMProfileID model, String prompt, SuspendableAPIGatewayClient llmClient, @Nullable String reasoningSummary) {
    try {
      var flow = callChat(model, prompt, llmClient, reasoningSummary);
      return collectChatBlocking(flow);
    } catch (Exception e) {
      throw chatException(e);
    }
  }

  /**
   * Collects an LLM flow into a full response text and credit usage.
   */
  public static WithSpending<String> collectChatBlocking(Flow<LLMStreamData> chat) {
    try {
      // Blocks the calling thread on the IO dispatcher until the whole stream has been collected.
      List<LLMStreamData> result = BuildersKt.runBlocking(Dispatchers.getIO(), (coroutineScope, continuation) ->
        FlowKt.toCollection(chat, new ArrayList<>(), continuation)
      );
      return collectChat(result);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Concatenates the content of every chunk in order and sums the spent amount of every quota
   * chunk. For example, quota chunks of 0.5 and 0.25 give 0.75, and no quota chunks give zero.
   */
  public static WithSpending<String> collectChat(List<LLMStreamData> result) {
    var quota = StreamEx.of(result)
      .select(LLMStreamQuotaMetaData.class)
      .map(it -> it.getSpent().getAmount())
      .reduce(FixedPrecisionFloat.Companion.getZERO(), FixedPrecisionFloat::plus);
    return new WithSpending<>(StreamEx.of(result).map(LLMData::getContent).joining(), quota);
  }

  /**
   * An HTTP error with a trace id is rewrapped so the id appears in the message; without a trace
   * id, the original exception is returned as is. SSE errors carry the server's error message, and
   * everything else is wrapped.
   */
  private static RuntimeException chatException(Exception e) {
    if (e instanceof HTTPStatusException httpException) {
      var traceId = httpException.getTraceId();
      return traceId != null ? new RuntimeException("traceId=" + traceId + ": " + e.getMessage(), e) : httpException;
    }
    if (e instanceof ContinuousSSEException.Error err) {
      return new RuntimeException("ContinuousSSEException.Error: " + err.getErrorMessage(), err);
    }
    return new RuntimeException(e);
  }

  /**
   * The result of a call together with the credits it spent.
   */
  public record WithSpending<T>(T data, FixedPrecisionFloat spentCredits) {

  }

  /**
   * Offsets index into the analyzed text, with start inclusive and end exclusive. A negative start
   * means the issue was not located. withOffsets returns a new instance.
   */
  public interface LlmIssue<T> {
    String getText();

    String getMessage();

    default List<String> getReplacements() {
      return List.of();
    }

    T getIssue();

    int getStartOffset();

    int getEndOffset();

    LlmIssue<T> withOffsets(int startOffset, int endOffset);
  }
}
