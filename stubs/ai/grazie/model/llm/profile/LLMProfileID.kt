// Stand-in for the LLM gateway client's LLMProfileID: only what this project calls.
package ai.grazie.model.llm.profile

data class LLMProfileID(val id: String)
