package com.renveren.solme.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.model.LocalPreset
import com.renveren.solme.ui.theme.LocalSolmeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a connection test unless one is already running: marks the test as running,
// clears the previous message and result, then launches the test.
internal fun startConnectionTest(
    scope: CoroutineScope,
    testing: MutableState<Boolean>,
    message: MutableState<String?>,
    reachable: MutableState<Boolean?>,
    test: suspend CoroutineScope.() -> Unit,
) {
    // The guard ignores repeat taps while a test runs, so only one test coroutine is started at a
    // time.
    if (!testing.value) {
        testing.value = true
        // Clearing the old message and result first keeps a stale outcome from showing while the
        // new test runs.
        message.value = null
        reachable.value = null
        scope.launch(block = test)
    }
}

// Content of the "test connection" button: a spinner while testing, a plain label otherwise.
@Composable
internal fun RowScope.TestConnectionButtonContent(testing: MutableState<Boolean>) {
    if (testing.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.api_testing))
    } else {
        Text(stringResource(R.string.api_test_connection))
    }
}

// Result message of the connection test, tinted by whether the server was reachable.
@Composable
internal fun ColumnScope.TestResultText(message: String, reachable: MutableState<Boolean?>) {
    Text(
        text = message,
        modifier = Modifier.padding(12.dp),
        color = if (reachable.value == true) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onErrorContainer
        },
        fontSize = 13.sp,
    )
}

internal fun <T> confirmLocalConfig(onConfirm: (T) -> Unit, buildConfig: () -> T) {
    // The config is built only when confirming, so it reflects the inputs at that moment.
    onConfirm(buildConfig())
}

// Prepends "http://" when no scheme is given and appends the preset port when the
// address carries no port of its own.
private fun buildLocalBaseUrl(address: String, presetPort: Int?): String {
    val trimmed = address.trim()
    // Any address with a scheme is returned as is, and no preset port is added to it.
    if (trimmed.contains("://")) {
        return trimmed
    }
    return "http://" + if (presetPort != null && !trimmed.contains(":")) "$trimmed:$presetPort" else trimmed
}

/**
 * A null preset falls through to "Local".
 */
private fun presetLabel(preset: LocalPreset?): String = when (preset) {
    LocalPreset.OLLAMA -> "Ollama"
    LocalPreset.LMSTUDIO -> "LM Studio"
    LocalPreset.LLAMACPP -> "llama.cpp"
    else -> "Local"
}

@Composable
private fun PresetCard(preset: LocalPreset, onClick: () -> Unit) {
    val colors = LocalSolmeColors.current
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        color = colors.cardBg,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = Icons.Default.Computer,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column {
                Text(
                    text = presetLabel(preset) + " \u00b7 " + presetPortLabel(preset),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Long guides are cut to two lines with an ellipsis so cards keep a similar
                // height.
                Text(
                    text = presetGuide(preset),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
