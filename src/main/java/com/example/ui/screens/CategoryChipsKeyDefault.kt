package com.example.ui.screens

import kotlin.jvm.internal.Lambda

// Default content type for category chips: always null.
object CategoryChipsKeyDefault: Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * The argument is ignored, so every chip reports the same null type.
     */
    override fun invoke(item: Any?): Any? {
        return null;
    }
}
