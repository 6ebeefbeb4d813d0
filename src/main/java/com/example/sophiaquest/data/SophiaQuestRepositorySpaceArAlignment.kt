/*
 * Combines five stored text settings into one alignment correction and emits again whenever any of
 * them changes; each part is parsed on its own, so one bad value falls back alone.
 */
package com.example.sophiaquest.data

import com.example.sophiaquest.space.sky.Quat
import com.example.sophiaquest.space.sky.SkyAlignment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** The persisted AR alignment as a [SkyAlignment.Correction]; unparsable parts fall back to identity. */
internal val SophiaQuestRepository.spaceArAlignment: Flow<SkyAlignment.Correction>
    get() = combine(arOffsetW, arOffsetX, arOffsetY, arOffsetZ, arOffsetScaleText) { qw, qx, qy, qz, qScale ->
        val w = qw.toDoubleOrNull() ?: 1.0
        // With w defaulting to 1 and x, y, z to 0, an unset alignment yields the rotation (1, 0,
        // 0, 0).
        val x = qx.toDoubleOrNull() ?: 0.0
        val y = qy.toDoubleOrNull() ?: 0.0
        val z = qz.toDoubleOrNull() ?: 0.0
        val scale = qScale.toDoubleOrNull() ?: 1.0
        SkyAlignment.Correction(Quat(w, x, y, z).normalized(), scale)
    }
