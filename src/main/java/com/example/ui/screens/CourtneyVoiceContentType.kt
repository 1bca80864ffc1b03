package com.example.ui.screens

class CourtneyVoiceContentType internal constructor(
        private val contentType: (Any?) -> Any,
        private val items: List<Any?>,
    ) : (Int) -> Any? {
        /**
         * Maps a position to its item's content type; out-of-range indexes throw.
         */
        override fun invoke(i: Int): Any? = contentType.invoke(items[i])

    }
