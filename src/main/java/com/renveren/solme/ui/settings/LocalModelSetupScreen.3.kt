package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.LocalPreset
import com.renveren.solme.ui.theme.SolmeColors
import kotlinx.coroutines.CoroutineScope

/**
 * The base URL is cleared because its expected form depends on the preset (see UrlPlaceholder); an
 * address typed for one preset would not fit another.
 */
private fun onPresetChosen(
    p: LocalPreset,
    preset: MutableState<LocalPreset>,
    baseUrl: MutableState<String>,
    step: MutableState<Int>
) {
    preset.value = p
    baseUrl.value = ""
    step.value = 1
}

/**
 * With a preset port the field takes only the host, and the port comes from presetPort. Without
 * one it takes the full URL with scheme, port and path.
 */
@Composable
private fun UrlPlaceholder(presetPort: Int?) = Text(if (presetPort != null) {
    "192.168.1.100"
} else {
    "http://192.168.1.100:8080/v1"
})

private fun onOpenAiSelected(apiType: MutableState<ApiType>) {
    apiType.value = ApiType.OPENAI_COMPATIBLE
}

private fun onAnthropicSelected(apiType: MutableState<ApiType>) {
    apiType.value = ApiType.ANTHROPIC_COMPATIBLE
}

/**
 * Step 2 is shown at once. Models are fetched only when the list is empty and no fetch is running,
 * so going back and forward again neither refetches nor starts a second request.
 */
private fun onNextStep(
    step: MutableState<Int>,
    models: MutableState<List<String>>,
    isFetchingModels: MutableState<Boolean>,
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    presetPort: Int?,
    fetchError: MutableState<String>,
    context: Context
) {
    step.value = 2
    if (models.value.isEmpty() && !isFetchingModels.value) {
        fetchModels(scope, baseUrl, isFetchingModels, apiKey, presetPort, fetchError, context, models)
    }
}

/**
 * Unlike onNextStep, this checks neither the existing models nor isFetchingModels before fetching.
 */
private fun onRetryFetch(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    isFetchingModels: MutableState<Boolean>,
    apiKey: MutableState<String>,
    presetPort: Int?,
    fetchError: MutableState<String>,
    context: Context,
    models: MutableState<List<String>>
) {
    fetchModels(scope, baseUrl, isFetchingModels, apiKey, presetPort, fetchError, context, models)
}

/**
 * A null error shows as empty text.
 */
@Composable
private fun ColumnScope.FetchErrorText(error: String?) = Text(
    error ?: "",
    modifier = Modifier.padding(12.dp),
    color = MaterialTheme.colorScheme.onErrorContainer,
    fontSize = 13.sp
)

private fun LazyListScope.modelList(
    models: MutableState<List<String>>,
    colors: SolmeColors,
    modelName: MutableState<String>,
    step: MutableState<Int>
) {
    // Reads the list once, so every row of this pass comes from the same snapshot.
    val values = models.value
    items(values) { model ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Picking a model also moves the flow straight to step 3.
                    modelName.value = model
                    step.value = 3
                }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(model, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f))
            if (model == modelName.value) {
                // The checkbox only marks the selected row; onCheckedChange is null because the
                // whole row handles the click.
                Checkbox(
                    checked = true,
                    onCheckedChange = null,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

private fun onModelNameChanged(modelName: MutableState<String>, value: String) {
    modelName.value = value
}

private fun onStepThree(step: MutableState<Int>) {
    step.value = 3
}

@Composable
private fun PresetLabelText(preset: MutableState<LocalPreset>) = Text(presetLabel(preset.value))

@Composable
private fun OptionLabel(resId: Int) = Text(stringResource(resId))

private fun onProfileNameChanged(profileName: MutableState<String>, value: String) {
    profileName.value = value
}

@Composable
private fun ToolsSwitchRow(toolsEnabled: MutableState<Boolean>) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp, vertical = 6.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    Column(modifier = Modifier.weight(1f)) {
        Text(stringResource(R.string.local_setup_tools_enable), fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(
            stringResource(R.string.local_setup_tools_desc),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
        )
    }
    Switch(
        checked = toolsEnabled.value,
        onCheckedChange = remember { { value: Boolean -> onToolsToggled(toolsEnabled, value) } }
    )
}

private fun onToolsToggled(toolsEnabled: MutableState<Boolean>, value: Boolean) {
    toolsEnabled.value = value
}

private fun onBaseUrlChanged(baseUrl: MutableState<String>, value: String) {
    baseUrl.value = value
}

private fun onApiKeyChanged(apiKey: MutableState<String>, value: String) {
    apiKey.value = value
}

private fun onCustomExpandedToggled(customExpanded: MutableState<Boolean>) {
    // Flips the state, so each call reverses the previous one.
    customExpanded.value = !customExpanded.value
}

private fun onCustomHostChanged(customHost: MutableState<String>, value: String) {
    customHost.value = value
}

private fun onCustomPathChanged(customPath: MutableState<String>, value: String) {
    customPath.value = value
}

private fun onCustomFlagToggled(customFlag: MutableState<Boolean>, value: Boolean) {
    customFlag.value = value
}

private fun onSelectedIndexChanged(value: Int, selectedIndex: MutableState<Int>) {
    selectedIndex.value = value
}

private fun onModelFilterChanged(modelFilter: MutableState<String>, value: String) {
    modelFilter.value = value
}

private fun onMaxTokensChanged(maxTokens: MutableState<String>, value: String) {
    maxTokens.value = value
}
