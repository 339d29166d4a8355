package util

object Utils {
    /**
     * Clamps value into [min, max]; if min exceeds max, min wins.
     */
    fun clamp(value: Long, min: Long, max: Long): Long = Math.max(min, Math.min(value, max))
}
