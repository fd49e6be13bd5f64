package org.selveno.community.modules.jcustomer.sfdc.sync;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.selveno.community.modules.jcustomer.sfdc.client.SfdcApiClient;
import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
import org.selveno.community.modules.jcustomer.sfdc.jcustomer.JCustomerProfileService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delta-sync engine: pulls Contact and Lead records from Salesforce and updates
 * corresponding jCustomer profiles.
 */
@Component(service = SfdcSyncService.class, immediate = true)
public class SfdcSyncService {

    private static final Logger logger = LoggerFactory.getLogger(SfdcSyncService.class);

    private SfdcApiClient apiClient;
    private ConnectorConfigService configService;
    private JCustomerProfileService profileService;

    @Reference
    public void setApiClient(SfdcApiClient apiClient) { this.apiClient = apiClient; }

    @Reference
    public void setConfigService(ConnectorConfigService configService) { this.configService = configService; }

    @Reference
    public void setProfileService(JCustomerProfileService profileService) { this.profileService = profileService; }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Runs a full delta-sync batch: queries SF for Contacts (with their Account fields)
     * and unconverted Leads modified since the last sync, then writes
     * the mapped property values to the corresponding jCustomer profiles.
     *
     * @param siteKey     profile scope
     * @param deltaBufferMinutes extra overlap window (subtracted from lastSyncAt)
     */
    public void runBatchSync(String siteKey, int deltaBufferMinutes) {
        logger.info("[SFDC-Sync] Starting batch sync for site={}", siteKey);
        // These are declared outside the try so the outer catch can record partial progress.
        long updated = 0, skipped = 0, errors = 0;

        try {
            // Load field mappings
            List<Map<String, String>> contactMappings = configService.loadMapping("Contact");
            List<Map<String, String>> accountMappings = configService.loadMapping("Account");
            List<Map<String, String>> leadMappings    = configService.loadMapping("Lead");

            // Account mappings alone never trigger a run, because Account fields are only fetched
            // through the Contact query.
            if (contactMappings.isEmpty() && leadMappings.isEmpty()) {
                logger.warn("[SFDC-Sync] No Contact or Lead mappings configured — nothing to sync");
                // Record the skipped run in the sync state
                configService.saveSyncState("skipped-no-mapping", 0, 0);
                return;
            }

            // -----------------------------------------------------------------
            // Pass 1 — Contacts
            // -----------------------------------------------------------------
            if (!contactMappings.isEmpty()) {
                String soql = buildSoql(contactMappings, accountMappings, deltaBufferMinutes);
                logger.info("[SFDC-Sync] Executing Contact SOQL: {}", soql);

                List<Map<String, Object>> contacts = apiClient.query(soql);
                logger.info("[SFDC-Sync] SF returned {} contact record(s)", contacts.size());

                for (Map<String, Object> contact : contacts) {
                    try {
                        boolean touched = processContact(contact, contactMappings, accountMappings, siteKey);
                        // A record counts as skipped when it has no email, has no existing
                        // profile, or yields no mapped non-null value.
                        if (touched) updated++; else skipped++;
                    } catch (Exception e) {
                        errors++;
                        logger.error("[SFDC-Sync] Error processing contact {}: {}",
                                contact.get("Id"), e.getMessage());
                    }
                }
            }

            // -----------------------------------------------------------------
            // Pass 2 — Leads
            // -----------------------------------------------------------------
            if (!leadMappings.isEmpty()) {
                String leadSoql = buildLeadSoql(leadMappings, deltaBufferMinutes);
                logger.info("[SFDC-Sync] Executing Lead SOQL: {}", leadSoql);

                List<Map<String, Object>> leads = apiClient.query(leadSoql);
                logger.info("[SFDC-Sync] SF returned {} lead record(s)", leads.size());

                for (Map<String, Object> lead : leads) {
                    try {
                        boolean touched = processLead(lead, leadMappings, siteKey);
                        if (touched) updated++; else skipped++;
                    } catch (Exception e) {
                        errors++;
                        logger.error("[SFDC-Sync] Error processing lead {}: {}",
                                lead.get("Id"), e.getMessage());
                    }
                }
            }

            // "success" is recorded even when some records failed. The skipped count is only
            // logged, never persisted.
            configService.saveSyncState("success", updated, errors);
            logger.info("[SFDC-Sync] Batch complete — updated={}, skipped={}, errors={}",
                    updated, skipped, errors);

        } catch (Exception e) {
            // The counts so far are kept and the failure itself adds one error. Records already
            // written before the failure stay written.
            configService.saveSyncState("error: " + e.getMessage(), updated, errors + 1);
            logger.error("[SFDC-Sync] Batch sync failed", e);
        }
    }

    /**
     * Performs an on-demand sync for a single user identified by email.
     * If the email exists in Salesforce (Contact or Lead), the mapped properties
     * are synced to the matching jCustomer profile.
     *
     * @param email   the logged-in user's email address
     * @param siteKey the jCustomer site scope
     */
    public void syncForEmail(String email, String siteKey) {
        // A null or blank email returns silently, before any mapping load or query.
        if (email == null || email.isBlank()) return;
        logger.info("[SFDC-Sync] Login sync triggered for email={}", email);
        try {
            List<Map<String, String>> contactMappings = configService.loadMapping("Contact");
            List<Map<String, String>> accountMappings = configService.loadMapping("Account");
            List<Map<String, String>> leadMappings    = configService.loadMapping("Lead");

            // Unlike the batch run, nothing is written to the sync state here.
            if (contactMappings.isEmpty() && leadMappings.isEmpty()) return;

            String safeEmail = soqlEscape(email);
            boolean matched = false;

            // Contact lookup by email
            if (!contactMappings.isEmpty()) {
                // A buffer of 0 drops the LastModifiedDate filter, so this searches all Contacts.
                // Only the first returned row is applied.
                String soql = buildSoql(contactMappings, accountMappings, 0) + " AND Email = '" + safeEmail + "'";
                List<Map<String, Object>> contacts = apiClient.query(soql);
                if (!contacts.isEmpty()) {
                    processContact(contacts.get(0), contactMappings, accountMappings, siteKey);
                    matched = true;
                }
            }

            // Lead lookup by email
            if (!leadMappings.isEmpty()) {
                // If both a Contact and a Lead match, both are applied. The Lead runs second, so
                // its value wins for any jcProperty both map.
                String leadSoql = buildLeadSoql(leadMappings, 0) + " AND Email = '" + safeEmail + "'";
                List<Map<String, Object>> leads = apiClient.query(leadSoql);
                if (!leads.isEmpty()) {
                    processLead(leads.get(0), leadMappings, siteKey);
                    matched = true;
                }
            }

            if (matched) logger.info("[SFDC-Sync] Login sync complete for email={}", email);
            else logger.debug("[SFDC-Sync] No SF contact or lead found for email={}", email);

        } catch (Exception e) {
            // Every exception stops here and never reaches the caller. Only the message is logged,
            // without the stack trace.
            logger.error("[SFDC-Sync] Login sync failed for email={}: {}", email, e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Builds a SOQL query for Contact records.
     * Related-record fields (Account.*) are supported via relationship notation:
     * {@code SELECT Account.Name FROM Contact}.
     */
    private String buildSoql(List<Map<String, String>> contactMappings,
                             List<Map<String, String>> accountMappings,
                             int deltaBufferMinutes) {

        // The LinkedHashSet drops duplicate field names and keeps Id and Email as the first two
        // columns. A mapping that repeats "Email" does not produce a duplicate column.
        Set<String> added = new LinkedHashSet<>();
        added.add("Id");
        added.add("Email");   // required for matching

        // Contact fields
        for (Map<String, String> m : contactMappings) {
            String sfField = m.get("sfField");
            // Contact mappings prefixed with "Account." are left out of both the query and
            // processContact. Only accountMappings reach Account fields.
            if (sfField != null && !sfField.startsWith("Account.")) {
                added.add(sfField);
            }
        }

        // Account fields — prefix with "Account." for relationship query
        for (Map<String, String> m : accountMappings) {
            String sfField = m.get("sfField");
            if (sfField != null) {
                // For example, "Industry" becomes "Account.Industry", and "Account.Name" is kept
                // as written. Either form yields a single entry.
                String fullField = sfField.startsWith("Account.") ? sfField : "Account." + sfField;
                added.add(fullField);
            }
        }

        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(String.join(", ", added));
        // Filter out contacts without email - cannot be matched to a jCustomer profile
        sb.append(" FROM Contact WHERE Email != null");

        // Delta-sync: if we know when we last ran, only pull records modified since then
        if (deltaBufferMinutes > 0) {
            String lastSync = configService.getLastSyncAt();
            if (lastSync != null) {
                // Instant.parse throws on a malformed stored value. In the batch run, this aborts
                // the whole run through the outer catch.
                Instant cutoff = Instant.parse(lastSync).minus(deltaBufferMinutes, ChronoUnit.MINUTES);
                // SOQL LastModifiedDate uses ISO-8601 format: 1999-12-31T00:00:00Z
                sb.append(" AND LastModifiedDate >= ").append(cutoff.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Builds a SOQL query for Lead records (IsConverted=false).
     * Lead mappings use plain SF field names — no relationship prefix support.
     */
    private String buildLeadSoql(List<Map<String, String>> leadMappings, int deltaBufferMinutes) {
        Set<String> added = new LinkedHashSet<>();
        added.add("Id");
        added.add("Email");

        for (Map<String, String> m : leadMappings) {
            String sfField = m.get("sfField");
            // Unlike buildSoql, this also skips blank field names, and it does not treat an
            // "Account." prefix specially.
            if (sfField != null && !sfField.isBlank()) {
                added.add(sfField);
            }
        }

        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append(String.join(", ", added));
        // Converted Leads are excluded, and so is any Lead without an email.
        sb.append(" FROM Lead WHERE IsConverted = false AND Email != null");

        if (deltaBufferMinutes > 0) {
            String lastSync = configService.getLastSyncAt();
            if (lastSync != null) {
                Instant cutoff = Instant.parse(lastSync).minus(deltaBufferMinutes, ChronoUnit.MINUTES);
                sb.append(" AND LastModifiedDate >= ").append(cutoff.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Finds the jCustomer profile by email then applies Contact and Account field mappings.
     * Only updates profiles that already exist.
     */
    @SuppressWarnings("unchecked")
    private boolean processContact(Map<String, Object> contact,
                                   List<Map<String, String>> contactMappings,
                                   List<Map<String, String>> accountMappings,
                                   String siteKey) throws Exception {

        String contactId = str(contact, "Id");
        String email     = str(contact, "Email");
        if (email == null || email.isBlank()) {
            logger.debug("[SFDC-Sync] Skipping contact {} — no email", contactId);
            return false;
        }

        // The Contact Id is passed along with the email. processLead passes null in its place.
        Map<String, Object> profile = profileService.findProfile(contactId, email, siteKey);

        if (profile == null) {
            logger.debug("[SFDC-Sync] No jCustomer profile for email={} — skipping (user must login first)", email);
            return false;
        }

        // This assumes "itemId" holds a String; any other type throws ClassCastException, which
        // the batch run counts as an error.
        String profileId = (String) profile.get("itemId");

        // Build property map: Contact fields first, then Account (Account takes priority)
        Map<String, Object> properties = new HashMap<>();

        for (Map<String, String> m : contactMappings) {
            String sfField   = m.get("sfField");
            String jcProp    = m.get("jcProperty");
            if (sfField == null || jcProp == null || sfField.startsWith("Account.")) continue;
            Object value = contact.get(sfField);
            // If two mappings target the same jcProperty, the later one overwrites the earlier
            // one. Null SF values are skipped, so they never clear an existing property.
            if (value != null) properties.put(jcProp, toJcValue(value));
        }

        // Salesforce returns relationship fields as a nested "Account" object. It is missing or
        // not a Map when the Contact has no Account, and then Account mappings are skipped.
        Object accountObj = contact.get("Account");
        if (accountObj instanceof Map) {
            Map<String, Object> account = (Map<String, Object>) accountObj;
            for (Map<String, String> m : accountMappings) {
                String sfField = m.get("sfField");
                String jcProp  = m.get("jcProperty");
                if (sfField == null || jcProp == null) continue;
                // 8 is the length of "Account.", so "Account.Name" becomes "Name".
                String accountField = sfField.startsWith("Account.") ? sfField.substring(8) : sfField;
                Object value = account.get(accountField);
                // Account values are put after Contact values, so an Account mapping overrides a
                // Contact mapping with the same jcProperty.
                if (value != null) properties.put(jcProp, toJcValue(value));
            }
        }

        // No update call is made when nothing maps, and the record counts as skipped.
        if (properties.isEmpty()) {
            logger.debug("[SFDC-Sync] No properties to update for profile {}", profileId);
            return false;
        }

        profileService.updateProfile(profileId, properties, siteKey);
        logger.debug("[SFDC-Sync] Updated profile {} ({}) — {} properties", profileId, email, properties.size());
        return true;
    }

    /**
     * Finds the jCustomer profile by email then applies Lead field mappings.
     * Only updates profiles that already exist.
     */
    private boolean processLead(Map<String, Object> lead,
                                List<Map<String, String>> leadMappings,
                                String siteKey) throws Exception {

        String email = str(lead, "Email");
        // Unlike processContact, this skip is not logged.
        if (email == null || email.isBlank()) return false;

        Map<String, Object> profile = profileService.findProfile(null, email, siteKey);
        if (profile == null) {
            logger.debug("[SFDC-Sync] No jCustomer profile for lead email={} — skipping", email);
            return false;
        }

        String profileId = (String) profile.get("itemId");

        Map<String, Object> properties = new HashMap<>();
        for (Map<String, String> m : leadMappings) {
            String sfField = m.get("sfField");
            String jcProp  = m.get("jcProperty");
            if (sfField == null || jcProp == null) continue;
            Object value = lead.get(sfField);
            if (value != null) properties.put(jcProp, toJcValue(value));
        }

        if (properties.isEmpty()) {
            logger.debug("[SFDC-Sync] No properties to update for lead profile {}", profileId);
            return false;
        }

        profileService.updateProfile(profileId, properties, siteKey);
        logger.debug("[SFDC-Sync] Updated profile {} from lead ({}) — {} properties",
                profileId, email, properties.size());
        return true;
    }

    /**
     * This returns the value's toString, or null when the key is absent or maps to null.
     */
    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * Escapes backslashes and quotes for use inside a SOQL string literal.
     */
    private static String soqlEscape(String s) {
        // Callers here reject null and blank emails first, so this branch is not reached from
        // syncForEmail.
        if (s == null) return "";
        // Backslashes must be doubled first. Otherwise the backslashes added for quotes would be
        // doubled again. For example, O'Neil becomes O\'Neil.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * Converts a Salesforce field value to a jCustomer-compatible property value.
     *
     * <ul>
     *   <li><strong>Multi-select picklists</strong> — Salesforce stores them as a single
     *       semicolon-delimited string (e.g. {@code "Opt1;Opt2;Opt3"}). These are
     *       returned as a {@code List} of individual values.</li>
     *   <li><strong>Single-select picklists and all other fields</strong> — returned as the trimmed string.</li>
     * </ul>
     *
     * <p>The check is purely delimiter-based: if the string contains a {@code ";"} it is
     * treated as a multiselect picklist and split.
     */
    private static Object toJcValue(Object sfValue) {
        if (sfValue == null) return null;
        // Already a list
        if (sfValue instanceof List) return sfValue;

        String str = sfValue.toString().trim();
        // A blank value returns an empty string, not null. The caller has already checked for
        // null, so the empty string is written to the profile.
        if (str.isBlank()) return str;

        // Salesforce multiselect picklist: semicolon-delimited
        if (str.contains(";")) {
            List<String> values = new ArrayList<>();
            // For example, " a; ;b " becomes [a, b]. A lone ";" yields an empty list, because
            // split drops trailing empty strings.
            for (String part : str.split(";")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) values.add(trimmed);
            }
            return values;
        }

        return str; // Single-select picklist or any other string value
    }

}
