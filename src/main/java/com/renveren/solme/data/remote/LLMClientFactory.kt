/*
 * Maps each ApiType to its shared client object; the exhaustive when needs a branch for every
 * ApiType.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.data.model.ApiType

/**
 * 根据 ApiType 返回对应的 LLMClient 实例。
 */
object LLMClientFactory {

    fun get(apiType: ApiType): LLMClient = when (apiType) {
        ApiType.OPENAI_COMPATIBLE -> OpenAIClient
        ApiType.ANTHROPIC_COMPATIBLE -> AnthropicClient
    }
}
