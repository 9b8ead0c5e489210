/*
 * Fetches the model ids a provider offers. buildModelsUrl turns the base URL a user typed into a
 * models endpoint, and fetchModels calls that endpoint on the IO dispatcher and returns the ids
 * sorted. Failures, including a blank base URL, come back as Result.failure instead of being
 * thrown.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ModelListFetcher {

    private const val TAG = "ModelListFetcher"

    /**
     * 自动拼接 /v1/models，兼容用户填写的 baseUrl
     * - "https://api.deepseek.com" → "https://api.deepseek.com/v1/models"
     * - "https://api.deepseek.com/v1" → "https://api.deepseek.com/v1/models"
     * - "https://api.deepseek.com/v1/models" → "https://api.deepseek.com/v1/models"
     */
    fun buildModelsUrl(baseUrl: String): String {
        val normalized = normalizeBaseUrl(baseUrl).trimEnd('/')
        return when {
            normalized.endsWith("/models", ignoreCase = true) -> normalized
            normalized.endsWith("/v1", ignoreCase = true) -> "$normalized/models"
            else -> "$normalized/v1/models"
        }
    }

    suspend fun fetchModels(baseUrl: String, apiKey: String?): Result<List<String>> {
        return withContext(Dispatchers.IO) {
            try {
                if (baseUrl.isBlank()) {
                    return@withContext Result.failure(IllegalStateException("baseUrl is blank"))
                }
                val url = buildModelsUrl(baseUrl)
                // A null or blank key gives a null header value rather than "Bearer ".
                val authHeader = apiKey?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
                SolmeLog.d(TAG, "fetchModels -> $url")
                val response = NetworkModule.openAIApi.listModels(url, authHeader)
                // A reply without a data list yields an empty list; ids are sorted in natural
                // string order.
                val models = response.data?.map { it.id }?.sorted() ?: emptyList()
                SolmeLog.d(TAG, "fetchModels got ${models.size} models")
                Result.success(models)
            } catch (e: Exception) {
                SolmeLog.w(TAG, "fetchModels failed: ${e.message}")
                Result.failure(e)
            }
        }
    }
}
