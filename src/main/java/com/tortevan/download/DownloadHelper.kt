/*
 * Writes data into app-private files and maps country codes to a Locale. It can write either by
 * decoding a base64 data string or by copying a URL's bytes on a new thread. Both writers open the
 * file in MODE_PRIVATE before checking any data, so an existing file of that name is replaced even
 * when nothing is written. Errors are printed and swallowed.
 */
package com.tortevan.download

import android.content.Context
import android.util.Base64
import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.Locale

class DownloadHelper {
    companion object {
        /**
         * Matching is exact, so unlisted codes and other casing such as "uk" give Locale.US.
         */
        fun localeForCountry(country: String): Locale {
            return when (country) {
                "UK" -> Locale.UK
                "DE" -> Locale.GERMANY
                "FR" -> Locale.FRANCE
                "ES" -> Locale("es", "ES")
                "IT" -> Locale.ITALY
                "IN" -> Locale("en", "IN")
                "US" -> Locale.US
                "CA" -> Locale.CANADA
                "AE" -> Locale("en", "AE")
                "AU" -> Locale("en", "AU")
                "BR" -> Locale("pt", "BR")
                "MX" -> Locale("es", "MX")
                else -> Locale.US
            }
        }

        fun saveBase64ToFile(context: Context, fileData: String?, fileName: String) {
            var out: FileOutputStream? = null
            try {
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE)

                // Splitting "data:image/png;base64,AAAA" on the marker gives the header and
                // "AAAA". A null fileData throws here and is caught below.
                val parts = fileData!!.split("base64,".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // No marker, a repeated one, or nothing after it gives a size other than 2 and
                // leaves the file empty; trailing empty parts are dropped before the count.
                if (parts.size != 2) {
                    out.close()
                    return
                }
                val imgBytesData = Base64.decode(parts[1],
                        Base64.DEFAULT)

                out.write(imgBytesData)
                out.flush()
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    out?.close()
                } catch (e2: Exception) {
                }

            }
        }

        fun downloadToFile(context: Context, url: String?, fileName: String) {
            // Returns at once with no result; the file is complete only when DownloadTask.run
            // finishes.
            Thread(DownloadTask(context, fileName, url)).start()
        }

        private class DownloadTask(private val context: Context, private val fileName: String,
                                   private val url: String?) : Runnable {

            override fun run() {
                var out: FileOutputStream? = null
                var input: BufferedInputStream? = null
                try {
                    out = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                    val url = URL(this.url)
                    val connection = url.openConnection()
                    connection.connect()

                    // input stream to read file - with 8k buffer
                    input = BufferedInputStream(url.openStream(), 8192)

                    // read returns -1 at end of stream, otherwise the count to write, which may be
                    // under 1024.
                    val data = ByteArray(1024)
                    var count: Int
                    while (true) {
                        count = input.read(data)
                        if (count == -1) break
                        out.write(data, 0, count)
                    }

                    out.flush()
                    out.close()
                    input.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    try {
                        out?.close()
                        input?.close()
                    } catch (e2: Exception) {
                    }

                }
            }
        }
    }
}
