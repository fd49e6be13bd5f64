package org.selveno.community.contentgovernance.audit.model;

/**
 * One audit run.
 *
 * @param auditedAt the audit time (epoch millis)
 * @param auditedBy the login of the editor who ran the audit
 * @param summary the per-tab counts
 * @param results the full results as a JSON string, restored for the latest run only, null
 * otherwise
 */
public record AuditRun(long auditedAt, String auditedBy, AuditSummary summary, String results) {
}
