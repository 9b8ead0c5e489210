/*
 * Builds one shared OkHttp client and Retrofit instance and exposes the three API interfaces
 * created from it, so every provider call shares the same dispatcher limits, timeouts and header
 * logging. Header lines pass through the logging interceptor, which masks key-bearing headers
 * before handing them to SolmeLog.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.util.FileLogger
import com.renveren.solme.util.SolmeLog
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {

    /**
     * Each logged header arrives as its own message; an Authorization or x-api-key line has its
     * trimmed value passed through FileLogger.encodeApiKey, and every other line is logged
     * unchanged.
     */
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        // 脱敏 API 密钥后再写入日志
        val sanitized = when {
            message.startsWith("Authorization: ") -> {
                val prefix = "Authorization: "
                val value = message.substring(prefix.length)
                prefix + FileLogger.encodeApiKey(value.trim())
            }
            message.startsWith("x-api-key: ") -> {
                val prefix = "x-api-key: "
                val value = message.substring(prefix.length)
                prefix + FileLogger.encodeApiKey(value.trim())
            }
            else -> message
        }
        SolmeLog.d("SolmeAPI", sanitized)
    }.apply {
        // HEADERS logs request and response lines plus headers, but no bodies.
        level = HttpLoggingInterceptor.Level.HEADERS
    }

    private val dispatcher = Dispatcher().apply {
        // At most 64 calls run at once and 20 per host; further enqueued calls wait.
        maxRequests = 64
        maxRequestsPerHost = 20
    }

    /**
     * The 300-second read timeout is the longest allowed gap between reads, which long streamed
     * replies need.
     */
    val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .dispatcher(dispatcher)
        .addInterceptor(loggingInterceptor)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl("https://api.openai.com/") // placeholder, overridden per request
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val openAIApi: OpenAIApi = retrofit.create(OpenAIApi::class.java)
    val anthropicApi: AnthropicApi = retrofit.create(AnthropicApi::class.java)
    val embeddingApi: EmbeddingApi = retrofit.create(EmbeddingApi::class.java)
}
