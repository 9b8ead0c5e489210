/*
 * Checks ConnectionTester against LlmStandIn in four cases: a chat call with the right key, an
 * Anthropic-type call with a wrong key, an embedding call, and a base URL with no scheme that
 * points at a bare ServerSocket. Each result is compared as a whole TestResult value, message text
 * included.
 */
package com.renveren.solme.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.EmbeddingConfig
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.LlmStandIn

@RunWith(RobolectricTestRunner::class)
class ConnectionTesterTest {

    private lateinit var standIn: LlmStandIn
    /**
     * A getter, so the application context is fetched on each use.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        standIn = LlmStandIn().start()
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    private fun config(type: ApiType, key: String) = ApiConfig(
        id = "stand-in", name = "stand-in", baseUrl = standIn.baseUrl, apiKey = key, apiType = type, modelName = "stand-in-chat"
    )

    @Test
    fun llmConnectionSucceedsOnTheStandIn() = runBlocking {
        val result = ConnectionTester.testLlmConnection(context, config(ApiType.OPENAI_COMPATIBLE, standIn.apiKey))

        // Success carries the model's reply after the fixed success prefix.
        assertEquals(ConnectionTester.TestResult.Success("连接成功，模型回复：You said: "), result)
    }

    @Test
    fun wrongKeyGivesTheHttpErrorWithTheServerMessage() = runBlocking {
        val result = ConnectionTester.testLlmConnection(context, config(ApiType.ANTHROPIC_COMPATIBLE, "wrong-key"))

        // The failure text holds both the HTTP status and the error message returned by the
        // server.
        assertEquals(ConnectionTester.TestResult.Failure("请求失败（HTTP 401）：invalid x-api-key"), result)
    }

    @Test
    fun anAddressWithoutSchemeIsNotSentOverPlainHttp() = runBlocking {
        // Port 0 lets the system pick a free port. The socket accepts one connection and reads
        // only its first byte.
        ServerSocket(0).use { server ->
            val firstByte = async(Dispatchers.IO) { server.accept().use { it.getInputStream().read() } }

            // The tester's own result is ignored; only the first byte it sent matters.
            ConnectionTester.testLlmConnection(context, config(ApiType.OPENAI_COMPATIBLE, standIn.apiKey).copy(baseUrl = "127.0.0.1:${server.localPort}"))

            // 0x16 opens a TLS handshake; plain HTTP would begin with the "P" of POST.
            assertEquals(0x16, firstByte.await())
        }
    }

    @Test
    fun embeddingConnectionReportsTheVectorSize() = runBlocking {
        val result = ConnectionTester.testEmbeddingConnection(
            context, EmbeddingConfig(baseUrl = standIn.baseUrl, apiKey = standIn.apiKey, modelName = "stand-in-embed")
        )

        // The reported size, 64, is the length of the vector the server returned.
        assertEquals(ConnectionTester.TestResult.Success("连接成功，向量维度：64"), result)
    }
}
