package com.velnevan.pdb

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 7: the loft state in Room, as the page reaches it through the bridge. */
@RunWith(RobolectricTestRunner::class)
class BridgeRoomTest {
    private val app = AppHarness()
    private val bridge = app.bridge
    private val loft = """{"pigeons":[{"pigeonId":"be 1","name":"Blue","race1":"2 / 5 / 1300","photo2":"data:eye"},
        {"pigeonId":"BE 2"}],"olrRaces":[{"olr":"A"}]}"""

    private fun state(json: String) = JSONObject(json)
    private fun ids(json: String) = state(json).getJSONArray("pigeons").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("pigeonId") } }

    @Test
    fun saveThenLoadAndCount() {
        assertTrue(bridge.saveStructuredStateToRoom(loft))
        val loaded = state(bridge.loadStructuredStateFromRoom())
        val p = loaded.getJSONArray("pigeons").getJSONObject(0)
        assertEquals("BE 1", p.getString("pigeonId"))
        assertEquals("5", p.getString("race1Pos"))
        assertEquals("1300", p.getString("race1Speed"))
        assertEquals("loft-1", loaded.getJSONObject("breedingLoft").getString("activeLoftId"))
        assertTrue(loaded.has("olrSeasonInfo") && loaded.has("medicationRecords"))
        assertEquals(2, bridge.getRoomPigeonCount())
    }

    @Test
    fun startupLoadIsReadInChunksWithPhotosDeferred() {
        bridge.saveStructuredStateToRoom(loft)
        bridge.beginRoomStartupLoad()
        app.waitFor { bridge.roomStartupLoadLength() >= 0 }
        val len = bridge.roomStartupLoadLength()
        val text = StringBuilder()
        while (text.length < len) text.append(bridge.readRoomStartupLoadChunk(text.length, 7))
        assertEquals("", bridge.readRoomStartupLoadChunk(len, 7))
        assertEquals("", bridge.readRoomStartupLoadChunk(-1, 7))
        val loaded = state(text.toString())
        assertTrue(loaded.getBoolean("androidPhotosDeferred"))
        assertEquals("", loaded.getJSONArray("pigeons").getJSONObject(0).getString("photo2"))
        bridge.clearRoomStartupLoad()
        assertEquals(-1, bridge.roomStartupLoadLength())
    }

    @Test
    fun asyncLoadAnswersTheCallbackWithTheState() {
        bridge.saveStructuredStateToRoom(loft)
        bridge.loadStructuredStateFromRoomAsync("onLoft")
        assertEquals(listOf("BE 1", "BE 2"), ids(app.callbackArg("onLoft")))
        bridge.loadStructuredStateFromRoomAsync("x'];alert(1);//")
        assertEquals(listOf("BE 1", "BE 2"), ids(app.callbackArg("pdbCb")))
    }

    @Test
    fun largeAsyncLoadReachesThePageInOrderedChunks() {
        val long = "x".repeat(70_000)
        bridge.saveStructuredStateToRoom("""{"pigeons":[{"pigeonId":"BE 1","personalComments":"$long"}]}""")
        bridge.loadStructuredStateFromRoomAsync("big")
        val shadow = org.robolectric.Shadows.shadowOf(app.webView)
        app.waitFor { shadow.lastEvaluatedJavascript?.contains("__pdbRoomLoadChunk_big']=''") == true }
        val parts = StringBuilder()
        while (!shadow.lastEvaluatedJavascript.contains("window['big'](__v)")) {
            Regex("\\+=(\".*?\");(?=window|\\})").findAll(shadow.lastEvaluatedJavascript).forEach {
                parts.append(JSONObject("{\"v\":${it.groupValues[1]}}").getString("v"))
            }
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(null)
            app.waitFor { true }
        }
        val p = state(parts.toString()).getJSONArray("pigeons").getJSONObject(0)
        assertEquals(long, p.getString("personalComments"))
    }

    @Test
    fun chunkedAndAsyncSavesReportTheRealResult() {
        bridge.beginStructuredStateRoomSave("k 1")
        bridge.appendStructuredStateRoomSaveChunk("k 1", loft.substring(0, 20))
        bridge.appendStructuredStateRoomSaveChunk("k 1", loft.substring(20))
        bridge.finishStructuredStateRoomSaveAsync("k 1", "saved")
        assertEquals("true", app.callbackArg("saved"))
        assertEquals(2, bridge.getRoomPigeonCount())

        bridge.saveStructuredStateToRoomAsync("""{"pigeons":[]}""", "refused")
        assertEquals("false", app.callbackArg("refused"))
        assertEquals(2, bridge.getRoomPigeonCount())
        assertFalse(bridge.saveStructuredStateToRoom("{broken"))
    }

    @Test
    fun patchUpsertsListedPigeonsAndDeletesOthersOnRequest() {
        bridge.saveStructuredStateToRoom(loft)
        bridge.upsertPigeonsPatchToRoomAsync("""{"pigeons":[{"pigeonId":"be 3"}],"deleteIds":["be 2"]}""", "patched")
        assertEquals("true", app.callbackArg("patched"))
        assertEquals(listOf("BE 1", "BE 3"), ids(bridge.loadStructuredStateFromRoom()).sorted())
    }

    @Test
    fun olrRacesAreReplacedInOrder() {
        bridge.saveStructuredStateToRoom(loft)
        bridge.upsertOlrStateToRoomAsync("""{"olrRaces":[{"olr":"X"},{"olr":"Y"}],"olrSeasonInfo":[{"y":1}]}""", "olr")
        assertEquals("true", app.callbackArg("olr"))
        val loaded = state(bridge.loadStructuredStateFromRoom())
        assertEquals("Y", loaded.getJSONArray("olrRaces").getJSONObject(1).getString("olr"))
        assertEquals(1, loaded.getJSONArray("olrSeasonInfo").getJSONObject(0).getInt("y"))
    }

    @Test
    fun onePhotoIsReadInChunksByNormalisedRingId() {
        bridge.saveStructuredStateToRoom(loft)
        bridge.beginPigeonPhotoRead("  Be 1 ", "photo2")
        app.waitFor { bridge.pigeonPhotoReadLength() >= 0 }
        assertEquals("data:eye", bridge.readPigeonPhotoChunk(0, 5) + bridge.readPigeonPhotoChunk(5, 100_000))
        assertEquals("", bridge.readPigeonPhotoChunk(8, 5))
        bridge.clearPigeonPhotoRead()
        assertEquals(-1, bridge.pigeonPhotoReadLength())
    }
}
