/*
 * Three named layout modes: galaxy, Milky Way and constellation.
 */
package com.renveren.solme.ui.starmap

enum class StarLayout { GALAXY, MILKY_WAY, CONSTELLATION }
