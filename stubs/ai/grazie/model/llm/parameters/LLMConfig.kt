// Stand-in for the LLM gateway client's LLMConfig: only what this project calls. The gateway's
// request settings by position; the caller sets only the thirteenth, the reasoning summary.
package ai.grazie.model.llm.parameters

class LLMConfig(vararg val settings: Any?) {
  val reasoningSummary: String? get() = settings.getOrNull(12) as String?
}
