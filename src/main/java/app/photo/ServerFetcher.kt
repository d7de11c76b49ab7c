/*
 * Fetches a text resource by trying server URLs one after another, returning the first usable
 * response body or null. Each failing server, whether it throws an IOException or gives an
 * unsuccessful or bodiless response, is logged to logcat and reported as a Firebase Analytics
 * event. It is also announced in a short toast posted to the main thread.
 */
package app.photo

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

object ServerFetcher {

    /**
     * Posted to the main looper; index is zero-based, so index 0 is shown as Server 1.
     */
    private class ServerFailedToast(
        private val context: Context,
        private val index: Int
    ) : Runnable {

        override fun run() {
            Toast.makeText(
                context,
                "Server ${index + 1} failed, trying next server.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showServerFailure(
        analytics: FirebaseAnalytics,
        context: Context,
        index: Int,
        s: String
    ) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Server failed")
        Log.d("Playgrounds", "Cannot connect to $s")
        // The event carries only a fixed item name; the failing URL is written to logcat alone.
        analytics.logEvent("error_server_failed", bundle)

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(ServerFailedToast(context, index))
    }

    // Tries the servers in order and returns the body of the first successful response
    fun fetch(
        mTracker: FirebaseAnalytics,
        context: Context,
        vararg urls: String
    ): String? {
        for ((i, s) in urls.withIndex()) {
            try {
                // A new client for each URL, with a 5 s connect timeout and a 30 s read timeout,
                // so a server that never accepts the connection fails after about 5 s.
                val httpClient = OkHttpClient.Builder()
                    .connectTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(s)
                    .build()
                val response = httpClient.newCall(request).execute()
                // A response counts only if it is successful and it has a body; any other response is
                // reported as a failure and the next URL is tried.
                if (response.isSuccessful && response.body() != null) {
                    return response.body()!!.string()
                }
                // Closes the unused response before the next URL is tried.
                response.close()
                showServerFailure(mTracker, context, i, s)
            } catch (e: IOException) {
                e.printStackTrace()
                showServerFailure(mTracker, context, i, s)
            }
        }
        // Reached when urls is empty or every server failed.
        return null
    }
}
