/*
 * An entry holds its renderer index, group, index, selection parameters and id; the factory builds
 * the entries for one group.
 */
package tracks

import collect.ArrayFixedList

import common.TrackBundle

class SelectionParams

class TrackEntry(val rendererIndex: Int, val group: TrackBundle, val index: Int, val params: SelectionParams, val id: Int)

interface TrackEntryFactory {
    fun buildSources(rendererIndex: Int, group: TrackBundle, ids: IntArray): ArrayFixedList
}
