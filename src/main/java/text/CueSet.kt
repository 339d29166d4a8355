package text

/**
 * Passed as is to PlayerListener.onCues and carries no data of its own.
 */
class CueSet
