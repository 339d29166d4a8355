/*
 * Turns a time in microseconds into a position kept within range.
 */
package core

interface PositionMapper {
    fun clampPosition(timeUs: Long): Long
}
