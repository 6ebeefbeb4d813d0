package com.example.sophiaquest.space.sky

import kotlinx.serialization.Serializable

/** Serializable data for one constellation; each entry of [lines] is a list of string ids. */
@Serializable
internal data class Constellation(
    val id: String,
    val n: String,
    val nick: String,
    val c: String,
    val lines: List<List<String>>,
    val script: String,
)
