package com.renveren.solme.data.remote

/**
 * The image_url object of an OpenAI content part; url is an http(s) or data: URL.
 */
data class OpenAIImageUrl(val url: String)
