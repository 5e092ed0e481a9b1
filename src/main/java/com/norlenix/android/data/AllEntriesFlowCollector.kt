/*
 * Adapts a collector of Entry lists to accept EntryEntity lists, converting each list element by
 * element with toEntry before forwarding it.
 */
package com.norlenix.android.data

import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.model.Entry

class AllEntriesFlowCollector(private val downstream: kotlinx.coroutines.flow.FlowCollector<List<Entry>>) : kotlinx.coroutines.flow.FlowCollector<List<EntryEntity>> {
    override suspend fun emit(value: List<EntryEntity>) {
        downstream.emit(value.map { it.toEntry() })
    }
}
