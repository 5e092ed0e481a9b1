/*
 * Forwards each emitted EntryEntity downstream as an Entry via toEntry, passing null through
 * unchanged.
 */
package com.norlenix.android.data

import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.model.Entry

class EntryFlowCollector(private val downstream: kotlinx.coroutines.flow.FlowCollector<Entry?>) : kotlinx.coroutines.flow.FlowCollector<EntryEntity?> {
    override suspend fun emit(value: EntryEntity?) {
        downstream.emit(value?.toEntry())
    }
}
