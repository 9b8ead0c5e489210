/*
 * Calls the chat clients directly against LlmStandIn. It covers plain chat through
 * LLMClientFactory for both API types, Anthropic thinking, OpenAI streaming, the tool loop in
 * blocking and streaming forms, and a rejected key. The tool tests ask for a call through user
 * text of the form "call memory_search {json}" and supply an executor lambda; the server's next
 * reply restates the string that lambda returns.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.LlmStandIn

@RunWith(RobolectricTestRunner::class)
class LLMClientTest {

    private lateinit var standIn: LlmStandIn

    /**
     * A tool schema in JSON Schema shape, written as nested maps, with a single string property
     * "query".
     */
    private val memorySearch = UnifiedTool(
        name = "memory_search",
        description = "Search memory",
        parameters = mapOf("type" to "object", "properties" to mapOf("query" to mapOf("type" to "string")))
    )

    @Before
    fun setUp() {
        standIn = LlmStandIn().start()
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    private fun config(type: ApiType, model: String = "stand-in-chat", key: String = standIn.apiKey) = ApiConfig(
        id = "stand-in", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = key, apiType = type, modelName = model
    )

    @Test
    fun openAIChatReturnsTheReply() = runBlocking {
        val result = LLMClientFactory.get(ApiType.OPENAI_COMPATIBLE)
            .chat(listOf(UnifiedMessage("user", "hello there")), "be brief", config(ApiType.OPENAI_COMPATIBLE), 100)

        assertEquals("You said: hello there", result.content)
        // OpenAI-type results report totalTokens; the Anthropic test below checks inputTokens
        // instead.
        assertNotNull(result.totalTokens)
    }

    @Test
    fun anthropicChatReturnsTheReply() = runBlocking {
        val result = LLMClientFactory.get(ApiType.ANTHROPIC_COMPATIBLE)
            .chat(listOf(UnifiedMessage("user", "hello there")), "be brief", config(ApiType.ANTHROPIC_COMPATIBLE), 100)

        assertEquals("You said: hello there", result.content)
        assertNotNull(result.inputTokens)
    }

    @Test
    fun anthropicChatSendsThinkingWhenEnabled() = runBlocking {
        val result = AnthropicClient.chat(
            listOf(UnifiedMessage("user", "think about it")), null,
            config(ApiType.ANTHROPIC_COMPATIBLE, model = "mimo-v2-flash"), 100, thinkingEnabled = true
        )

        assertEquals("You said: think about it", result.content)
        // With thinkingEnabled set, the result must carry thinking text besides the reply.
        assertNotNull(result.thinking)
    }

    @Test
    fun streamedChunksAddUpToTheReply() = runBlocking {
        val events = OpenAIClient.chatWithToolsStream(
            listOf(UnifiedMessage("user", "tell me a long story please")), emptyList(),
            config(ApiType.OPENAI_COMPATIBLE), "conv", 5, false, { _, _ -> "" }, null
        ).toList()

        val texts = events.filterIsInstance<StreamEvent.Text>()
        // More than one Text event shows that the reply arrives in pieces, and the pieces joined
        // give the full reply.
        assertTrue(texts.size > 1)
        assertEquals("You said: tell me a long story please", texts.joinToString("") { it.content })
        // The stream ends with a Done event that carries the token total.
        val done = events.last() as StreamEvent.Done
        assertNotNull(done.totalTokens)
    }

    @Test
    fun chatWithToolsRunsTheToolAndAnswersFromItsResult() = runBlocking {
        val calls = mutableListOf<Pair<String, String>>()
        val statuses = mutableListOf<ToolCallStatus>()

        val result = OpenAIClient.chatWithTools(
            messages = listOf(
                UnifiedMessage("system", "you are a test"),
                UnifiedMessage("user", "call memory_search {\"query\":\"tea\"}")
            ),
            tools = listOf(memorySearch),
            apiConfig = config(ApiType.OPENAI_COMPATIBLE),
            conversationId = "conv",
            maxRounds = 5,
            thinkingEnabled = false,
            executor = { name, args -> calls += name to args; "green tea at 80 degrees" },
            onToolCall = { info: ToolCallInfo -> statuses += info.status }
        )

        assertEquals(listOf("memory_search" to "{\"query\":\"tea\"}"), calls)
        // The callback sees one call go from RUNNING to SUCCESS.
        assertEquals(listOf(ToolCallStatus.RUNNING, ToolCallStatus.SUCCESS), statuses)
        assertEquals("memory_search returned: green tea at 80 degrees", result.content)
        // lastInputTokens is filled in after the final round.
        assertNotNull(result.lastInputTokens)
    }

    @Test
    fun chatWithToolsStreamRunsTheToolAndStreamsTheAnswer() = runBlocking {
        val events = AnthropicClient.chatWithToolsStream(
            messages = listOf(UnifiedMessage("user", "call memory_search {\"query\":\"tea\"}")),
            tools = listOf(memorySearch),
            apiConfig = config(ApiType.ANTHROPIC_COMPATIBLE),
            conversationId = "conv",
            maxRounds = 5,
            thinkingEnabled = false,
            executor = { _, args -> "found $args" },
            onToolCall = null
        ).toList()

        // single(): the stream contains one tool call, which starts and ends once.
        val start = events.filterIsInstance<StreamEvent.ToolCallStart>().single()
        assertEquals("memory_search", start.toolCall.name)
        val end = events.filterIsInstance<StreamEvent.ToolCallEnd>().single()
        assertEquals(ToolCallStatus.SUCCESS, end.toolCall.status)
        assertEquals(
            "memory_search returned: found {\"query\":\"tea\"}",
            events.filterIsInstance<StreamEvent.Text>().joinToString("") { it.content }
        )
        // Done is still the last event after the tool round.
        assertTrue(events.last() is StreamEvent.Done)
    }

    @Test
    fun chatWithToolsReportsARejectedKeyAsRequestFailed() = runBlocking {
        val result = OpenAIClient.chatWithTools(
            listOf(UnifiedMessage("user", "hi")), listOf(memorySearch),
            config(ApiType.OPENAI_COMPATIBLE, key = "wrong-key"), "conv", 5, false, { _, _ -> "" }, null
        )

        // The rejection comes back as content text, starting with 请求失败：HTTP 401 and carrying the
        // server's message, not as a thrown error.
        assertTrue(result.content, result.content.startsWith("请求失败：HTTP 401"))
        assertTrue(result.content, result.content.contains("Incorrect API key"))
    }
}
