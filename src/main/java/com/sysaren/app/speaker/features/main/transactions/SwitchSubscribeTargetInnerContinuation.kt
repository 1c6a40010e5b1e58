/*
 * Chooses the bill source: the fragment's requestBills for the target when isDeferredTarget is
 * true, otherwise ApiClient.getBillListAsync, which ignores the target.
 */
package com.sysaren.app.speaker.features.main.transactions

import com.sysaren.app.speaker.bean.Target
import com.sysaren.app.speaker.network.api.ApiClient

internal suspend fun FirstTabFragment.DeferredTarget(
        isDeferredTarget: Boolean,
        target: Target,
        mParams: Map<String, String>
    ) = if (isDeferredTarget) {
        requestBills(target, mParams).await()
    } else {
        ApiClient.getBillListAsync(mParams).await()
    }
