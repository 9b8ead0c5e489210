/*
 * Bundles one star map's contents: star points, links between them, background stars, core and
 * glow sizes, a layout mode and memoryMd text.
 */
package com.renveren.solme.ui.starmap

data class StarMapData(
    val stars: List<StarPoint>,
    val memoryMd: String,
    val coreSize: Float,
    val glowRadius: Float,
    val bgStars: List<BgStar>,
    val layout: StarLayout = StarLayout.GALAXY,
    val links: List<StarLink> = emptyList(),
) {
    companion object {
        /**
         * Blank map with no stars or links, though core size and glow radius stay nonzero.
         */
        fun empty(): StarMapData = StarMapData(
            stars = emptyList(),
            memoryMd = "",
            coreSize = 12f,
            glowRadius = 50f,
            bgStars = emptyList(),
            layout = StarLayout.GALAXY,
            links = emptyList(),
        )
    }
}
