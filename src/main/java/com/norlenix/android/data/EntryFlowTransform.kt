/*
 * Wraps a flow of nullable EntryEntity so that each collection converts emissions to Entry through
 * EntryFlowCollector; null stays null.
 */
package com.norlenix.android.data

import com.norlenix.android.data.local.EntryEntity
import com.norlenix.android.model.Entry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EntryFlowTransform(private val sourceFlow: Flow<EntryEntity?>) : Flow<Entry?> {
    override suspend fun collect(collector: FlowCollector<Entry?>) { sourceFlow.collect(EntryFlowCollector(collector)) }
}
