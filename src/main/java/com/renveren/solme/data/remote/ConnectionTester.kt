/*
 * Checks whether a configured chat or embedding endpoint answers by sending one minimal request
 * through the shared network services and turning the outcome into a TestResult with a localized
 * message. Each test builds a full URL from the user's base URL, sends the request and reports a
 * short success message. HTTP failures have their error body reduced by parseErrorMessage, while
 * unknown-host, timeout and TLS failures get fixed messages. Both tests are suspend functions, so
 * they must be called from a coroutine.
 */
package com.renveren.solme.data.remote

import android.content.Context
import com.renveren.solme.R
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.EmbeddingConfig
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.HttpException

object ConnectionTester {

    /**
     * Both subclasses carry text ready to show, so callers only branch on the subclass.
     */
    sealed class TestResult {
        data class Success(val message: String) : TestResult()
        data class Failure(val error: String) : TestResult()
    }

    suspend fun testLlmConnection(context: Context, config: ApiConfig): TestResult {
        return try {
            val modelName = sanitizeModelName(config.modelName)
            val responseText: String

            when (config.apiType) {
                ApiType.OPENAI_COMPATIBLE -> {
                    val url = buildOpenAIUrl(config.baseUrl)
                    // The probe sends an empty user message and caps the reply at 10 tokens, which
                    // keeps the test request small.
                    val req = OpenAIRequest(
                        model = modelName,
                        messages = listOf(OpenAIChatMessage("user", "")),
                        maxTokens = 10,
                        temperature = null,
                        stream = false
                    )
                    val resp = NetworkModule.openAIApi.chatCompletion(
                        url = url,
                        authorization = if (config.apiKey.isBlank()) null else "Bearer ${config.apiKey}",
                        request = req
                    )
                    // Falls back to the empty-reply text when choices is missing or empty, or when
                    // the first message has no content.
                    responseText = resp.choices?.firstOrNull()?.message?.content ?: context.getString(R.string.connection_empty_reply)
                }
                ApiType.ANTHROPIC_COMPATIBLE -> {
                    val url = buildAnthropicUrl(config.baseUrl)
                    val req = AnthropicRequest(
                        model = modelName,
                        maxTokens = 10,
                        messages = listOf(
                            AnthropicMessage(
                                role = "user",
                                content = listOf(AnthropicContentBlock.Text(text = ""))
                            )
                        )
                    )
                    val resp = NetworkModule.anthropicApi.chatCompletion(
                        url = url,
                        apiKey = if (config.apiKey.isBlank()) null else config.apiKey,
                        request = req
                    )
                    // Only the first content block's text is read, and any later blocks are
                    // ignored.
                    responseText = resp.content?.firstOrNull()?.text ?: context.getString(R.string.connection_empty_reply)
                }
            }
            // Only the first 50 characters of the reply go into the message.
            TestResult.Success(context.getString(R.string.connection_success_reply, responseText.take(50)))
        } catch (e: HttpException) {
            // A missing error body becomes "", which parseErrorMessage turns into "HTTP <code>".
            val body = e.response()?.errorBody()?.string() ?: ""
            val msg = parseErrorMessage(context, body, e.code())
            TestResult.Failure(context.getString(R.string.connection_http_error, e.code(), msg))
        } catch (_: UnknownHostException) {
            TestResult.Failure(context.getString(R.string.connection_host_error))
        } catch (_: SocketTimeoutException) {
            TestResult.Failure(context.getString(R.string.connection_timeout))
        } catch (_: SSLException) {
            TestResult.Failure(context.getString(R.string.connection_ssl_error))
        } catch (e: Exception) {
            // The more specific catches above must stay before this one, or their messages would
            // never be chosen.
            TestResult.Failure(e.message ?: context.getString(R.string.common_unknown_error))
        }
    }

    suspend fun testEmbeddingConnection(context: Context, config: EmbeddingConfig): TestResult {
        return try {
            val url = buildEmbeddingsUrl(config.baseUrl)
            val resp = NetworkModule.embeddingApi.createEmbedding(
                url = url,
                authorization = "Bearer ${config.apiKey}",
                request = EmbeddingRequest(
                    model = config.modelName,
                    input = listOf("test")
                )
            )
            // Reports the length of the first vector, or 0 when the response has no data, which
            // still counts as success.
            val dim = resp.data?.firstOrNull()?.embedding?.size ?: 0
            TestResult.Success(context.getString(R.string.connection_success_embedding, dim))
        } catch (e: HttpException) {
            val body = e.response()?.errorBody()?.string() ?: ""
            val msg = parseErrorMessage(context, body, e.code())
            TestResult.Failure(context.getString(R.string.connection_http_error, e.code(), msg))
        } catch (_: UnknownHostException) {
            TestResult.Failure(context.getString(R.string.connection_host_error))
        } catch (_: SocketTimeoutException) {
            TestResult.Failure(context.getString(R.string.connection_timeout))
        } catch (_: SSLException) {
            TestResult.Failure(context.getString(R.string.connection_ssl_error))
        } catch (e: Exception) {
            TestResult.Failure(e.message ?: context.getString(R.string.common_unknown_error))
        }
    }

    /**
     * Picks the most readable text for an error. A blank body gives "HTTP 401" for code 401. A
     * body like {"error":{"message":"Invalid key"}} gives "Invalid key". A body that fails to
     * parse, or has no nested message, is cut to its first 200 characters.
     */
    private fun parseErrorMessage(context: Context, errorBody: String, code: Int): String {
        if (errorBody.isBlank()) return "HTTP $code"
        return try {
            val gson = Gson()
            val error = gson.fromJson(errorBody, ApiError::class.java)
            error.error?.message ?: errorBody.take(200)
        } catch (_: Exception) {
            errorBody.take(200)
        }
    }

    /**
     * Matching is case-insensitive, and the trailing slash is trimmed first to avoid "//". A
     * normalized value ending in "/v1/" becomes ".../v1/chat/completions", a bare host gains
     * "/v1/chat/completions", and a value already ending in "/chat/completions" is kept as is.
     */
    private fun buildOpenAIUrl(baseUrl: String): String {
        val normalized = normalizeBaseUrl(baseUrl).trimEnd('/')
        return when {
            normalized.endsWith("/chat/completions", ignoreCase = true) -> normalized
            normalized.endsWith("/v1", ignoreCase = true) -> "$normalized/chat/completions"
            else -> "$normalized/v1/chat/completions"
        }
    }

    private fun buildAnthropicUrl(baseUrl: String): String {
        val normalized = normalizeBaseUrl(baseUrl).trimEnd('/')
        return when {
            normalized.endsWith("/messages", ignoreCase = true) -> normalized
            normalized.endsWith("/v1", ignoreCase = true) -> "$normalized/messages"
            else -> "$normalized/v1/messages"
        }
    }
}
