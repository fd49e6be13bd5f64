package org.selveno.community.modules.jcustomer.sfdc.sync;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.selveno.community.modules.jcustomer.sfdc.client.SfdcApiClient;
import org.selveno.community.modules.jcustomer.sfdc.config.ConnectorConfigService;
import org.selveno.community.modules.jcustomer.sfdc.jcustomer.JCustomerProfileService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Outbound</b> sync orchestrator: pushes jCustomer profile changes back to
 * Salesforce Lead/Contact records.
 *
 * <ul>
 *   <li>{@link #pushForEmail(String, String)} pushes a single profile looked up by email.</li>
 *   <li>{@link #runReconcile(String, int, int)} (driven by {@link SfdcOutboundReconcileJob})
 *       pushes profiles changed since the last reconcile.</li>
 * </ul>
 *
 * <p>Both paths converge on {@link #pushProfile(Map, String)}, which applies the
 * configured outbound mapping and creates-or-updates a Lead/Contact matched on Email.
 */
@Component(service = SfdcOutboundSyncService.class, immediate = true)
public class SfdcOutboundSyncService {

    private static final Logger logger = LoggerFactory.getLogger(SfdcOutboundSyncService.class);
    private static final String PROP_EMAIL = "email";

    /**
     * Fields Salesforce requires to CREATE a new record of a given type. If a profile's
     * mapped fields do NOT include these, a create is skipped (updates still work) and the
     * reason is logged instead of letting Salesforce return a "Required fields are missing"
     * error.
     */
    private static final Map<String, String[]> REQUIRED_FOR_CREATE = Map.of(
            "Lead", new String[]{"LastName", "Company"},
            "Contact", new String[]{"LastName"});

    private SfdcApiClient apiClient;
    private ConnectorConfigService configService;
    private JCustomerProfileService profileService;

    @Reference
    public void setApiClient(SfdcApiClient client) { this.apiClient = client; }

    @Reference
    public void setConfigService(ConnectorConfigService service) { this.configService = service; }

    @Reference
    public void setProfileService(JCustomerProfileService service) { this.profileService = service; }

    /**
     * Pushes a single jCustomer profile (by email) to its linked Lead/Contact.
     *
     * @return true if a push was performed
     */
    public boolean pushForEmail(String email, String siteKey) {
        if (email == null || email.isBlank()) return false;
        logger.info("[SFDC-Outbound] Push triggered for email={}", email);
        try {
            Map<String, Object> profile = profileService.findProfile(null, email, siteKey);
            if (profile == null) {
                // No profile in jCustomer yet: nothing to push, recorded as "no-profile".
                logger.info("[SFDC-Outbound] No jCustomer profile for email={} — nothing to push", email);
                // Every outcome, including a missing profile, overwrites the stored outbound sync
                // state with single-push counters.
                configService.saveOutboundSyncState("no-profile", 0L, 0L, 0L);
                return false;
            }
            boolean created = pushProfile(profile, siteKey);
            // The counters are passed as updated, created, errors; a push that skipped for lack of
            // mapping still counts as one update.
            configService.saveOutboundSyncState("success", created ? 0L : 1L, created ? 1L : 0L, 0L);
            return true;
        } catch (Exception e) {
            logger.error("[SFDC-Outbound] Push failed for email={}: {}", email, e.getMessage());
            configService.saveOutboundSyncState("error: " + e.getMessage(), 0L, 0L, 1L);
            return false;
        }
    }

    /** jCustomer profile ids are UUIDs; this filter rejects other ids. */
    private static final Pattern UUID_RE = Pattern.compile(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    /**
     * Poll-based reconcile: find jCustomer profiles modified since the last reconcile
     * (minus a safety buffer) and profiles of recent form events, and push each to its
     * Lead/Contact. {@code onProfileUpdate} gates the profile path, {@code onFormSubmission}
     * the form-event path.
     */
    public void runReconcile(String siteKey, int bufferMinutes, int maxProfiles) {
        long updated = 0;
        long created = 0;
        long errors = 0;
        Instant runStart = Instant.now();
        try {
            Map<String, String> triggers = configService.loadOutboundTriggers();
            // These flags are opt-out: only an explicit "false" disables a path, so a missing key
            // means enabled.
            boolean doProfiles = !"false".equalsIgnoreCase(triggers.getOrDefault("onProfileUpdate", "true"));
            boolean doForms = !"false".equalsIgnoreCase(triggers.getOrDefault("onFormSubmission", "true"));

            String last = configService.getOutboundReconcileAt();
            // Without a previous reconcile the first run looks back 24 hours; otherwise the buffer
            // re-covers changes written close to the last run.
            Instant cutoff = last != null
                    ? Instant.parse(last).minus(bufferMinutes, ChronoUnit.MINUTES)
                    : runStart.minus(24, ChronoUnit.HOURS);
            String cutoffIso = cutoff.toString();

            logger.info("[SFDC-Outbound] Poll starting site={} since={} (profiles={}, forms={})",
                    siteKey, cutoff, doProfiles, doForms);

            //   profile path -> pushes profiles modified since the cutoff.
            //   form path    -> pushes the profile of a recent form event only if it
            //                   was NOT already pushed above.
            Set<String> pushed = new HashSet<>();

            if (doProfiles) {
                for (Map<String, Object> profile : profileService.searchProfilesModifiedSince(cutoffIso, siteKey, maxProfiles)) {
                    String id = asString(profile.get("itemId"));
                    // Ids that are null or not UUIDs are skipped without counting as errors.
                    if (id == null || !UUID_RE.matcher(id).matches()) continue;
                    try {
                        // One failing profile is counted and logged but does not stop the loop.
                        if (pushProfile(profile, siteKey)) created++; else updated++;
                        pushed.add(id);
                    } catch (Exception e) {
                        errors++;
                        logger.error("[SFDC-Outbound] Poll error for profile {}: {}", id, e.getMessage());
                    }
                }
            }

            if (doForms) {
                for (Map<String, Object> event : profileService.searchFormEventsSince(cutoffIso, siteKey, maxProfiles)) {
                    String pid = asString(event.get("profileId"));
                    if (pid == null || !UUID_RE.matcher(pid).matches() || pushed.contains(pid)) continue;
                    try {
                        Map<String, Object> profile = profileService.getProfileById(pid, siteKey);
                        // Profiles deleted since the form event are skipped silently.
                        if (profile == null) continue;
                        if (pushProfile(profile, siteKey)) created++; else updated++;
                        pushed.add(pid);
                    } catch (Exception e) {
                        errors++;
                        logger.error("[SFDC-Outbound] Poll error for form-event profile {}: {}", pid, e.getMessage());
                    }
                }
            }

            // The reconcile time is stored as the run start, not the end, so changes made while
            // the run was going are seen again next time; it is not advanced when the run fails as
            // a whole.
            configService.setOutboundReconcileAt(runStart.toString());
            configService.saveOutboundSyncState("poll: " + pushed.size() + " profiles", updated, created, errors);
            logger.info("[SFDC-Outbound] Poll complete — profiles={}, created={}, updated={}, errors={}",
                    pushed.size(), created, updated, errors);
        } catch (Exception e) {
            // Counters gathered before the failure are kept and the failure itself adds one error.
            configService.saveOutboundSyncState("poll-error: " + e.getMessage(), updated, created, errors + 1);
            logger.error("[SFDC-Outbound] Poll failed", e);
        }
    }

    /**
     * Applies the outbound mapping to one profile and creates-or-updates the
     * Lead/Contact in Salesforce, matching existing records by Email.
     *
     * @return true if a new record was CREATED (false = updated existing, or nothing to push)
     */
    @SuppressWarnings("unchecked")
    public boolean pushProfile(Map<String, Object> profile, String siteKey) throws Exception {
        String profileId = asString(profile.get("itemId"));
        // A missing or non-map properties entry becomes an empty map, which yields no fields and
        // so no push.
        Map<String, Object> props = profile.get("properties") instanceof Map
                ? (Map<String, Object>) profile.get("properties") : new HashMap<>();
        String email = asString(props.get(PROP_EMAIL));

        // Resolve the TARGET Salesforce object first, then use ONLY that object's mapping set.
        Map<String, String> triggers = configService.loadOutboundTriggers();
        String object = triggers.getOrDefault("outboundObject", "Lead");
        // Any unknown target falls back to Lead, which keeps the "SFDC_" + object + "Id" property
        // name and the create guard within the two known types.
        if (!"Lead".equals(object) && !"Contact".equals(object)) object = "Lead";
        List<Map<String, String>> mapping = configService.loadOutboundMapping(object);

        if (mapping.isEmpty()) {
            logger.warn("[SFDC-Outbound] No outbound mapping configured for target {} — nothing to push", object);
            return false;
        }
        return pushToObject(object, profile, props, profileId, email, mapping, siteKey);
    }

    /** Applies a single object's mapping and creates-or-updates that one record (no cross-object fall-back). */
    private boolean pushToObject(String object, Map<String, Object> profile, Map<String, Object> props,
                                 String profileId, String email, List<Map<String, String>> mapping,
                                 String siteKey) throws Exception {
        // Resolve field values first, so a field-less profile neither gets an SFDC_*Id
        // property nor triggers a lookup.
        Map<String, Object> fields = new HashMap<>();
        for (Map<String, String> m : mapping) {
            String jcProp = m.get("jcProperty");
            String sfField = m.get("sfField");
            // Rows missing either side are ignored; a null profile value is skipped so it never
            // clears a Salesforce field.
            if (jcProp == null || sfField == null || jcProp.isBlank() || sfField.isBlank()) continue;
            Object value = props.get(jcProp);
            if (value != null) fields.put(sfField, toSfValue(value));
        }

        if (fields.isEmpty()) {
            logger.debug("[SFDC-Outbound] Profile {} has no mapped {} values", profileId, object);
            return false;
        }

        // For example "SFDC_LeadId" or "SFDC_ContactId", one stored id per target type.
        String idProp = "SFDC_" + object + "Id";
        String recordId = asString(props.get(idProp));

        // Prefer the Salesforce id stored on the profile; otherwise look the record up by email.
        if (recordId == null || recordId.isBlank()) {
            // With a null email this lookup still runs; its result decides update versus create.
            recordId = apiClient.findSObjectIdByEmail(object, email);
        }

        boolean created = false;
        if (recordId != null && !recordId.isBlank()) {
            apiClient.updateSObject(object, recordId, fields);
            logger.info("[SFDC-Outbound] Updated {} {} from profile {} ({} fields)",
                    object, recordId, profileId, fields.size());
        } else {
            // Guard creates only: Salesforce rejects a record missing its required fields
            // ("Required fields are missing: [...]"). Skip + explain instead of erroring.
            for (String req : REQUIRED_FOR_CREATE.getOrDefault(object, new String[0])) {
                // Checked against mapped values only, so a Lead with LastName but no Company is
                // skipped and reported as not created.
                if (isBlank(fields.get(req))) {
                    logger.warn("[SFDC-Outbound] Cannot create {} for email={} — Salesforce requires {}, not mapped/available; skipping (updates would still work).",
                            object, email, req);
                    return false;
                }
            }
            // Always set Email on a new record when known, so it is findable by email next
            // time even if no email→Email mapping row exists.
            if (email != null && !email.isBlank() && !fields.containsKey("Email")) {
                fields.put("Email", email);
            }
            recordId = apiClient.createSObject(object, fields);
            created = true;
            logger.info("[SFDC-Outbound] Created {} {} from profile {} ({} fields)",
                    object, recordId, profileId, fields.size());
        }

        // Persist the Salesforce record id back on the profile so the next update can
        // skip the email lookup.
        if (recordId != null && !recordId.isBlank() && profileId != null
                && !recordId.equals(asString(props.get(idProp)))) {
            profileService.updateProfile(profileId, Map.of(idProp, recordId), siteKey);
        }
        return created;
    }

    /** Flattens multi-value jCustomer properties into a SFDC multi-picklist string. */
    private static Object toSfValue(Object value) {
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>) value) {
                if (o == null) continue;
                // Separator between values, for example ["A", null, "B"] becomes "A;B"; an empty
                // list becomes "".
                if (sb.length() > 0) sb.append(';');
                sb.append(o);
            }
            return sb.toString();
        }
        // Non-list values are sent as their string form, so numbers and booleans reach Salesforce
        // as text.
        return value.toString();
    }

    private static String asString(Object o) { return o == null ? null : o.toString(); }

    /** True if a candidate SFDC field value is absent (used to guard required-on-create fields). */
    private static boolean isBlank(Object o) { return o == null || o.toString().isBlank(); }
}
