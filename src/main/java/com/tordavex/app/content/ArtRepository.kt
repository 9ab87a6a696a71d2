/*
 * Loads JPEG art from the app's assets for location backgrounds, the menu and character portraits,
 * with every lookup going through one private loader keyed by asset path. Background ids resolve
 * through a fixed table, so an unmapped id yields null without touching assets. Portraits try the
 * id as given, then with underscores turned into hyphens, so anna_flat tries
 * art/characters/anna_flat-front-neutral.jpg and then anna-flat-front-neutral.jpg. Decoded bitmaps
 * are held in a plain map for the object's lifetime.
 */
package com.tordavex.app.content

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileNotFoundException

/**
 * Art for the Visual Novel screens; files live in the app's `assets/art/`.
 *
 * Decoded bitmaps are cached, including misses for files that do not exist.
 */
class ArtRepository(private val context: Context) {

    /**
     * Keyed by full asset path; entries are never removed. Since getOrPut treats a stored null as
     * absent, only non-null bitmaps are actually reused.
     */
    private val cache = mutableMapOf<String, Bitmap?>()

    /** Location id to background file name. */
    private val backgroundFiles = mapOf(
        "bakery.main" to "bakery-main.jpg",
        "apartment.entrance" to "apartment-entrance.jpg",
        "apartment.stairwell" to "apartment-entrance.jpg",
        "apartment.desk_phone" to "apartment-entrance.jpg",
        "apartment.anna_flat" to "anna-flat.jpg",
        "street.hanseatic_corner" to "street-hanseatic-corner.jpg",
        "buergeramt.counter" to "buergeramt-counter.jpg",
        "vhs.office" to "vhs-classroom.jpg",
        "vhs.classroom" to "vhs-classroom.jpg",
        "bank.counter" to "buergeramt-counter.jpg",
        "post.counter" to "buergeramt-counter.jpg",
        "praxis.reception" to "praxis-reception.jpg",
        "praxis.consultation" to "praxis-reception.jpg",
        "cafe.counter" to "cafe-counter.jpg",
        "cafe.window_table" to "cafe-counter.jpg",
        "restaurant.entrance" to "restaurant-dining.jpg",
        "restaurant.dining" to "restaurant-dining.jpg",
        "station.ticket_counter" to "station-ticket-counter.jpg",
        "station.platform" to "station-platform.jpg",
        "supermarket.aisles" to "supermarket-aisles.jpg",
        "supermarket.counter" to "supermarket-aisles.jpg",
        "flea_market.stall" to "flea-market-stall.jpg",
        "flea_market.fruit_stand" to "flea-market-stall.jpg",
        "shop.clothes_rack" to "shop-clothes-rack.jpg",
        "pharmacy.counter" to "pharmacy-counter.jpg",
        "hairdresser.chair" to "hairdresser-chair.jpg",
        "library.desk" to "library-desk.jpg",
        "gym.reception" to "gym-reception.jpg",
        "museum.foyer" to "museum-exhibit-hall.jpg",
        "museum.exhibit_hall" to "museum-exhibit-hall.jpg",
        "harbor.ferry_deck" to "harbor-promenade.jpg",
        "harbor.promenade" to "harbor-promenade.jpg",
        "laundry.machines" to "laundry-machines.jpg",
    )

    /**
     * Returns null for an unknown location id as well as for an unreadable file. Several ids share
     * one image, e.g. bank.counter and post.counter both load
     * art/backgrounds/buergeramt-counter.jpg, which is then cached once under that path.
     */
    fun background(locationId: String): Bitmap? =
        backgroundFiles[locationId]?.let { load("art/backgrounds/$it") }

    /** Main-menu key art. */
    fun menuKeyArt(): Bitmap? = load("art/menu-key-art.jpg")

    /** Front portrait; falls back to the id with underscores replaced by hyphens. */
    fun characterPortrait(characterId: String): Bitmap? =
        load("art/characters/$characterId-front-neutral.jpg")
            ?: load("art/characters/${characterId.replace('_', '-')}-front-neutral.jpg")

    /**
     * Kotlin's getOrPut runs the block whenever the current value is null, so a missing or
     * undecodable file is opened again on each call.
     */
    private fun load(path: String): Bitmap? =
        cache.getOrPut(path) {
            try {
                // use closes the asset stream even if decoding throws; decodeStream itself returns
                // null for data it cannot decode.
                context.assets.open(path).use { BitmapFactory.decodeStream(it) }
            } catch (_: FileNotFoundException) {
                // Only a missing asset maps to null; other I/O errors propagate to the caller.
                null
            }
        }
}
