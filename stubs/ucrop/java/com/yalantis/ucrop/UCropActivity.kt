// Stand-in for the uCrop library's crop screen: it shows the source picture under a toolbar and
// saves it unchanged (no crop gestures) to the destination in the chosen format. See README.md.
package com.yalantis.ucrop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Decodes the input once in onCreate; Save compresses that bitmap, and a missing URI, undecodable
 * picture or failed write gives a failed result.
 */
open class UCropActivity : AppCompatActivity() {
    private var picture: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        picture = uriExtra(UCrop.EXTRA_INPUT_URI)?.let { src ->
            contentResolver.openInputStream(src)?.use { BitmapFactory.decodeStream(it) }
        }
        val save = Button(this).apply {
            text = "Save"
            setOnClickListener { saveAndFinish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Toolbar(this@UCropActivity).apply { id = R.id.toolbar; title = "Crop photo" })
            addView(
                ImageView(this@UCropActivity).apply { id = R.id.ucrop_photobox; setImageBitmap(picture) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
            )
            addView(FrameLayout(this@UCropActivity).apply { id = R.id.controls_wrapper; addView(save) })
        })
    }

    private fun saveAndFinish() {
        val bitmap = picture
        val dst = uriExtra(UCrop.EXTRA_OUTPUT_URI)
        val format = intent.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT_NAME)
            ?.let { Bitmap.CompressFormat.valueOf(it) } ?: Bitmap.CompressFormat.JPEG
        val quality = intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90)
        val ok = bitmap != null && dst != null && try {
            contentResolver.openOutputStream(dst)?.use { bitmap.compress(format, quality, it) } == true
        } catch (_: Exception) {
            false
        }
        // On failure this stub returns RESULT_CANCELED, unlike uCrop, which returns
        // UCrop.RESULT_ERROR.
        if (ok) setResult(RESULT_OK, intent.putExtra(UCrop.EXTRA_OUTPUT_URI, dst)) else setResult(RESULT_CANCELED)
        finish()
    }

    @Suppress("DEPRECATION")
    private fun uriExtra(name: String): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(name, Uri::class.java)
        else intent.getParcelableExtra(name)
}
