package com.velnevan.pdb

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 23: a photo from the page's file input, through the camera and the crop screen, into the gallery. */
@RunWith(RobolectricTestRunner::class)
class CameraCropTest {
    private val app = AppHarness()

    private val imageInput = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = true
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = android.content.Intent()
    }

    @Test
    fun cameraPhotoIsCroppedSavedToTheGalleryAndHandedToThePage() {
        app.bridge.setPendingCameraGalleryFileName("BE 1/7")
        var picked: Array<Uri>? = null
        shadowOf(app.webView).webChromeClient.onShowFileChooser(app.webView, ValueCallback { picked = it }, imageInput)

        val camera = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        File(app.activity.cacheDir, "pdb_camera_capture.jpg").outputStream().use {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(app.activity).receiveResult(camera.intent, Activity.RESULT_OK, null)

        val cropRequest = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(PdbUCropActivity::class.java.name, cropRequest.intent.component!!.className)
        val crop = Robolectric.buildActivity(PdbUCropActivity::class.java, cropRequest.intent).setup().get()
        crop.findViewById<android.view.ViewGroup>(com.yalantis.ucrop.R.id.controls_wrapper).getChildAt(0).let { (it as Button).performClick() }
        assertTrue(crop.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        assertTrue(File(app.activity.cacheDir, "pdb_ucrop_out.jpg").length() > 0)
        shadowOf(app.activity).receiveResult(cropRequest.intent, Activity.RESULT_OK, shadowOf(crop).resultIntent)

        val insert = shadowOf(app.activity.contentResolver).insertStatements.single()
        assertEquals("BE 1_7.jpg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/PigeonDB", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(insert.uri.toString(), picked!!.single().toString().substringBeforeLast('/'))
        assertTrue(!File(app.activity.cacheDir, "pdb_camera_capture.jpg").exists())
    }

    @Test
    fun dataUrlImageIsSavedToTheGallery() {
        assertTrue(app.bridge.saveDataUrlImageToGallery("BE 2", "data:image/png;base64,iVBORw0KGgo="))
        val insert = shadowOf(app.activity.contentResolver).insertStatements.single()
        assertEquals("BE 2.png", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    }
}
