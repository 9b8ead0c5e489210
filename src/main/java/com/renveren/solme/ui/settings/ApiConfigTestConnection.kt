/*
 * Builds a temporary ApiConfig from the settings form's current field values, runs a connection
 * test with it, and writes the outcome back into the form's state holders. Blank name, base URL
 * and model fields are replaced with defaults for the selected API type, while the API key is
 * passed exactly as typed. The caller must set the testing flag before calling. If the test
 * throws, the exception propagates and the result text and success flag keep their old values.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.remote.ConnectionTester

internal suspend fun testApiConnection(
    existingConfig: ApiConfig?,
    context: Context,
    nameState: MutableState<String>,
    baseUrlState: MutableState<String>,
    apiTypeState: MutableState<ApiType>,
    apiKeyState: MutableState<String>,
    modelNameState: MutableState<String>,
    isTestingState: MutableState<Boolean>,
    testResultState: MutableState<String>,
    testSuccessState: MutableState<Boolean>
) {
    // Blank fields fall back to defaults for the selected API type
    val tempConfig = com.renveren.solme.data.model.ApiConfig(
        id = existingConfig?.id ?: "test",
        name = nameState.value.ifBlank { "test" },
        baseUrl = baseUrlState.value.ifBlank {
            // Every API type other than OPENAI_COMPATIBLE takes the else branch.
            if (apiTypeState.value == ApiType.OPENAI_COMPATIBLE) {
                "https://api.openai.com/v1"
            } else {
                "https://api.anthropic.com"
            }
        },
        apiKey = apiKeyState.value,
        apiType = apiTypeState.value,
        modelName = modelNameState.value.ifBlank {
            if (apiTypeState.value == ApiType.OPENAI_COMPATIBLE) {
                "gpt-4o-mini"
            } else {
                "claude-3-5-sonnet-20241022"
            }
        },
        providerType = existingConfig?.providerType
    )
    
    // This function clears the testing flag but never sets it; a throwing test clears it too.
    val result = try {
        ConnectionTester.testLlmConnection(context, tempConfig)
    } finally {
        isTestingState.value = false
    }
    // Each branch writes both the message and the success flag, so a stale success flag cannot
    // remain beside a new error.
    when (result) {
        is ConnectionTester.TestResult.Success -> {
            testResultState.value = result.message
            testSuccessState.value = true
        }
        is ConnectionTester.TestResult.Failure -> {
            testResultState.value = result.error
            testSuccessState.value = false
        }
    }
}
