/*
 * Round-trips 16-bit PCM through WavIo, including WAV files that carry extra chunks or are
 * malformed, and checks which phrases TtsSanitizer passes or refuses.
 */
package com.example.sophiaquest.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WavAndSpeechTextTest {

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun wavRoundTripKeepsSamplesSignAndRate() {
        val pcm = shortArrayOf(0, 1, -1, Short.MAX_VALUE, Short.MIN_VALUE, 1234, -4321)
        val f = java.io.File(tmp.root, "a/b/clip.wav")
        WavIo.write(f, pcm, 16_000)
        // The file is a 44-byte header plus two bytes per sample, so seven samples give 58 bytes;
        // the check also shows that the write created the missing a/b folders.
        assertEquals(44L + pcm.size * 2, f.length())
        val back = WavIo.read(f)!!
        assertArrayEquals(pcm, back.pcm)
        assertEquals(16_000, back.sampleRate)
    }

    @Test
    fun wavReaderSkipsOtherChunksAndRefusesWhatIsNotAWav() {
        val f = tmp.newFile("list.wav")
        WavIo.write(f, shortArrayOf(7, -7), 8_000)
        val b = f.readBytes()
        // insert an odd-sized LIST chunk (5 bytes + 1 pad byte) before "data"
        val extra = "LIST".toByteArray() + byteArrayOf(5, 0, 0, 0, 1, 2, 3, 4, 5, 0)
        // Offset 36 is where a plain 44-byte header's data chunk starts, right after RIFF and fmt.
        // The LIST chunk lands between them, so the reader must step over its size plus the pad
        // byte.
        f.writeBytes(b.copyOfRange(0, 36) + extra + b.copyOfRange(36, b.size))
        assertArrayEquals(shortArrayOf(7, -7), WavIo.read(f)!!.pcm)
        // 43 zero bytes are shorter than a full header, so read returns null.
        f.writeBytes(ByteArray(43))
        assertNull(WavIo.read(f))
        // RIFX in place of RIFF is refused even though the rest of the file is intact.
        f.writeBytes("RIFX".toByteArray() + b.copyOfRange(4, b.size))
        assertNull(WavIo.read(f))
    }

    @Test
    fun sanitizerPassesKindWordsAndRefusesPressure() {
        assertEquals("What a lovely job!", TtsSanitizer.sanitize("What a lovely job!"))
        assertEquals("Such madness!", TtsSanitizer.sanitize("Such madness!"))
        // Each of these phrases must make sanitize throw IllegalArgumentException.
        for (bad in listOf("Good girl", "You MUST brush", "you earned it", "The dragon is hungry", "feed me"))
            assertThrows(IllegalArgumentException::class.java) { TtsSanitizer.sanitize(bad) }
    }
}
