/*
 * Shows the saved embedding configurations as a card list and lets the user add, edit or delete
 * them on an edit form. The list screen reads the configurations from DataStore once, keeps them
 * in a state holder and passes that holder to each item's content together with the edit callback.
 * The edit screen loads one configuration by id, or none when adding, and copies its fields into
 * local state. Edits stay in that state until Save writes a trimmed EmbeddingConfig through
 * DataStore and navigates back. The connection test runs in a coroutine that writes its progress
 * and outcome into the same screen state.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.EmbeddingConfig
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.util.UUID
import kotlinx.coroutines.launch

/** 一个嵌入配置的卡片：名称、模型、地址；点卡片编辑，点删除图标删除。 */
@Composable
internal fun EmbeddingConfigCard(config: EmbeddingConfig, onEdit: () -> Unit, onDelete: () -> Unit) {
    // Theme colours come from the composition local, so the card follows the active palette.
    val colors = LocalSolmeColors.current
    // The whole surface is clickable, so a tap anywhere except the delete button opens the editor.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit),
        shape = RoundedCornerShape(16.dp),
        color = colors.cardBg
    ) {
        // The end padding is smaller than the start padding because the trailing icon button
        // brings its own touch area.
        Row(modifier = Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The text column takes all the width the delete button leaves, so long names are cut
            // off rather than pushing the button off the card.
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to a localized placeholder, so a card never shows an
                // empty title line.
                Text(
                    config.name.ifBlank { stringResource(R.string.embedding_unnamed) },
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(config.modelName, fontSize = 12.sp, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The model name and base URL are each limited to one line with an ellipsis, which
                // keeps every card the same height.
                Text(config.baseUrl, fontSize = 11.sp, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Deletion goes straight to the caller's callback; the card asks for no confirmation.
            IconButton(onClick = onDelete, content = deleteIconLambda)
        }
    }
}

/**
 * 嵌入（Embedding）配置列表，记忆的向量检索从这里选用。[onEditConfig] 传 null 表示新增。
 */
@Composable
fun EmbeddingConfigListScreen(onBack: () -> Unit, onEditConfig: (String?) -> Unit) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    // The list is read from DataStore only when this screen first enters composition. Later
    // changes reach the UI only through writes to this state holder, which the item content also
    // receives.
    val configs = remember { mutableStateOf(DataStore.getEmbeddingConfigs(context)) }
    // Remembered with onEditConfig as its key, so the lambda stays the same object across
    // recompositions until the callback changes. It also narrows the nullable-id callback to a
    // non-null id.
    val onEditModel: (String) -> Unit = remember(onEditConfig) { { id: String -> onEditConfig(id) } }

    // The floating button passes null to onEditConfig, which the editor treats as a new
    // configuration.
    Scaffold(
        topBar = { SettingsSubTopBar(title = "嵌入模型", onBack = onBack) },
        floatingActionButton = {
            FloatingActionButton(onClick = { onEditConfig(null) }, containerColor = MaterialTheme.colorScheme.primary, content = addIconLambda)
        },
        containerColor = colors.pageBg
    ) { pv ->
        val items = configs.value
        // With no configurations, a guide text is drawn, and the LazyColumn below is still
        // composed with zero items.
        if (items.isEmpty()) {
            Text(
                stringResource(R.string.memory_embedding_guide),
                modifier = Modifier.padding(pv).padding(24.dp),
                color = colors.muted,
                fontSize = 13.sp
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pv),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Items are addressed by index into the captured list. The id selector and the list
            // are handed to EmbeddingItemKey, and the default content type to
            // EmbeddingItemContentType.
            items(
                count = items.size,
                key = EmbeddingItemKey({ it.id }, items),
                contentType = EmbeddingItemContentType(EmbeddingContentTypeDefault, items)
            ) { index ->
                EmbeddingConfigItemContent(items, index, onEditModel, context, configs)
            }
        }
    }
}

/** 编辑（[configId] 为 null 时新增）一个嵌入配置：名称、Base URL、Key、模型名称；可测试连接，保存后返回。 */
@Composable
fun EmbeddingConfigEditScreen(configId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val scope = rememberCoroutineScope()
    // Looked up again only when configId changes. A null id skips the lookup, so existing is null
    // and the screen is in add mode.
    val existing = remember(configId) { configId?.let { DataStore.getEmbeddingConfigById(context, it) } }

    // The four field states start from the existing configuration or from empty strings. They are
    // remembered without a key, so typed text survives recomposition.
    val name = remember { mutableStateOf(existing?.name ?: "") }
    val baseUrl = remember { mutableStateOf(existing?.baseUrl ?: "") }
    val apiKey = remember { mutableStateOf(existing?.apiKey ?: "") }
    val modelName = remember { mutableStateOf(existing?.modelName ?: "") }
    // isTesting disables the test button while a test runs, and testResult and testSuccess feed
    // the result card at the bottom.
    val isTesting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf("") }
    val testSuccess = remember { mutableStateOf(false) }

    // The title reflects whether a stored configuration was found, not whether an id was passed.
    Scaffold(
        topBar = { SettingsSubTopBar(title = if (existing == null) "添加嵌入模型" else "编辑嵌入模型", onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pv).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
            OutlinedTextField(
                baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(),
                label = { Text("Base URL") }, singleLine = true, placeholder = { Text("https://api.openai.com/v1") }
            )
            // The key is only masked on screen; the stored value is the typed text, trimmed on
            // save.
            OutlinedTextField(
                apiKey.value, { apiKey.value = it }, Modifier.fillMaxWidth(),
                label = { Text("API Key") }, singleLine = true, visualTransformation = PasswordVisualTransformation()
            )
            OutlinedTextField(modelName.value, { modelName.value = it }, Modifier.fillMaxWidth(), label = { Text("模型名称") }, singleLine = true)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The test button sets isTesting and clears the old result before it launches the
                // coroutine. This disables it at once and hides a stale result. The coroutine
                // belongs to this screen's scope and is cancelled when the screen leaves
                // composition.
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    enabled = !isTesting.value,
                    onClick = {
                        isTesting.value = true
                        testResult.value = ""
                        scope.launch { runEmbeddingConnectionTest(context, baseUrl, apiKey, modelName, isTesting, testResult, testSuccess) }
                    }
                ) { TestConnectionButtonContent(isTesting) }
                // Save is enabled only when the base URL and model name are non-blank, so the name
                // and key may be empty. An edit keeps the existing id and a new entry gets a
                // random UUID. All four fields are trimmed, and the write happens before onBack.
                Button(
                    modifier = Modifier.weight(1f),
                    enabled = baseUrl.value.isNotBlank() && modelName.value.isNotBlank(),
                    onClick = {
                        DataStore.saveEmbeddingConfig(
                            context,
                            EmbeddingConfig(
                                id = existing?.id ?: UUID.randomUUID().toString(),
                                name = name.value.trim(),
                                baseUrl = baseUrl.value.trim(),
                                apiKey = apiKey.value.trim(),
                                modelName = modelName.value.trim()
                            )
                        )
                        onBack()
                    }
                ) { Text("保存") }
            }
            // The result card receives the current message and success flag on every
            // recomposition.
            TestResultCard(testResult.value, testSuccess.value)
        }
    }
}
