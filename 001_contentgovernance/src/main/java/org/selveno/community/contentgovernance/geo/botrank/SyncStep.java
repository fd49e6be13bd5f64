package org.selveno.community.contentgovernance.geo.botrank;

/**
 * What one scheduler tick is allowed to do. The two switches are independent,
 * so the guard holds on whichever of them is off.
 */
enum SyncStep {

    /** Sync is off: the master job must not tick at all. */
    UNSCHEDULE,

    /** The job stays, the work does not: citations are off. */
    SKIP,

    /** Both switches are on. */
    RUN;

    static SyncStep of(boolean syncEnabled, boolean citationsOn) {
        // The sync switch is tested first, so UNSCHEDULE wins even when citations are on.
        if (!syncEnabled) {
            return UNSCHEDULE;
        }
        return citationsOn ? RUN : SKIP;
    }
}
