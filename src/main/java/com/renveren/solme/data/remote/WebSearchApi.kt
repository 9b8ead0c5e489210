/*
 * Runs a web search through one of three HTTP backends and turns each reply into a list of title,
 * URL and content records. search picks the backend from the config's provider string and moves
 * the blocking work onto the IO dispatcher. Each backend builds its own request, runs it
 * synchronously on the shared client, closes the response through use, and maps the JSON "results"
 * array into SearchResult. A failed status or a missing body throws RuntimeException, and a
 * missing results array yields an empty list.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.data.model.WebSearchConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Unified web search API client that supports Tavily, SearXNG, and custom HTTP.
 */
object WebSearchApi {

    /**
     * Common shape for every backend; any field may be an empty string when the source JSON lacks
     * it.
     */
    data class SearchResult(
        val title: String,
        val url: String,
        val content: String
    )

    /**
     * Perform a web search using the configured provider.
     */
    suspend fun search(config: WebSearchConfig, query: String): List<SearchResult> = withContext(Dispatchers.IO) {
        /**
         * The match is exact and case-sensitive, so "Tavily" falls to the else branch and throws.
         */
        when (config.provider) {
            "tavily" -> searchTavily(config, query)
            "searxng" -> searchSearXNG(config, query)
            "custom" -> searchCustom(config, query)
            else -> throw IllegalArgumentException("Unknown provider: ${config.provider}")
        }
    }

    /**
     * Blocks the calling thread on execute(); only search moves the call onto Dispatchers.IO.
     */
    fun searchTavily(config: WebSearchConfig, query: String): List<SearchResult> {
        val payload = JSONObject().apply {
            // The key is sent inside the JSON body, not as a header.
            put("api_key", config.apiKey)
            put("query", query)
            put("max_results", config.maxResults)
            put("search_depth", "basic")
        }
        val requestBody = payload.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("https://api.tavily.com/search")
            .post(requestBody)
            .build()

        return NetworkModule.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw RuntimeException("Tavily HTTP ${response.code}: ${response.message}")
            val body = response.body?.string() ?: throw RuntimeException("Tavily empty response")
            val json = JSONObject(body)
            // A reply without "results" gives an empty list rather than an error.
            val results = json.optJSONArray("results") ?: JSONArray()
            (0 until results.length()).map { i ->
                val r = results.getJSONObject(i)
                // optString returns "" for an absent key, so missing fields never throw here.
                SearchResult(
                    title = r.optString("title"),
                    url = r.optString("url"),
                    content = r.optString("content")
                )
            }
        }
    }

    fun searchSearXNG(config: WebSearchConfig, query: String): List<SearchResult> {
        // Form encoding turns "a b&c" into "a+b%26c", so spaces and ampersands cannot split the
        // query parameters.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = config.baseUrl.trimEnd('/') + "/search?q=$encodedQuery&format=json&max_results=${config.maxResults}"
        val request = Request.Builder().url(url).get().build()

        return NetworkModule.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw RuntimeException("SearXNG HTTP ${response.code}: ${response.message}")
            val body = response.body?.string() ?: throw RuntimeException("SearXNG empty response")
            val json = JSONObject(body)
            val results = json.optJSONArray("results") ?: JSONArray()
            (0 until results.length()).map { i ->
                val r = results.getJSONObject(i)
                // Falls back to "snippet" when "content" is missing or blank.
                SearchResult(
                    title = r.optString("title"),
                    url = r.optString("url"),
                    content = r.optString("content").ifBlank { r.optString("snippet") }
                )
            }
        }
    }

    fun searchCustom(config: WebSearchConfig, query: String): List<SearchResult> {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        // Every "{q}" is replaced with the encoded query; a template with no "{q}" is sent without
        // the query.
        val url = config.customUrlTemplate.replace("{q}", encodedQuery)
        val request = Request.Builder().url(url).get().build()

        return NetworkModule.okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw RuntimeException("Custom HTTP ${response.code}: ${response.message}")
            val body = response.body?.string() ?: throw RuntimeException("Custom empty response")

            // Try a "results" array with common field names
            try {
                // Invalid JSON, or a results entry that is not an object, throws into the catch
                // below. Valid JSON without "results" returns an empty list, not the raw body.
                val json = JSONObject(body)
                val results = json.optJSONArray("results") ?: JSONArray()
                (0 until results.length()).map { i ->
                    val r = results.getJSONObject(i)
                    // Each field tries alternate keys in order: title then name, url then link,
                    // content then snippet then description.
                    SearchResult(
                        title = r.optString("title").ifBlank { r.optString("name") },
                        url = r.optString("url").ifBlank { r.optString("link") },
                        content = r.optString("content").ifBlank { r.optString("snippet").ifBlank { r.optString("description") } }
                    )
                }
            } catch (e: Exception) {
                // If not parseable, treat raw body as a single result
                listOf(SearchResult("(raw)", url, body.take(2000)))
            }
        }
    }
}
