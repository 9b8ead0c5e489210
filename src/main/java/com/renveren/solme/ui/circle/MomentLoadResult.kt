/*
 * Holds everything one moment load yields, with types matching the state holders CircleMomentItem
 * receives.
 */
package com.renveren.solme.ui.circle

import com.renveren.solme.data.model.Moment

data class MomentLoadResult(
    val moments: List<Moment>,
    val taAvatarMap: Map<String, String>,
    val taNameMap: Map<String, String>,
    val taNames: Set<String>,
    val atCandidates: List<AtCandidate>,
)
