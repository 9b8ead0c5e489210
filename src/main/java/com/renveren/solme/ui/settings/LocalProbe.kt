package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.R
import com.renveren.solme.data.remote.ModelListFetcher
import com.renveren.solme.data.remote.normalizeBaseUrl

/**
 * Looks for an OpenAI-style model server (Ollama, LM Studio, llama-server, ...) at an address the
 * user typed: "host:port" or a full URL; a bare host is reached over http, as the app's clients do.
 */
object LocalProbe {

    sealed class ProbeResult {
        /** The server answered but listed no models; [engine] names what answered. */
        data class Connected(val engine: String?, val version: String?) : ProbeResult()
        data class Models(val models: List<String>) : ProbeResult()
        data class Error(val message: String) : ProbeResult()
    }

    /** Lists the models the server at [host] offers (GET /v1/models). */
    suspend fun discoverModels(context: Context, host: String): ProbeResult = listModels(context, host)

    /** Checks that the server at [host] answers; a model list is reported as found models. */
    suspend fun probe(context: Context, host: String): ProbeResult = listModels(context, host)

    private suspend fun listModels(context: Context, host: String): ProbeResult {
        if (host.isBlank()) return ProbeResult.Error(context.getString(R.string.local_setup_model_fetch_failed))
        // A local server speaks plain HTTP unless its address names another scheme.
        return ModelListFetcher.fetchModels(normalizeBaseUrl(if ("://" in host) host else "http://$host"), null).fold(
            onSuccess = { models ->
                if (models.isEmpty()) ProbeResult.Connected(engine = "openai_compatible", version = null)
                else ProbeResult.Models(models)
            },
            onFailure = { e -> ProbeResult.Error(e.message ?: context.getString(R.string.local_setup_model_fetch_failed)) }
        )
    }
}
