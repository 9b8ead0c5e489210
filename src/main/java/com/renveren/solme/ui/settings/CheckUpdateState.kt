/*
 * Lists the four states an update check can be in.
 */
package com.renveren.solme.ui.settings

enum class CheckUpdateState {
    IDLE,
    CHECKING,
    NEWEST,
    ERROR
}
