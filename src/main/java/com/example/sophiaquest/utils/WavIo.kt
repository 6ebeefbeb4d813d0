package com.example.sophiaquest.utils

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.text.Charsets

/**
 * Hand-rolled minimal WAV I/O. Pure JVM, no Android dependencies.
 *
 * Format: 16-bit signed PCM, mono, little-endian, with a 44-byte RIFF header.
 */
object WavIo {

    data class WavData(val pcm: ShortArray, val sampleRate: Int)

    /**
     * Write [pcm] to [file] as a 16-bit mono WAV at [sampleRate].
     */
    @Throws(IOException::class)
    fun write(file: File, pcm: ShortArray, sampleRate: Int) {
        /**
         * Missing parent directories are created. A failure here shows up as the stream open
         * throwing.
         */
        file.parentFile?.mkdirs()
        write(FileOutputStream(file), pcm, sampleRate)
    }

    /**
     * Write [pcm] to [stream] in the same format, and close it.
     */
    @Throws(IOException::class)
    fun write(stream: OutputStream, pcm: ShortArray, sampleRate: Int) {
        DataOutputStream(BufferedOutputStream(stream)).use { out ->
            val dataLen = pcm.size * 2
            // RIFF size counts everything after its own 8 bytes: 4 for "WAVE", 24 for the fmt
            // chunk and 8 for the data header, plus the samples. For example, 1000 samples give 36
            // + 2000 = 2036.
            val chunkSize = 36 + dataLen

            // RIFF header
            out.writeBytes("RIFF")
            writeLe32(out, chunkSize)
            out.writeBytes("WAVE")

            // fmt subchunk
            out.writeBytes("fmt ")
            writeLe32(out, 16) // Subchunk1Size for PCM
            writeLe16(out, 1)   // AudioFormat = PCM
            writeLe16(out, 1)   // NumChannels = mono
            writeLe32(out, sampleRate)
            writeLe32(out, sampleRate * 2) // ByteRate = sampleRate * channels * bytes
            writeLe16(out, 2)   // BlockAlign = channels * bytes
            writeLe16(out, 16)  // BitsPerSample

            // data subchunk
            out.writeBytes("data")
            writeLe32(out, dataLen)
            for (s in pcm) {
                // Masking to 16 bits keeps negative samples as two's-complement bytes, e.g. -1
                // becomes 0xFFFF.
                writeLe16(out, s.toInt() and 0xFFFF)
            }
        }
    }

    private fun writeLe32(o: DataOutputStream, v: Int) {
        o.write(v and 0xFF)
        o.write((v shr 8) and 0xFF)
        o.write((v shr 16) and 0xFF)
        o.write((v shr 24) and 0xFF)
    }

    private fun writeLe16(o: DataOutputStream, v: Int) {
        o.write(v and 0xFF)
        o.write((v shr 8) and 0xFF)
    }

    /**
     * Read a WAV file from disk. Returns null if the file is shorter than a
     * 44-byte header, lacks the "RIFF"/"WAVE" magic words, or has no "data"
     * chunk.
     */
    @Throws(IOException::class)
    fun read(file: File): WavData? {
        val bytes = file.readBytes()
        if (bytes.size < 44) return null
        if (readStr(bytes, 0, 4) != "RIFF" || readStr(bytes, 8, 4) != "WAVE") return null

        // Assumes fmt is the first chunk at the standard offset; the channel count and bit depth
        // are not checked.
        val sampleRate = readLe32(bytes, 24)

        // Find the "data" subchunk, skipping any other chunks placed before it.
        var dataOff = -1
        var dataLen = 0
        var off = 12
        // A corrupt negative size could move the offset backwards; the loop relies on well-formed
        // chunk sizes.
        while (off + 8 <= bytes.size) {
            val id = readStr(bytes, off, 4)
            val size = readLe32(bytes, off + 4)
            if (id == "data") { dataOff = off + 8; dataLen = size; break }
            // Odd-sized chunks carry one pad byte, e.g. a size of 5 advances 8 + 5 + 1 = 14.
            off += 8 + size + (size and 1) // chunks are word-aligned
        }
        if (dataOff < 0) return null

        // A truncated file yields only the bytes present; an odd trailing byte is dropped by the
        // division.
        val n = minOf(dataLen, bytes.size - dataOff) / 2
        val pcm = ShortArray(n)
        for (i in 0 until n) {
            val lo = bytes[dataOff + 2 * i].toInt() and 0xFF
            // The high byte keeps its sign while the low byte is masked, so the recombined short
            // is signed correctly.
            val hi = bytes[dataOff + 2 * i + 1].toInt()
            pcm[i] = ((hi shl 8) or lo).toShort()
        }
        return WavData(pcm, sampleRate)
    }

    private fun readLe32(bytes: ByteArray, off: Int): Int =
        (bytes[off].toInt() and 0xFF) or
            ((bytes[off + 1].toInt() and 0xFF) shl 8) or
            ((bytes[off + 2].toInt() and 0xFF) shl 16) or
            ((bytes[off + 3].toInt() and 0xFF) shl 24)

    private fun readStr(bytes: ByteArray, off: Int, len: Int): String =
        String(bytes, off, len, Charsets.US_ASCII)
}
