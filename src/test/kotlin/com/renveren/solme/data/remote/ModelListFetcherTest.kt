/*
 * Checks that ModelListFetcher.fetchModels, given an LlmStandIn server's base URL with "/v1/"
 * appended and that server's API key, returns the model names. A fresh server is started before
 * each test and closed after it.
 */
package com.renveren.solme.data.remote

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.LlmStandIn

@RunWith(RobolectricTestRunner::class)
class ModelListFetcherTest {

    private lateinit var standIn: LlmStandIn

    @Before
    fun setUp() {
        standIn = LlmStandIn(models = listOf("zeta-chat", "alpha-embed")).start()
    }

    @After
    fun tearDown() {
        standIn.close()
    }

    @Test
    fun listsTheModelsTheServerOffers() = runBlocking {
        val result = ModelListFetcher.fetchModels("${standIn.baseUrl}/v1/", standIn.apiKey)

        // The server was given zeta-chat first, but the expected list is in alphabetical order.
        assertEquals(listOf("alpha-embed", "zeta-chat"), result.getOrThrow())
    }
}
