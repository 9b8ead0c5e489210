/*
 * Runs a step-by-step Compose wizard that collects the settings for a model server on the local
 * network and hands back one ApiConfig through onSave. LocalModelSetupScreen holds every field in
 * remembered state, and an integer step picks which step composable is drawn. The step composables
 * only display values and report edits through callbacks. Probes and discovery run through
 * LocalProbe on the screen's coroutine scope, then write their outcome back into that state and
 * can move the wizard to another step. The later helpers work on MutableState objects directly:
 * they build configs and base URLs, fetch model lists through ModelListFetcher, run connection
 * tests, and supply the labels and guide text for each preset.
 */
package com.renveren.solme.ui.settings

import android.content.Context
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.LocalPreset
import com.renveren.solme.data.model.ProviderType
import com.renveren.solme.data.remote.ModelListFetcher
import com.renveren.solme.ui.theme.LocalSolmeColors
import com.renveren.solme.ui.theme.SolmeColors
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Everything the wizard edits lives in this composable, held with remember rather than
 * rememberSaveable, so the values last only while the screen stays in composition. Steps 0 to 4
 * move forward through callbacks and back through the top-bar button. Steps 3 and 4 can each build
 * and save a config.
 */
@Composable
fun LocalModelSetupScreen(
    onBack: () -> Unit,
    onSave: (ApiConfig) -> Unit
) {
    // The Android context is passed to every LocalProbe call made by the step callbacks below.
    val context = androidx.compose.ui.platform.LocalContext.current
    // The theme colors are read once here and passed down to each step composable.
    val colors = LocalSolmeColors.current
    // This scope is bound to the composition, so leaving the screen cancels any probe still
    // running and stops its writes into the state below.
    val scope = rememberCoroutineScope()

    // Steps: 0=welcome, 1=preset, 2=discover, 3=custom, 4=verify
    var step by remember { mutableStateOf(0) }
    // Stays null until a preset card or preset chip is chosen. Step 1's custom card sets it to
    // CUSTOM. Whatever it holds at save time becomes localPreset.
    var preset by remember { mutableStateOf<LocalPreset?>(null) }
    var name by remember { mutableStateOf("") }
    // Raw address text as the user typed it, possibly without a scheme. The scheme is added only
    // when a config is built.
    var host by remember { mutableStateOf("") }
    var apiType by remember { mutableStateOf(ApiType.OPENAI_COMPATIBLE) }
    var model by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }
    // Only matters for addresses with no scheme at save time; an address that already starts with
    // http keeps its own scheme.
    var useSslTls by remember { mutableStateOf(true) }
    var apiKeyVisible by remember { mutableStateOf(false) }
    // Numeric settings are kept as text exactly as typed and are parsed only at save, where
    // unparsable text falls back to a default.
    var maxContext by remember { mutableStateOf("4096") }
    // "0" means no explicit output limit; at save, zero or a negative number becomes 4096 max
    // tokens.
    var maxOutput by remember { mutableStateOf("0") }
    var multimodal by remember { mutableStateOf(false) }
    var visionMaxLongEdge by remember { mutableStateOf(0) }
    var temperature by remember { mutableStateOf("0.7") }
    // Blank means the automatic path. Only a path different from ApiConfig.autoBasePath is
    // appended to the saved URL.
    var basePath by remember { mutableStateOf("") }
    var showAdvanced by remember { mutableStateOf(false) }
    // The latest probe or parse message. It is cleared to null at the start of each probe, so
    // ProbeResultText shows nothing while a probe is running.
    var probeResult by remember { mutableStateOf<String?>(null) }
    // Three states: null for no outcome yet, true for success, false for failure. Only false
    // switches the message to error colors and makes step 2 show it as errorText.
    var probeSuccess by remember { mutableStateOf<Boolean?>(null) }
    // Filled either by discovery on step 2 or by a preset probe that returns a list. Step 2 lists
    // these names for tapping.
    var discoveredModels by remember { mutableStateOf<List<String>>(emptyList()) }
    // True while discovery runs. It disables the find button and swaps its label for a spinner.
    var discovering by remember { mutableStateOf(false) }
    // One-line summary shown under the find button on step 2, such as "Found 3 model(s)." It is
    // set to null on failure.
    var discoverResult by remember { mutableStateOf<String?>(null) }

    // The port hint under the address field on step 2. With preset OLLAMA this gives 11434. With
    // CUSTOM or no preset it is null and no hint is shown. The same numbers appear in
    // LocalPreset.defaultPort, presetPortLabel and the step 1 host strings.
    val defaultPort = when (preset) {
        LocalPreset.OLLAMA -> 11434
        LocalPreset.LMSTUDIO -> 1234
        LocalPreset.LLAMACPP -> 8080
        else -> null
    }

    // The top bar stays the same across all steps. The body is chosen by the when on step below.
    Scaffold(
        containerColor = colors.pageBg,
        topBar = {
            val barColors = LocalSolmeColors.current
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(16.dp).padding(top = 32.dp)) {
                // Back moves one step down by number and leaves through onBack only from step 0.
                // So step 3, even when reached through the custom card, goes back to step 2 and
                // not to 1.
                SolIconButtonRounded(onClick = {
                    if (step > 0) step--
                    else onBack()
                }) {
                    // At step 0 the button shows a list icon with the description "Cancel",
                    // because pressing it there leaves the screen.
                    Icon(
                        if (step > 0) Icons.AutoMirrored.Rounded.ArrowBack else Icons.AutoMirrored.Rounded.FormatListBulleted,
                        contentDescription = if (step > 0) "Back" else "Cancel",
                        tint = barColors.inkSoft,
                        modifier = Modifier.size(18.dp)
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text("SOL · ACME", fontFamily = JetBrainsMono,
                        fontSize = 10.sp, letterSpacing = 2.sp, color = barColors.muted)
                    // The title changes only on step 4; steps 0 to 3 share the setup title.
                    Text(if (step < 4) "LOCAL MODEL SETUP" else "VERIFY CONNECTION",
                        fontFamily = JetBrainsMono, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = barColors.ink)
                }
                Spacer(Modifier.weight(1f))
                SolSolPill()
            }
        }
    ) { pad ->
        when (step) {
            // The welcome step's only action moves the wizard to preset selection.
            0 -> WelcomeStep(pad, colors) { step = 1 }
            // A known preset pre-fills host with localhost and its default port, then opens
            // discovery. The custom card clears host and skips straight to the details form on
            // step 3.
            1 -> PresetStep(pad, colors,
                onPreset = { p ->
                    preset = p
                    // Auto-set host/port for preset and go to discover
                    host = when (p) {
                        // Example: choosing OLLAMA sets host to "localhost:11434" before step 2
                        // opens, so the find button is enabled at once.
                        LocalPreset.OLLAMA -> "localhost:11434"
                        LocalPreset.LMSTUDIO -> "localhost:1234"
                        LocalPreset.LLAMACPP -> "localhost:8080"
                        else -> ""
                    }
                    step = 2
                },
                onCustom = {
                    preset = LocalPreset.CUSTOM
                    host = ""
                    step = 3
                }
            )
            // Discovery wiring. Each press of the find button clears the earlier results, list and
            // error, then runs LocalProbe.discoverModels with the trimmed address.
            2 -> DiscoverStep(pad, context, colors, preset, host,
                onHostChange = { host = it },
                onDiscover = {
                    discovering = true
                    discoverResult = null
                    probeResult = null; probeSuccess = null
                    discoveredModels = emptyList()
                    scope.launch {
                        // Only discoverModels and the branching on its result are inside the try;
                        // discovering is reset after the try whether it succeeded or threw.
                        try {
                            // Trimming keeps leading or trailing spaces typed into the field out
                            // of the probed address.
                            val result = LocalProbe.discoverModels(context, host.trim())
                            when (result) {
                                is LocalProbe.ProbeResult.Connected -> {
                                    // The server answered but gave no list, so the wizard goes to
                                    // the details form. The success message travels with it and is
                                    // shown there by ProbeResultText.
                                    discoveredModels = emptyList()
                                    // An engine name with underscores, such as A_B, is shown as "A
                                    // B". When there is no engine name, "model server" is used.
                                    probeResult = "Connected! Running ${result.engine?.replace("_", " ") ?: "model server"}."
                                    probeSuccess = true
                                    step = 3
                                }

                                is LocalProbe.ProbeResult.Models -> {
                                    // With a list the wizard stays on step 2 so the user can tap a
                                    // model. No probe message is set in this branch.
                                    discoveredModels = result.models
                                    discoverResult = "Found ${result.models.size} model(s)."
                                }

                                is LocalProbe.ProbeResult.Error -> {
                                    // Setting probeSuccess to false is what makes the step 2 error
                                    // card show this message as errorText.
                                    discoverResult = null
                                    probeResult = result.message
                                    probeSuccess = false
                                }
                            }
                        } catch (e: Exception) {
                            // Example: an exception message of 80 characters is cut to its first
                            // 60. A null message gives "unknown error".
                            discoverResult = "Discovery failed: ${e.message?.take(60) ?: "unknown error"}"
                        }
                        // Runs after both the success path and a caught exception, which enables
                        // the find button again.
                        discovering = false
                    }
                },
                onManual = {
                    apiType = ApiType.OPENAI_COMPATIBLE
                    step = 3
                },
                discovering = discovering,
                discoveredModels = discoveredModels,
                onSelectModel = { m ->
                    model = m
                    // Local servers here speak the OpenAI API.
                    apiType = ApiType.OPENAI_COMPATIBLE
                    step = 3
                },
                defaultPort = defaultPort,
                discoverResult = discoverResult,
                errorText = probeResult.takeIf { probeSuccess == false }
            )
            // The details form gets every field value and a setter for each. Its preset chips
            // start a probe that can move the wizard to step 4 or back to step 2, and its save
            // builds the config directly.
            3 -> ModelDetailsStep(pad, colors, apiType, name, host, model, apiKey, apiKeyVisible,
                useSslTls, basePath, showAdvanced, maxContext, maxOutput, multimodal,
                visionMaxLongEdge, temperature,
                onNameChange = { name = it },
                onHostChange = { host = it },
                onApiTypeChange = { apiType = it },
                onModelChange = { model = it },
                onApiKeyChange = { apiKey = it },
                onApiKeyVisibleToggle = { apiKeyVisible = !apiKeyVisible },
                onKeyDone = { },
                onUseSslTlsToggle = { useSslTls = !useSslTls },
                onBasePathChange = { basePath = it },
                onShowAdvancedToggle = { showAdvanced = !showAdvanced },
                onMaxContextChange = { maxContext = it },
                onMaxOutputChange = { maxOutput = it },
                onMultimodalToggle = { multimodal = !multimodal },
                onVisionMaxLongEdgeChange = { v -> visionMaxLongEdge = v },
                onTemperatureChange = { temperature = it },
                onPresetSelected = { p ->
                    preset = p
                    name = p.name.lowercase().replaceFirstChar { it.uppercase() }
                    host = "localhost:${p.defaultPort}"
                    apiType = ApiType.OPENAI_COMPATIBLE
                    // Auto-probe and go to verify
                    step = 4
                    probeResult = null; probeSuccess = null
                    scope.launch {
                        // host was set just above, before launch, so this probe reads the chip's
                        // address and not the one previously typed.
                        val result = LocalProbe.probe(context, host.trim())
                        when (result) {
                            is LocalProbe.ProbeResult.Connected -> {
                                // Example: engine "X_Y" with version "1.2" gives "✓ Connected — X
                                // Y v1.2". Without a version, nothing follows the engine name.
                                probeResult = "✓ Connected — ${result.engine?.replace("_", " ")}${result.version?.let { " v$it" } ?: ""}"
                                probeSuccess = true
                            }
                            is LocalProbe.ProbeResult.Models -> {
                                // A server that lists models sends the wizard back to step 2 with
                                // the list filled in. probeSuccess is true, so step 2 shows no
                                // error card.
                                discoveredModels = result.models
                                discoverResult = "Found ${result.models.size} model(s)"
                                probeSuccess = true
                                step = 2
                            }
                            is LocalProbe.ProbeResult.Error -> {
                                // A failed probe leaves the wizard on step 4 and shows the message
                                // there in error colors.
                                probeResult = result.message
                                probeSuccess = false
                            }
                        }
                    }
                },
                probeResult, probeSuccess,
                onSave = {
                    val maxCtx = maxContext.toIntOrNull() ?: 4096
                    val maxOut = maxOutput.toIntOrNull() ?: 0
                    val temp = temperature.toFloatOrNull() ?: 0.7f
                    // A bare host gets https:// when SSL/TLS is on, http:// otherwise
                    val url = host.trim().let { u ->
                        when {
                            u.startsWith("http") -> u
                            // The other save defaults: context "abc" becomes 4096, maxOutput "0"
                            // becomes 4096 max tokens, temperature "x" becomes 0.7, and a blank
                            // name becomes "Local model". Each save makes a new random UUID, so
                            // saving twice gives two configs with different ids.
                            useSslTls -> "https://$u"
                            else -> "http://$u"
                        }
                    }
                    // Only a base path that differs from the automatic one is stored, as part of the URL
                    onSave(ApiConfig(
                        id = UUID.randomUUID().toString(),
                        apiType = apiType,
                        name = name.ifBlank { "Local model" },
                        modelName = model,
                        apiKey = apiKey,
                        baseUrl = url + if (basePath == ApiConfig.autoBasePath(apiType) || basePath.isBlank()) "" else basePath,
                        contextWindow = maxCtx,
                        maxTokens = maxOut.takeIf { it > 0 } ?: 4096,
                        temperature = temp,
                        providerType = ProviderType.LOCAL,
                        localPreset = preset,
                        supportsVision = multimodal
                    ))
                }
            )
            // The verify step tests the address, can parse a hub link into host and model, and
            // saves. Its save and skip callbacks build the config with the same URL, base-path and
            // default rules as step 3.
            4 -> VerifyConnectionStep(
                padding = pad,
                colors = colors,
                host = host,
                probeResult = probeResult,
                probeSuccess = probeSuccess,
                onTestConnection = {
                    probeResult = null; probeSuccess = null
                    scope.launch {
                        // The connection test here uses LocalProbe.probe, the same call the preset
                        // chips use, with the current trimmed host.
                        val result = LocalProbe.probe(context, host.trim())
                        when (result) {
                            is LocalProbe.ProbeResult.Connected -> {
                                // Same message format as the chip probe: the engine name with
                                // underscores shown as spaces, then " v" and the version when one
                                // is present.
                                probeResult = "✓ Connected — ${result.engine?.replace("_", " ")}${result.version?.let { " v$it" } ?: ""}"
                                probeSuccess = true
                            }
                            is LocalProbe.ProbeResult.Models -> {
                                // Unlike the chip probe, a list here keeps the wizard on step 4.
                                // The names are only stored in discoveredModels and summed up in
                                // the message.
                                discoveredModels = result.models
                                probeResult = "✓ Found ${result.models.size} model(s)"
                                probeSuccess = true
                            }
                            is LocalProbe.ProbeResult.Error -> {
                                // The failure message comes from the probe result unchanged and is
                                // shown in error colors.
                                probeResult = result.message
                                probeSuccess = false
                            }
                        }
                    }
                },
                onAutoParse = {
                    try {
                        val (h, m) = parseModelUrl(host.trim())
                        if (m != model) model = m
                        if (h != host.trim()) host = h
                        probeResult = "Parsed — review fields below"
                        probeSuccess = true
                    } catch (e: Exception) {
                        // Any failure from parseModelUrl ends up here. Its message is cut to its
                        // first 50 characters.
                        probeResult = "Parse error: ${e.message?.take(50)}"
                        probeSuccess = false
                    }
                },
                onPasteToken = { apiKey = it },
                existingToken = apiKey,
                model = model,
                maxOutput = maxOutput,
                temperature = temperature,
                apiType = apiType,
                onNameChange = { name = it },
                onSave = {
                    val maxCtx = maxContext.toIntOrNull() ?: 4096
                    val maxOut = maxOutput.toIntOrNull() ?: 0
                    val temp = temperature.toFloatOrNull() ?: 0.7f
                    val url = host.trim().let { u ->
                        when { u.startsWith("http") -> u; useSslTls -> "https://$u"; else -> "http://$u" }
                    }
                    onSave(ApiConfig(
                        id = UUID.randomUUID().toString(),
                        apiType = apiType, name = name.ifBlank { "Local model" }, modelName = model,
                        apiKey = apiKey,
                        baseUrl = url + if (basePath == ApiConfig.autoBasePath(apiType) || basePath.isBlank()) "" else basePath,
                        contextWindow = maxCtx, maxTokens = maxOut.takeIf { it > 0 } ?: 4096, temperature = temp,
                        providerType = ProviderType.LOCAL, localPreset = preset, supportsVision = multimodal
                    ))
                },
                onSkip = {
                    val maxCtx = maxContext.toIntOrNull() ?: 4096
                    val maxOut = maxOutput.toIntOrNull() ?: 0
                    val temp = temperature.toFloatOrNull() ?: 0.7f
                    val url = host.trim().let { u ->
                        when { u.startsWith("http") -> u; useSslTls -> "https://$u"; else -> "http://$u" }
                    }
                    onSave(ApiConfig(
                        id = UUID.randomUUID().toString(),
                        apiType = apiType, name = name.ifBlank { "Local model" }, modelName = model,
                        apiKey = apiKey,
                        baseUrl = url + if (basePath == ApiConfig.autoBasePath(apiType) || basePath.isBlank()) "" else basePath,
                        contextWindow = maxCtx, maxTokens = maxOut.takeIf { it > 0 } ?: 4096, temperature = temp,
                        providerType = ProviderType.LOCAL, localPreset = preset, supportsVision = multimodal
                    ))
                }
            )
        }
    }
}

/** Cleans up the URL and extracts host + model name. @throws Exception if the URL can't be parsed. */
@Throws(Exception::class)
private fun parseModelUrl(url: String): Pair<String, String> {
    // Dropping blank pieces collapses doubled or trailing slashes. Example:
    // "example.org/some-model" gives ["example.org", "some-model"], which yields
    // ("example.org", "some-model").
    val parts = url.substringAfter("://").split("/").filter { it.isNotBlank() }
    // The first piece must contain a dot and not "localhost", and at least two pieces are needed.
    // The first piece is the host and the next one or two pieces the model.
    return if (parts.size >= 2 && parts[0].contains(".") && !parts[0].contains("localhost")) {
        // HuggingFace style: org/model
        Pair(parts[0], parts.drop(1).take(2).joinToString("/"))
    } else {
        // Examples that reach this line: "localhost:8080/model" has no dot in its first piece, and
        // "example.org" has only one piece.
        throw Exception("Couldn't parse '$url'. Try a HuggingFace or model hub URL.")
    }
}

// ---------- Steps ----------

@Composable
private fun WelcomeStep(padding: PaddingValues, colors: SolmeColors, onStart: () -> Unit) {
    // A single column holding an icon, the title and description from string resources, and a
    // full-width start button.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Icon(Icons.Default.Computer, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
        Text(stringResource(R.string.local_setup_title), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = colors.ink)
        Text(stringResource(R.string.local_setup_entry_desc), fontSize = 14.sp, color = colors.inkSoft)
        // onStart is the screen's move to step 1, the preset list.
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) { Text("开始") }
    }
}

/**
 * The three known presets are listed in a fixed order, followed by the custom card. A known card
 * passes its own preset to onPreset, while the custom card calls onCustom with no argument.
 */
@Composable
private fun PresetStep(padding: PaddingValues, colors: SolmeColors, onPreset: (LocalPreset) -> Unit, onCustom: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("你在电脑上用什么运行模型？", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = colors.ink)
        listOf(LocalPreset.OLLAMA, LocalPreset.LMSTUDIO, LocalPreset.LLAMACPP).forEach { p ->
            PresetCard(p) { onPreset(p) }
        }
        PresetCard(LocalPreset.CUSTOM, onCustom)
    }
}

/**
 * Discovery holds no state of its own. The address, progress flag, found models, summary and error
 * all come from the screen, and every action goes back through a callback.
 */
@Composable
private fun DiscoverStep(
    padding: PaddingValues,
    context: Context,
    colors: SolmeColors,
    preset: LocalPreset?,
    host: String,
    onHostChange: (String) -> Unit,
    onDiscover: () -> Unit,
    onManual: () -> Unit,
    discovering: Boolean,
    discoveredModels: List<String>,
    onSelectModel: (String) -> Unit,
    defaultPort: Int?,
    discoverResult: String?,
    errorText: String?,
) {
    // Item order is: preset guide, address field, find button, optional error card, optional
    // summary, one row per found model, then the manual-entry button.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // PresetGuide draws nothing when preset is null.
        item { PresetGuide(preset) }
        item {
            // The port hint is a supportingText lambda only when defaultPort is not null. With
            // OLLAMA it shows 11434; with a custom server the slot is left empty.
            OutlinedTextField(
                value = host,
                onValueChange = onHostChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("服务地址") },
                placeholder = { UrlPlaceholder(null) },
                supportingText = defaultPort?.let { { Text("默认端口 $it") } },
                singleLine = true
            )
        }
        item {
            // Disabled while discovery runs or while the address is blank, so a second discovery
            // cannot start on top of one that is already running.
            Button(onClick = onDiscover, enabled = !discovering && host.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                if (discovering) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("正在查找…")
                } else {
                    Text("查找模型")
                }
            }
        }
        // The error card appears only when the screen passes errorText, which it does only when
        // the last probe failed.
        errorText?.let {
            item {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Column { FetchErrorText(it) }
                }
            }
        }
        // The summary line uses the monospace face and the muted color, and is left out when
        // discoverResult is null.
        discoverResult?.let { item { Text(it, fontSize = 13.sp, color = colors.muted, fontFamily = JetBrainsMono) } }
        // Tapping a row hands that exact name to onSelectModel, which sets the model and opens
        // step 3. Long names stay on one line and end in an ellipsis.
        items(discoveredModels) { m ->
            Surface(
                modifier = Modifier.fillMaxWidth().clickable { onSelectModel(m) },
                shape = RoundedCornerShape(14.dp),
                color = colors.cardBg,
                shadowElevation = 1.dp
            ) {
                Text(
                    m,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    fontSize = 14.sp,
                    fontFamily = JetBrainsMono,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        item {
            // Manual entry skips discovery. The screen sets the OpenAI-compatible type and opens
            // step 3 with the fields as they are.
            TextButton(onClick = onManual, modifier = Modifier.fillMaxWidth()) { Text("手动填写模型信息") }
        }
    }
}

/**
 * A stateless form: each field shows a value owned by the screen and reports edits through its own
 * callback. Saving is enabled only once both host and model are filled.
 */
@Composable
private fun ModelDetailsStep(
    padding: PaddingValues,
    colors: SolmeColors,
    apiType: ApiType,
    name: String,
    host: String,
    model: String,
    apiKey: String,
    apiKeyVisible: Boolean,
    useSslTls: Boolean,
    basePath: String,
    showAdvanced: Boolean,
    maxContext: String,
    maxOutput: String,
    multimodal: Boolean,
    // ApiConfig keeps no long-edge limit, so this value is not shown.
    visionMaxLongEdge: Int,
    temperature: String,
    onNameChange: (String) -> Unit,
    onHostChange: (String) -> Unit,
    onApiTypeChange: (ApiType) -> Unit,
    onModelChange: (String) -> Unit,
    onApiKeyChange: (String) -> Unit,
    onApiKeyVisibleToggle: () -> Unit,
    onKeyDone: () -> Unit,
    onUseSslTlsToggle: () -> Unit,
    onBasePathChange: (String) -> Unit,
    onShowAdvancedToggle: () -> Unit,
    onMaxContextChange: (String) -> Unit,
    onMaxOutputChange: (String) -> Unit,
    onMultimodalToggle: () -> Unit,
    onVisionMaxLongEdgeChange: (Int) -> Unit,
    onTemperatureChange: (String) -> Unit,
    onPresetSelected: (LocalPreset) -> Unit,
    probeResult: String?,
    probeSuccess: Boolean?,
    onSave: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A preset fills in its address and checks the server at once.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip fills in name, localhost address and API type for its preset, moves the
            // wizard to step 4 and probes there. Only these three presets have chips.
            listOf(LocalPreset.OLLAMA, LocalPreset.LMSTUDIO, LocalPreset.LLAMACPP).forEach { p ->
                AssistChip(onClick = { onPresetSelected(p) }, label = { Text(presetLabel(p)) })
            }
        }
        // The config name may be left blank; the saved config then gets "Local model".
        OutlinedTextField(name, onNameChange, Modifier.fillMaxWidth(), label = { Text("配置名称") }, singleLine = true)
        OutlinedTextField(
            host, onHostChange, Modifier.fillMaxWidth(),
            label = { Text("服务地址") }, placeholder = { UrlPlaceholder(null) }, singleLine = true
        )
        // The switch only reports the toggle; the screen flips useSslTls, which affects only
        // addresses without a scheme.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("SSL / TLS（未写协议时用 https）", fontSize = 14.sp, color = colors.ink, modifier = Modifier.weight(1f))
            Switch(checked = useSslTls, onCheckedChange = { onUseSslTlsToggle() })
        }
        // Both chips read the single apiType value, so exactly one is ever shown as selected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(apiType == ApiType.OPENAI_COMPATIBLE, { onApiTypeChange(ApiType.OPENAI_COMPATIBLE) }, label = { Text("OpenAI 兼容") })
            FilterChip(apiType == ApiType.ANTHROPIC_COMPATIBLE, { onApiTypeChange(ApiType.ANTHROPIC_COMPATIBLE) }, label = { Text("Anthropic 兼容") })
        }
        OutlinedTextField(
            model, onModelChange, Modifier.fillMaxWidth(),
            label = { Text("模型名称") }, singleLine = true, textStyle = TextStyle(fontFamily = JetBrainsMono)
        )
        // The key is masked unless apiKeyVisible is true. The keyboard's Done action calls
        // onKeyDone.
        OutlinedTextField(
            apiKey, onApiKeyChange, Modifier.fillMaxWidth(),
            label = { Text("API Key（可选）") }, singleLine = true,
            visualTransformation = if (apiKeyVisible) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onKeyDone() }),
            trailingIcon = {
                IconButton(onClick = onApiKeyVisibleToggle) {
                    // The icon shows the action the button will take: VisibilityOff while the key
                    // is visible, Visibility while it is masked.
                    Icon(if (apiKeyVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = null)
                }
            }
        )
        TextButton(onClick = onShowAdvancedToggle) { Text(if (showAdvanced) "收起高级设置" else "高级设置") }
        // The advanced fields are composed only while expanded. Their values live in the screen,
        // so collapsing the section keeps what was typed.
        if (showAdvanced) {
            // The placeholder shows the automatic path for the current API type, which is "/v1"
            // for both types.
            OutlinedTextField(
                basePath, onBasePathChange, Modifier.fillMaxWidth(),
                label = { Text("接口路径") }, placeholder = { Text(ApiConfig.autoBasePath(apiType)) }, singleLine = true
            )
            // KeyboardType.Number only asks for a numeric keyboard. Any text is still accepted and
            // is parsed, with fallbacks, when the config is saved.
            OutlinedTextField(
                maxContext, onMaxContextChange, Modifier.fillMaxWidth(), label = { Text("上下文长度") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(
                maxOutput, onMaxOutputChange, Modifier.fillMaxWidth(), label = { Text("最大输出 token（0 为默认）") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            OutlinedTextField(
                temperature, onTemperatureChange, Modifier.fillMaxWidth(), label = { Text("温度") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("支持图片输入", fontSize = 14.sp, color = colors.ink, modifier = Modifier.weight(1f))
                Switch(checked = multimodal, onCheckedChange = { onMultimodalToggle() })
            }
        }
        // Shows the message from a probe that brought the user to this step, or from a chip probe
        // that failed.
        ProbeResultText(probeResult, probeSuccess)
        // Both host and model must be non-blank. Other fields fall back to defaults when saved.
        Button(onClick = onSave, enabled = host.isNotBlank() && model.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("保存") }
    }
}

/**
 * Shows a read-only summary of the pending config, a connection test, a key field, hub-link
 * parsing and a name field. Save and skip both reach the screen's onSave.
 */
@Composable
private fun VerifyConnectionStep(
    padding: PaddingValues,
    colors: SolmeColors,
    host: String,
    probeResult: String?,
    probeSuccess: Boolean?,
    onTestConnection: () -> Unit,
    onAutoParse: () -> Unit,
    onPasteToken: (String) -> Unit,
    existingToken: String,
    model: String,
    maxOutput: String,
    temperature: String,
    apiType: ApiType,
    onNameChange: (String) -> Unit,
    onSave: () -> Unit,
    onSkip: () -> Unit,
) {
    // This name field keeps its own copy of the text, starting empty each time the step is
    // composed. Each edit is also forwarded through onNameChange.
    var configName by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = colors.cardBg, shadowElevation = 1.dp) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The rows follow this list's order. A blank model shows as "—", and any API type
                // other than OpenAI-compatible is labeled "Anthropic".
                listOf(
                    "HOST" to host,
                    "MODEL" to model.ifBlank { "—" },
                    "API" to if (apiType == ApiType.OPENAI_COMPATIBLE) "OpenAI" else "Anthropic",
                    "MAX OUT" to maxOutput,
                    "TEMP" to temperature
                ).forEach { (k, v) ->
                    Row {
                        // A fixed 72 dp key column lines up every value in the summary.
                        Text(k, fontFamily = JetBrainsMono, fontSize = 11.sp, color = colors.muted, modifier = Modifier.width(72.dp))
                        Text(v, fontFamily = JetBrainsMono, fontSize = 12.sp, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        // Each press clears the previous result and runs a new probe against the current host.
        OutlinedButton(onClick = onTestConnection, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.api_test_connection)) }
        ProbeResultText(probeResult, probeSuccess)
        // Unlike step 3, the key here is always masked, and each edit goes straight to the
        // screen's apiKey.
        OutlinedTextField(
            existingToken, onPasteToken, Modifier.fillMaxWidth(),
            label = { Text("API Key（可选）") }, singleLine = true, visualTransformation = PasswordVisualTransformation()
        )
        // Parses the current address text as a hub link and splits it into host and model.
        TextButton(onClick = onAutoParse) { Text("从模型链接解析地址和模型") }
        OutlinedTextField(
            configName, { configName = it; onNameChange(it) }, Modifier.fillMaxWidth(),
            label = { Text("配置名称") }, singleLine = true
        )
        // The two buttons split the row width equally; skip and save both end in the screen's
        // onSave.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onSkip, modifier = Modifier.weight(1f)) { Text("跳过测试") }
            Button(onClick = onSave, modifier = Modifier.weight(1f)) { Text("保存") }
        }
    }
}

/** The probe's last message, tinted by its outcome; nothing before the first probe. */
@Composable
private fun ProbeResultText(probeResult: String?, probeSuccess: Boolean?) {
    // Nothing is drawn until there is a message. A message with probeSuccess null or true uses the
    // primary container colors.
    if (probeResult == null) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (probeSuccess == false) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
    ) {
        Text(
            probeResult,
            modifier = Modifier.padding(12.dp),
            fontSize = 13.sp,
            color = if (probeSuccess == false) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
}

// ---------- Sol widgets ----------

/** The monospace face of the setup screens (res/font/jetbrains_mono). */
internal val JetBrainsMono = FontFamily(Font(R.font.jetbrains_mono))

/**
 * A 36 dp clickable card with rounded corners that centers its content, used for the top-bar back
 * button.
 */
@Composable
private fun SolIconButtonRounded(onClick: () -> Unit, content: @Composable () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = LocalSolmeColors.current.cardBg,
        shadowElevation = 1.dp
    ) {
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * A small monospace label on a fully rounded primary container, placed at the end of the top bar.
 */
@Composable
private fun SolSolPill() {
    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
        Text(
            "SOL",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            fontFamily = JetBrainsMono,
            fontSize = 10.sp,
            letterSpacing = 2.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
}

/** The port each preset's server listens on by default; none for a custom server. */
internal val LocalPreset.defaultPort: Int?
    get() = when (this) {
        // These ports match the ones in the screen's defaultPort value, in presetPortLabel and in
        // the step 1 host strings. Changing a port means changing all of them. The step 3 chips
        // build host as "localhost:" plus this value.
        LocalPreset.OLLAMA -> 11434
        LocalPreset.LMSTUDIO -> 1234
        LocalPreset.LLAMACPP -> 8080
        else -> null
    }

/** The path the chat clients add to a base URL that has none (both API types use /v1). */
internal fun ApiConfig.Companion.autoBasePath(apiType: ApiType): String = when (apiType) {
    // The when has no else branch, so it compiles only because these two branches cover every
    // ApiType value.
    ApiType.OPENAI_COMPATIBLE -> "/v1"
    ApiType.ANTHROPIC_COMPATIBLE -> "/v1"
}

/** 从状态中读取模型列表错误消息 */
private fun modelsError(state: MutableState<String?>) = state.value


// ---------- 配置构建 ----------

/** 构建最终的 LOCAL ApiConfig */
fun buildLocalConfig(
    presetPort: Int?,
    configName: MutableState<String>,
    preset: MutableState<LocalPreset>,
    address: MutableState<String>,
    apiKey: MutableState<String>,
    apiType: MutableState<ApiType>,
    modelName: MutableState<String>,
    maxTokens: MutableState<String>,
    contextWindow: MutableState<String>,
    supportsVision: MutableState<Boolean>,
    thinkingMode: MutableState<Int>,
    temperature: MutableState<String>,
    topP: MutableState<String>,
    toolsEnabled: MutableState<Boolean>,
): ApiConfig {
    // A blank name falls back to the preset's label, for example LMSTUDIO gives "LM Studio". The
    // address goes through buildLocalBaseUrl with the preset port, and the key is trimmed.
    val name = configName.value.ifBlank { presetLabel(preset.value) }

    // Each call makes a new random id. Unparsable numbers fall back: max tokens to 4096, context
    // window to 0, temperature to 0.7, and top-p to null.
    return ApiConfig(
        id = UUID.randomUUID().toString(),
        name = name,
        baseUrl = buildLocalBaseUrl(address.value, presetPort),        apiKey = apiKey.value.trim(),
        apiType = apiType.value,
        modelName = modelName.value,
        maxTokens = maxTokens.value.toIntOrNull() ?: 4096,
        contextWindow = contextWindow.value.toIntOrNull() ?: 0,
        supportsVision = supportsVision.value,
        thinkingMode = thinkingMode.value,
        temperature = temperature.value.toFloatOrNull() ?: 0.7f,
        topP = topP.value.toFloatOrNull(),
        providerType = ProviderType.LOCAL,
        localPreset = preset.value,
        toolsEnabled = toolsEnabled.value,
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
    // A blank address returns at once, without setting the loading flag or clearing the previous
    // error.
    if (addressState.value.isBlank()) return
    // Loading is switched on and the old error cleared before the launch, so the UI shows progress
    // right away.
    setLoadingModels(loadingModelsState, true)
    setModelsError(modelsErrorState, null)
    scope.launch {
        // The address is read inside the coroutine, so the fetch uses its value when the coroutine
        // runs, not when fetchModels was called.
        val baseUrl = buildLocalBaseUrl(addressState.value, presetPort)
        // A blank key becomes null, so the fetcher is called without a key rather than with an
        // empty one.
        val key = apiKeyState.value.ifBlank { null }
        // The fetch returns a Kotlin Result; exactly one of the onSuccess and onFailure handlers
        // below runs.
        val result = ModelListFetcher.fetchModels(baseUrl, key)
        result.onSuccess { list ->
            setModels(modelsState, list)
            setLoadingModels(loadingModelsState, false)
            // An empty list still counts as success: the list is stored empty and the empty-list
            // message is set as the error.
            if (list.isEmpty()) {
                setModelsError(modelsErrorState, context.getString(R.string.local_setup_model_empty))
            }
        }.onFailure { e ->
            setLoadingModels(loadingModelsState, false)
            setModels(modelsState, emptyList())
            // On failure the list is emptied. The exception message is shown when present,
            // otherwise the fetch-failed string.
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
    // Back moves one step down and leaves through onBack only at step 0. For example, from step 2
    // it sets step to 1.
    SettingsSubTopBar(
        title = stringResource(R.string.local_setup_title),
        onBack = {
            if (stepState.value == 0) {
                onBack()
            } else {
                stepState.value = stepState.value - 1
            }
        },
    )
}

/**
 * Choosing a preset records it, clears the address typed so far and moves the step state to 1, in
 * that order.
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
 * With a preset port the hint shows only an address. Without one it shows a full URL with scheme,
 * port and path. Every call shown passes null, so the full URL is what appears.
 */
@Composable
private fun UrlPlaceholder(presetPort: Int?) = Text(if (presetPort != null) {
    "192.168.1.100"
} else {
    "http://192.168.1.100:8080/v1"
})

/**
 * Writes only the API type; no other field changes.
 */
private fun onOpenAiSelected(apiType: MutableState<ApiType>) {
    apiType.value = ApiType.OPENAI_COMPATIBLE
}

private fun onAnthropicSelected(apiType: MutableState<ApiType>) {
    apiType.value = ApiType.ANTHROPIC_COMPATIBLE
}

/**
 * Opens step 2 and fetches only when no models are stored and no fetch is running. Returning to
 * the step therefore neither repeats nor overlaps a fetch.
 */
private fun onNextStep(
    step: MutableState<Int>,
    models: MutableState<List<String>>,
    isFetchingModels: MutableState<Boolean>,
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    presetPort: Int?,
    fetchError: MutableState<String?>,
    context: Context
) {
    step.value = 2
    // The fetching flag guards against a second fetch launching while one is already in flight.
    if (models.value.isEmpty() && !isFetchingModels.value) {
        fetchModels(scope, baseUrl, isFetchingModels, fetchError, presetPort, apiKey, context, models)
    }
}

/**
 * Fetches without the empty-list check in onNextStep, so it replaces a list already loaded.
 * fetchModels still skips a blank address.
 */
private fun onRetryFetch(
    scope: CoroutineScope,
    baseUrl: MutableState<String>,
    isFetchingModels: MutableState<Boolean>,
    apiKey: MutableState<String>,
    presetPort: Int?,
    fetchError: MutableState<String?>,
    context: Context,
    models: MutableState<List<String>>
) {
    fetchModels(scope, baseUrl, isFetchingModels, fetchError, presetPort, apiKey, context, models)
}

/**
 * A null error draws an empty string rather than nothing, so the padded text area still takes
 * space.
 */
@Composable
private fun ColumnScope.FetchErrorText(error: String?) = Text(
    error ?: "",
    modifier = Modifier.padding(12.dp),
    color = MaterialTheme.colorScheme.onErrorContainer,
    fontSize = 13.sp
)

/**
 * Adds one row per stored model name. Tapping a row records that name and sets the step to 3.
 */
private fun LazyListScope.modelList(
    models: MutableState<List<String>>,
    colors: SolmeColors,
    modelName: MutableState<String>,
    step: MutableState<Int>
) {
    // The list is read once per composition of this scope, so the rows follow whatever is in the
    // state at that moment.
    val values = models.value
    items(values) { model ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    modelName.value = model
                    step.value = 3
                }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(model, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.weight(1f))
            // The checkbox appears only on the row matching the current model name. With
            // onCheckedChange null it is display-only.
            if (model == modelName.value) {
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

/**
 * A labeled switch whose title and description come from string resources; each toggle is written
 * straight into toolsEnabled.
 */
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
    // The change handler is wrapped in remember, so the same lambda instance is reused across
    // recompositions.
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

// Starts a connection test unless one is already running: marks the test as running,
// clears the previous message and result, then launches the test.
internal fun startConnectionTest(
    scope: CoroutineScope,
    testing: MutableState<Boolean>,
    message: MutableState<String?>,
    reachable: MutableState<Boolean?>,
    test: suspend CoroutineScope.() -> Unit,
) {
    // A test that is already running blocks a new one. This function never clears testing, so
    // resetting it is left to the test block or its caller.
    if (!testing.value) {
        testing.value = true
        message.value = null
        reachable.value = null
        // The test block runs as the coroutine body of a new launch in the given scope.
        scope.launch(block = test)
    }
}

// Content of the "test connection" button: a spinner while testing, a plain label otherwise.
@Composable
internal fun RowScope.TestConnectionButtonContent(testing: MutableState<Boolean>) {
    // Shows a 16 dp spinner with the testing label while the flag is true, and the plain test
    // label otherwise.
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
    // Only reachable == true gets the primary container text color; both false and null use the
    // error color.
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

/**
 * The config is built first and then handed over, so building always happens before onConfirm sees
 * it.
 */
internal fun <T> confirmLocalConfig(onConfirm: (T) -> Unit, buildConfig: () -> T) {
    onConfirm(buildConfig())
}

// Prepends "http://" when no scheme is given and appends the preset port when the
// address carries no port of its own.
private fun buildLocalBaseUrl(address: String, presetPort: Int?): String {
    val trimmed = address.trim()
    if (trimmed.contains("://")) {
        return trimmed
    }
    return "http://" + if (presetPort != null && !trimmed.contains(":")) "$trimmed:$presetPort" else trimmed
}

/**
 * Display names for the presets. Both null and CUSTOM give "Local", which buildLocalConfig also
 * uses as its fallback config name.
 */
private fun presetLabel(preset: LocalPreset?): String = when (preset) {
    LocalPreset.OLLAMA -> "Ollama"
    LocalPreset.LMSTUDIO -> "LM Studio"
    LocalPreset.LLAMACPP -> "llama.cpp"
    else -> "Local"
}

/**
 * A clickable card showing the preset's label with its port, and a guide line of up to two lines
 * below.
 */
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
                // Example: OLLAMA shows "Ollama · 11434". CUSTOM has an empty port label, so its
                // title ends in the separator.
                Text(
                    text = presetLabel(preset) + " \u00b7 " + presetPortLabel(preset),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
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

// ═══════════════════════════════════════════════════════════════════════════
//  LOCAL MODEL SETUP SCREEN
// ═══════════════════════════════════════════════════════════════════════════

private fun presetPortLabel(preset: LocalPreset): String = when (preset) {
    // Same port numbers as LocalPreset.defaultPort, kept here as text for the card titles.
    LocalPreset.OLLAMA -> "11434"
    LocalPreset.LMSTUDIO -> "1234"
    LocalPreset.LLAMACPP -> "8080"
    else -> ""
}

/**
 * Marked composable because stringResource needs a composition to read the current resources.
 */
@Composable
private fun presetGuide(preset: LocalPreset): String = when (preset) {
    LocalPreset.OLLAMA -> stringResource(R.string.local_preset_ollama_desc)
    LocalPreset.LMSTUDIO -> stringResource(R.string.local_preset_lmstudio_desc)
    LocalPreset.LLAMACPP -> stringResource(R.string.local_preset_llamacpp_desc)
    else -> stringResource(R.string.local_preset_custom_desc)
}

/**
 * Draws nothing when no preset is chosen. CUSTOM and any other preset fall back to the custom
 * description.
 */
@Composable
private fun PresetGuide(preset: LocalPreset?) {
    if (preset == null) return
    val text = when (preset) {
        LocalPreset.OLLAMA -> stringResource(R.string.local_guide_ollama)
        LocalPreset.LMSTUDIO -> stringResource(R.string.local_guide_lmstudio)
        LocalPreset.LLAMACPP -> stringResource(R.string.local_guide_llamacpp)
        else -> stringResource(R.string.local_preset_custom_desc)
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = solmeCardBg(), shadowElevation = 1.dp) {
        Text(text, modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

/**
 * Reads the card background from the current theme colors.
 */
@Composable private fun solmeCardBg() = LocalSolmeColors.current.cardBg

/// State setters
private fun setPreset(state: androidx.compose.runtime.MutableState<LocalPreset?>, value: LocalPreset) { state.value = value }
/**
 * Each setter writes one value into the given Compose state, which recomposes every reader of that
 * state.
 */
private fun setUrl(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setModelName(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setApiType(state: androidx.compose.runtime.MutableState<ApiType>, value: ApiType) { state.value = value }
internal fun setApiKey(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setPort(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setPath(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setTimeout(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setRetries(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setContext(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
internal fun setTemperature(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
internal fun setEnabled(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setModels(state: androidx.compose.runtime.MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setLoadingModels(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setModelsError(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }
private fun setHeader(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
