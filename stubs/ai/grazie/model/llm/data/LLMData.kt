// Stand-in for the LLM gateway client's LLMData: only what this project calls.
package ai.grazie.model.llm.data

interface LLMData {
  val content: String
}
