/*
 * Stand-in servers (test code): GET /v1/models, POST /v1/embeddings, Tavily-style POST /search,
 * SearXNG-style GET /search and GET /pages/<slug> (the pages the searches find, for web_fetch).
 * Search results are ranked by how many query terms each held page contains; an embedding is a
 * vector of hashed words, so equal texts give equal vectors and texts sharing words lie close.
 */
package stubs.llm

import com.google.gson.JsonObject
import com.renveren.solme.data.remote.EmbeddingItem
import com.renveren.solme.data.remote.EmbeddingResponse
import com.renveren.solme.data.remote.EmbeddingUsage
import com.renveren.solme.data.remote.ModelInfo
import com.renveren.solme.data.remote.ModelListResponse
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlin.math.sqrt

internal data class StandInPage(val slug: String, val title: String, val text: String)

internal object WebStandIn {

    const val EMBEDDING_DIMENSIONS = 64

    val pages = listOf(
        StandInPage(
            "kotlin-coroutines", "Kotlin coroutines in short",
            "Coroutines are light-weight threads. launch starts a coroutine, async returns a Deferred, " +
                "and a Flow emits values one after another. Dispatchers.IO runs blocking work."
        ),
        StandInPage(
            "robolectric", "Testing Android code with Robolectric",
            "Robolectric runs Android tests on the JVM without an emulator. Tests use RobolectricTestRunner " +
                "and can start activities, read resources and use SQLite."
        ),
        StandInPage(
            "green-tea", "How to brew green tea",
            "Heat the water to 80 degrees, not boiling. Steep the green tea leaves for two minutes, then pour. " +
                "Boiling water makes green tea bitter."
        ),
        StandInPage(
            "shanghai-weather", "上海天气预报",
            "上海今天多云转晴，气温十八到二十四度，东南风三级。明天有小雨，出门记得带伞。"
        ),
    )

    fun models(exchange: HttpExchange, models: List<String>) =
        sendJson(exchange, 200, ModelListResponse("list", models.map { ModelInfo(it) }))

    fun embeddings(exchange: HttpExchange, request: JsonObject) {
        val input = request.get("input")
        val texts = if (input.isJsonArray) input.asJsonArray.map { it.asString } else listOf(input.asString)
        // Usage counts words here, whereas the OpenAI API counts model tokens, so the numbers
        // differ from a real server's for the same input.
        val tokens = texts.sumOf { wordCount(it) }
        sendJson(
            exchange, 200,
            EmbeddingResponse(
                `object` = "list",
                data = texts.mapIndexed { i, text -> EmbeddingItem(i, embed(text)) },
                model = request.get("model")?.asString,
                usage = EmbeddingUsage(promptTokens = tokens, totalTokens = tokens),
            )
        )
    }

    /** Each word adds ±1 at a slot picked by its hash; the vector is then scaled to length 1. */
    fun embed(text: String): List<Float> {
        // The vector comes from hashed words rather than a trained model, so only shared words
        // bring two texts close, never shared meaning.
        val v = FloatArray(EMBEDDING_DIMENSIONS)
        for (w in words(text)) {
            val h = w.hashCode()
            v[Math.floorMod(h, EMBEDDING_DIMENSIONS)] += if ((h ushr 16) and 1 == 0) 1f else -1f
        }
        val norm = sqrt(v.sumOf { (it * it).toDouble() }).toFloat()
        return v.map { if (norm > 0f) it / norm else 0f }
    }

    /**
     * No API key is read or checked here, unlike Tavily, which rejects a request without one. Each
     * score is an integer count of matched query terms rather than Tavily's fractional relevance.
     */
    fun tavilySearch(exchange: HttpExchange, request: JsonObject, baseUrl: String) {
        val query = request.get("query")?.asString ?: ""
        val max = request.get("max_results")?.asInt ?: 5
        val results = search(query).take(max).map { (page, score) ->
            mapOf("title" to page.title, "url" to pageUrl(baseUrl, page), "content" to page.text, "score" to score)
        }
        sendJson(exchange, 200, mapOf("query" to query, "results" to results, "response_time" to 0.01))
    }

    fun searxngSearch(exchange: HttpExchange, baseUrl: String) {
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        if (params["format"] != "json") {
            sendJson(exchange, 403, mapOf("error" to "format not allowed"))
            return
        }
        val query = params["q"] ?: ""
        val results = search(query).map { (page, score) ->
            mapOf("title" to page.title, "url" to pageUrl(baseUrl, page), "content" to page.text, "engine" to "stand-in", "score" to score)
        }
        sendJson(exchange, 200, mapOf("query" to query, "number_of_results" to results.size, "results" to results))
    }

    fun page(exchange: HttpExchange, slug: String) {
        val page = pages.firstOrNull { it.slug == slug }
        val (status, html) = if (page == null) {
            404 to "<html><head><title>Not found</title></head><body><h1>Not found</h1></body></html>"
        } else {
            200 to "<html><head><title>${page.title}</title></head><body><h1>${page.title}</h1><p>${page.text}</p></body></html>"
        }
        val bytes = html.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Pages holding at least one query term, most terms first. Han text counts each character as a term. */
    fun search(query: String): List<Pair<StandInPage, Int>> {
        val terms = words(query).flatMap { w -> if (w.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }) w.map { it.toString() } else listOf(w) }.toSet()
        return pages.map { page ->
            val haystack = (page.title + " " + page.text).lowercase()
            page to terms.count { haystack.contains(it) }
        }.filter { it.second > 0 }.sortedByDescending { it.second }
    }

    private fun pageUrl(baseUrl: String, page: StandInPage) = "$baseUrl/pages/${page.slug}"
}
