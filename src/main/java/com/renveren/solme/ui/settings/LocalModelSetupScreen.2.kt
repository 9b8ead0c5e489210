package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.LocalPreset
import com.renveren.solme.data.model.ProviderType
import com.renveren.solme.data.remote.ModelListFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

/** 从状态中读取模型列表错误消息 */
private fun modelsError(state: MutableState<String?>) = state.value


// ---------- 配置构建 ----------

/** 构建最终的 LOCAL ApiConfig */
fun buildLocalConfig(
    presetPort: Int?,
    nameState: MutableState<String>,
    presetState: MutableState<LocalPreset>,
    addressState: MutableState<String>,
    apiKeyState: MutableState<String>,
    apiTypeState: MutableState<ApiType>,
    modelState: MutableState<String>,
    maxTokensState: MutableState<String>,
    contextLengthState: MutableState<String>,
    streamState: MutableState<Boolean>,
    retriesState: MutableState<Int>,
    temperatureState: MutableState<String>,
    topPState: MutableState<String>,
    isDefaultState: MutableState<Boolean>,
): ApiConfig {
    // A blank name falls back to the selected preset's label.
    val name = configName(nameState).ifBlank { presetLabel(selectedPreset(presetState)) }

    // Each call makes a new random id. Unparsable numbers fall back: max tokens to 4096, context
    // length to 0, temperature to 0.7, and top-p to null.
    return ApiConfig(
        id = UUID.randomUUID().toString(),
        name = name,
        baseUrl = buildLocalBaseUrl(address(addressState), presetPort),        apiKey = apiKey(apiKeyState).trim(),
        apiType = apiType(apiTypeState),
        model = model(modelState),
        maxTokens = maxTokens(maxTokensState).toIntOrNull() ?: 4096,
        retryTimes = retries(retriesState),
        contextLength = contextLength(contextLengthState).toIntOrNull() ?: 0,
        streamEnabled = streamEnabled(streamState),
        temperature = temperature(temperatureState).toFloatOrNull() ?: 0.7f,
        topP = topP(topPState).toFloatOrNull(),
        providerType = ProviderType.LOCAL,
        localPreset = selectedPreset(presetState),
        isDefault = isDefault(isDefaultState),
    )
}

// ---------- 副作用 ----------

/** 拉取模型列表 */
private fun fetchModels(
    scope: CoroutineScope,
    addressState: MutableState<String>,
    loadingModelsState: MutableState<Boolean>,
    modelsErrorState: MutableState<String?>,
    presetPort: Int?,
    apiKeyState: MutableState<String>,
    context: Context,
    modelsState: MutableState<List<String>>,
) {
    // A blank address is a no-op and leaves the loading and error state untouched.
    if (address(addressState).isBlank()) return
    setLoadingModels(loadingModelsState, true)
    setModelsError(modelsErrorState, null)
    scope.launch {
        val baseUrl = buildLocalBaseUrl(address(addressState), presetPort)
        // A blank key is passed as null.
        val key = apiKey(apiKeyState).ifBlank { null }
        val result = ModelListFetcher.fetchModels(baseUrl, key)
        result.onSuccess { list ->
            setModels(modelsState, list)
            setLoadingModels(loadingModelsState, false)
            // An empty list still counts as success, so the list is stored but an "empty" message
            // is also shown.
            if (list.isEmpty()) {
                setModelsError(modelsErrorState, context.getString(R.string.local_setup_model_empty))
            }
        }.onFailure { e ->
            setLoadingModels(loadingModelsState, false)
            // Failure clears any list from an earlier fetch, so stale models are not shown.
            setModels(modelsState, emptyList())
            // Prefers the exception's own message, using the localized text only when it is null.
            setModelsError(modelsErrorState, e.message ?: context.getString(R.string.local_setup_model_fetch_failed))
        }
    }
}

// ---------- TopBar ----------


@Composable
fun LocalModelSetupTopBar(
    onBack: () -> Unit,
    stepState: MutableState<Int>,
) {
    SettingsSubTopBar(
        title = stringResource(R.string.local_setup_title),
        onBack = {
            if (stepIndex(stepState) == 0) {
                // Back only leaves the screen from the first step; later steps go back one step.
                onBack()
            } else {
                setStepIndex(stepState, stepIndex(stepState) - 1)
            }
        },
    )
}
