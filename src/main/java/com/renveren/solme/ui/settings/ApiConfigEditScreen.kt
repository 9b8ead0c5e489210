/*
 * Edits one chat API configuration, creating a new one when there is no matching saved entry.
 * Every field is its own MutableState, seeded from the existing config or from the defaults, and
 * the two numeric fields are kept as text and parsed only at save. Fetching models and testing the
 * connection each launch a coroutine in the screen scope and pass the relevant state holders to
 * fetchLocalModels or testApiConnection. TestResultCard shows whatever ends up in testResult, and
 * the model picker dialog lets the user choose from models.value. Save builds the config, writes
 * it through DataStore and calls onBack.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * 编辑（[configId] 为 null 时新增）一个聊天 API 配置：名称、Base URL、API 类型、Key、模型名称，
 * 高级设置里是上下文长度、最大输出 token、图片输入、思考模式与强度；
 * 可测试连接，可从服务端拉取模型列表挑选，保存后返回。
 */
@Composable
fun ApiConfigEditScreen(configId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val scope = rememberCoroutineScope()
    // A null configId or an id with no stored match yields null, which selects the "add" title and
    // the new-config branch at save.
    val existing = remember(configId) { configId?.let { DataStore.getApiConfigById(context, it) } }

    // These states are remembered without a key, so they are seeded once from existing and are not
    // reset if configId changes while the screen stays composed.
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val baseUrl = remember { mutableStateOf(existing?.baseUrl ?: "") }
    val apiType = remember { mutableStateOf(existing?.apiType ?: ApiType.OPENAI_COMPATIBLE) }
    val apiKey = remember { mutableStateOf(existing?.apiKey ?: "") }
    val modelName = remember { mutableStateOf(existing?.modelName ?: "") }
    // Kept as strings so the fields can be empty or partly typed; a missing existing config gives
    // "0" and "4096".
    val contextWindow = remember { mutableStateOf((existing?.contextWindow ?: 0).toString()) }
    val maxTokens = remember { mutableStateOf((existing?.maxTokens ?: 4096).toString()) }
    val supportsVision = remember { mutableStateOf(existing?.supportsVision ?: false) }
    val thinkingMode = remember { mutableStateOf(existing?.thinkingMode ?: ApiConfig.THINKING_FOLLOW) }
    val thinkingEffort = remember { mutableStateOf(existing?.thinkingEffort ?: ApiConfig.EFFORT_HIGH) }
    val showAdvanced = remember { mutableStateOf(false) }
    val isTesting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf("") }
    val testSuccess = remember { mutableStateOf(false) }
    val loadingModels = remember { mutableStateOf(false) }
    val models = remember { mutableStateOf<List<String>>(emptyList()) }
    val showModelPicker = remember { mutableStateOf(false) }

    Scaffold(
        topBar = { SettingsSubTopBar(title = if (existing == null) stringResource(R.string.settings_api_add) else "编辑 API", onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pv).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips act as a single choice, since each is selected by equality with
                // apiType.value.
                FilterChip(
                    selected = apiType.value == ApiType.OPENAI_COMPATIBLE,
                    onClick = { apiType.value = ApiType.OPENAI_COMPATIBLE },
                    label = { Text("OpenAI 兼容") }
                )
                FilterChip(
                    selected = apiType.value == ApiType.ANTHROPIC_COMPATIBLE,
                    onClick = { apiType.value = ApiType.ANTHROPIC_COMPATIBLE },
                    label = { Text("Anthropic 兼容") }
                )
            }
            // The placeholder only hints at a URL for the chosen type; an empty field stays empty
            // and keeps Save disabled.
            OutlinedTextField(
                baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Base URL") }, singleLine = true,
                placeholder = { Text(if (apiType.value == ApiType.OPENAI_COMPATIBLE) "https://api.openai.com/v1" else "https://api.anthropic.com") }
            )
            // PasswordVisualTransformation masks the key only on screen; the stored value is
            // unchanged.
            OutlinedTextField(
                apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(),
                label = { Text("API Key") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(modelName.value, { modelName.value = it }, Modifier.weight(1f), label = { Text("模型名称") }, singleLine = true)
                Spacer(Modifier.width(8.dp))
                // Enabled only with a non-blank base URL and no fetch already running.
                // loadingModels is set before launching, so a second tap cannot start another
                // fetch.
                OutlinedButton(
                    enabled = !loadingModels.value && baseUrl.value.isNotBlank(),
                    onClick = {
                        loadingModels.value = true
                        scope.launch {
                            fetchLocalModels(baseUrl, apiKey, context, loadingModels, models, testResult, testSuccess, showModelPicker)
                        }
                    }
                ) {
                    // The button shows a 16dp spinner in place of its label while loading.
                    if (loadingModels.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    else Text("获取模型")
                }
            }
            // Hiding the advanced section only removes the fields; their values stay in state and
            // are still written at save.
            TextButton(onClick = { showAdvanced.value = !showAdvanced.value }) {
                Text(stringResource(if (showAdvanced.value) R.string.settings_api_advanced_hide else R.string.settings_api_advanced))
            }
            if (showAdvanced.value) {
                OutlinedTextField(
                    contextWindow.value, { contextWindow.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.settings_api_context_window)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    maxTokens.value, { maxTokens.value = it }, Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.settings_api_max_tokens)) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.settings_api_vision), fontSize = 14.sp, color = colors.ink, modifier = Modifier.weight(1f))
                    Switch(checked = supportsVision.value, onCheckedChange = { supportsVision.value = it })
                }
                Text(stringResource(R.string.settings_api_thinking_mode), fontSize = 14.sp, color = colors.ink)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair maps a stored mode constant to its label resource, and the chip is
                    // selected when thinkingMode equals that constant.
                    listOf(
                        ApiConfig.THINKING_FOLLOW to R.string.settings_api_thinking_follow,
                        ApiConfig.THINKING_ON to R.string.settings_api_thinking_on,
                        ApiConfig.THINKING_OFF to R.string.settings_api_thinking_off
                    ).forEach { (mode, label) ->
                        FilterChip(thinkingMode.value == mode, { thinkingMode.value = mode }, label = { Text(stringResource(label)) })
                    }
                }
                Text(stringResource(R.string.settings_api_thinking_effort), fontSize = 14.sp, color = colors.ink)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The same pattern applies to effort: the chip is selected when thinkingEffort
                    // equals the constant.
                    listOf(
                        ApiConfig.EFFORT_LOW to R.string.settings_api_effort_low,
                        ApiConfig.EFFORT_HIGH to R.string.settings_api_effort_high,
                        ApiConfig.EFFORT_MAX to R.string.settings_api_effort_max
                    ).forEach { (effort, label) ->
                        FilterChip(thinkingEffort.value == effort, { thinkingEffort.value = effort }, label = { Text(stringResource(label)) })
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // testResult is cleared before launching, so TestResultCard disappears until the
                // new outcome is written.
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    enabled = !isTesting.value,
                    onClick = {
                        isTesting.value = true
                        testResult.value = ""
                        scope.launch {
                            testApiConnection(existing, context, name, baseUrl, apiType, apiKey, modelName, isTesting, testResult, testSuccess)
                        }
                    }
                ) { TestConnectionButtonContent(isTesting) }
                // Enabled only when both base URL and model name are non-blank. An existing config
                // is copied, which keeps its id and any fields not set here; otherwise a random
                // UUID is used. A blank name falls back to the model name: "  " with model "m1"
                // gives "m1". The final copy applies the advanced fields to both branches, and
                // unparsable text falls back, so "abc" tokens gives 4096 and an empty context
                // window gives 0.
                Button(
                    modifier = Modifier.weight(1f),
                    enabled = baseUrl.value.isNotBlank() && modelName.value.isNotBlank(),
                    onClick = {
                        val config = (existing?.copy(
                            name = name.value.trim().ifBlank { modelName.value.trim() },
                            baseUrl = baseUrl.value.trim(),
                            apiKey = apiKey.value.trim(),
                            apiType = apiType.value,
                            modelName = modelName.value.trim()
                        ) ?: ApiConfig(
                            id = UUID.randomUUID().toString(),
                            name = name.value.trim().ifBlank { modelName.value.trim() },
                            baseUrl = baseUrl.value.trim(),
                            apiKey = apiKey.value.trim(),
                            apiType = apiType.value,
                            modelName = modelName.value.trim()
                        )).copy(
                            maxTokens = maxTokens.value.toIntOrNull() ?: 4096,
                            thinkingMode = thinkingMode.value,
                            thinkingEffort = thinkingEffort.value,
                            contextWindow = contextWindow.value.toIntOrNull() ?: 0,
                            supportsVision = supportsVision.value
                        )
                        DataStore.saveApiConfig(context, config)
                        onBack()
                    }
                ) { Text("保存") }
            }
            // The card sits below the buttons and shows either the test outcome or whatever
            // fetchLocalModels wrote to testResult.
            TestResultCard(testResult.value, testSuccess.value)
        }
    }

    if (showModelPicker.value) {
        // The list is captured once per recomposition, so the row count and the items passed to
        // each row come from the same snapshot.
        val items = models.value
        AlertDialog(
            onDismissRequest = { showModelPicker.value = false },
            title = { Text("选择模型") },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 400.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each row is drawn by ApiConfigModelItemContent, which receives the modelName
                    // and showModelPicker holders. The dialog's only button closes it and leaves
                    // modelName unchanged.
                    items(
                        count = items.size,
                        key = LazyItemKeyLookup({ it }, items),
                        contentType = LazyItemContentTypeLookup(LazyItemDefaultKey, items)
                    ) { index ->
                        ApiConfigModelItemContent(items, index, modelName, showModelPicker)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showModelPicker.value = false }) { Text(stringResource(R.string.common_cancel)) }
            }
        )
    }
}

/** The outcome of a connection test under the buttons: tinted by success, nothing while empty. */
@Composable
internal fun TestResultCard(result: String, success: Boolean) {
    // An empty result composes nothing, which is how clearing testResult hides the card.
    if (result.isEmpty()) return
    // The container and text colours switch together between the primary and error pairs, so the
    // text contrasts with its background in both states.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (success) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer
    ) {
        Text(
            result,
            modifier = Modifier.padding(12.dp),
            fontSize = 13.sp,
            color = if (success) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer
        )
    }
}
