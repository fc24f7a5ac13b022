// Stand-in for the LLM gateway client's stream chunks: only what this project calls. A text chunk,
// and the quota chunk that tells the credits a call spent (no text).
package ai.grazie.model.llm.data.stream

import ai.grazie.model.llm.data.LLMData
import ai.grazie.utils.mpp.number.FixedPrecisionFloat

open class LLMStreamData(override val content: String) : LLMData

class LLMStreamQuotaMetaData(val spent: Spent) : LLMStreamData("") {
  class Spent(val amount: FixedPrecisionFloat)
}
