/*
 * Square photo tile that holds a spinner while an upload runs, nothing after a failed upload, and
 * a Picasso-loaded thumbnail once a photo is known. Upload progress arrives through the
 * ImageUploadListener callbacks; success stores the returned photoPk and filename, then loads the
 * image. Taps go to clicked, and for the user's own photos a close icon opens a confirmation
 * dialog that calls deleteClicked. Sizes are in dp, converted with the screen density.
 */
package app.photo

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.prilelia.playgroundsmap.FlowLayout
import com.prilelia.playgroundsmap.PlaygroundRepository
import com.prilelia.playgroundsmap.R
import com.squareup.picasso.Picasso
import image.ImageTransformation

class PhotoThumbnailView(
    context: Context?,
    val myHeight: Int,
    val photoByThisUser: Boolean,

    var photoPk: Int,
    val deleteClicked: (PhotoThumbnailView) -> Unit,
    val clicked: (PhotoThumbnailView) -> Unit
) : FrameLayout(context!!), PlaygroundRepository.ImageUploadListener {
    /**
     * Set only by onUploadSucceeded; calling loadImage directly leaves it unchanged.
     */
    var filename: String? = null
    /**
     * Posts work to the main looper, where view and toast changes must run.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                clicked.invoke(this@PhotoThumbnailView)
            }
        })
    }

    override fun onUploadStarted() {
        removeAllViews()
        val scale = resources.displayMetrics.density
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true

        addView(
            progressBar,
            LayoutParams(
                (myHeight * scale).toInt(), (myHeight * scale).toInt(),
                Gravity.CENTER
            )
        )
    }

    override fun onUploadFailed(reasonPhrase: String) {
        handler.post(Runnable {
            // Clears the spinner; the toast is posted again, so it shows on a later main-loop
            // pass.
            removeAllViews()

            showToastMessage(reasonPhrase)
        })
    }

    override fun onUploadSucceeded(photoPk: Int, filename: String, thumbnailFilename: String) {
        removeAllViews()
        // Overwrites the photoPk given at construction with the one the upload returned.
        this.photoPk = photoPk
        this.filename = filename
        loadImage(filename)
    }

    private fun showToastMessage(message: String) {
        handler.post(Runnable {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        })
    }

    fun createImageView(): ImageView {
        // Clears any spinner or earlier image so repeated calls don't stack views.
        removeAllViews()

        val imageThumbnail = ImageView(context)
        imageThumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        val scale = resources.displayMetrics.density
        imageThumbnail.layoutParams = FlowLayout.FlowLayoutParams((myHeight * scale).toInt(), (myHeight * scale).toInt())
        addView(imageThumbnail)

        if (photoByThisUser) {
            val imageViewDelete = ImageView(context)
            imageViewDelete.setImageResource(R.drawable.ic_close_white_16dp)
            // A 16 dp close icon pinned to the top-right corner over the thumbnail.
            val size = (16 * scale).toInt()
            imageViewDelete.layoutParams = LayoutParams(size, size, Gravity.TOP or Gravity.RIGHT)
            addView(imageViewDelete)

            imageViewDelete.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.warning)
                    builder.setMessage(R.string.reallydeleteimage)
                    // The null listener means Cancel only dismisses the dialog.
                    builder.setNegativeButton(R.string.cancel, null)
                    builder.setPositiveButton(R.string.delete, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // The deletion itself is left to the callback; this view changes
                            // nothing here.
                            deleteClicked.invoke(this@PhotoThumbnailView)
                        }
                    })
                    builder.show()
                }
            })
        }

        return imageThumbnail
    }

    fun loadImage(filename: String) {
        val scale = resources.displayMetrics.density
        val imageThumbnail = createImageView()

        // Picasso decodes the image to 64 dp square and center-crops it, after applying
        // ImageTransformation with 5 dp in pixels as its first argument.
        Picasso.get()
            .load("https://images.example/imgPg/$filename")
            .transform(ImageTransformation((5 * scale).toInt(), 0))
            .resize(
                (64 * scale).toInt(),
                (64 * scale).toInt(),
            )
            .centerCrop()
            .into(imageThumbnail)
    }
}
