/*
 * A fixed set of four local presets, with CUSTOM as the last one.
 */
package com.renveren.solme.data.model

enum class LocalPreset {
    OLLAMA,
    LMSTUDIO,
    LLAMACPP,
    CUSTOM
}
