/*
 * Runs WebSearchApi.search against a local LlmStandIn server with two provider settings. One is a
 * "searxng" config that names only a base URL. The other is a "custom" config whose URL template
 * carries the query at the {q} placeholder. Each test checks only the first result, and every test
 * gets its own server, which is closed afterwards.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.data.model.WebSearchConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.LlmStandIn

@RunWith(RobolectricTestRunner::class)
class WebSearchApiTest {

    private lateinit var standIn: LlmStandIn

    @Before
    fun setUp() {
        standIn = LlmStandIn().start()
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    @Test
    fun searxngSearchReturnsTheMatchingPages() = runBlocking {
        // The query is passed as a separate argument and is not written into the base URL.
        val results = WebSearchApi.search(WebSearchConfig(provider = "searxng", baseUrl = standIn.baseUrl), "brew green tea")

        assertEquals("How to brew green tea", results.first().title)
        // The expected link is built from the server's own base URL, so the first result points
        // back at the local server.
        assertEquals("${standIn.baseUrl}/pages/green-tea", results.first().url)
    }

    @Test
    fun customTemplateSearchReadsTheResultsArray() = runBlocking {
        val config = WebSearchConfig(provider = "custom", customUrlTemplate = "${standIn.baseUrl}/search?format=json&q={q}")

        val results = WebSearchApi.search(config, "Robolectric tests")

        assertEquals("Testing Android code with Robolectric", results.first().title)
    }
}
