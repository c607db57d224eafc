/*
 * Combines several SyncResult objects into one. Counters are added, delayUntil keeps the largest
 * value, and the boolean flags are ORed. aggregate folds a partial result into an internal
 * SyncResult, getResult returns that object itself, and mergeInto applies the same rules to add
 * the total into a SyncResult owned by someone else, such as the framework's.
 */
package at.ac.valvorix.diabcare.sync;

import android.content.SyncResult;
import android.content.SyncStats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates sync results
 *
 */

public class SyncResultAggregator {
    private static final Logger logger = LoggerFactory.getLogger(SyncResultAggregator.class); 

    /**
     * The internal result starts at all zeros and false, and only aggregate changes it.
     */
    private final SyncResult result;
    
    public SyncResultAggregator() {
        this.result = new SyncResult();
    }
    
    /**
     * Returns the aggregated result
     */
    public SyncResult getResult() {
        return result;
    }
    
    /**
     * Merges a sync result into the internal aggregation result
     * (Passing null won't change the internal aggregate result)
     */
    public SyncResultAggregator aggregate(SyncResult newValue) {
        // A null input is skipped, and the method returns this in every case, so calls can be
        // chained.
        if (newValue != null) {            
            logger.debug("aggregate: {}", newValue.toDebugString());
            // Counters add up; for example, two inputs with one IO exception each give 2.
            result.stats.numParseExceptions += newValue.stats.numParseExceptions;
            result.stats.numIoExceptions += newValue.stats.numIoExceptions;
            result.stats.numAuthExceptions += newValue.stats.numAuthExceptions;
            result.stats.numConflictDetectedExceptions += newValue.stats.numConflictDetectedExceptions;
            result.stats.numDeletes += newValue.stats.numDeletes;
            result.stats.numEntries += newValue.stats.numEntries;
            result.stats.numInserts += newValue.stats.numInserts;
            result.stats.numSkippedEntries += newValue.stats.numSkippedEntries;
            result.stats.numUpdates += newValue.stats.numUpdates;
            
            // The larger delay wins; inputs with delayUntil 0 and 60 leave 60.
            if (newValue.delayUntil > result.delayUntil) {
                result.delayUntil = newValue.delayUntil;
            }
            
            // A flag stays true once any input has set it.
            result.databaseError = result.databaseError || newValue.databaseError;
            result.fullSyncRequested = result.fullSyncRequested || newValue.fullSyncRequested;
            result.moreRecordsToGet = result.moreRecordsToGet || newValue.moreRecordsToGet;
            result.partialSyncUnavailable = result.partialSyncUnavailable || newValue.partialSyncUnavailable;
            result.tooManyDeletions = result.tooManyDeletions || newValue.tooManyDeletions;
            result.tooManyRetries = result.tooManyRetries || newValue.tooManyRetries;
        }
        return this;
    }
    
    /**
     * Merge this aggregation result into an existing SyncResult object.
     */
    public void mergeInto(SyncResult target) {
        // The same summing, maximum and OR rules apply, but the target changes and this aggregate
        // does not.
        if (target != null) {
            target.stats.numParseExceptions += result.stats.numParseExceptions;
            target.stats.numIoExceptions += result.stats.numIoExceptions;
            target.stats.numAuthExceptions += result.stats.numAuthExceptions;
            target.stats.numConflictDetectedExceptions += result.stats.numConflictDetectedExceptions;
            target.stats.numDeletes += result.stats.numDeletes;
            target.stats.numEntries += result.stats.numEntries;
            target.stats.numInserts += result.stats.numInserts;
            target.stats.numSkippedEntries += result.stats.numSkippedEntries;
            target.stats.numUpdates += result.stats.numUpdates;
            
            // The target keeps its own delay unless the aggregate's delay is larger.
            if (result.delayUntil > target.delayUntil) {
                target.delayUntil = result.delayUntil;
            }
            
            target.databaseError = target.databaseError || result.databaseError;
            target.fullSyncRequested = target.fullSyncRequested || result.fullSyncRequested;
            target.moreRecordsToGet = target.moreRecordsToGet || result.moreRecordsToGet;
            target.partialSyncUnavailable = target.partialSyncUnavailable || result.partialSyncUnavailable;
            target.tooManyDeletions = target.tooManyDeletions || result.tooManyDeletions;
            target.tooManyRetries = target.tooManyRetries || result.tooManyRetries;
        } else {
            // A null target is only logged; the aggregated values are not applied anywhere.
            logger.warn("Ignoring request to insert sync result into a NULL object");
        }
    }
}
