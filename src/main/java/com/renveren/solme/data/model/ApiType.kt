/*
 * Names the two request formats an ApiConfig can use through its apiType field.
 */
package com.renveren.solme.data.model

enum class ApiType {
    OPENAI_COMPATIBLE,
    ANTHROPIC_COMPATIBLE
}
