package com.example.data

/** The live backend; every member uses the interface's defaults. */
object SupabaseLiveBackend : LiveBackend
