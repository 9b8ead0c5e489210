/*
 * Edits the web search settings, starting from the config that DataStore returns as current.
 * Switching the provider chip reloads the form from that provider's own saved entry. Saving writes
 * one WebSearchConfig under the chosen provider key and closes the screen. Clearing writes a blank
 * config for that provider and reloads the form from it. The test button passes the live state
 * holders to runWebSearchTest in a coroutine, so a test uses the values as typed rather than the
 * saved ones.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.WebSearchConfig
import com.renveren.solme.ui.theme.LocalSolmeColors
import kotlinx.coroutines.launch

/** The providers WebSearchApi knows, with their labels. */
private val webSearchProviders = listOf("tavily" to "Tavily", "searxng" to "SearXNG", "custom" to "自定义")

/**
 * 联网搜索设置：选服务商并填写它需要的 Key / 地址 / URL 模板，测试一次搜索，保存到 DataStore
 * （每个服务商各存一份，保存的那个成为当前使用的），或清除当前服务商的配置。
 */
@Composable
fun WebSearchSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // This is the current config, or a default WebSearchConfig when nothing is stored. It is
    // remembered, so it is read only once per entry into the screen.
    val active = remember { DataStore.getWebSearchConfig(context) ?: WebSearchConfig() }

    val provider = remember { mutableStateOf(active.provider) }
    val enabled = remember { mutableStateOf(active.enabled) }
    val apiKey = remember { mutableStateOf(active.apiKey) }
    val baseUrl = remember { mutableStateOf(active.baseUrl) }
    val customUrlTemplate = remember { mutableStateOf(active.customUrlTemplate) }
    // Kept as text so the field can be empty or half-typed. It becomes a number again only on
    // save.
    val maxResults = remember { mutableStateOf(active.maxResults.toString()) }
    val isTesting = remember { mutableStateOf(false) }
    // testResult and testSuccess feed TestResultCard at the bottom. The result is cleared by load
    // and before each test run.
    val testResult = remember { mutableStateOf("") }
    val testSuccess = remember { mutableStateOf(false) }

    // Switching provider shows what was saved for it, since each provider keeps its own credentials.
    fun load(p: String) {
        // A provider with nothing stored gets a default config carrying its id, so the fields fall
        // back to defaults instead of keeping the previous provider's values. The old test result
        // is cleared because it was for the other provider.
        val saved = DataStore.getWebSearchConfig(context, p) ?: WebSearchConfig(provider = p)
        provider.value = p
        enabled.value = saved.enabled
        apiKey.value = saved.apiKey
        baseUrl.value = saved.baseUrl
        customUrlTemplate.value = saved.customUrlTemplate
        maxResults.value = saved.maxResults.toString()
        testResult.value = ""
    }

    Scaffold(
        topBar = { SettingsSubTopBar(title = "联网搜索", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pv).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SettingsToggleItem(
                icon = Icons.Default.TravelExplore,
                title = "启用联网搜索",
                subtitle = "TA 可以调用搜索工具查找网页",
                checked = enabled.value,
                onCheckedChange = { enabled.value = it }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // load runs only when a different chip is tapped, so tapping the active chip again
                // does not throw away unsaved edits.
                webSearchProviders.forEach { (id, label) ->
                    FilterChip(selected = provider.value == id, onClick = { if (provider.value != id) load(id) }, label = { Text(label) })
                }
            }
            // Only the field the provider needs is shown, but all three values stay in state and
            // all three are saved. Any id other than "tavily" or "searxng", such as "custom", gets
            // the URL template field.
            when (provider.value) {
                "tavily" -> OutlinedTextField(
                    apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("API Key") }, singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
                "searxng" -> OutlinedTextField(
                    baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("SearXNG 地址") }, singleLine = true, placeholder = { Text("https://searx.example.org") }
                )
                else -> OutlinedTextField(
                    customUrlTemplate.value, { customUrlTemplate.value = it }, Modifier.fillMaxWidth(),
                    label = { Text("URL 模板") }, singleLine = true, placeholder = { Text("https://example.org/search?q={q}") }
                )
            }
            // Non-digits are dropped as they are typed, so pasting "1a2" leaves "12". The field
            // can still be left empty.
            OutlinedTextField(
                maxResults.value, { maxResults.value = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(),
                label = { Text("最多结果数") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The button is disabled while isTesting is true. The click sets isTesting and
                // clears the previous result before the coroutine starts.
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    enabled = !isTesting.value,
                    onClick = {
                        isTesting.value = true
                        testResult.value = ""
                        scope.launch {
                            // The MutableState holders themselves are passed, not their current
                            // values.
                            runWebSearchTest(context, provider, apiKey, baseUrl, customUrlTemplate, maxResults, isTesting, testResult, testSuccess)
                        }
                    }
                ) {
                    if (isTesting.value) Text(stringResource(R.string.api_testing)) else Text(stringResource(R.string.settings_test))
                }
                // Text values are trimmed. An empty count, or one too large for Int such as
                // "99999999999", fails toIntOrNull and is saved as 5. The config is stored under
                // provider.value before onBack runs.
                Button(
                    modifier = Modifier.weight(1f),
                    onClick = {
                        DataStore.setWebSearchConfig(
                            context, provider.value,
                            WebSearchConfig(
                                provider = provider.value,
                                apiKey = apiKey.value.trim(),
                                baseUrl = baseUrl.value.trim(),
                                customUrlTemplate = customUrlTemplate.value.trim(),
                                maxResults = maxResults.value.toIntOrNull() ?: 5,
                                enabled = enabled.value
                            )
                        )
                        onBack()
                    }
                ) { Text("保存") }
            }
            // This provider's entry is overwritten with a default config, and load then re-reads
            // it so the form shows the cleared values. The snackbar runs in a coroutine and is
            // given onBack.
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    DataStore.setWebSearchConfig(context, provider.value, WebSearchConfig(provider = provider.value))
                    load(provider.value)
                    scope.launch { showWebSearchClearedSnackbar(snackbarHostState, context, onBack) }
                }
            ) { Text("清除此服务商的配置") }
            // Placed last, so the result appears under the buttons and scrolls with the form.
            TestResultCard(testResult.value, testSuccess.value)
        }
    }
}
