package io.lanvira.logging

/**
 * Which SDK messages are printed. Not a threshold: each level prints only its own messages,
 * VERBOSE prints all and NONE none.
 */
enum class LanviraLogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    NONE,
}
