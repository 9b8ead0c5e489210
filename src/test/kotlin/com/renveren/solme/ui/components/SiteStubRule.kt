package com.renveren.solme.ui.components

import org.junit.rules.ExternalResource
import stubs.site.SiteStub

/**
 * Starts the update-site stand-in and points the app's SolmeSite at it (setting
 * "solme.site.base_url"); [prepare] runs before the activity starts, e.g. to change what is served.
 */
class SiteStubRule(private val prepare: (SiteStub) -> Unit = {}) : ExternalResource() {
    lateinit var stub: SiteStub
        private set
    private var previous: String? = null

    override fun before() {
        stub = SiteStub().start()
        prepare(stub)
        previous = System.setProperty("solme.site.base_url", stub.baseUrl)
    }

    override fun after() {
        // Back to what was set before (e.g. by the build), or to none.
        previous?.let { System.setProperty("solme.site.base_url", it) } ?: System.clearProperty("solme.site.base_url")
        stub.close()
    }
}
