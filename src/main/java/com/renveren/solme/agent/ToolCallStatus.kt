/*
 * Lifecycle state of a tool call: in progress, succeeded or failed.
 */
package com.renveren.solme.agent

enum class ToolCallStatus {
    RUNNING,
    SUCCESS,
    FAILED,
}
