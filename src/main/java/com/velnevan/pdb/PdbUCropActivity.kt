package com.velnevan.pdb

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.yalantis.ucrop.UCropActivity

/**
 * Extends UCropActivity and applies edge-to-edge inset padding so the top bar
 * and bottom controls avoid the status bar and navigation bar.
 */
class PdbUCropActivity : UCropActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge lets content draw under system bars; padding is then applied
        // so the top bar and controls avoid them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Keep the window out of the display cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.also {
                it.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
            }
        }
        // Must run before super.onCreate so the window flags and cutout mode are set before UCrop
        // inflates its layout.
        super.onCreate(savedInstanceState)

        // UCrop's theme may set fullscreen, which would hide the status bar; clearing it keeps the
        // bar visible so the top padding has something to avoid.
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Applied again after super.onCreate in case the parent reset the decor-fits setting.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        applySafeInsets()
    }

    /**
     * Re-run on every start because views may be re-inflated or insets change after returning to
     * the activity.
     */
    override fun onStart() {
        super.onStart()
        applySafeInsets()
    }

    private fun applySafeInsets() {
        // Main UCrop crop area, falling back to the decor view
        val photoBox: View = findViewById<View>(com.yalantis.ucrop.R.id.ucrop_photobox) ?: window.decorView
        // The listener replaces any previous one on this view, so repeated calls from onStart do
        // not stack.
        ViewCompat.setOnApplyWindowInsetsListener(photoBox) { _, insets: WindowInsetsCompat ->
            val b: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            findViewById<View>(com.yalantis.ucrop.R.id.toolbar)?.let { tb ->
                tb.setPadding(tb.paddingLeft, b.top, tb.paddingRight, tb.paddingBottom)
            }
            findViewById<View>(com.yalantis.ucrop.R.id.controls_wrapper)?.let { cw ->
                cw.setPadding(cw.paddingLeft, cw.paddingTop, cw.paddingRight, b.bottom)
            }
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(photoBox)
        // Apply again once the view has been posted, using the root insets.
        photoBox.post {
            // Root insets are null until the view is attached; in that case only the listener path
            // applies.
            val w = ViewCompat.getRootWindowInsets(photoBox) ?: return@post
            val b: Insets = w.getInsets(WindowInsetsCompat.Type.systemBars())
            findViewById<View>(com.yalantis.ucrop.R.id.toolbar)?.let { tb ->
                tb.setPadding(tb.paddingLeft, b.top, tb.paddingRight, tb.paddingBottom)
            }
            findViewById<View>(com.yalantis.ucrop.R.id.controls_wrapper)?.let { cw ->
                cw.setPadding(cw.paddingLeft, cw.paddingTop, cw.paddingRight, b.bottom)
            }
        }
    }
}
