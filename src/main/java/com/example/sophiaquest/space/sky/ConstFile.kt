package com.example.sophiaquest.space.sky

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// —— Constellations data file ——

@Serializable
private data class ConstFile(val constellations: List<Constellation>)

/** Reads a JSON file that the app ships in its assets. */
private inline fun <reified T> readAsset(context: Context, name: String): T =
    context.assets.open(name).use { Json.decodeFromString<T>(it.readBytes().decodeToString()) }

/** The constellations the sky view draws (assets/constellations.json). */
internal fun loadConstellations(context: Context): List<Constellation> =
    readAsset<ConstFile>(context, "constellations.json").constellations

/** The stars their lines name: id to [RA, Dec] in degrees, J2000 (assets/stars.json). */
internal fun loadStars(context: Context): Map<String, List<Double>> = readAsset(context, "stars.json")
