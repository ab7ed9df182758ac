/*
 * Exercises StructuredStateRepository against a real Room database under Robolectric. Each test
 * saves or patches state as JSON through the repository, then exports and checks the JSON that
 * comes back. The tests cover ID and race-field normalization, photo retention, refusal to empty
 * the list, patch and OLR replacement, and legacy file and preference migration. They also open a
 * version 5 database at version 8 and clear everything for a clone sync. Database and repository
 * are lazy, so a test can create legacy files or an old database before the first call opens it.
 */
package com.velnevan.pdb.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StructuredStateRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Built on first use, so tests that write a legacy file or an old database first run before
     * Room opens it.
     */
    private val db by lazy { StructuredStateRepository.buildDatabase(context) }
    private val repo by lazy { StructuredStateRepository(context, db) }

    /**
     * Runs each suspend repository call to completion on the IO dispatcher.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    private fun export(includePhotos: Boolean = true, r: StructuredStateRepository = repo) =
        JSONObject(io { r.exportToJsonString(includePhotos) })

    private fun pigeons(state: JSONObject): Map<String, JSONObject> {
        val arr = state.getJSONArray("pigeons")
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associateBy { it.getString("pigeonId") }
    }

    /**
     * Returns whether the repository accepted the import.
     */
    private fun save(json: String) = io { repo.importFromJsonString(json) }

    @Test
    fun saveThenExportRoundTrip() {
        // The ID " be 21  1234 " is trimmed, upper-cased and its double space collapsed to "BE 21
        // 1234"; "3 / 12th / 1450" splits into race1 "3", race1Pos "12" and race1Speed "1450".
        assertTrue(save("""{"pigeons":[{"pigeonId":" be 21  1234 ","name":"Blue","sireRing":"gb 1",
            "race1":"3 / 12th / 1450","photo":"data:p1","notes":"kept","wins":[],"_syncMeta":{"rev":2}}],
            "olrRaces":[{"olr":"OLR A","raceNo":"1"}],"olrSeasonInfo":[{"season":2026}],
            "medicationRecords":[{"drug":"x"}]}"""))
        val state = export()
        val p = pigeons(state).getValue("BE 21 1234")
        assertEquals("Blue", p.getString("name"))
        assertEquals("GB 1", p.getString("sireRing"))
        assertEquals("3", p.getString("race1"))
        assertEquals("12", p.getString("race1Pos"))
        assertEquals("1450", p.getString("race1Speed"))
        assertEquals("kept", p.getString("notes"))
        // "wins" is not kept, while _syncMeta comes back whole.
        assertFalse(p.has("wins"))
        assertEquals(2, p.getJSONObject("_syncMeta").getInt("rev"))
        assertEquals("data:p1", p.getString("photo"))
        // No breedingLoft was saved, so the default active loft "loft-1" comes back.
        assertEquals("loft-1", state.getJSONObject("breedingLoft").getString("activeLoftId"))
        assertEquals("OLR A", state.getJSONArray("olrRaces").getJSONObject(0).getString("olr"))
        assertEquals(2026, state.getJSONArray("olrSeasonInfo").getJSONObject(0).getInt("season"))
        assertEquals("x", state.getJSONArray("medicationRecords").getJSONObject(0).getString("drug"))
        assertFalse(state.has("androidPhotosDeferred"))

        // Without photos each photo field is exported as "", and the androidPhotosDeferred flag
        // tells the reader to fetch photos later.
        val light = export(includePhotos = false)
        assertTrue(light.getBoolean("androidPhotosDeferred"))
        assertEquals("", pigeons(light).getValue("BE 21 1234").getString("photo"))
        // A photo is fetched per pigeon, and the untidy ID still finds it after normalization.
        assertEquals("data:p1", io { repo.readPigeonPhoto(" be 21 1234", "photo") })
    }

    @Test
    fun saveWithoutPhotosKeepsStoredOnesAndPhotoClearedClears() {
        save("""{"pigeons":[{"pigeonId":"A1","photo":"p1","photo2":"p2"}]}""")
        // The second save omits the photos, so photo keeps "p1", while photo2Cleared clears
        // photo2.
        save("""{"pigeons":[{"pigeonId":"A1","name":"n","photo2Cleared":"yes"}]}""")
        val p = pigeons(export()).getValue("A1")
        assertEquals("n", p.getString("name"))
        assertEquals("p1", p.getString("photo"))
        assertEquals("", p.getString("photo2"))
    }

    @Test
    fun emptyPigeonListIsRefusedUnlessAllowEmptyReplace() {
        save("""{"pigeons":[{"pigeonId":"A1"},{"pigeonId":"A2"}]}""")
        // Shrinking the list to one pigeon is allowed.
        save("""{"pigeons":[{"pigeonId":"A1"}]}""")
        assertEquals(1, io { repo.roomPigeonCount() })
        // An empty list is refused and the stored pigeon stays.
        assertFalse(save("""{"pigeons":[]}"""))
        assertEquals(1, io { repo.roomPigeonCount() })
        // allowEmptyReplace is the only way to empty the table.
        assertTrue(save("""{"pigeons":[],"allowEmptyReplace":true}"""))
        assertEquals(0, io { repo.roomPigeonCount() })
    }

    @Test
    fun patchUpsertsDeletesAfterInsertingAndLeavesTheRestAlone() {
        save("""{"pigeons":[{"pigeonId":"A1","name":"one"},{"pigeonId":"A2"}],"breedingLoft":{"activeLoftId":"mine"}}""")
        assertTrue(io {
            repo.upsertPigeonsPatchFromJson(
                """{"pigeons":[{"pigeonId":"a3","name":"three"},{"pigeonId":"A4"}],"deleteIds":["a2"," a4 "]}""",
            )
        })
        val state = export()
        assertEquals(setOf("A1", "A3"), pigeons(state).keys)
        assertEquals("one", pigeons(state).getValue("A1").getString("name"))
        // A patch leaves the loft alone, so "mine" survives.
        assertEquals("mine", state.getJSONObject("breedingLoft").getString("activeLoftId"))
        // Input that is not JSON gives false.
        assertFalse(io { repo.upsertPigeonsPatchFromJson("not json") })
    }

    @Test
    fun olrRacesAreReplacedInOrderAndTrailingRowsTrimmed() {
        val three = JSONArray((1..3).map { JSONObject().put("raceNo", "$it") })
        assertTrue(io { repo.upsertOlrStateFromJson(JSONObject().put("olrRaces", three).toString()) })
        // The second call sends two races against three stored rows: they are replaced in the
        // order given and the third row is removed.
        assertTrue(io {
            repo.upsertOlrStateFromJson(
                JSONObject().put("olrRaces", JSONArray().put(JSONObject().put("raceNo", "9")).put(JSONObject().put("raceNo", "8")))
                    .put("olrSeasonInfo", JSONArray().put("s")).toString(),
            )
        })
        val state = export()
        val races = state.getJSONArray("olrRaces")
        assertEquals(listOf("9", "8"), (0 until races.length()).map { races.getJSONObject(it).getString("raceNo") })
        assertEquals("s", state.getJSONArray("olrSeasonInfo").getString(0))
    }

    @Test
    fun legacyKeyValueFileIsImportedOnceIntoAnEmptyDatabase() {
        // With the database still empty, the first export reads this legacy file, imports it and
        // deletes it.
        val file = File(context.filesDir, "pdb_kv_pdb_offline_v1.txt")
        file.writeText("""{"pigeons":[{"pigeonId":"OLD 1"}],"breedingLoft":{"activeLoftId":"old"}}""")
        val state = export()
        assertEquals(setOf("OLD 1"), pigeons(state).keys)
        assertEquals("old", state.getJSONObject("breedingLoft").getString("activeLoftId"))
        assertFalse(file.exists())
    }

    @Test
    fun legacyExtrasMoveIntoThePigeons() {
        save("""{"pigeons":[{"pigeonId":"BE 1","extraA":"keep"}]}""")
        // Sync meta is keyed "be 1", so the migration matches pigeon IDs after normalization.
        context.getSharedPreferences("pdb_structured_extras_v1", Context.MODE_PRIVATE).edit()
            .putString("pigeonSyncMetaJson", """{"be 1":{"rev":7}}""")
            .putString("pigeonWinningsJson", """{"BE 1":{"raceWinnings":[5],"aceWinnings":" 12 "}}""")
            .commit()
        // A new repository is built here so the move from preferences runs after the extras are
        // written.
        val p = pigeons(export(r = StructuredStateRepository(context, db))).getValue("BE 1")
        assertEquals(7, p.getJSONObject("_syncMeta").getInt("rev"))
        assertEquals(5, p.getJSONArray("raceWinnings").getInt(0))
        // " 12 " comes back trimmed to "12".
        assertEquals("12", p.getString("aceWinnings"))
        assertEquals("keep", p.getString("extraA"))
        // The moved winnings key is removed from preferences, so the move happens only once.
        assertFalse(context.getSharedPreferences("pdb_structured_extras_v1", Context.MODE_PRIVATE).contains("pigeonWinningsJson"))
    }

    @Test
    fun databaseOfVersion5OpensAtVersion8WithItsRowsKept() {
        // A hand-built version 5 schema: the pigeonId key, the text columns, race1 to race12, lost
        // and dead.
        val cols = "pigeonId TEXT NOT NULL PRIMARY KEY, " + (listOf(
            "name", "sex", "colour", "dob", "olr", "currentLoft", "purpose", "sireRing", "damRing", "breeder", "strain",
            "sendDate", "entDate1", "entDate2", "photo", "photo2", "photo3", "personalComments", "pedigreeComments",
        ) + (1..12).map { "race$it" } + listOf("lost", "dead")).joinToString { "$it TEXT NOT NULL DEFAULT ''" }
        // Written before the lazy database is opened, so Room meets it at version 5.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("pdb_structured.db").apply { parentFile?.mkdirs() }, null).use { old ->
            old.execSQL("CREATE TABLE pigeons ($cols)")
            old.execSQL("CREATE INDEX index_pigeons_olr ON pigeons(olr)")
            old.execSQL("CREATE TABLE olr_races (sortOrder INTEGER NOT NULL PRIMARY KEY, olr TEXT NOT NULL, raceNo TEXT NOT NULL, distance TEXT NOT NULL, date TEXT NOT NULL, winningSpeed TEXT NOT NULL, entrants TEXT NOT NULL)")
            old.execSQL("CREATE INDEX index_olr_races_sortOrder ON olr_races(sortOrder)")
            old.execSQL("CREATE TABLE breeding_loft_singleton (singletonId INTEGER NOT NULL PRIMARY KEY, payloadJson TEXT NOT NULL)")
            // race2 holds "1 / 2", which after upgrade gives race2Pos "2".
            old.execSQL("INSERT INTO pigeons (pigeonId, name, race2) VALUES (?, ?, ?)", arrayOf("NL 5", "Old", "1 / 2"))
            old.execSQL("INSERT INTO olr_races VALUES (0, 'O', '1', '', '', '', '')")
            old.version = 5
        }
        // The first export opens the database and runs the upgrade to 8.
        val state = export()
        val p = pigeons(state).getValue("NL 5")
        assertEquals("Old", p.getString("name"))
        assertEquals("2", p.getString("race2Pos"))
        assertEquals("O", state.getJSONArray("olrRaces").getJSONObject(0).getString("olr"))
        assertEquals(8, db.openHelper.readableDatabase.version)
    }

    @Test
    fun clearAllForFullCloneSyncLeavesTheDefaultLoft() {
        save("""{"pigeons":[{"pigeonId":"A1"}],"olrRaces":[{"olr":"x"}],"breedingLoft":{"activeLoftId":"mine"}}""")
        // Shared imports are stored too, to show the clear empties them as well.
        repo.writeSharedPigeonImportsJson("""[{"pigeonId":"S"}]""")
        assertTrue(io { repo.clearAllForFullCloneSync() })
        val state = export()
        assertEquals(0, state.getJSONArray("pigeons").length())
        assertEquals(0, state.getJSONArray("olrRaces").length())
        // After the clear, only the default loft "loft-1" remains.
        assertEquals("loft-1", state.getJSONObject("breedingLoft").getString("activeLoftId"))
        assertEquals("[]", repo.readSharedPigeonImportsJson())
    }
}
