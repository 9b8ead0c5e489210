package com.renveren.solme.data.update

/**
 * Solme 官网 URL 单一来源。
 */
object SolmeSite {
    const val BASE_URL: String = "https://app-site.example"

    /**
     * The base the URLs below are built from: BASE_URL, unless the setting
     * "solme.site.base_url" (a system property) points the app at another site, e.g. the
     * update-site stand-in on this machine.
     */
    val baseUrl: String
        get() = System.getProperty("solme.site.base_url")?.trimEnd('/')?.ifBlank { null } ?: BASE_URL

    /**
     * Every URL below is built from baseUrl, so changing it moves all of them.
     */
    val VERSION_JSON: String get() = "$baseUrl/version.json"
    val ANNOUNCEMENTS_JSON: String get() = "$baseUrl/announcements.json"
    val CHANGELOG_JSON: String get() = "$baseUrl/changelog.json"
    val HOME: String get() = "$baseUrl/"
    val AGREEMENT: String get() = "$baseUrl/agreement"
    val PRIVACY: String get() = "$baseUrl/privacy"
    val COMMUNITY: String get() = "$baseUrl/roles.html"
    val COMMUNITY_HUB: String get() = "$baseUrl/community"
}
