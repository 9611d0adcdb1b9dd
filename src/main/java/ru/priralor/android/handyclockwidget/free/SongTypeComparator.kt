/*
 * Orders songs by SongType declaration order, TROPAR first, UNKNOWN last.
 */
package ru.priralor.android.handyclockwidget.free

object SongTypeComparator : Comparator<Orthodoxy.Song> {
    override fun compare(first: Orthodoxy.Song, second: Orthodoxy.Song) = first.mType.ordinal - second.mType.ordinal
}
