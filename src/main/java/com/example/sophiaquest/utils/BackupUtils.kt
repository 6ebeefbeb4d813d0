/*
 * Turns the app's database file into a password-encrypted backup and restores it, plus PIN hashing
 * helpers. Export flushes the write-ahead log, derives an AES-256 key from the password with
 * PBKDF2 and a fresh salt, and writes the salt, the IV and the GCM ciphertext in that order.
 * Import reads the same layout back, decrypts, checks the SQLite header, then closes the open
 * database and replaces its files. hashPin and verifyPin share a "saltHex:hashHex" string built
 * with the hex helpers. Export and import failures come back inside the Result rather than being
 * thrown.
 */
package com.example.sophiaquest.utils

import android.content.Context
import com.example.sophiaquest.data.SophiaQuestDatabase
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object BackupUtils {
    private const val ALGORITHM = "AES/GCM/NoPadding"
    private const val KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256"
    /**
     * Export and import must use the same count or decryption fails; the PIN helpers use a
     * separate count of 10000.
     */
    private const val ITERATION_COUNT = 210_000
    private const val KEY_LENGTH = 256
    private const val SALT_LENGTH = 16
    private const val GCM_IV_LENGTH = 12
    /**
     * In bits, so 16 bytes of tag, which the cipher appends to the ciphertext.
     */
    private const val GCM_TAG_LENGTH = 128
    /**
     * The 16-byte header that every SQLite database file starts with, used to confirm a decrypted
     * backup.
     */
    private val SQLITE_HEADER = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    fun exportDatabase(context: Context, password: CharArray, targetFile: File): Result<Unit> {
        return runCatching {
            val db = SophiaQuestDatabase.getDatabase(context)
            db.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(FULL)").use {
                it.moveToFirst()
            }

            val dbFile = context.getDatabasePath("sophia_quest_database")
            if (!dbFile.exists()) {
                error("Database file not found.")
            }

            // Salt and IV are fresh for each export, so two exports with the same password produce
            // different files.
            val secureRandom = SecureRandom()
            val salt = ByteArray(SALT_LENGTH)
            secureRandom.nextBytes(salt)

            val factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM)
            val spec = PBEKeySpec(password, salt, ITERATION_COUNT, KEY_LENGTH)
            val keyDer = factory.generateSecret(spec)
            val secretKey = SecretKeySpec(keyDer.encoded, "AES")

            val cipher = Cipher.getInstance(ALGORITHM)
            val iv = ByteArray(GCM_IV_LENGTH)
            secureRandom.nextBytes(iv)
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

            val inputBytes = dbFile.readBytes()
            val encryptedBytes = cipher.doFinal(inputBytes)

            // Layout: bytes 0 to 15 are the salt, 16 to 27 the IV, then the ciphertext with its
            // tag; importDatabase splits at these offsets.
            targetFile.outputStream().use { outputStream ->
                outputStream.write(salt)
                outputStream.write(iv)
                outputStream.write(encryptedBytes)
            }
        }
    }

    fun importDatabase(context: Context, password: CharArray, sourceFile: File): Result<Unit> {
        return runCatching {
            if (!sourceFile.exists()) {
                throw IllegalArgumentException("Source backup file does not exist.")
            }

            val fileBytes = sourceFile.readBytes()
            // 28 bytes is the salt plus the IV; a shorter file cannot hold the header at all.
            if (fileBytes.size < SALT_LENGTH + GCM_IV_LENGTH) {
                throw IllegalArgumentException("Invalid backup file: file too small.")
            }

            val salt = fileBytes.copyOfRange(0, SALT_LENGTH)
            val iv = fileBytes.copyOfRange(SALT_LENGTH, SALT_LENGTH + GCM_IV_LENGTH)
            val encryptedBytes = fileBytes.copyOfRange(SALT_LENGTH + GCM_IV_LENGTH, fileBytes.size)

            val factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM)
            val spec = PBEKeySpec(password, salt, ITERATION_COUNT, KEY_LENGTH)
            val keyDer = factory.generateSecret(spec)
            val secretKey = SecretKeySpec(keyDer.encoded, "AES")

            val cipher = Cipher.getInstance(ALGORITHM)
            val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

            // GCM verifies the tag in doFinal, so a wrong password or any altered byte fails here
            // instead of yielding garbage.
            val decryptedBytes = try {
                cipher.doFinal(encryptedBytes)
            } catch (e: Exception) {
                throw SecurityException(
                    "Incorrect password or corrupted backup file (AEAD verification failed).",
                    e
                )
            }

            // Verifying it's a standard SQLite format file
            if (decryptedBytes.size < SQLITE_HEADER.size ||
                !decryptedBytes.take(SQLITE_HEADER.size).toByteArray().contentEquals(SQLITE_HEADER)
            ) {
                // This second check rejects content that decrypts but does not start with the
                // SQLite header.
                throw SecurityException("Incorrect password or corrupted backup file.")
            }

            val db = SophiaQuestDatabase.getDatabase(context)
            // The database is closed and its cached instance dropped before the files are
            // replaced, so later getDatabase calls open the restored file.
            db.close()
            SophiaQuestDatabase.invalidateInstance()

            val dbFile = context.getDatabasePath("sophia_quest_database")
            val walFile = context.getDatabasePath("sophia_quest_database-wal")
            val shmFile = context.getDatabasePath("sophia_quest_database-shm")

            if (dbFile.exists()) { dbFile.delete() }
            // Leftover WAL and shm files are removed so they are not applied on top of the
            // restored file.
            if (walFile.exists()) { walFile.delete() }
            if (shmFile.exists()) { shmFile.delete() }

            dbFile.writeBytes(decryptedBytes)
        }
    }

    @Throws(IOException::class)
    fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    fun String.hexToByteArray(): ByteArray {
        val len = this.length
        val data = ByteArray(len / 2)
        for (i in 0 until len step 2) {
            // Reads two characters per byte, so "0aff" gives 0x0A then 0xFF; an odd length runs
            // past the end on this[i + 1] and throws.
            data[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
        }
        return data
    }

    fun generateSalt(): ByteArray {
        val secureRandom = SecureRandom()
        val salt = ByteArray(SALT_LENGTH)
        secureRandom.nextBytes(salt)
        return salt
    }

    fun hashPin(pin: String, salt: ByteArray): String {
        val factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM)
        val spec = PBEKeySpec(pin.toCharArray(), salt, 10000, KEY_LENGTH)
        val hash = factory.generateSecret(spec)
        // The result is 32 hex characters of salt, a colon, then 64 hex characters of the 32-byte
        // hash.
        return salt.toHex() + ":" + hash.encoded.toHex()
    }

    fun verifyPin(enteredPin: String, storedPinSettingValue: String): Boolean {
        return try {
            val parts = storedPinSettingValue.split(":")
            // Anything other than exactly one colon-separated pair counts as a mismatch.
            if (parts.size != 2) return false
            val salt = parts[0].hexToByteArray()
            val expectedHash = parts[1].hexToByteArray()

            val factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM)
            // Uses the stored salt with the same iteration count and key length as hashPin, so the
            // right PIN reproduces the stored bytes.
            val spec = PBEKeySpec(enteredPin.toCharArray(), salt, 10000, KEY_LENGTH)
            val hash = factory.generateSecret(spec)
            hash.encoded.contentEquals(expectedHash)
        } catch (e: Exception) {
            // Malformed hex or a key-derivation error is reported as a failed match.
            false
        }
    }
}
