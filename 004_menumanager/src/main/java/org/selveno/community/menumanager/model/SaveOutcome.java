package org.selveno.community.menumanager.model;

/** Result of a successful save. */
public record SaveOutcome(long revision, int itemCount) {
}
