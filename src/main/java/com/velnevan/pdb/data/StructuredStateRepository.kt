/*
 * Keeps the app's pigeon records, OLR race rows and breeding loft in a Room database, and keeps
 * OLR season info, medication records and shared pigeon imports as JSON strings in
 * SharedPreferences. Incoming JSON is parsed into entities and written inside Room transactions.
 * Exports rebuild one JSON document from both stores, with the pigeon array streamed straight from
 * a cursor. Two one-time moves run first on most entry points: old key-value file data goes into
 * Room, and per-pigeon sync metadata and winnings go from preferences into Room rows. Race results
 * round-trip through one "result / pos / speed" string per race column.
 */
package com.velnevan.pdb.data

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Calendar

class StructuredStateRepository(private val context: Context, internal val db: PdbDatabase) {
    companion object {
        /**
         * Not read as a preference; it is sanitized into the file name of the legacy key-value
         * file.
         */
        private const val LEGACY_STORAGE_KEY = "pdb_offline_v1"
        private const val KEY_MEDICATION_RECORDS = "medicationRecordsJson"
        private const val KEY_PIGEON_SYNC_META = "pigeonSyncMetaJson"
        private const val KEY_PIGEON_WINNINGS = "pigeonWinningsJson"
        private const val KEY_OLR_SEASON_INFO = "olrSeasonInfoJson"
        private const val KEY_SHARED_PIGEON_IMPORTS = "sharedPigeonImportsJson"
        /**
         * Collapses any run of whitespace, so ring numbers typed with doubled spaces or tabs
         * compare equal.
         */
        private val WHITESPACE = Regex("\\s+")
        /**
         * Matches keys such as "race7", "race7Pos" and "race12Speed", which are folded into the
         * race columns and so kept out of extraJson.
         */
        private val RACE_FIELD_KEY = Regex("^race\\d+(Pos|Speed)?$")
        /**
         * Bounds how many pigeon ids go into one stored-value lookup.
         */
        private const val KEEP_LOOKUP_CHUNK = 400
        /**
         * Top-level pigeon keys that have their own handling, so extraJsonFrom does not copy them.
         * raceSpeeds is listed because its values are folded into the race columns.
         */
        private val COLUMN_PIGEON_KEYS = hashSetOf(
            "pigeonId", "name", "sex", "colour", "dob", "olr", "currentOwner", "currentLoft", "purpose",
            "sireRing", "damRing", "breeder", "strain", "sendDate", "entDate1", "entDate2",
            "photo", "photo2", "photo3", "photoCleared", "photo2Cleared", "photo3Cleared",
            "personalComments", "pedigreeComments", "raceSpeeds", "lost", "dead"
        )

        /**
         * The '' defaults let existing rows satisfy NOT NULL on the new columns.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pigeons ADD COLUMN photo2 TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE pigeons ADD COLUMN photo3 TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Rebuilds olr_races so that sortOrder becomes the primary key in place of the id
                // column.
                db.execSQL("CREATE TABLE IF NOT EXISTS olr_races_new (\n    sortOrder INTEGER NOT NULL PRIMARY KEY,\n    olr TEXT NOT NULL,\n    raceNo TEXT NOT NULL,\n    distance TEXT NOT NULL,\n    date TEXT NOT NULL,\n    winningSpeed TEXT NOT NULL,\n    entrants TEXT NOT NULL\n)")
                // Rows are renumbered in their current order so sortOrder can become the primary key.
                db.query("SELECT olr, raceNo, distance, date, winningSpeed, entrants FROM olr_races ORDER BY sortOrder ASC, id ASC").use { cursor ->
                    var i = 0
                    // i starts at 0 and rises by one per row, so sortOrder values are unique and
                    // dense even if the old table had duplicates or gaps.
                    while (cursor.moveToNext()) {
                        db.execSQL(
                            "INSERT INTO olr_races_new (sortOrder, olr, raceNo, distance, date, winningSpeed, entrants) VALUES (?, ?, ?, ?, ?, ?, ?)",
                            arrayOf<Any?>(
                                i, cursor.getString(0), cursor.getString(1),
                                cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)
                            )
                        )
                        i++
                    }
                }
                // The old table is dropped only after every row has been copied, and the copy
                // takes its name.
                db.execSQL("DROP TABLE olr_races")
                db.execSQL("ALTER TABLE olr_races_new RENAME TO olr_races")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_olr_races_sortOrder ON olr_races(sortOrder)")
                // These two pigeon indexes are dropped again by MIGRATION_7_8.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pigeons_currentLoft ON pigeons(currentLoft)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pigeons_olr ON pigeons(olr)")
            }
        }

        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pigeons ADD COLUMN lost TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pigeons ADD COLUMN dead TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pigeons ADD COLUMN currentOwner TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pigeons ADD COLUMN photoCleared TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE pigeons ADD COLUMN photo2Cleared TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE pigeons ADD COLUMN photo3Cleared TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // extraJson holds unmapped pigeon keys and syncMetaJson holds the per-pigeon
                // _syncMeta object; both default to '' for existing rows.
                db.execSQL("ALTER TABLE pigeons ADD COLUMN extraJson TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE pigeons ADD COLUMN syncMetaJson TEXT NOT NULL DEFAULT ''")
                db.execSQL("DROP INDEX IF EXISTS index_pigeons_currentLoft")
                db.execSQL("DROP INDEX IF EXISTS index_pigeons_olr")
            }
        }

        /**
         * Room applies the registered steps in sequence from the installed schema version. A
         * version with no registered path makes Room fail when the database is opened.
         */
        fun buildDatabase(context: Context): PdbDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                PdbDatabase::class.java,
                "pdb_structured.db"
            )
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .addMigrations(MIGRATION_6_7)
                .addMigrations(MIGRATION_7_8)
                .build()
        }

        /**
         * Trims the key, uses "k" for an empty key, replaces every character outside letters,
         * digits, '_' and '-' with '_', and caps the result at 120 characters.
         */
        private fun sanitizeStorageKey(key: String): String {
            val t = key.trim().ifEmpty { "k" }
            return t.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(120)
        }

        /**
         * LEGACY_STORAGE_KEY has only allowed characters, so the file is pdb_kv_pdb_offline_v1.txt
         * in the app's files directory.
         */
        private fun legacyKvFile(ctx: Context): File {
            val safe = sanitizeStorageKey(LEGACY_STORAGE_KEY)
            return File(ctx.filesDir, "pdb_kv_$safe.txt")
        }

        /**
         * Builds one loft with id "loft-1". It is stored both at the top level and under a
         * loftPerYear entry keyed by the current calendar year as a string, with nestboxes locked
         * and an empty grids object. Used when a payload has no loft or the stored loft is blank
         * or unparsable.
         */
        fun defaultBreedingLoftJson(): String {
            val y = Calendar.getInstance().get(Calendar.YEAR).toString()
            val loftPerYear = JSONObject().put(y, JSONObject().apply {
                put("lofts", JSONArray().put(JSONObject().put("id", "loft-1").put("name", "Loft 1")))
                put("activeLoftId", "loft-1")
            })
            return JSONObject().apply {
                put("lofts", JSONArray().put(JSONObject().put("id", "loft-1").put("name", "Loft 1")))
                put("activeLoftId", "loft-1")
                put("loftPerYear", loftPerYear)
                put("year", y)
                put("nestboxesLocked", true)
                put("grids", JSONObject())
            }.toString()
        }
    }

    /**
     * Opened on first use and shared by the OLR season, medication, legacy extras and
     * shared-import keys.
     */
    private val extrasPrefs by lazy {
        context.applicationContext.getSharedPreferences("pdb_structured_extras_v1", Context.MODE_PRIVATE)
    }
    /**
     * The mutex and the volatile flag form a double-checked guard, so the legacy extras move runs
     * at most once per repository instance, even with concurrent callers.
     */
    private val legacyPigeonExtrasLock = Mutex()
    @Volatile
    private var legacyPigeonExtrasMoved = false

    /**
     * Imports the legacy file only into an empty store. Any stored pigeon, any OLR race, or a
     * non-blank loft payload means Room already holds data, and the file is left alone.
     */
    suspend fun migrateLegacyIfNeeded() {
        if (db.pigeonDao().count() > 0) return
        if (db.olrRaceDao().count() > 0) return
        if (db.breedingLoftDao().getRow()?.payloadJson?.isNotBlank() == true) return
        val file = legacyKvFile(context)
        if (!file.exists()) return
        // A read failure is treated like an empty file, so the method returns without importing.
        val json = runCatching { file.readText(Charsets.UTF_8) }.getOrNull().orEmpty()
        if (json.isBlank()) return
        // The file is deleted only after a successful import, so a failed import is retried on the
        // next call.
        if (importFromJsonString(json)) {
            file.delete()
        }
    }

    /**
     * The legacy import runs first so its data is in Room, and the extras move follows so sync
     * metadata sits in pigeon rows before buildJsonFromDb reads them.
     */
    suspend fun exportToJsonString(includePhotos: Boolean = true): String {
        migrateLegacyIfNeeded()
        moveLegacyPigeonExtrasToRoom()
        return buildJsonFromDb(includePhotos)
    }

    /**
     * Looks up the row by the normalized ring id. An unknown slot name falls back to the first
     * photo, and a missing pigeon gives "".
     */
    suspend fun readPigeonPhoto(pigeonId: String, slot: String): String {
        val id = ringId(pigeonId).ifEmpty { pigeonId.trim() }
        if (id.isEmpty()) return ""
        val row = db.pigeonDao().getById(id) ?: return ""
        return when (slot) {
            "photo2" -> row.photo2
            "photo3" -> row.photo3
            else -> row.photo
        }
    }

    /**
     * Runs the legacy import first, so the count includes pigeons from the old file on first use.
     */
    suspend fun roomPigeonCount(): Int {
        migrateLegacyIfNeeded()
        return db.pigeonDao().count()
    }

    /**
     * Applies a partial change: listed pigeons are upserted, listed ids deleted, and the loft
     * replaced if present. Other stored pigeons stay. Any error, including malformed JSON, is
     * logged and turned into false.
     */
    suspend fun upsertPigeonsPatchFromJson(json: String): Boolean {
        return try {
            moveLegacyPigeonExtrasToRoom()
            val root = JSONObject(json)
            val pigeons = root.optJSONArray("pigeons") ?: JSONArray()
            val deletes = root.optJSONArray("deleteIds") ?: JSONArray()
            val lofts = root.optJSONObject("breedingLoft")
            val hasPigeons = pigeons.length() > 0
            val hasDeletes = deletes.length() > 0
            val hasLofts = lofts != null
            // An empty patch returns true without opening a transaction.
            if (!hasPigeons && !hasDeletes && !hasLofts) return true

            // Parsing happens before the transaction, so a malformed entry fails the call without
            // touching the database.
            val pigeonRows = pigeonsFromJson(pigeons)
            // Delete ids go through ringId, so " ab  12 " deletes the row stored as "AB 12".
            val deleteIds = buildList {
                for (i in 0 until deletes.length()) {
                    val id = ringId(deletes.optString(i, "").trim()).ifEmpty {
                        deletes.optString(i, "").trim()
                    }
                    if (id.isNotEmpty()) add(id)
                }
            }

            // The row-level overload runs inside one transaction, so an exception rolls back all
            // upserts, deletes and the loft change together.
            db.withTransaction {
                upsertPigeonsPatchFromJson(pigeonRows, deleteIds, lofts)
            }
            true
        } catch (error: Throwable) {
            Log.e("PDB", "upsertPigeonsPatchFromJson failed", error)
            false
        }
    }

    /**
     * Replaces the OLR race list and the season info. It does not run the legacy migrations that
     * the other import paths call first.
     */
    suspend fun upsertOlrStateFromJson(json: String): Boolean {
        return try {
            val root = JSONObject(json)
            val olrRacesJson = root.optJSONArray("olrRaces") ?: JSONArray()
            val olrSeasonJson = root.optJSONArray("olrSeasonInfo") ?: JSONArray()
            // sortOrder takes the current list size, so skipped non-object entries leave no gaps:
            // [race, "x", race] yields sortOrder 0 and 1.
            val olrRaceRows = buildList {
                for (i in 0 until olrRacesJson.length()) {
                    val o = olrRacesJson.optJSONObject(i) ?: continue
                    add(
                        OlrRaceEntity(
                            sortOrder = size,
                            olr = o.optString("olr"),
                            raceNo = o.optString("raceNo"),
                            distance = o.optString("distance"),
                            date = o.optString("date"),
                            winningSpeed = o.optString("winningSpeed"),
                            entrants = o.optString("entrants")
                        )
                    )
                }
            }

            // Rows are written first. Then the DAO is called with the new count, or told to delete
            // all when the list is empty, so the table ends up holding only the new list.
            db.withTransaction {
                db.olrRaceDao().insertAll(olrRaceRows)
                if (olrRaceRows.isEmpty()) {
                    db.olrRaceDao().deleteAll()
                } else {
                    db.olrRaceDao().deleteFromSortOrder(olrRaceRows.size)
                }
            }
            // Season info is written only after the transaction commits. commit() writes
            // synchronously, and an absent olrSeasonInfo array stores "[]".
            extrasPrefs.edit().putString(KEY_OLR_SEASON_INFO, olrSeasonJson.toString()).commit()
            true
        } catch (e: Exception) {
            Log.e("PDB", "upsertOlrStateFromJson failed", e)
            false
        }
    }

    /**
     * Full replace of pigeons, OLR races and loft from a complete export document. Season info and
     * medication records in preferences are overwritten too, with "[]" when they are absent from
     * the payload.
     */
    suspend fun importFromJsonString(json: String): Boolean {
        return try {
        moveLegacyPigeonExtrasToRoom()
        val root = JSONObject(json)
        val pigeonsJson = root.optJSONArray("pigeons") ?: JSONArray()
        val olrRacesJson = root.optJSONArray("olrRaces") ?: JSONArray()
        val breedingLoftObj = root.optJSONObject("breedingLoft")
        // A missing breedingLoft object becomes the default loft rather than keeping the stored
        // one.
        val breedingLoftJson = breedingLoftObj?.toString() ?: defaultBreedingLoftJson()
        val olrSeasonJson = root.optJSONArray("olrSeasonInfo") ?: JSONArray()
        val medicationJson = root.optJSONArray("medicationRecords") ?: JSONArray()

        val pigeonRows = pigeonsFromJson(pigeonsJson)
        // Non-object entries are dropped before indexing, so sortOrder runs 0..n-1 over the kept
        // races, as in upsertOlrStateFromJson.
        val olrRaceRows =
            (0 until olrRacesJson.length()).mapNotNull { olrRacesJson.optJSONObject(it) }.mapIndexed { i, o ->
                OlrRaceEntity(
                        sortOrder = i,
                        olr = o.optString("olr"),
                        raceNo = o.optString("raceNo"),
                        distance = o.optString("distance"),
                        date = o.optString("date"),
                        winningSpeed = o.optString("winningSpeed"),
                        entrants = o.optString("entrants")
                )
            }

            // Guard: if a sync payload deliberately sends zero pigeons, only treat
            // as "clear all" when caller explicitly opts in.
            val allowEmptyReplace = root.optBoolean("allowEmptyReplace", false)

            // Room rolls this transaction back on any exception, and the catch below turns that
            // into false.
            // An empty pigeons array with pigeons stored is refused without allowEmptyReplace. A
            // missing breedingLoft in the payload replaces the stored one with the default loft.
            db.withTransaction {
                importFromJsonString(pigeonRows, allowEmptyReplace, olrRaceRows, breedingLoftJson)
            }
            // Preferences change only after the Room transaction commits, so a refused or failed
            // import leaves season and medication data as they were.
            extrasPrefs.edit()
                .putString(KEY_OLR_SEASON_INFO, olrSeasonJson.toString())
                .putString(KEY_MEDICATION_RECORDS, medicationJson.toString())
                .commit()
            true
        } catch (error: Throwable) {
            Log.e("PDB", "importFromJsonString failed", error)
            false
        }
    }

    /**
     * Entries that are not objects, or whose pigeonId normalizes to empty, are skipped.
     */
    private fun pigeonsFromJson(arr: JSONArray): List<PigeonEntity> =
        buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                jsonToPigeon(o)?.let { add(it) }
            }
        }

    /**
     * True when the incoming row has no sync metadata or has an empty photo slot that was not
     * explicitly cleared. Only such rows need their stored values looked up.
     */
    private fun PigeonEntity.needsStoredValues(): Boolean =
        syncMetaJson.isEmpty()
            || (photo.isEmpty() && photoCleared != "1")
            || (photo2.isEmpty() && photo2Cleared != "1")
            || (photo3.isEmpty() && photo3Cleared != "1")

    /**
     * Upserts pigeons while keeping stored photos and sync metadata that the incoming rows leave
     * empty. A photo slot is kept unless its cleared flag is "1".
     */
    internal suspend fun insertKeepingStored(pigeons: List<PigeonEntity>) {
        val dao = db.pigeonDao()
        // Each chunk of at most KEEP_LOOKUP_CHUNK rows does its own lookup, so the id list passed
        // to getKeepInfo never exceeds that size.
        for (chunk in pigeons.chunked(KEEP_LOOKUP_CHUNK)) {
            // Only rows that are missing a sync baseline or need photo preservation.
            val ids = chunk.asSequence()
                .filter { it.needsStoredValues() }
                .map { it.pigeonId }
                .distinct()
                .toList()
            // When no row in the chunk needs lookups, or none of the ids are stored yet, the chunk
            // is inserted unchanged.
            val stored = if (ids.isEmpty()) emptyMap()
            else dao.getKeepInfo(ids).associateBy { it.pigeonId }
            if (stored.isEmpty()) {
                dao.insertAll(chunk)
                continue
            }
            val merged = chunk.map { row ->
                val prev = stored[row.pigeonId] ?: return@map row
                row.copy(
                    photo = if (row.photoCleared != "1" && row.photo.isEmpty()) prev.photo else row.photo,
                    photo2 = if (row.photo2Cleared != "1" && row.photo2.isEmpty()) prev.photo2 else row.photo2,
                    photo3 = if (row.photo3Cleared != "1" && row.photo3.isEmpty()) prev.photo3 else row.photo3,
                    syncMetaJson = row.syncMetaJson.ifEmpty { prev.syncMetaJson },
                )
            }
            dao.insertAll(merged)
        }
    }

    /**
     * Writes the export by hand into a StringBuilder, so the pigeons, which may carry large photo
     * strings, are not first built as one JSONObject tree.
     */
    private suspend fun buildJsonFromDb(includePhotos: Boolean = true): String {
        val olrRaces = db.olrRaceDao().getAllOrdered()
        val loftRow = db.breedingLoftDao().getRow()

        val olrArr = JSONArray()
        olrRaces.forEach { olrArr.put(olrRaceToJson(it)) }

        // The stored loft is spliced in as raw text, so it is used only if it is non-blank and
        // parses as a JSON object. Otherwise the default loft is written.
        val loftJson = loftRow?.payloadJson
            ?.takeIf { it.isNotBlank() && runCatching { JSONObject(it) }.isSuccess }
            ?: defaultBreedingLoftJson()

        val pigeonCount = db.pigeonDao().count()
        // Only a capacity hint: 256 KiB plus about 2400 characters per pigeon with photos, or 900
        // without. For 100 pigeons with photos that is 262144 + 240000 = 502144.
        val rough =
            if (includePhotos) 256 * 1024 + pigeonCount * 2400 else 256 * 1024 + pigeonCount * 900
        val sb = StringBuilder(rough)
        sb.append("{\"pigeons\":[")
        appendPigeonsJson(sb, includePhotos)
        sb.append("],\"olrRaces\":")
        sb.append(olrArr.toString())
        sb.append(",\"breedingLoft\":")
        sb.append(loftJson)
        sb.append(",\"olrSeasonInfo\":")
        sb.append(loadOlrSeasonInfoJson().toString())
        sb.append(",\"medicationRecords\":")
        sb.append(loadMedicationRecordsJson().toString())
        // Marks an export whose photo fields were blanked, so a reader can tell empty photos from
        // omitted ones.
        if (!includePhotos) {
            sb.append(",\"androidPhotosDeferred\":true")
        }
        sb.append('}')
        return sb.toString()
    }

    /**
     * Streams every pigeon row as one JSON object, comma-separated. The caller supplies the
     * enclosing array brackets. The cursor positions below depend on the SELECT column order.
     */
    private fun appendPigeonsJson(out: StringBuilder, includePhotos: Boolean) {
        // Without photos, empty literals keep the three photo columns in place, so the column
        // indexes stay the same in both modes.
        val sql = """
            SELECT pigeonId, name, sex, colour, dob, olr, currentOwner, currentLoft, purpose,
            sireRing, damRing, breeder, strain, sendDate, entDate1, entDate2,
            ${if (includePhotos) "photo, photo2, photo3" else "'' AS photo, '' AS photo2, '' AS photo3"}, photoCleared, photo2Cleared, photo3Cleared,
            personalComments, pedigreeComments,
            race1, race2, race3, race4, race5, race6, race7, race8, race9, race10, race11, race12,
            lost, dead, extraJson, syncMetaJson
            FROM pigeons
        """.trimIndent()

        // These names match cursor columns 0..23 one to one, so this array and the SELECT list
        // must change together.
        val stringCols = arrayOf(
            "pigeonId", "name", "sex", "colour", "dob", "olr", "currentOwner", "currentLoft", "purpose",
            "sireRing", "damRing", "breeder", "strain", "sendDate", "entDate1", "entDate2",
            "photo", "photo2", "photo3", "photoCleared", "photo2Cleared", "photo3Cleared",
            "personalComments", "pedigreeComments"
        )
        // Reused for every row. Each of the 12 slots is overwritten in the race loop before it is
        // read.
        val raceSpeeds = arrayOfNulls<String>(12)

        db.query(sql, null).use { c ->
            var first = true
            while (c.moveToNext()) {
                // first ensures commas go only between objects, so zero rows give an empty array.
                if (!first) out.append(',')
                first = false
                out.append('{')
                var col = 0
                for (i in stringCols.indices) {
                    if (col > 0) out.append(',')
                    col++
                    out.append('"').append(stringCols[i]).append("\":")
                    appendJsonString(out, c.getString(i) ?: "")
                }
                // race1..12: stored value may be "result / pos / speed" or a plain result
                for (r in 1..12) {
                    // race1..race12 are cursor columns 24..35, just after the 24 string columns.
                    val raw = c.getString(23 + r) ?: ""
                    val pos: String
                    val speed: String
                    val result: String
                    // Example: "Win / 3rd / 1450.2" splits into result "Win", pos "3" (digits
                    // only) and speed "1450.2". "Win / 3rd" has no speed. A value with no '/' is
                    // all result.
                    if (raw.contains('/')) {
                        val parts = raw.split("/").map { it.trim() }
                        result = parts.getOrNull(0) ?: ""
                        pos = parts.getOrNull(1)?.filter { it.isDigit() } ?: ""
                        // Anything after the second '/' is rejoined into the speed, so "a/b/c/d"
                        // gives speed "c / d". With fewer than three parts the speed is "".
                        speed = parts.subList(2.coerceAtMost(parts.size), parts.size).joinToString(" / ").trim().takeIf { parts.size >= 3 } ?: ""
                    } else {
                        result = raw.trim()
                        pos = ""
                        speed = ""
                    }
                    out.append(',').append("\"race").append(r).append("\":")
                    appendJsonString(out, result)
                    if (pos.isNotEmpty()) {
                        out.append(',').append("\"race").append(r).append("Pos\":")
                        appendJsonString(out, pos)
                    }
                    if (speed.isNotEmpty()) {
                        out.append(',').append("\"race").append(r).append("Speed\":")
                        appendJsonString(out, speed)
                    }
                    // Each race's speed is also written into the 12-element raceSpeeds array, with
                    // "" for races that have none.
                    raceSpeeds[r - 1] = speed
                }
                out.append(',').append("\"raceSpeeds\":[")
                for (i in 0 until 12) {
                    if (i > 0) out.append(',')
                    appendJsonString(out, raceSpeeds[i] ?: "")
                }
                out.append(']')
                out.append(',').append("\"lost\":")
                appendJsonString(out, c.getString(36) ?: "")
                out.append(',').append("\"dead\":")
                appendJsonString(out, c.getString(37) ?: "")
                val extra = c.getString(38) ?: ""
                // The stored extras object's inner text is spliced in without its braces, so its
                // keys become top-level pigeon keys. For example '{"ring2":"X"}' adds "ring2":"X".
                // "{}" and non-object text are skipped.
                if (extra.length > 2 && extra.startsWith("{") && extra.endsWith("}")) {
                    out.append(',')
                    out.append(extra, 1, extra.length - 1)
                }
                val syncMeta = c.getString(39) ?: ""
                // Unlike extras, "{}" passes this check and is written as "_syncMeta":{}.
                if (syncMeta.length >= 2 && syncMeta.startsWith("{") && syncMeta.endsWith("}")) {
                    out.append(',').append("\"_syncMeta\":")
                    out.append(syncMeta)
                }
                out.append('}')
            }
        }
    }

    /**
     * Writes s as a quoted JSON string. Runs of plain characters are copied in bulk, and only
     * characters that need escaping are replaced.
     */
    private fun appendJsonString(out: StringBuilder, s: String) {
        out.append('"')
        var start = 0
        var i = 0
        while (i < s.length) {
            val c = s[i]
            val esc: String? = when (c) {
                '"' -> "\\\""
                '\\' -> "\\\\"
                '\n' -> "\\n"
                '\r' -> "\\r"
                '\t' -> "\\t"
                else -> if (c.code < 0x20) {
                    "\\u" + Integer.toHexString(c.code).padStart(4, '0')
                } else when (c) {
                    '\u2028' -> "\\u2028"
                    '\u2029' -> "\\u2029"
                    else -> null
                }
            }
            if (esc != null) {
                if (i > start) out.append(s, start, i)
                out.append(esc)
                start = i + 1
            }
            i++
        }
        // Copies whatever plain run remains after the last escaped character, or the whole string
        // if nothing needed escaping.
        if (start < s.length) out.append(s, start, s.length)
        out.append('"')
    }

    /**
     * A missing or unparsable value gives an empty array, so exports always carry a valid
     * medicationRecords array.
     */
    private fun loadMedicationRecordsJson(): JSONArray {
        val raw = extrasPrefs.getString(KEY_MEDICATION_RECORDS, null) ?: return JSONArray()
        return try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    private fun loadOlrSeasonInfoJson(): JSONArray {
        val raw = extrasPrefs.getString(KEY_OLR_SEASON_INFO, null) ?: return JSONArray()
        return try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * Reads a JSON object whose values are objects, keyed by id, keeping key order. Entries whose
     * value is not an object are dropped, and blank or invalid input gives an empty map.
     */
    private fun parseObjectMap(raw: String?): Map<String, JSONObject> {
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val result = linkedMapOf<String, JSONObject>()
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = obj.optJSONObject(key) ?: continue
                result[key] = value
            }
            result
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Moves per-pigeon sync metadata and winnings from the older preference keys into pigeon rows.
     */
    private suspend fun moveLegacyPigeonExtrasToRoom() {
        // A fast path without the lock once the move has happened.
        if (legacyPigeonExtrasMoved) return
        legacyPigeonExtrasLock.withLock {
            // Checked again under the lock, because another coroutine may have finished the move
            // while this one waited. Returning here still releases the lock.
            if (legacyPigeonExtrasMoved) return
            val syncRaw = extrasPrefs.getString(KEY_PIGEON_SYNC_META, null)
            val winRaw = extrasPrefs.getString(KEY_PIGEON_WINNINGS, null)
            // When neither key exists there is nothing to move, but the flag is still set so
            // preferences are not read again.
            if (syncRaw != null || winRaw != null) {
                val syncMetaById = parseObjectMap(syncRaw)
                val winningsById = parseObjectMap(winRaw)
                val dao = db.pigeonDao()
                db.withTransaction {
                    moveLegacyPigeonExtrasToRoom(dao, syncMetaById, winningsById)
                }
                // The preference keys are removed only after the Room transaction commits. If the
                // transaction throws, the keys and the flag stay, and the move is tried again on
                // the next call.
                extrasPrefs.edit()
                    .remove(KEY_PIGEON_SYNC_META)
                    .remove(KEY_PIGEON_WINNINGS)
                    .commit()
            }
            legacyPigeonExtrasMoved = true
        }
    }

    /**
     * Collects the pigeon keys that have no column of their own into one JSON object string. It
     * returns "" when none remain, which appendPigeonsJson then skips.
     */
    private fun extraJsonFrom(o: JSONObject): String {
        val keys = o.keys()
        var extras: JSONObject? = null
        while (keys.hasNext()) {
            val k = keys.next()
            // Keys starting with '_', such as _syncMeta, are skipped here; _syncMeta goes into its
            // own column.
            if (k.startsWith("_")) continue
            if (k in COLUMN_PIGEON_KEYS) continue
            if (RACE_FIELD_KEY.matches(k)) continue
            val value = o.opt(k)
            // Default-valued keys are skipped, so false flags or empty strings from the client do
            // not fill extraJson.
            if (isDefaultExtraValue(k, value)) continue
            (extras ?: JSONObject().also { extras = it }).put(k, value)
        }
        return extras?.toString() ?: ""
    }

    /**
     * Decides whether a value is worth keeping in extraJson. null, "", false, an empty object and
     * an array of only default values, including an empty array, count as default.
     */
    internal fun isDefaultExtraValue(key: String, v: Any?): Boolean = when {
        v == null || v == JSONObject.NULL -> true
        v is String -> v.isEmpty()
        v is Boolean -> !v
        // Numbers are default only for raceResultsPushAt equal to 0. Zero under any other key is
        // kept.
        v is Number -> key == "raceResultsPushAt" && v.toDouble() == 0.0
        v is JSONArray -> (0 until v.length()).all { isDefaultExtraValue(key, v.opt(it)) }
        v is JSONObject -> v.length() == 0
        else -> false
    }

    /**
     * Trims, collapses whitespace runs to one space, and upper-cases, so "  ab  12 " becomes "AB
     * 12". Null gives "".
     */
    internal fun ringId(raw: String?): String =
        raw.orEmpty().trim().replace(WHITESPACE, " ").uppercase()

    /**
     * Builds the single stored string for race i from raceN, raceNPos and raceNSpeed, falling back
     * to raceSpeeds[i-1] and to parts of a slash-joined raceN.
     */
    private fun raceStored(o: JSONObject, i: Int): String {
        var result = o.optString("race$i").trim()
        var pos = o.optString("race${i}Pos").trim()
        var speed = o.optString("race${i}Speed").trim()
        // Speed from the raceSpeeds array is used only when raceNSpeed is blank. Index i-1 must be
        // inside the array.
        if (speed.isEmpty()) {
            o.optJSONArray("raceSpeeds")?.let { speeds ->
                if (i - 1 < speeds.length()) speed = speeds.optString(i - 1).trim()
            }
        }
        // A slash-joined result fills only blank pos and speed. Explicit raceNPos and raceNSpeed
        // take precedence over the parts.
        if (result.contains("/")) {
            val parts = result.split("/").map { it.trim() }
            result = parts.getOrNull(0) ?: ""
            if (pos.isEmpty() && parts.size >= 2) pos = parts[1]
            if (speed.isEmpty() && parts.size >= 3) speed = parts.subList(2, parts.size).joinToString(" / ").trim()
        }
        // Example: race3 "12 / 4", no race3Pos, raceSpeeds[2] "1400" gives "12 / 4 / 1400".
        // Trailing empty parts are left off.
        if (result.isEmpty() && pos.isEmpty() && speed.isEmpty()) return ""
        if (pos.isEmpty() && speed.isEmpty()) return result
        if (speed.isEmpty()) return "$result / $pos"
        return "$result / $pos / $speed"
    }

    /**
     * Maps one incoming pigeon object to a row. Missing keys become "", so every column gets a
     * non-null value.
     */
    private fun jsonToPigeon(o: JSONObject): PigeonEntity? {
        val id = ringId(o.optString("pigeonId", ""))
        // A blank pigeonId yields null, and pigeonsFromJson skips that entry.
        if (id.isEmpty()) return null
        val name = o.optString("name")
        val sex = o.optString("sex")
        // Colour and the sire and dam rings are normalized like ring ids, so they are stored
        // upper-cased with single spaces.
        val colour = ringId(o.optString("colour"))
        val dob = o.optString("dob")
        val olr = o.optString("olr")
        val currentOwner = o.optString("currentOwner")
        val currentLoft = o.optString("currentLoft")
        val purpose = o.optString("purpose")
        val sireRing = ringId(o.optString("sireRing"))
        val damRing = ringId(o.optString("damRing"))
        val breeder = o.optString("breeder")
        val strain = o.optString("strain")
        val sendDate = o.optString("sendDate")
        val entDate1 = o.optString("entDate1")
        val entDate2 = o.optString("entDate2")
        // A cleared flag blanks the matching photo here. insertKeepingStored then does not bring
        // the stored photo back for that slot.
        val photoCleared = normalizePhotoClearedFlag(o.optString("photoCleared"))
        val photo = if (photoCleared == "1") "" else o.optString("photo")
        val photo2Cleared = normalizePhotoClearedFlag(o.optString("photo2Cleared"))
        val photo2 = if (photo2Cleared == "1") "" else o.optString("photo2")
        val photo3Cleared = normalizePhotoClearedFlag(o.optString("photo3Cleared"))
        val photo3 = if (photo3Cleared == "1") "" else o.optString("photo3")
        val personalComments = o.optString("personalComments")
        val pedigreeComments = o.optString("pedigreeComments")
        val lost = normalizeLostFlag(o.optString("lost"))
        val dead = normalizeDeadFlag(o.optString("dead"))
        // syncMeta is kept only when _syncMeta is a JSON object. Any other type stores "".
        val extras = extraJsonFrom(o)
        val syncMeta = o.optJSONObject("_syncMeta")?.toString() ?: ""
        return PigeonEntity(
            pigeonId = id,
            name = name,
            sex = sex,
            colour = colour,
            dob = dob,
            olr = olr,
            currentOwner = currentOwner,
            currentLoft = currentLoft,
            purpose = purpose,
            sireRing = sireRing,
            damRing = damRing,
            breeder = breeder,
            strain = strain,
            sendDate = sendDate,
            entDate1 = entDate1,
            entDate2 = entDate2,
            photo = photo,
            photo2 = photo2,
            photo3 = photo3,
            photoCleared = photoCleared,
            photo2Cleared = photo2Cleared,
            photo3Cleared = photo3Cleared,
            personalComments = personalComments,
            pedigreeComments = pedigreeComments,
            race1 = raceStored(o, 1),
            race2 = raceStored(o, 2),
            race3 = raceStored(o, 3),
            race4 = raceStored(o, 4),
            race5 = raceStored(o, 5),
            race6 = raceStored(o, 6),
            race7 = raceStored(o, 7),
            race8 = raceStored(o, 8),
            race9 = raceStored(o, 9),
            race10 = raceStored(o, 10),
            race11 = raceStored(o, 11),
            race12 = raceStored(o, 12),
            lost = lost,
            dead = dead,
            extraJson = extras,
            syncMetaJson = syncMeta
        )
    }

    /**
     * Only "1", "yes" or "true", in any case and ignoring surrounding spaces, mark a slot as
     * cleared. Everything else is stored as "".
     */
    private fun normalizePhotoClearedFlag(raw: String): String =
        when (raw.trim().lowercase()) {
            "1", "yes", "true" -> "1"
            else -> ""
        }

    /**
     * Like the photo flag, but the word "lost" also counts as set.
     */
    private fun normalizeLostFlag(raw: String): String =
        when (raw.trim().lowercase()) {
            "1", "yes", "true", "lost" -> "1"
            else -> ""
        }

    /**
     * Like the photo flag, but the word "dead" also counts as set.
     */
    private fun normalizeDeadFlag(raw: String): String =
        when (raw.trim().lowercase()) {
            "1", "yes", "true", "dead" -> "1"
            else -> ""
        }

    /**
     * Produces the per-race object that the import paths read back. sortOrder is left out, because
     * array position carries the order.
     */
    private fun olrRaceToJson(e: OlrRaceEntity) = JSONObject().apply {
        put("olr", e.olr)
        put("raceNo", e.raceNo)
        put("distance", e.distance)
        put("date", e.date)
        put("winningSpeed", e.winningSpeed)
        put("entrants", e.entrants)
    }

    /** Shared pigeon import rows as stored JSON. */
    fun readSharedPigeonImportsJson(): String =
        extrasPrefs.getString(KEY_SHARED_PIGEON_IMPORTS, "") ?: ""

    /**
     * commit() writes synchronously and returns whether the write succeeded. Exceptions are turned
     * into false.
     */
    fun writeSharedPigeonImportsJson(json: String): Boolean =
        try {
            extrasPrefs.edit().putString(KEY_SHARED_PIGEON_IMPORTS, json).commit()
        } catch (_: Exception) {
            false
        }

    /**
     * Empties all pigeon, OLR, breeding loft and medication data and resets the
     * shared pigeon imports and legacy pigeon extras.
     */
    suspend fun clearAllForFullCloneSync(): Boolean {
        // The wipe goes through the normal import path, so the Room tables and the season and
        // medication preferences are replaced in one go.
        return try {
            val payload = JSONObject().apply {
                put("pigeons", JSONArray())
                put("olrRaces", JSONArray())
                put("olrSeasonInfo", JSONArray())
                put("medicationRecords", JSONArray())
                // The default loft is parsed back into an object, so it is nested as JSON rather
                // than as a quoted string.
                put("breedingLoft", JSONObject(defaultBreedingLoftJson()))
                put("allowEmptyReplace", true)
            }
            // allowEmptyReplace is what lets the empty pigeons array delete every stored pigeon.
            // Without it the import is refused.
            if (!importFromJsonString(payload.toString())) return false
            // Runs only after the import succeeded. Shared imports become "[]", and any legacy
            // extras left in preferences are dropped, so they cannot be moved into the emptied
            // store.
            extrasPrefs.edit()
                .putString(KEY_SHARED_PIGEON_IMPORTS, "[]")
                .remove(KEY_PIGEON_SYNC_META)
                .remove(KEY_PIGEON_WINNINGS)
                .commit()
            true
        } catch (e: Exception) {
            Log.e("PDB", "clearAllForFullCloneSync failed", e)
            false
        }
    }
}
