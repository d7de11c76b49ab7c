/*
 * Blocking HTTP helpers for DELETE, GET, POST and PUT on OkHttp, each building a fresh client and
 * holding the calling thread until the response arrives. POST and PUT send their body string as
 * application/json. GET and POST return the response body text, falling back to an empty JSON
 * object string when there is no body.
 */
package app.http

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

object HttpHelper {
    @JvmStatic
    @Throws(IOException::class)
    fun delete(url: String) {
        // The status code is ignored here, so only transport failures surface, as IOException.
        OkHttpClient().newCall(
            Request.Builder()
                .url(url)
                .delete()
                .build()
        ).execute()
    }

    @JvmStatic
    fun get(url: String): String =
        OkHttpClient().newCall(
            Request.Builder()
                .url(url)
                .get()
                .build()
        ).execute().let {
            when {
                // A 404 is the only status turned into an exception; other error statuses still
                // return their body text.
                it.code() == 404 -> throw ApiException()
                else -> it.body()?.string() ?: "{}"
            }
        }


    @JvmStatic
    @Throws(IOException::class)
    fun post(url: String, body: String) =
        OkHttpClient().newCall(
            Request.Builder()
                .url(url)
                .post(
                    RequestBody.create(
                        MediaType.parse("application/json"),
                        body
                    )
                )
                .build()
        ).execute().let {
            it.body()?.string() ?: "{}"
        }

    @JvmStatic
    @Throws(IOException::class)
    fun put(url: String, body: String) {
        OkHttpClient().newCall(
            Request.Builder()
                .url(url)
                .put(
                    RequestBody.create(
                        MediaType.parse("application/json"),
                        body
                    )
                )
                .build()
        ).execute()
    }
}
