package com.tordavex.app.content

/** Бросается, когда контент-пакет не прошёл проверку целостности. */
class BundleCorruptException(message: String) :
    IllegalStateException("Контент-пакет повреждён: $message. Переустановите приложение.")
