/*
 * Module ID with an enabled flag; disclosure state defaults to "HIDDEN".
 */
package com.example.sophiaquest.data

data class AppModule(
    val moduleId: String,
    val isEnabled: Boolean,
    val disclosureState: String = "HIDDEN"
)
