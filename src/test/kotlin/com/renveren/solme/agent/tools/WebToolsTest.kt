/*
 * Runs web_search and web_fetch against LlmStandIn, a local server that is started before each
 * test and closed after it. Its base URL is written into the searxng web-search config. One test
 * searches, takes the URL from the result text and fetches that page as plain text. The other
 * tests check that a disabled config fails and that a missing page reports its HTTP status.
 */
package com.renveren.solme.agent.tools

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.WebSearchConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.LlmStandIn

@RunWith(RobolectricTestRunner::class)
class WebToolsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Assigned in startServer before every test, so each test gets a server of its own.
     */
    private lateinit var server: LlmStandIn

    @Before
    fun startServer() {
        server = LlmStandIn().start()
    }

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun webSearchFindsAPageAndWebFetchReadsIt() {
        val ctx = toolContext(tmp.newFolder("ws"))
        DataStore.setWebSearchConfig(
            ctx.appContext, "searxng",
            WebSearchConfig(provider = "searxng", baseUrl = server.baseUrl, maxResults = 3, enabled = true)
        )

        val search = ctx.call("web_search", """{"query":"green tea"}""")

        assertTrue(search.error, search.success)
        assertTrue(search.content, search.content.startsWith("Found 1 results for \"green tea\":"))
        // The URL is read from the "URL: " line of the search output, up to the first whitespace.
        val url = Regex("URL: (\\S+)").find(search.content)?.groupValues?.get(1)
        assertNotNull(search.content, url)
        assertEquals("${server.baseUrl}/pages/green-tea", url)

        val fetch = ctx.call("web_fetch", """{"url":"$url"}""")

        assertTrue(fetch.error, fetch.success)
        // The fetched page comes back with its title as a "# " heading and no angle brackets left,
        // so the HTML tags are gone.
        assertTrue(fetch.content, fetch.content.startsWith("# How to brew green tea\n\n"))
        assertTrue(fetch.content, fetch.content.contains("Heat the water to 80 degrees, not boiling."))
        assertFalse(fetch.content, fetch.content.contains("<"))
    }

    @Test
    fun webSearchWithoutAUsableConfigFails() {
        val ctx = toolContext(tmp.newFolder("ws"))
        // Same server, but the config has enabled set to false, so web_search must fail.
        DataStore.setWebSearchConfig(
            ctx.appContext, "searxng",
            WebSearchConfig(provider = "searxng", baseUrl = server.baseUrl, enabled = false)
        )

        val result = ctx.call("web_search", """{"query":"green tea"}""")

        assertFalse(result.success)
    }

    @Test
    fun webFetchReportsAMissingPage() {
        val ctx = toolContext(tmp.newFolder("ws"))

        val result = ctx.call("web_fetch", """{"url":"${server.baseUrl}/pages/nothing-here"}""")

        assertFalse(result.success)
        assertEquals("抓取失败: HTTP 404", result.error)
    }
}
