/*
 * Builds a model configuration from the settings form's state holders and tests the connection
 * with ConnectionTester. It writes the outcome back into the caller's testResult and testSuccess
 * states. It clears isTesting once the test returns but never sets it to true.
 */
package com.renveren.solme.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.LocalPreset
import com.renveren.solme.data.remote.ConnectionTester

suspend fun testLocalModelConnection(
    context: Context,
    presetPort: Int?,
    configName: MutableState<String>,
    preset: MutableState<LocalPreset>,
    address: MutableState<String>,
    apiKey: MutableState<String>,
    apiType: MutableState<ApiType>,
    modelName: MutableState<String>,
    maxTokens: MutableState<String>,
    contextWindow: MutableState<String>,
    supportsVision: MutableState<Boolean>,
    thinkingMode: MutableState<Int>,
    temperature: MutableState<String>,
    topP: MutableState<String>,
    toolsEnabled: MutableState<Boolean>,
    isTesting: MutableState<Boolean>,
    testResult: MutableState<String>,
    testSuccess: MutableState<Boolean>
) {
    val config = buildLocalConfig(
        presetPort = presetPort,
        configName = configName,
        preset = preset,
        address = address,
        apiKey = apiKey,
        apiType = apiType,
        modelName = modelName,
        maxTokens = maxTokens,
        contextWindow = contextWindow,
        supportsVision = supportsVision,
        thinkingMode = thinkingMode,
        temperature = temperature,
        topP = topP,
        toolsEnabled = toolsEnabled,
    )
    // The call suspends until the test finishes, and the state updates below run only if it
    // returns normally.
    val result = ConnectionTester.testLlmConnection(context, config)
    isTesting.value = false
    // On success the tester's message is shown, and on failure its error text is shown.
    // testSuccess records which of the two happened, so a reader can style the text.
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
