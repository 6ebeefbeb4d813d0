/*
 * Sorts graphemes ascending by orderIndex, so lower indexes come first.
 */
package com.example.sophiaquest.ui.kid.literacy

import com.example.sophiaquest.data.literacy.GraphemeEntity

/**
 * Orders graphemes by their orderIndex.
 */
internal class GraphemeOrderIndexComparator : Comparator<GraphemeEntity> {
    /**
     * Equal indexes return zero, so the sort decides their relative order.
     */
    override fun compare(a: GraphemeEntity, b: GraphemeEntity): Int =
        compareValues(a.orderIndex, b.orderIndex)
}
