package com.renveren.solme.data.update

/**
 * Solme 官网 URL 单一来源。
 */
object SolmeSite {
    const val BASE_URL: String = "https://app-site.example"
    /**
     * Every URL below is built from BASE_URL, so changing it moves all of them.
     */
    const val VERSION_JSON: String = "$BASE_URL/version.json"
    const val HOME: String = "$BASE_URL/"
    const val AGREEMENT: String = "$BASE_URL/agreement"
    const val PRIVACY: String = "$BASE_URL/privacy"
    const val COMMUNITY: String = "$BASE_URL/roles.html"
    const val COMMUNITY_HUB: String = "$BASE_URL/community"
}
