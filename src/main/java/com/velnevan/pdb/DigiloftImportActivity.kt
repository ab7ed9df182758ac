/*
 * Receives an incoming intent, stages its shared content through DigiloftShareIntent, and forwards
 * the staged share to MainActivity on a new intent. Otherwise it shows a toast and closes. Every
 * path ends in finish(), so this activity never stays open after onCreate.
 */
package com.velnevan.pdb

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * Stages an incoming share from another app, then opens MainActivity.
 */
class DigiloftImportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val staged = DigiloftShareIntent.stageIncomingShare(
                this,
                intent,
                contentResolver,
            )
            // A null result closes silently unless the intent looked like an external file, which
            // is the only case that shows this toast.
            if (staged == null) {
                if (DigiloftShareIntent.looksLikeExternalFileIntent(intent)) {
                    Toast.makeText(this, "Not a DIGI-LOFT backup or pigeon file.", Toast.LENGTH_LONG).show()
                }
                finish()
                return
            }
            if (staged.tooLarge) {
                Toast.makeText(
                    this,
                    "This backup is too large to open from WhatsApp. Copy it to Files and import from Settings.",
                    Toast.LENGTH_LONG,
                ).show()
                finish()
                return
            }
            // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity in the task is brought
            // forward rather than a second copy being stacked on top.
            val main = Intent(this, MainActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                )
            }
            DigiloftShareIntent.putStagedShareOnMainIntent(main, staged)
            startActivity(main)
        } catch (t: Throwable) {
            // Any Throwable, including errors, is logged and shown as a toast instead of crashing,
            // and finish() below still runs.
            Log.e("PDB", "DigiloftImportActivity failed", t)
            Toast.makeText(this, "Could not open this file in DIGI-LOFT.", Toast.LENGTH_LONG).show()
        }
        finish()
    }
}
