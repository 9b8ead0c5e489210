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

    override fun before() {
        stub = SiteStub().start()
        prepare(stub)
        System.setProperty("solme.site.base_url", stub.baseUrl)
    }

    override fun after() {
        System.clearProperty("solme.site.base_url")
        stub.close()
    }
}
