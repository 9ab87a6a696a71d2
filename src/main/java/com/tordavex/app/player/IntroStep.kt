/*
 * Intro phases in order; ASSEMBLE is skipped when no slot options exist.
 */
package com.tordavex.app.player

enum class IntroStep { LISTEN, ASSEMBLE, SPEAK, CONFIRM }
