package com.example.viewmodel

import android.app.Application
import com.example.model.CallRecord
import com.example.model.callsCsv
import java.io.File

/** Writes the loaded calls to a CSV file in the app cache for sharing. */
fun exportCallsCsv(app: Application, calls: List<CallRecord>): File {
    val dir = File(app.cacheDir, "exports").apply { mkdirs() }
    // Fixed name, so each export overwrites the previous file instead of filling the cache.
    val file = File(dir, "receptionist-calls.csv")
    file.writeText(callsCsv(calls))
    return file
}
