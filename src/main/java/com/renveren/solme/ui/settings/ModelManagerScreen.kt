/*
 * Shows every stored API configuration as a list of cards, with a local-model setup card always
 * first and a floating button that asks the caller to create a new config. The list is read from
 * DataStore once into remembered state. Deleting a row writes to DataStore and then re-reads the
 * full list into that state, and that is what redraws the screen. Navigation is left to the
 * caller: the three callbacks only report which action was chosen, with a config id for edits and
 * null for a new config.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.ui.theme.LocalSolmeColors

@Composable
private fun AddIcon() {
    // The content description reuses the add-action string, so screen readers announce the button
    // by its purpose.
    Icon(Icons.Default.Add, stringResource(R.string.settings_api_add), tint = MaterialTheme.colorScheme.onPrimary)
}

@Composable
private fun LocalSetupEntry() {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
        // The content description is null because the title and description texts beside the icon
        // already say what the card does.
        Icon(Icons.Default.Computer, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.local_setup_entry), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Half alpha on the surface colour sets the description apart from the bold title
            // without needing another theme colour.
            Text(stringResource(R.string.local_setup_entry_desc), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        }
    }
}

@Composable
private fun DefaultBadge() {
    // This badge is drawn inside the primary-container Surface in ApiConfigRow, so its text uses
    // the matching on-primary-container colour.
    Text(
        text = stringResource(R.string.settings_api_default),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 10.sp,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

@Composable
private fun LocalBadge() {
    // It has the same shape as the default badge but uses the secondary container colours, so the
    // two stay distinct when a config carries both.
    Text(
        text = stringResource(R.string.local_badge),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        fontSize = 10.sp,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

@Composable
private fun EditIcon() {
    Icon(Icons.Default.Edit, stringResource(R.string.home_edit), Modifier.size(18.dp))
}

@Composable
private fun DeleteIcon() {
    // The error tint marks the destructive action and sets it apart from the neutral edit icon
    // beside it.
    Icon(Icons.Default.Delete, stringResource(R.string.settings_api_delete), modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
}

/**
 * Each slot body is built once at file level, so the Surface, IconButton and FloatingActionButton
 * calls below receive the same lambda object on every recomposition instead of a new one.
 */
internal val addIconLambda: @Composable () -> Unit = { AddIcon() }
internal val localSetupEntryLambda: @Composable () -> Unit = { LocalSetupEntry() }
internal val defaultBadgeLambda: @Composable () -> Unit = { DefaultBadge() }
internal val localBadgeLambda: @Composable () -> Unit = { LocalBadge() }
internal val editIconLambda: @Composable () -> Unit = { EditIcon() }
internal val deleteIconLambda: @Composable () -> Unit = { DeleteIcon() }

/**
 * 模型管理：列出所有 API 配置（默认配置与本地模型带角标），可编辑、删除、新增，顶部是本地模型向导的入口。
 * [onEditConfig] 传 null 表示新增。
 */
@Composable
fun ModelManagerScreen(
    onBack: () -> Unit,
    onEditConfig: (String?) -> Unit,
    onLocalSetup: () -> Unit
) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    // remember has no key, so this list is loaded only when the screen first enters composition.
    // Only the delete handler below replaces it.
    val configs = remember { mutableStateOf(DataStore.getAllApiConfigs(context)) }
    // The chats fall back to this one when neither the conversation nor its TA names a config.
    val defaultId = DataStore.getDefaultApiConfig(context)?.id

    // The Scaffold's inner padding is applied to the list so the cards are not drawn under the top
    // bar.
    Scaffold(
        topBar = { SettingsSubTopBar(title = "模型管理", onBack = onBack) },
        floatingActionButton = {
            FloatingActionButton(onClick = { onEditConfig(null) }, containerColor = MaterialTheme.colorScheme.primary, content = addIconLambda)
        },
        containerColor = colors.pageBg
    ) { pv ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pv),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The setup card is placed before the config items, so it still shows when no configs
            // are stored.
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onLocalSetup),
                    shape = RoundedCornerShape(16.dp),
                    color = colors.cardBg,
                    content = localSetupEntryLambda
                )
            }
            // Keying by id keeps each row tied to its config when one above it is removed, and ids
            // must be distinct because LazyColumn rejects duplicate keys. Delete removes the entry
            // from storage and then reloads the whole list rather than filtering the old one, so
            // the state mirrors DataStore. Assigning the new list triggers recomposition, which
            // also recomputes defaultId.
            items(configs.value, key = { it.id }) { config ->
                ApiConfigRow(
                    config = config,
                    isDefault = config.id == defaultId,
                    onEdit = { onEditConfig(config.id) },
                    onDelete = {
                        DataStore.deleteApiConfig(context, config.id)
                        configs.value = DataStore.getAllApiConfigs(context)
                    }
                )
            }
        }
    }
}

/**
 * Tapping anywhere on the card or on the pencil calls onEdit, while the bin calls onDelete. The
 * two flags only decide which badges appear.
 */
@Composable
private fun ApiConfigRow(config: ApiConfig, isDefault: Boolean, onEdit: () -> Unit, onDelete: () -> Unit) {
    val colors = LocalSolmeColors.current
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit),
        shape = RoundedCornerShape(16.dp),
        color = colors.cardBg
    ) {
        Row(modifier = Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column whatever width the two icon buttons leave, so a long
            // name or URL is cut with an ellipsis instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(config.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Both badges can appear together, with the default badge before the local
                    // one.
                    if (isDefault) {
                        Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.primaryContainer, content = defaultBadgeLambda)
                    }
                    if (config.isLocal) {
                        Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.secondaryContainer, content = localBadgeLambda)
                    }
                }
                Text(config.modelName, fontSize = 12.sp, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(config.baseUrl, fontSize = 11.sp, color = colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onEdit, content = editIconLambda)
            // The icon button consumes its own click, so tapping it does not also fire the card's
            // onEdit.
            IconButton(onClick = onDelete, content = deleteIconLambda)
        }
    }
}
