/*
 * Tests the web search settings by sending a fixed query built from the form's current values,
 * then writes a summary or the error text into the shared state holders and clears isTesting
 * either way.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.R
import com.renveren.solme.data.model.WebSearchConfig
import com.renveren.solme.data.remote.WebSearchApi

internal suspend fun runWebSearchTest(
    context: Context,
    provider: MutableState<String>,
    apiKey: MutableState<String>,
    baseUrl: MutableState<String>,
    customUrlTemplate: MutableState<String>,
    maxResults: MutableState<String>,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String>,
    testSuccess: MutableState<Boolean>
) {
    val config = WebSearchConfig(
        provider = provider.value,
        apiKey = apiKey.value.trim(),
        baseUrl = baseUrl.value.trim(),
        customUrlTemplate = customUrlTemplate.value.trim(),
        maxResults = maxResults.value.toIntOrNull() ?: 5,
        enabled = true
    )
    try {
        val results = WebSearchApi.search(config, "hello world")
        isTesting.value = false
        // With no results only the count appears; otherwise the first result's title is appended.
        testResult.value = context.getString(R.string.web_search_success_count, results.size) +
            (results.firstOrNull()?.title?.let { context.getString(R.string.web_search_first_result, it) } ?: "")
        testSuccess.value = true
    } catch (e: Exception) {
        isTesting.value = false
        // Falls back to toString when the exception carries no message.
        testResult.value = context.getString(R.string.web_search_test_failed, e.message ?: e.toString())
        testSuccess.value = false
    }
}
