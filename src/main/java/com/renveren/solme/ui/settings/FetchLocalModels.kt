/*
 * Fetches the model names offered at the entered base URL and publishes the outcome to the
 * settings form. A non-empty list is stored and opens the model picker. An empty list or a fetch
 * error shows a message and marks the result as failed. The loading flag is cleared on every path
 * but never set here, so callers must set it first.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.R
import com.renveren.solme.data.remote.ModelListFetcher

internal suspend fun fetchLocalModels(
    baseUrlState: MutableState<String>,
    apiKeyState: MutableState<String>,
    context: Context,
    loadingLocalModelsState: MutableState<Boolean>,
    localModelsState: MutableState<List<String>>,
    testResultState: MutableState<String>,
    testSuccessState: MutableState<Boolean>,
    showModelPickerState: MutableState<Boolean>
) {
    val baseUrl = baseUrlState.value
    // A blank key is sent as null rather than as an empty or whitespace-only string.
    val apiKey = apiKeyState.value.takeIf { it.isNotBlank() }
    val fetchResult = ModelListFetcher.fetchModels(baseUrl, apiKey)
    fetchResult.fold(
        onSuccess = { models ->
            loadingLocalModelsState.value = false
            localModelsState.value = models
            if (models.isEmpty()) {
                testResultState.value = context.getString(R.string.local_setup_model_empty)
                testSuccessState.value = false
            } else {
                showModelPickerState.value = true
            }
        },
        onFailure = { error ->
            loadingLocalModelsState.value = false
            testResultState.value = error.message ?: context.getString(R.string.local_setup_model_fetch_failed)
            testSuccessState.value = false
        }
    )
}
