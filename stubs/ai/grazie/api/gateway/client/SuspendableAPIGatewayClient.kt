// Stand-in for the LLM gateway client: only what this project calls. There is no gateway here:
// the replies come from a local JSON file that the user fills, named by the constructor or by the
// system property grazie.llm.replies (default llm-replies.json in the working directory). It holds
// an array of {"prompt": a text that the prompt contains, "profile": a profile id (optional),
// "reply": the model's answer, "spent": the credits the call costs (optional)}. A call takes the
// first entry that matches its prompt and profile and streams the reply, then a quota chunk; with
// no such entry it fails with an error that says so.
package ai.grazie.api.gateway.client

import ai.grazie.model.cloud.sse.continuous.ContinuousSSEException
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamQuotaMetaData
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.mpp.number.FixedPrecisionFloat
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class SuspendableAPIGatewayClient @JvmOverloads constructor(
  private val replies: Path = Path.of(System.getProperty("grazie.llm.replies", "llm-replies.json")),
) {
  fun llm(): LLM = LLM()

  inner class LLM {
    fun v8(): V8 = V8()

    fun v9(): V9 = V9()
  }

  inner class V8 {
    suspend fun chat(request: ChatRequestBuilder.() -> Unit): Flow<LLMStreamData> {
      val builder = ChatRequestBuilder().apply(request)
      return reply(builder.profile, builder.chat.text)
    }
  }

  inner class V9 {
    suspend fun responses(prompt: LLMPromptID, profile: LLMProfileID, messages: ChatBuilder.() -> Unit, config: LLMConfig?): Flow<LLMStreamData> =
      reply(profile, ChatBuilder().apply(messages).text)
  }

  class ChatRequestBuilder {
    var profile: LLMProfileID? = null
    var prompt: LLMPromptID? = null
    val chat = ChatBuilder()

    fun messages(prompt: LLMPromptID?, messages: ChatBuilder.() -> Unit) = chat.messages()
  }

  class ChatBuilder {
    private val userMessages = mutableListOf<String>()
    val text: String get() = userMessages.joinToString("\n")

    fun user(text: String) {
      userMessages += text
    }
  }

  private fun reply(profile: LLMProfileID?, prompt: String): Flow<LLMStreamData> {
    if (!Files.isRegularFile(replies)) throw ContinuousSSEException.Error("No LLM reply: the reply file $replies does not exist")
    val entry = JsonParser.parseString(Files.readString(replies)).asJsonArray.map { it.asJsonObject }.firstOrNull {
      prompt.contains(it.string("prompt") ?: "") && (it.string("profile") ?: profile?.id) == profile?.id
    } ?: throw ContinuousSSEException.Error("No LLM reply in $replies for this ${profile?.id} prompt")
    val spent = entry.get("spent")?.asBigDecimal ?: BigDecimal.ZERO
    return flowOf(LLMStreamData(entry.string("reply") ?: ""), LLMStreamQuotaMetaData(LLMStreamQuotaMetaData.Spent(FixedPrecisionFloat(spent))))
  }

  private fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
}
