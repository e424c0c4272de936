package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.impl.util.NativeIterator;
import com.esri.arcgisruntime.internal.jni.CoreStatisticsQueryResult;

import java.util.Iterator;

/**
 * Stores the results of a statistics query. This result is in the form of an iterator of {@link StatisticRecord}s.
 */
public final class StatisticsQueryResult {

    private final CoreStatisticsQueryResult mCoreStatisticsQueryResult;
    private NativeIterator<StatisticRecord> mStatisticRecordIterator;

    private StatisticsQueryResult(CoreStatisticsQueryResult coreStatisticsQueryResult) {

        mCoreStatisticsQueryResult = coreStatisticsQueryResult;
    }

    /**
     * Null in gives null out. Each call builds a new wrapper, so two wrappers of the same native
     * result keep separate iterators.
     */
    public static StatisticsQueryResult createFromInternal(CoreStatisticsQueryResult coreStatisticsQueryResult) {

        return coreStatisticsQueryResult != null ? new StatisticsQueryResult(coreStatisticsQueryResult) : null;
    }

    /**
     * Returns the internal core statistics query result.
     */
    public CoreStatisticsQueryResult getInternal() {

        return mCoreStatisticsQueryResult;
    }

    /**
     * Gets the iterator of {@link StatisticRecord}s for this statistics result. A previously returned iterator is
     * released.
     *
     * @return iterator of records
     */
    public Iterator<StatisticRecord> iterator() {

        // Only one iterator per result stays usable. Disposing the previous one releases it, so an
        // iterator obtained earlier must not be used after this call.
        if (mStatisticRecordIterator != null) {
            mStatisticRecordIterator.dispose();
        }

        mStatisticRecordIterator = new NativeIterator<>(mCoreStatisticsQueryResult.iterator());
        return mStatisticRecordIterator;
    }
}
