/*
 * Converts between JSON text and plain Kotlin maps and lists, and moves such JSON to and from
 * files, app assets or AES/CTR-encrypted files. Readers collect the text and hand it to parseJson,
 * which tries an object and then an array and walks the tree with convertValue, convertObject and
 * convertArray. Writers go the other way: toJsonValue turns maps and iterables into org.json
 * trees, toJsonString renders them, and the bytes pass through an AtomicFile. Errors are printed
 * and turned into null, false or an empty result rather than thrown.
 */
package app.errors

import android.content.Context
import android.util.AtomicFile
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.InputStreamReader
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object JsonStore {
    // -------- JSON parsing --------
    fun parseJson(jsonString: String): Any? {
        // Text that is not an object, such as "[1,2]", throws here and falls through to the array
        // attempt. Text that is neither an object nor an array yields null.
        return try {
            val obj = JSONObject(jsonString)
            convertValue(obj)
        } catch (_: Exception) {
            try {
                val arr = JSONArray(jsonString)
                convertValue(arr)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    fun convertObject(json: JSONObject): MutableMap<String, Any> {
        val result = mutableMapOf<String, Any>()
        try {
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json[key]
                // Unlike convertArray, string values are stored as they are and are not reparsed,
                // so a value like "{\"a\":1}" stays a string. JSONObject.NULL also falls to the
                // else branch and is stored as that marker rather than as null.
                result[key] = when (value) {
                    is JSONObject -> convertObject(value)
                    is JSONArray -> convertArray(value)
                    is String -> json.getString(key)
                    else -> value
                }
            }
        } catch (e: Exception) {
            // An exception part way through leaves the map holding only the keys read so far.
            e.printStackTrace()
        }
        return result
    }

    fun convertArray(json: JSONArray): MutableList<Any?> {
        val list = mutableListOf<Any?>()
        try {
            for (i in 0 until json.length()) {
                // Each element goes through convertValue, so a string element holding JSON becomes
                // a map or list, and JSONObject.NULL becomes null.
                list.add(convertValue(json[i]))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    // Strings holding JSON are parsed recursively; plain strings are kept as they are.
    fun convertValue(value: Any?): Any? = try {
        // For a string, parseJson returns null unless the text is a JSON object or array, so
        // "hello" comes back unchanged through the elvis, while "[1]" becomes a one-element list.
        when (value) {
            JSONObject.NULL -> null
            is JSONObject -> convertObject(value)
            is JSONArray -> convertArray(value)
            is String -> convertValue(parseJson(value)) ?: value
            else -> value
        }
    } catch (e: Exception) {
        // On failure the original input is returned rather than null.
        e.printStackTrace()
        value
    }

    // -------- Readers --------
    fun readFileJson(filePath: String): Any? {
        val sb = StringBuilder()
        try {
            BufferedReader(FileReader(filePath)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // readLine drops line terminators, so the lines are joined with nothing
                    // between them. This is harmless because JSON treats line breaks only as
                    // whitespace.
                    sb.append(line)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A missing or unreadable file gives null, the same result as unparseable content.
            return null
        }
        return parseJson(sb.toString())
    }

    fun readAssetJson(context: Context, filePath: String): Any? {
        val sb = StringBuilder()
        try {
            // The asset is decoded explicitly as UTF-8, whereas readFileJson relies on
            // FileReader's default charset.
            BufferedReader(InputStreamReader(context.assets.open(filePath), "UTF-8")).apply {
                forEachLine {
                    sb.append(it)
                }
                close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return parseJson(sb.toString())
    }

    fun readEncryptedJson(secretKey: String, iv: String, filePath: String): Any? {
        try {
            // The key and IV are the raw UTF-8 bytes of the given strings. AES needs a 16, 24 or
            // 32 byte key and CTR a 16 byte IV; any other length makes init throw, and the method
            // then returns null.
            val secretKeySpec = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "AES")
            val ivParameterSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            val file = File(filePath)
            val inputStream = FileInputStream(file)
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Closing the cipher stream through use also closes the underlying file stream.
            CipherInputStream(inputStream, cipher).use { cipherStream ->
                val buffer = ByteArray(4096)
                var bytesRead: Int
                // read returns -1 at end of stream, which stops the loop.
                while (cipherStream.read(buffer, 0, buffer.size).also { bytesRead = it } >= 0) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead)
                }
            }
            // The decrypted bytes are turned into text with the platform default charset.
            val decryptedString = byteArrayOutputStream.toString()
            return parseJson(decryptedString)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    // -------- Writers --------
    fun writeJsonFile(json: Any, filePath: String): Boolean {
        try {
            // toJsonString returns "" for values that are neither maps nor iterables, and that
            // empty text is then written as the file contents.
            val toWrite = toJsonString(json)
            val atomicFile = AtomicFile(File(filePath))
            // AtomicFile keeps the previous contents recoverable until finishWrite commits the new
            // bytes and closes the stream.
            val stream = atomicFile.startWrite()
            stream.write(toWrite.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(stream)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun writeEncryptedJson(
        secretKey: String,
        iv: String,
        json: Any,
        filePath: String
    ): Boolean {
        try {
            val toWrite = toJsonString(json)
            // Decryption only works with the same key and IV strings, because readEncryptedJson
            // derives its cipher the same way.
            val secretKeySpec = SecretKeySpec(secretKey.toByteArray(Charsets.UTF_8), "AES")
            val ivParameterSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            val file = File(filePath)
            val atomicFile = AtomicFile(file)
            val stream = atomicFile.startWrite()
            val cipherStream = CipherOutputStream(stream, cipher)
            cipherStream.write(toWrite.toByteArray(Charsets.UTF_8))
            atomicFile.finishWrite(stream)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    // -------- JSON building --------
    fun toJsonValue(value: Any?): Any? {
        try {
            return when (value) {
                is Map<*, *> -> {
                    if (value is JSONObject) {
                        value
                    } else {
                        val json = JSONObject()
                        for ((k, v) in value) {
                            // Keys are stringified, so a map keyed by the number 1 yields the JSON
                            // key "1". With org.json, putting a null value removes the key, so
                            // null map entries are left out.
                            json.put(k.toString(), toJsonValue(v))
                        }
                        json
                    }
                }

                is Iterable<*> -> {
                    if (value is JSONArray) {
                        value
                    } else {
                        val json = JSONArray()
                        for (v in value) json.put(toJsonValue(v))
                        json
                    }
                }

                else -> {
                    // Strings, numbers, booleans and null pass through unchanged for the enclosing
                    // put to store.
                    value
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any conversion failure yields an empty object, which toJsonString renders as "{}".
            return JSONObject()
        }
    }

    fun toJsonString(value: Any, isCompact: Boolean = false): String {
        try {
            val jsonVal = toJsonValue(value)
            // A top-level value that stays a plain value, such as a String, falls to the else
            // branch and renders as the empty string. Otherwise the output is compact or indented
            // by two spaces per level.
            return when (jsonVal) {
                is JSONObject -> if (isCompact) jsonVal.toString() else jsonVal.toString(2)
                is JSONArray -> if (isCompact) jsonVal.toString() else jsonVal.toString(2)
                else -> ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }
}
