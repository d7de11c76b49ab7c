/*
 * Talks to the playground server off the main thread and hands results back through listener
 * interfaces, or through toasts posted on the main looper. Loading a playground uses an AsyncTask,
 * so its listener is called on the UI thread. Flagging and reporting each start a bare thread, and
 * ratings go through a single-thread executor. Photo upload runs as a chain: it posts a progress
 * notification, has Glide decode the picture on the main looper, then uses a worker thread to
 * black out detected faces, compress the image to JPEG and call postImage, and finally cancels the
 * notification. The methods share mainHandler and uploadCounter.
 */
package com.prilelia.playgroundsmap

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat

import app.http.ApiException
import app.http.HttpHelper
import app.photo.NotificationChannels
import app.photo.Playground
import app.photo.PlaygroundInfo
import app.photo.UserIdentity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.FaceDetector

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.MessageFormat
import java.util.concurrent.Executors

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.apache.commons.lang3.StringUtils
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles loading of playgrounds and uploading of photos.
 */
class PlaygroundRepository {
    /**
     * Toasts and the postImage success callback go through this handler, so that UI work runs on
     * the main thread whichever thread made the request.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With one worker thread, rating requests queue and are sent one at a time in the order they
     * were submitted.
     */
    private val executor = Executors.newFixedThreadPool(1)

    /**
     * Asks NotificationChannels for the low-importance channel before the builder refers to it by
     * id. This runs for every notification update, not once per upload. The builder is marked
     * ongoing so the progress entry stays while work runs.
     */
    private fun buildNotificationBuilder(context: Context): NotificationCompat.Builder {
        NotificationChannels.createChannel(context, context.getString(R.string.channelgeneral),
                context.getString(R.string.channelgeneraldescription),
                "mainchannel", NotificationManager.IMPORTANCE_LOW)
        return NotificationCompat.Builder(context, "mainchannel")
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon_notification)
    }

    /**
     * Each upload takes the current value and advances it, so uploads get distinct notification
     * ids under the same tag: the first uses 0, the second 1.
     */
    private var uploadCounter = 0

    /**
     * Background callers route messages here because the toast must be shown from the main looper.
     * The context is held until the runnable runs.
     */
    private fun postToast(message: String, context: Context) {
        mainHandler.post(object: Runnable {
            override fun run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Both callbacks arrive on the main thread, because loadPlayground only calls them from
     * onPostExecute.
     */
    interface PlaygroundLoadedListener {
        fun onPlaygroundLoaded(playground: Playground, playgroundInfo: PlaygroundInfo, photos: JsonNode?, userRatings: JsonNode?)
        fun onPlaygroundLoadFailed(playground: Playground)
    }

    /**
     * Fetches the playground's JSON into a fresh PlaygroundInfo. The coordinates always come from
     * the selected playground, never from the response.
     */
    fun loadPlayground(selectedPlayground: Playground, context: Context, playgroundLoadedListener: PlaygroundLoadedListener) {
        object: AsyncTask<Playground, Void, Void>() {
            /**
             * Only the two paths that yield usable data set this flag. An IOException leaves it
             * false, which sends onPostExecute to the failure callback.
             */
            private var loaded = false
            private var photos: JsonNode? = null
            private var userRatings: JsonNode? = null

            private val playgroundInfo = PlaygroundInfo()

            override fun doInBackground(vararg params: Playground): Void? {
                playgroundInfo.latitude = params[0].latitude
                playgroundInfo.longitude = params[0].longitude
                try {
                    val json = HttpHelper.get("https://playgroundsmap.example/pg/" + params[0].id + ".json")
                    // The response is parsed into a Jackson tree. textValue yields null for a
                    // field holding a non-string value, so the info fields can end up null.
                    val node = ObjectMapper().readTree(json)
                    playgroundInfo.playgroundId = node.get("playgroundId").textValue
                    playgroundInfo.name = node.get("name").textValue
                    playgroundInfo.displayName = node.get("displayName").textValue
                    playgroundInfo.description = node.get("description").textValue
                    playgroundInfo.features = node.get("features").textValue
                    playgroundInfo.rating = node.get("rating").doubleValue.toFloat()
                    // photos and userRatings are kept as raw JSON subtrees and are null when the
                    // field is absent, which is why the listener takes nullable nodes.
                    photos = node.get("photos")
                    userRatings = node.get("userRatings")
                    loaded = true
                } catch (e: ApiException) {
                    // An ApiException still counts as loaded. The listener gets an info object
                    // holding only the coordinates plus the id and name from the selection, with
                    // null photos and ratings.
                    playgroundInfo.playgroundId = selectedPlayground.id
                    playgroundInfo.name = selectedPlayground.name
                    loaded = true
                } catch (e: IOException) {
                    // Network failures show their message as a toast and leave loaded false.
                    e.printStackTrace()
                    postToast(e.localizedMessage, context)
                }
                return null
            }

            /**
             * Runs on the main thread after doInBackground, so listener implementations can touch
             * views directly.
             */
            override fun onPostExecute(aVoid: Void?) {
                if (loaded) {
                    playgroundLoadedListener.onPlaygroundLoaded(selectedPlayground, playgroundInfo, photos, userRatings)
                } else {
                    playgroundLoadedListener.onPlaygroundLoadFailed(selectedPlayground)
                }
            }
        }.execute(selectedPlayground)
    }

    /**
     * Sends a DELETE for the photo with key pk along with the stored user id, on a new thread.
     * Success is silent; only an IOException surfaces, as a toast.
     */
    fun flagPhoto(pk: Int, context: Context) {
        Thread(object: Runnable {
            override fun run() {
                try {
                    HttpHelper.delete("https://playgroundsmap.example/PlaygroundsServer/rest/playgrounds/photo?pk=$pk&userId=${UserIdentity.getStoredUserId(context)}")
                } catch (e: IOException) {
                    e.printStackTrace()
                    postToast(e.localizedMessage, context)
                }
            }
        }).start()
    }

    /**
     * The constant's name is sent verbatim as the type query parameter, so renaming a constant
     * changes what the server receives.
     */
    enum class ReportType {
        DESCRIPTION, IMAGES, COMMENTS, LOCATION_NOT_PLAYGROUND;
    }

    /**
     * The toast is posted after the get call returns; if get throws, the error is shown instead.
     */
    fun reportPlayground(playground: Playground, reporttype: ReportType, context: Context, userId: String) {
        Thread(object: Runnable {
            override fun run() {
                try {
                    // The response body of this GET is ignored; all that matters is that it
                    // completes without an IOException.
                    HttpHelper.get("https://playgroundsmap.example/PlaygroundsServer/rest/playgrounds/report?playgroundId=" + playground.id + "&type=" + reporttype.name + "&userId=" + userId)
                    mainHandler.post(object: Runnable {
                        override fun run() {
                            Toast.makeText(context, "Report has been sent", Toast.LENGTH_SHORT).show()
                        }
                    })
                } catch (e: IOException) {
                    e.printStackTrace()
                    postToast(e.localizedMessage, context)
                }
            }
        }).start()
    }

    /**
     * Builds the rating as a JSON body and PUTs it on the executor. Failures are only logged, with
     * no callback or toast, so callers get no result.
     */
    fun ratePlayground(playground: Playground, rating: Float, userId: String) {
        executor.execute(object: Runnable {
            override fun run() {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("userId", userId)
                    jsonObject.put("playgroundId", playground.id)
                    jsonObject.put("playgroundLat", playground.latitude)
                    jsonObject.put("playgroundLon", playground.longitude)
                    jsonObject.put("rating", rating)
                    val jsonText = jsonObject.toString()

                    HttpHelper.put("https://playgroundsmap.example/PlaygroundsServer/rest/playgrounds/ratings", jsonText)
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * onUploadStarted and onUploadSucceeded arrive on the main thread. onUploadFailed runs on
     * whichever thread saw the failure: the main thread when Glide cannot load the image, a worker
     * thread otherwise.
     */
    interface ImageUploadListener {
        fun onUploadStarted()
        fun onUploadFailed(shortErrorMessage: String);
        fun onUploadSucceeded(pk: Int, filename: String, thumbnailFilename: String)
    }

    /**
     * The order is: post a notification, decode with Glide on the main looper, then mask faces,
     * compress and upload on a new thread, updating the same notification at each stage.
     */
    fun uploadImage(attachFile: Uri, context: Context, playground: Playground, playgroundInfo: PlaygroundInfo, userId: String, imageUploadListener:ImageUploadListener) {
        val builder = buildNotificationBuilder(context)
        builder.setContentTitle("Converting image...")
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Tag plus per-upload id identify this upload's notification, so each later notify
        // replaces it and the final cancel removes it.
        val notificationTag = context.packageName + ".imageupload"
        val notificationId = uploadCounter++
        notificationManager.notify(notificationTag, notificationId, builder.build())
        // Glide is started from the main looper and delivers its callbacks there, which is why
        // onResourceReady moves the heavy work to a new thread.
        mainHandler.post(object: Runnable {
            override fun run() {
                Glide.with(context)
                        .asBitmap()
                        .load(attachFile).disallowHardwareConfig()
                        .into(object: SimpleTarget<Bitmap>(1200, 1200) {
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                notificationManager.cancel(notificationTag, notificationId)
                                imageUploadListener.onUploadFailed("Image could not be loaded")
                            }

                            override fun onResourceReady(image: Bitmap, transition: Transition<in Bitmap>?) {
                                // Called on the main thread before the worker starts, so the
                                // caller can show progress first.
                                imageUploadListener.onUploadStarted()
                                Thread(object: Runnable {
                                    override fun run() {
                                        try {
                                            notificationManager.notify(notificationTag, notificationId,
                                                    buildNotificationBuilder(context)
                                                            .setContentTitle("Processing image...")
                                                            .setContentText(image.width.toString() + "x" + image.height)
                                                            .setAutoCancel(true)
                                                            .build())
                                            // Tracking is off because each image is analysed as a
                                            // single still frame.
                                            val detector = FaceDetector.Builder(context)
                                                    .setTrackingEnabled(false)
                                                    .setClassificationType(1)
                                                    .setLandmarkType(1)
                                                    .build()

                                            // Black out detected faces before the image is uploaded
                                            if (detector.isOperational()) {
                                                val frame = Frame.Builder().setBitmap(image).build()
                                                val faces = detector.detect(frame)
                                                val canvas = Canvas(image)
                                                val paint = Paint()
                                                paint.setColor(Color.BLACK)
                                                // Each face's box, running from its position to
                                                // position plus width and height, is painted solid
                                                // black into the bitmap itself, so the JPEG carries
                                                // the masks. For example, a face at (100, 50) of
                                                // size 80x90 covers x 100 to 180 and y 50 to 140.
                                                for (i in 0 until faces.size()) {
                                                    val face = faces.get(i)
                                                    if (face != null) {
                                                        canvas.drawRect(face.position.x, face.position.y, face.position.x + face.width, face.position.y + face.height, paint)
                                                    }
                                                }
                                            }
                                            // Releases the detector once the faces have been
                                            // drawn over, or at once when it is not operational.
                                            detector.release()
                                            val bout = ByteArrayOutputStream()
                                            // JPEG at quality 70. The whole encoded image is kept
                                            // in memory and sent as one request body.
                                            image.compress(Bitmap.CompressFormat.JPEG, 70, bout)
                                            // Integer division truncates before formatting, so
                                            // 150,000 bytes show as 146 KB.
                                            val sizeString = MessageFormat.format("{0,number,#.##} KB", (bout.size() / 1024))
                                            notificationManager.notify(notificationTag, notificationId, buildNotificationBuilder(context)
                                                    .setContentTitle("Uploading image...")
                                                    .setContentText(sizeString)
                                                    .setAutoCancel(true)
                                                    .build())
                                            // postImage blocks this worker thread, so the finally
                                            // block cancels the notification only after the
                                            // request ends. markVisited is reached only when
                                            // postImage returns without throwing.
                                            postImage(playground, playgroundInfo, userId, bout.toByteArray(), imageUploadListener)
                                            UserIdentity.markVisited(context, playground.id)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            // The listener shows the reason and ends its spinner.
                                            imageUploadListener.onUploadFailed(e.localizedMessage ?: e.toString())
                                        } finally {
                                            // Running in finally removes the notification on
                                            // success and on every caught failure.
                                            notificationManager.cancel(notificationTag, notificationId)
                                        }
                                    }
                                }).start()
                            }
                        })
            }
        })
    }

    /**
     * Blocking: execute makes the network call synchronously, so this must run off the main
     * thread. It POSTs the raw JPEG bytes as an octet-stream, with the playground id, user id and
     * name as query parameters.
     */
    fun postImage(playground: Playground, playgroundInfo: PlaygroundInfo, userId: String, bout: ByteArray, uploadListener: ImageUploadListener?) {
        // Falls back to name when displayName is blank. defaultString then turns a remaining null
        // into an empty string; for example, displayName "  " with name null sends "".
        val playgroundName = StringUtils.defaultIfBlank(playgroundInfo.displayName, playgroundInfo.name)
        val client = OkHttpClient()
        // HttpUrl's builder percent-encodes the query values, so names containing spaces or
        // ampersands reach the server intact.
        val request = Request.Builder()
                .url(HttpUrl.parse("https://playgroundsmap.example/PlaygroundsServer/rest/playgrounds/photo")!!
                        .newBuilder()
                        .addQueryParameter("playgroundId", playground.id)
                        .addQueryParameter("userId", userId)
                        .addQueryParameter("playgroundName", StringUtils.defaultString(playgroundName)).build())
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), bout))
                .build()
        // An IOException from execute is not caught here and propagates to the caller. In
        // uploadImage, that caller reports it through onUploadFailed.
        val response = client.newCall(request)
                .execute()
        // A non-success status is passed to onUploadFailed as the HTTP reason phrase, on the
        // calling thread.
        if (!response.isSuccessful) {
            response.close()
            uploadListener?.let {
                val errorMessageShort = response.message()
                uploadListener.onUploadFailed(errorMessageShort)
            }
        } else {
            val mapper = ObjectMapper()
            // The body is parsed and all three fields are read on this thread, so parse errors
            // propagate to the caller before anything is posted.
            val node = mapper.readTree(response.body()?.string())

            val pk = node.get("screenshotPk").getIntValue()
            val filename = node.get("filename").getTextValue()
            val thumbnailFilename = node.get("thumbnailFilename").getTextValue()
            // Only the success callback is posted to the main thread.
            mainHandler.post(object: Runnable {
                override fun run() {
                    uploadListener?.onUploadSucceeded(pk, filename, thumbnailFilename)
                }
            })
        }
    }
}
