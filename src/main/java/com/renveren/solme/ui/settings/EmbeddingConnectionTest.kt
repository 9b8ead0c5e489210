/*
 * Tests an embedding endpoint with the values currently typed into the form, without saving them.
 * The fields are trimmed into a temporary EmbeddingConfig and handed to ConnectionTester. The
 * outcome is written back as a message plus a success flag.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.EmbeddingConfig
import com.renveren.solme.data.remote.ConnectionTester

/**
 * 向量设置页测试连接。
 * 复用 ConnectionTester.testEmbeddingConnection。
 */
internal suspend fun runEmbeddingConnectionTest(
    context: Context,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    modelName: MutableState<String>,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String>,
    testSuccess: MutableState<Boolean>
) {
    // Trimming keeps spaces pasted around the URL, key or model name out of the request.
    val temp = EmbeddingConfig(
        baseUrl = baseUrl.value.trim(),
        apiKey = apiKey.value.trim(),
        modelName = modelName.value.trim()
    )
    val result = ConnectionTester.testEmbeddingConnection(context, temp)
    // This is cleared before branching, so either outcome ends the testing state. If the tester
    // throws, this line is skipped and isTesting keeps its value.
    isTesting.value = false
    when (result) {
        is ConnectionTester.TestResult.Success -> {
            testResult.value = result.message
            testSuccess.value = true
        }
        is ConnectionTester.TestResult.Failure -> {
            testResult.value = result.error
            testSuccess.value = false
        }
    }
}
