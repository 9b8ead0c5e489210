package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.LocalPreset
import com.renveren.solme.ui.theme.LocalSolmeColors

// ═══════════════════════════════════════════════════════════════════════════
//  LOCAL MODEL SETUP SCREEN
// ═══════════════════════════════════════════════════════════════════════════

private fun presetPortLabel(preset: LocalPreset): String = when (preset) {
    // Each built-in preset maps to its port label; any other preset gets an empty string, so the
    // caller shows no port.
    LocalPreset.OLLAMA -> "11434"
    LocalPreset.LMSTUDIO -> "1234"
    LocalPreset.LLAMACPP -> "8080"
    else -> ""
}

@Composable
private fun presetGuide(preset: LocalPreset): String = when (preset) {
    LocalPreset.OLLAMA -> stringResource(R.string.local_preset_ollama_desc)
    LocalPreset.LMSTUDIO -> stringResource(R.string.local_preset_lmstudio_desc)
    LocalPreset.LLAMACPP -> stringResource(R.string.local_preset_llamacpp_desc)
    else -> stringResource(R.string.local_preset_custom_desc)
}

@Composable
private fun PresetGuide(preset: LocalPreset?) {
    // A null preset renders nothing at all rather than an empty card.
    if (preset == null) return
    // Unlisted presets reuse the custom description string, since they have no guide string of
    // their own.
    val text = when (preset) {
        LocalPreset.OLLAMA -> stringResource(R.string.local_guide_ollama)
        LocalPreset.LMSTUDIO -> stringResource(R.string.local_guide_lmstudio)
        LocalPreset.LLAMACPP -> stringResource(R.string.local_guide_llamacpp)
        else -> stringResource(R.string.local_preset_custom_desc)
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = solmeCardBg(), shadowElevation = 1.dp) {
        // 60% alpha on onSurface makes the guide read as secondary text.
        Text(text, modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

/**
 * Reads a CompositionLocal, so it can only be called during composition.
 */
@Composable private fun solmeCardBg() = LocalSolmeColors.current.cardBg

/// State setters
private fun setPreset(state: androidx.compose.runtime.MutableState<LocalPreset?>, value: LocalPreset) { state.value = value }
/**
 * Each setter only assigns state.value, and any composable reading that state recomposes.
 */
private fun setUrl(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setModelName(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setApiType(state: androidx.compose.runtime.MutableState<ApiType>, value: ApiType) { state.value = value }
/**
 * Unlike the private setters, this one is internal and can be called from elsewhere in the module.
 */
internal fun setApiKey(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setPort(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setPath(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setTimeout(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setRetries(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setContext(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
internal fun setTemperature(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
internal fun setEnabled(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setModels(state: androidx.compose.runtime.MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setHeader(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
