package com.velnevan.pdb

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Job 29: leaving the app without losing the loft. */
@RunWith(RobolectricTestRunner::class)
class ExitTest {
    private val app = AppHarness()

    /** The page's answer to "did you handle back?" */
    private fun pageAnswersBack(handled: Boolean) {
        assertTrue(app.lastJs!!.contains("appHandleNativeBack"))
        shadowOf(app.webView).lastEvaluatedJavascriptCallback.onReceiveValue(handled.toString())
    }

    private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun secondBackAsksThePageToSaveAndFinishesAfterTheFallback() {
        app.activity.onBackPressedDispatcher.onBackPressed()
        pageAnswersBack(true)
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        app.bridge.dispatchHardwareBack()
        pageAnswersBack(false)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Press back again"))
        app.bridge.dispatchHardwareBack()
        pageAnswersBack(false)
        assertTrue(app.lastJs!!.contains("window.saveState({immediate:true})"))
        after(11_000)
        assertFalse(app.activity.isFinishing)
        after(1_100)
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun pageCancelsOrConfirmsTheExit() {
        app.bridge.dispatchHardwareBack(); pageAnswersBack(false)
        app.bridge.dispatchHardwareBack(); pageAnswersBack(false)
        app.bridge.cancelPendingExit()
        after(13_000)
        assertFalse(app.activity.isFinishing)
        app.bridge.requestExit()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun goingToTheBackgroundFlushesThePage() {
        app.controller.pause()
        assertTrue(app.lastJs!!.contains("window.flushPendingSaveState()"))
    }
}
