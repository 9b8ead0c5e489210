package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.ApiType
import com.renveren.solme.data.model.LocalPreset
import com.renveren.solme.ui.theme.LocalSolmeColors
import kotlinx.coroutines.launch

/**
 * A five-step wizard kept in remembered state. Every step reads and writes the same fields, so
 * entries survive moving between steps, and every save path builds its ApiConfig from these
 * fields.
 */
@Composable
fun LocalModelSetupScreen(
    onBack: () -> Unit,
    onSave: (ApiConfig) -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val colors = LocalSolmeColors.current
    // Probes started from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Steps: 0=welcome, 1=preset, 2=discover, 3=custom, 4=verify
    var step by remember { mutableStateOf(0) }
    var preset by remember { mutableStateOf<LocalPreset?>(null) }
    var name by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var apiType by remember { mutableStateOf(ApiType.OPENAI_COMPATIBLE) }
    var model by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }
    var useSslTls by remember { mutableStateOf(true) }
    var apiKeyVisible by remember { mutableStateOf(false) }
    // Numeric settings are kept as the raw text-field strings. They are parsed only when saving:
    // text that won't parse falls back to 4096, 0 and 0.7.
    var maxContext by remember { mutableStateOf("4096") }
    var maxOutput by remember { mutableStateOf("0") }
    var multimodal by remember { mutableStateOf(false) }
    var visionMaxLongEdge by remember { mutableStateOf(0) }
    var temperature by remember { mutableStateOf("0.7") }
    var basePath by remember { mutableStateOf("") }
    var showAdvanced by remember { mutableStateOf(false) }
    // These are shared by the discover, details and verify steps. They are cleared to null before
    // each probe, so a null probeSuccess means no outcome yet.
    var probeResult by remember { mutableStateOf<String?>(null) }
    var probeSuccess by remember { mutableStateOf<Boolean?>(null) }
    var discoveredModels by remember { mutableStateOf<List<String>>(emptyList()) }
    var discovering by remember { mutableStateOf(false) }
    var discoverResult by remember { mutableStateOf<String?>(null) }

    // These ports must match the hosts set in onPreset below. Any other preset gets null.
    val defaultPort = when (preset) {
        LocalPreset.OLLAMA -> 11434
        LocalPreset.LMSTUDIO -> 1234
        LocalPreset.LLAMACPP -> 8080
        else -> null
    }

    Scaffold(
        containerColor = colors.pageBg,
        topBar = {
            val barColors = LocalSolmeColors.current
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(16.dp).padding(top = 32.dp)) {
                // Back moves one step down rather than along the path taken. For example, step 3
                // always returns to step 2, even when it was reached through onCustom from step 1.
                // On step 0 it leaves the wizard.
                SolIconButtonRounded(onClick = {
                    if (step > 0) step--
                    else onBack()
                }) {
                    // The icon and its description follow the same step > 0 rule as onClick.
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
                    // Only step 4 gets a different title.
                    Text(if (step < 4) "LOCAL MODEL SETUP" else "VERIFY CONNECTION",
                        fontFamily = JetBrainsMono, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = barColors.ink)
                }
                Spacer(Modifier.weight(1f))
                SolSolPill()
            }
        }
    ) { pad ->
        when (step) {
            0 -> WelcomeStep(pad, colors) { step = 1 }
            1 -> PresetStep(pad, colors,
                onPreset = { p ->
                    preset = p
                    // Auto-set host/port for preset and go to discover
                    host = when (p) {
                        // Hosts carry no scheme. It is added at save time from useSslTls.
                        LocalPreset.OLLAMA -> "localhost:11434"
                        LocalPreset.LMSTUDIO -> "localhost:1234"
                        LocalPreset.LLAMACPP -> "localhost:8080"
                        else -> ""
                    }
                    step = 2
                },
                onCustom = { step = 3 }
            )
            2 -> DiscoverStep(pad, context, colors, preset, host,
                onDiscover = {
                    discovering = true
                    discoverResult = null
                    discoveredModels = emptyList()
                    scope.launch {
                        try {
                            // The host is trimmed here just as at save, so stray whitespace from
                            // typing never reaches the probe.
                            val result = LocalProbe.discoverModels(context, host.trim())
                            // Connected means the server answered without a model list, so the
                            // wizard moves to details for manual entry. Models stays on this step
                            // so the user can pick one. Error stays and reports through
                            // probeResult rather than discoverResult.
                            when (result) {
                                is LocalProbe.ProbeResult.Connected -> {
                                    discoveredModels = emptyList()
                                    probeResult = "Connected! Running ${result.engine?.replace("_", " ") ?: "model server"}."
                                    probeSuccess = true
                                    step = 3
                                }

                                is LocalProbe.ProbeResult.Models -> {
                                    discoveredModels = result.models
                                    discoverResult = "Found ${result.models.size} model(s)."
                                }

                                is LocalProbe.ProbeResult.Error -> {
                                    discoverResult = null
                                    probeResult = result.message
                                    probeSuccess = false
                                }
                            }
                        } catch (e: Exception) {
                            // Only thrown exceptions land here; an Error result is handled above.
                            // The message is capped at 60 characters.
                            discoverResult = "Discovery failed: ${e.message?.take(60) ?: "unknown error"}"
                        }
                        // This runs after either try outcome, so the discovering flag is cleared
                        // on success or on an exception.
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
                    apiType = ApiType.GEMINI
                    step = 3
                },
                defaultPort = defaultPort
            )
            // The arguments up to temperature, and probeResult and probeSuccess after the
            // callbacks, are positional, so their order must match the ModelDetailsStep parameter
            // list. onPresetSelected turns the enum name into a display name, e.g. OLLAMA becomes
            // "Ollama".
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
                    name = p.name.lowercase().replaceFirstChar { it.uppercase() }
                    host = "localhost:${p.defaultPort}"
                    apiType = ApiType.OPENAI_COMPATIBLE
                    // Auto-probe and go to verify
                    step = 4
                    probeResult = null; probeSuccess = null
                    scope.launch {
                        // host here is the value just assigned, "localhost:" plus the preset's
                        // port. The step is already 4, so the verify screen shows the pending
                        // probe while it runs.
                        val result = LocalProbe.probe(context, host.trim())
                        when (result) {
                            is LocalProbe.ProbeResult.Connected -> {
                                // Underscores in the engine name become spaces. " v" and the
                                // version are appended only when a version is present.
                                probeResult = "✓ Connected — ${result.engine?.replace("_", " ")}${result.version?.let { " v$it" } ?: ""}"
                                probeSuccess = true
                            }
                            is LocalProbe.ProbeResult.Models -> {
                                // A model list sends the user back to step 2 to pick one, and that
                                // step is told the probe succeeded.
                                discoveredModels = result.models
                                discoverResult = "Found ${result.models.size} model(s)"
                                probeSuccess = true
                                step = 2
                            }
                            is LocalProbe.ProbeResult.Error -> {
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
                            useSslTls -> "https://$u"
                            else -> "http://$u"
                        }
                    }
                    // Only a base path that differs from the automatic one is stored
                    onSave(ApiConfig(
                        apiType = apiType,
                        name = name.ifBlank { "Local model" },
                        model = model,
                        apiKey = apiKey,
                        baseUrl = url,
                        basePath = if (basePath == ApiConfig.autoBasePath(apiType) || basePath.isBlank()) "" else basePath,
                        maxTokens = maxCtx,
                        maxOutputTokens = maxOut,
                        temperature = temp,
                        isLocal = true,
                        supportsMultimodal = multimodal,
                        visionMaxLongEdge = visionMaxLongEdge
                    ))
                }
            )
            // Save and Skip build the same config. Neither depends on probeSuccess, so a failed or
            // untested connection can still be saved.
            4 -> VerifyConnectionStep(
                padding = pad,
                colors = colors,
                host = host,
                probeResult = probeResult,
                probeSuccess = probeSuccess,
                onTestConnection = {
                    probeResult = null; probeSuccess = null
                    scope.launch {
                        val result = LocalProbe.probe(context, host.trim())
                        when (result) {
                            is LocalProbe.ProbeResult.Connected -> {
                                probeResult = "✓ Connected — ${result.engine?.replace("_", " ")}${result.version?.let { " v$it" } ?: ""}"
                                probeSuccess = true
                            }
                            is LocalProbe.ProbeResult.Models -> {
                                // The found models are stored but the step stays at 4. The list
                                // shows up on returning to step 2.
                                discoveredModels = result.models
                                probeResult = "✓ Found ${result.models.size} model(s)"
                                probeSuccess = true
                            }
                            is LocalProbe.ProbeResult.Error -> {
                                probeResult = result.message
                                probeSuccess = false
                            }
                        }
                    }
                },
                onAutoParse = {
                    try {
                        // parseModelUrl throws on any input it doesn't recognise. The catch below
                        // turns that into a status line instead of crashing.
                        val (h, m) = parseModelUrl(host.trim())
                        if (m != model) model = m
                        if (h != host.trim()) host = h
                        probeResult = "Parsed — review fields below"
                    } catch (e: Exception) {
                        probeResult = "Parse error: ${e.message?.take(50)}"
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
                        apiType = apiType, name = name.ifBlank { "Local model" }, model = model,
                        apiKey = apiKey, baseUrl = url,
                        basePath = if (basePath == ApiConfig.autoBasePath(apiType) || basePath.isBlank()) "" else basePath,
                        maxTokens = maxCtx, maxOutputTokens = maxOut, temperature = temp,
                        isLocal = true, supportsMultimodal = multimodal, visionMaxLongEdge = visionMaxLongEdge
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
                        apiType = apiType, name = name.ifBlank { "Local model" }, model = model,
                        apiKey = apiKey, baseUrl = url,
                        basePath = if (basePath == ApiConfig.autoBasePath(apiType) || basePath.isBlank()) "" else basePath,
                        maxTokens = maxCtx, maxOutputTokens = maxOut, temperature = temp,
                        isLocal = true, supportsMultimodal = multimodal, visionMaxLongEdge = visionMaxLongEdge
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
    // ("localhost:1234", "some-model").
    val parts = url.split("/").filter { it.isNotBlank() }
    // The first piece must contain a dot and not "localhost", and at least two pieces are needed.
    // The host piece is discarded: the returned host is always "localhost:1234", and only the
    // second piece is used as the model.
    return if (parts.size >= 2 && parts[0].contains(".") && !parts[0].contains("localhost")) {
        // HuggingFace style: org/model
        Pair("localhost:1234", parts[1])
    } else {
        throw Exception("Couldn't parse '$url'. Try a HuggingFace or model hub URL.")
    }
}
