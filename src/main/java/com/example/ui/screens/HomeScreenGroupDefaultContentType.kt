package com.example.ui.screens

// Default content type for lazy items: every item gets none.
val HomeScreenGroupDefaultContentType = { _: Any? -> null }
