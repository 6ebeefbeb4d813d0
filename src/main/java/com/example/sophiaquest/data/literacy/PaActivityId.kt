/*
 * Names the phonological awareness activities that are stored as activity_id strings.
 */
package com.example.sophiaquest.data.literacy

enum class PaActivityId {
    RHYME,
    SYLLABLE_CLAP,
    INITIAL_SOUND,
    FINAL_SOUND,
    MEDIAL_SOUND,
    BLENDING,
    SEGMENTING_ELKONIN,
    MANIPULATION
}
