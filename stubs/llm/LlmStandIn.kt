/*
 * Stand-in for the outside servers the app's data/remote code talks to (test code, not part of the
 * app): an OpenAI-style and an Anthropic-style chat API, a model list, an embeddings API,
 * Tavily-style and SearXNG-style web search over a few pages it holds, and those pages for
 * web_fetch. It listens on 127.0.0.1 at a port chosen at start and computes every answer from the
 * request (see StandInReplies.kt for the rules).
 */
package stubs.llm

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Point an ApiConfig (either ApiType), an EmbeddingConfig or a SearXNG WebSearchConfig at
 * [baseUrl]; the app adds /v1/... itself. A request whose key differs from [apiKey] gets 401 (a
 * blank [apiKey] accepts any key). [models] is what GET /v1/models lists.
 */
class LlmStandIn(
    val apiKey: String = DEFAULT_KEY,
    val models: List<String> = DEFAULT_MODELS,
    port: Int = 0,
) : AutoCloseable {

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    val port: Int get() = server.address.port

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The model named by each OpenAI-style chat request, in the order they came. */
    val chatModels: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun start(): LlmStandIn {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                sendJson(exchange, 500, mapOf("error" to mapOf("message" to "stand-in: ${e.message}", "type" to "server_error")))
            } finally {
                exchange.close()
            }
        }
        server.executor = executor
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun route(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        when {
            method == "POST" && path == "/v1/chat/completions" ->
                if (bearerOk(exchange)) OpenAIStandIn.chatCompletions(exchange, readJson(exchange).also { chatModels += it.get("model")?.asString.orEmpty() })
                else openAIUnauthorized(exchange)
            method == "POST" && path == "/v1/messages" ->
                if (keyOk(exchange.requestHeaders.getFirst("x-api-key"))) AnthropicStandIn.messages(exchange, readJson(exchange))
                else anthropicUnauthorized(exchange)
            method == "GET" && path == "/v1/models" ->
                if (bearerOk(exchange)) WebStandIn.models(exchange, models) else openAIUnauthorized(exchange)
            method == "POST" && path == "/v1/embeddings" ->
                if (bearerOk(exchange)) WebStandIn.embeddings(exchange, readJson(exchange)) else openAIUnauthorized(exchange)
            // Tavily: POST /search with the key in the body; SearXNG: GET /search?q=...&format=json
            method == "POST" && path == "/search" -> {
                val body = readJson(exchange)
                if (keyOk(body.get("api_key")?.takeIf { it.isJsonPrimitive }?.asString)) WebStandIn.tavilySearch(exchange, body, baseUrl)
                else sendJson(exchange, 401, mapOf("detail" to mapOf("error" to "Unauthorized: missing or invalid API key.")))
            }
            method == "GET" && path == "/search" -> WebStandIn.searxngSearch(exchange, baseUrl)
            method == "GET" && path.startsWith("/pages/") -> WebStandIn.page(exchange, path.removePrefix("/pages/"))
            else -> sendJson(exchange, 404, mapOf("error" to mapOf("message" to "stand-in: no route for $method $path", "type" to "not_found")))
        }
    }

    private fun keyOk(given: String?): Boolean = apiKey.isBlank() || given == apiKey

    private fun bearerOk(exchange: HttpExchange): Boolean =
        keyOk(exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))

    // Same shape as the app's ApiError / ErrorDetail.
    private fun openAIUnauthorized(exchange: HttpExchange) = sendJson(
        exchange, 401,
        mapOf("error" to mapOf("message" to "Incorrect API key provided.", "type" to "invalid_request_error", "code" to "invalid_api_key"))
    )

    private fun anthropicUnauthorized(exchange: HttpExchange) = sendJson(
        exchange, 401,
        mapOf("type" to "error", "error" to mapOf("type" to "authentication_error", "message" to "invalid x-api-key"))
    )

    companion object {
        const val DEFAULT_KEY = "stand-in-key"
        val DEFAULT_MODELS = listOf("stand-in-chat", "stand-in-embed")
    }
}

internal val gson = Gson()

internal fun readJson(exchange: HttpExchange): JsonObject =
    JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

internal fun sendJson(exchange: HttpExchange, status: Int, body: Any) {
    val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

/** Starts a server-sent-event response; write events with [sseData] / [sseEvent]. */
internal fun startSse(exchange: HttpExchange): OutputStream {
    exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
    exchange.responseHeaders.set("Cache-Control", "no-cache")
    exchange.sendResponseHeaders(200, 0)
    return exchange.responseBody
}

internal fun OutputStream.sseData(data: String) {
    write("data: $data\n\n".toByteArray(Charsets.UTF_8))
    flush()
}

internal fun OutputStream.sseEvent(event: String, data: Any) {
    write("event: $event\ndata: ${gson.toJson(data)}\n\n".toByteArray(Charsets.UTF_8))
    flush()
}

/**
 * Start by hand: `[--key KEY] [--models a,b] [--port N]`; `--key ""` accepts any key. Runs until
 * killed.
 */
fun main(args: Array<String>) {
    fun arg(name: String): String? = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val standIn = LlmStandIn(
        apiKey = arg("--key") ?: LlmStandIn.DEFAULT_KEY,
        models = arg("--models")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: LlmStandIn.DEFAULT_MODELS,
        port = arg("--port")?.toInt() ?: 0,
    ).start()
    println("LLM stand-in on ${standIn.baseUrl}  key=\"${standIn.apiKey}\"  models=${standIn.models}")
    println("ApiConfig/EmbeddingConfig baseUrl: ${standIn.baseUrl}   SearXNG baseUrl: ${standIn.baseUrl}   pages: ${standIn.baseUrl}/pages/")
    Thread.currentThread().join()
}
