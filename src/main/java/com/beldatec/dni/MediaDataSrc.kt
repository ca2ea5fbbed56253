/*
 * Feeds an in-memory byte array to Android media APIs as a MediaDataSource; close has nothing to
 * release.
 */
package com.beldatec.dni

import android.media.MediaDataSource

class MediaDataSrc(private val data: ByteArray) : MediaDataSource() {

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        val endPos = position.toInt() + size
        var size = size
        // Returns -1 at or past the end; a read that crosses the end is cut short, for example
        // asking for 100 bytes at 900 of 950 yields 50.
        if (position >= data.size)
            return -1
        else if (endPos > data.size)
            size -= (endPos - data.size)

        System.arraycopy(data, position.toInt(), buffer, offset, size)

        return size
    }

    override fun getSize(): Long {
        return data.size.toLong()
    }

    override fun close() { }
}
