package com.tordavex.app.content

/** Бандла в assets нет. */
class MissingBundleException : IllegalStateException(
    "assets/bundle is missing: эта сборка сделана без контента. " +
    "Скопируйте build/bundles-live/de-season-01 в app/src/main/assets/bundle."
)
