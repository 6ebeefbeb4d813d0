package com.example.sophiaquest.ui.parent

import com.example.sophiaquest.audio.PhonemeRecorder
import com.example.sophiaquest.utils.WavIo
import java.io.ByteArrayOutputStream

object PhonemeMedia {
    /** The recorder's samples as the WAV bytes that PhonemeAudioStore stores (WavIo's format). */
    fun buildWavBytes(pcm: ShortArray): ByteArray =
        ByteArrayOutputStream().also { WavIo.write(it, pcm, PhonemeRecorder.SAMPLE_RATE) }.toByteArray()
}
