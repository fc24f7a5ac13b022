// Stand-in for the LLM gateway client's LLMPromptID: only what this project calls.
package ai.grazie.model.llm.prompt

data class LLMPromptID(val id: String) {
  companion object {
    val UNKNOWN: LLMPromptID = LLMPromptID("unknown")
  }
}
