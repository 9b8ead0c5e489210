package com.renveren.solme.data.remote

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody

object StreamParser {
    internal val gson = Gson()

    /**
     * Reads server-sent event lines. Only "data: " lines are parsed, the "[DONE]" sentinel ends
     * reading, and chunks whose JSON fails to parse are dropped (OpenAIStreamCollector).
     */
    fun parseOpenAIStream(body: ResponseBody): Flow<StreamChunk> = flow {
        OpenAIStreamCollector(body)(this)
    }.flowOn(Dispatchers.IO)

    /**
     * Turns Anthropic events into the same StreamChunks as the OpenAI stream, so the same
     * consumer can read either stream (collectAnthropicStream).
     */
    fun parseAnthropicStream(body: ResponseBody): Flow<StreamChunk> = flow {
        collectAnthropicStream(body)
    }.flowOn(Dispatchers.IO)
}
