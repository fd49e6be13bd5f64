package org.selveno.community.modules.jcustomer.sfdc.jcustomer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.selveno.modules.jexperience.admin.ContextServerService;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up and updates JCustomer profiles via the JExperience REST API.
 *
 * Uses ContextServerService.executePostRequest() — JExperience's own authenticated proxy
 * to JCustomer — so it reuses whatever JCustomer/JExperience is already configured in the
 * Selveno instance.
 *
 * API endpoints used:
 *   POST /cxs/profiles/search   — find profile by SFDC_ContactId, email or itemId
 *   POST /cxs/events/search     — find form events
 *   POST /cxs/eventcollector    — update profile with update action
 */
@Component(service = JCustomerProfileService.class, immediate = true)
public class JCustomerProfileService {

    private static final Logger logger =
            LoggerFactory.getLogger(JCustomerProfileService.class);

    private static final String PROP_SFDC_CONTACT_ID = "SFDC_ContactId";
    private static final String PROP_EMAIL = "email";
    private static final String EVENT_TYPE = "updateUserEfficyPortalData";

    /**
     * Optional dynamic reference; updateProfile and the two search methods check it and throw
     * IllegalStateException when it is null or the site is unavailable, while findProfile and
     * getProfileById call it directly.
     */
    private volatile ContextServerService contextServerService;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL,
               policy = ReferencePolicy.DYNAMIC)
    public void setContextServerService(ContextServerService service) {
        this.contextServerService = service;
    }

    public void unsetContextServerService(ContextServerService service) {
        this.contextServerService = null;
    }

    /**
     * Finds a JCustomer profile.
     *
     * Search order:
     *   1. properties.SFDC_ContactId equals contactId
     *   2. properties.email equals email (lowercase) — fallback for
     *      profiles not yet tagged with ContactId
     *
     * When a profile is found via fallback AND contactId is non-empty, we immediately
     * store the ContactId so subsequent searches hit strategy 1.
     *
     * @param contactId  SFDC ContactId (may be null/empty if not yet known)
     * @param email      Email address
     * @param siteKey    JExperience data scope
     * @return Map with profile data, or null if no match
     */
    public Map<String, Object> findProfile(String contactId, String email, String siteKey)
            throws Exception {

        // Strategy 1: known ContactId → exact match
        if (contactId != null && !contactId.isBlank()) {
            // A ContactId that matches nothing falls through to the email search rather than
            // returning null.
            Map<String, Object> found = searchBySingleProperty(
                    "properties." + PROP_SFDC_CONTACT_ID, contactId, siteKey);
            if (found != null) return found;
        }

        // Strategy 2: email → catches profiles without a ContactId.
        // Store the ContactId immediately so the next lookup hits strategy 1.
        if (email != null && !email.isBlank()) {
            // The email is lowercased before searching, so a match relies on stored emails being
            // lowercase.
            Map<String, Object> found = searchBySingleProperty(
                    "properties." + PROP_EMAIL, email.toLowerCase(), siteKey);
            if (found != null) {
                // Tagging the profile is best effort: storeContactId logs and swallows any
                // failure, so the profile found is still returned.
                if (contactId != null && !contactId.isBlank()) {
                    storeContactId(found, contactId, siteKey);
                }
                return found;
            }
        }

        // Also returned when both contactId and email are null or blank.
        return null;
    }

    /**
     * Updates an existing JCustomer profile with new data.
     * Uses eventcollector with "update" action.
     */
    @SuppressWarnings("unchecked")
    public void updateProfile(String profileId, Map<String, Object> properties, String siteKey)
            throws Exception {

        if (contextServerService == null || !contextServerService.isAvailable(siteKey)) {
            throw new IllegalStateException("[JC-Profile] ContextServerService not available for site " + siteKey);
        }

        Map<String, Object> update = new HashMap<>();
        // Each key gets a "properties." prefix; for example {"SFDC_ContactId": "X"} is sent as
        // {"properties.SFDC_ContactId": "X"}.
        properties.forEach((k, v) -> update.put("properties." + k, v));

        Map<String, Object> eventProps = new HashMap<>();
        eventProps.put("update", update);

        Map<String, Object> event = new HashMap<>();
        event.put("eventType", EVENT_TYPE);
        event.put("scope", siteKey);
        event.put("properties", eventProps);

        Map<String, Object> body = new HashMap<>();
        body.put("profileId", profileId);
        // A single event per call, so each update is one POST.
        body.put("events", List.of(event));

        contextServerService.executePostRequest(siteKey, "/cxs/eventcollector", body, null, null, Map.class);

        logger.debug("[JC-Profile] Updated profile {} — {} properties", profileId, properties.size());
    }

    /**
     * Discovers profiles that have changed since a given cutoff timestamp.
     * Queries /cxs/profiles/search with an AND condition on systemProperties.lastUpdated.
     *
     * @param isoCutoff ISO-8601 cutoff timestamp
     * @param siteKey   JExperience data scope
     * @param limit     max profiles to return
     * @return list of profile maps
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> searchProfilesModifiedSince(
            String isoCutoff, String siteKey, int limit) throws Exception {

        if (contextServerService == null || !contextServerService.isAvailable(siteKey)) {
            throw new IllegalStateException("[JC-Profile] ContextServerService not available for site " + siteKey);
        }

        // AND condition:
        // 1. profilePropertyCondition: systemProperties.lastUpdated greaterThan ISO date
        // 2. profilePropertyCondition: properties.email exists
        // 3. profilePropertyCondition: itemId notEquals "healthCheck"
        Map<String, Object> dateParams = new HashMap<>();
        // Only profiles updated strictly after the cutoff match, so a profile stamped exactly at
        // the cutoff is left out.
        dateParams.put("propertyName", "systemProperties.lastUpdated");
        dateParams.put("comparisonOperator", "greaterThan");
        dateParams.put("propertyValueDate", isoCutoff);

        Map<String, Object> emailParams = new HashMap<>();
        emailParams.put("propertyName", "properties.email");
        // Profiles without an email are excluded, since they cannot be matched to a contact.
        emailParams.put("comparisonOperator", "exists");

        Map<String, Object> notHealthCheck = new HashMap<>();
        notHealthCheck.put("propertyName", "itemId");
        notHealthCheck.put("comparisonOperator", "notEquals");
        notHealthCheck.put("propertyValue", "healthCheck");

        Map<String, Object> boolParams = new HashMap<>();
        boolParams.put("operator", "and");
        boolParams.put("subConditions", List.of(
                condition("profilePropertyCondition", dateParams),
                condition("profilePropertyCondition", emailParams),
                condition("profilePropertyCondition", notHealthCheck)));

        Map<String, Object> searchRequest = new HashMap<>();
        searchRequest.put("condition", condition("booleanCondition", boolParams));
        searchRequest.put("offset", 0);
        searchRequest.put("limit", limit);
        // Sorted by last update so the page returned with limit holds the earliest changes after
        // the cutoff.
        searchRequest.put("sortby", "systemProperties.lastUpdated");

        Map<String, Object> result = (Map<String, Object>) contextServerService.executePostRequest(
                siteKey, "/cxs/profiles/search", searchRequest, null, null, Map.class);

        // A null response or a missing "list" gives an empty immutable list, never null.
        if (result == null) return List.of();
        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("list");
        return list != null ? list : List.of();
    }

    /**
     * Searches for form-submission events (type "form") since a given cutoff timestamp.
     *
     * @param isoCutoff  ISO-8601 cutoff timestamp
     * @param siteKey    JExperience data scope
     * @param limit      max events to return
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> searchFormEventsSince(
            String isoCutoff, String siteKey, int limit) throws Exception {

        if (contextServerService == null || !contextServerService.isAvailable(siteKey)) {
            throw new IllegalStateException("[JC-Profile] ContextServerService not available for site " + siteKey);
        }

        // AND condition:
        // 1. eventTypeCondition: eventTypeId = "form"
        // 2. eventPropertyCondition: timeStamp greaterThan ISO date
        Map<String, Object> typeParams = new HashMap<>();
        typeParams.put("eventTypeId", "form");

        Map<String, Object> tsParams = new HashMap<>();
        tsParams.put("propertyName", "timeStamp");
        tsParams.put("comparisonOperator", "greaterThan");
        // Strict greaterThan: an event stamped exactly at the cutoff is not returned.
        tsParams.put("propertyValueDate", isoCutoff);

        Map<String, Object> boolParams = new HashMap<>();
        boolParams.put("operator", "and");
        boolParams.put("subConditions", List.of(
                condition("eventTypeCondition", typeParams),
                condition("eventPropertyCondition", tsParams)));

        Map<String, Object> searchRequest = new HashMap<>();
        searchRequest.put("condition", condition("booleanCondition", boolParams));
        searchRequest.put("offset", 0);
        searchRequest.put("limit", limit);
        searchRequest.put("sortby", "timeStamp");

        Map<String, Object> result = (Map<String, Object>) contextServerService.executePostRequest(
                siteKey, "/cxs/events/search", searchRequest, null, null, Map.class);

        if (result == null) return List.of();
        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("list");
        return list != null ? list : List.of();
    }

    /**
     * Fetches a single profile by its JCustomer itemId.
     *
     * Uses the same /cxs/profiles/search endpoint as findProfile(),
     * but filters on itemId instead of contactId/email.
     */
    public Map<String, Object> getProfileById(String profileId, String siteKey) throws Exception {
        // Blank or null ids return null without any request being made.
        if (profileId == null || profileId.isBlank()) return null;

        Map<String, Object> idParams = new HashMap<>();
        idParams.put("propertyName", "itemId");
        idParams.put("comparisonOperator", "equals");
        idParams.put("propertyValue", profileId);

        Map<String, Object> searchRequest = new HashMap<>();
        searchRequest.put("condition", condition("profilePropertyCondition", idParams));
        searchRequest.put("offset", 0);
        searchRequest.put("limit", 1);

        // Unlike the other public methods there is no availability check, so a missing service
        // gives a NullPointerException.
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) contextServerService.executePostRequest(
                siteKey, "/cxs/profiles/search", searchRequest, null, null, Map.class);

        if (result == null) return null;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("list");
        return (list != null && !list.isEmpty()) ? list.get(0) : null;
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    /** Builds a condition map with type + parameterValues. */
    private static Map<String, Object> condition(String type, Map<String, Object> parameterValues) {
        Map<String, Object> c = new HashMap<>();
        c.put("type", type);
        c.put("parameterValues", parameterValues);
        return c;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> searchBySingleProperty(String propertyName, String value, String siteKey)
            throws Exception {

        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("propertyName", propertyName);
        paramValues.put("comparisonOperator", "equals");
        paramValues.put("propertyValue", value);

        Map<String, Object> condition = new HashMap<>();
        condition.put("type", "profilePropertyCondition");
        condition.put("parameterValues", paramValues);

        Map<String, Object> searchRequest = new HashMap<>();
        searchRequest.put("condition", condition);
        searchRequest.put("offset", 0);
        // Only the first hit is used; if several profiles share the value, which one comes back
        // depends on the server's order.
        searchRequest.put("limit", 1);

        Map<String, Object> result = (Map<String, Object>) contextServerService.executePostRequest(
                siteKey, "/cxs/profiles/search", searchRequest, null, null, Map.class);

        if (result == null) return null;

        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("list");
        return (list != null && !list.isEmpty()) ? list.get(0) : null;
    }

    private void storeContactId(Map<String, Object> profile, String contactId, String siteKey) {
        try {
            // Relies on the search result holding "itemId"; a null id is passed on to
            // updateProfile as it is.
            String profileId = (String) profile.get("itemId");
            updateProfile(profileId, Map.of(PROP_SFDC_CONTACT_ID, contactId), siteKey);
            logger.debug("[JC-Profile] Stored SFDC_ContactId={} on profile {}", contactId, profileId);
        } catch (Exception e) {
            logger.warn("[JC-Profile] Could not store ContactId {} — {}", contactId, e.getMessage());
        }
    }
}
