package com.example.sophiaquest.space.sky

import kotlinx.serialization.Serializable

// —— Constellations data file ——

@Serializable
private data class ConstFile(val constellations: List<Constellation>)
