/*
 * Stores the connector's settings and sync bookkeeping as nodes under one fixed JCR subtree and
 * reads them back as string maps. Each public method opens its own system session through
 * JCRTemplate, so callers share no session state. Loads read only named properties and fall back
 * to defaults or partial maps. Saves create missing parent nodes on demand through
 * getOrCreateRoot, ensureOutbound and ensureChild, then call session.save. Config saves throw
 * their exceptions to the caller, while state saves and all loads only log them. Timestamps are
 * written as JCR Date values in UTC and read back as ISO-8601 instant strings.
 */
package org.selveno.community.modules.jcustomer.sfdc.config;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.selveno.services.content.JCRNodeIteratorWrapper;
import org.selveno.services.content.JCRNodeWrapper;
import org.selveno.services.content.JCRSessionWrapper;
import org.selveno.services.content.JCRTemplate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the connector configuration to/from the JCR.
 * All JCR interaction is done with the system session.
 */
@Component(service = ConnectorConfigService.class, immediate = true)
public class ConnectorConfigService {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorConfigService.class);

    /**
     * Every other path is built from this root; getOrCreateRoot creates only its last segment, so
     * the parent "/settings" must already exist.
     */
    public static final String CONFIG_ROOT   = "/settings/jcustomer-sfdc-connector";
    // Inbound single-node configs.
    public static final String CONN_NODE     = CONFIG_ROOT + "/connection";
    /**
     * Inbound nodes sit directly under the root and are created as the root's children "mapping",
     * "syncState" and "triggers".
     */
    public static final String MAPPING_NODE  = CONFIG_ROOT + "/mapping";
    public static final String STATE_NODE    = CONFIG_ROOT + "/syncState";
    public static final String TRIGGERS_NODE = CONFIG_ROOT + "/triggers";
    // Outbound subtree. Connection config (creds/instanceUrl) is shared with
    // inbound; the mapping, triggers and reconcile state are distinct per direction.
    public static final String OUTBOUND_MAPPING_NODE  = CONFIG_ROOT + "/outbound/mapping";
    /**
     * These paths only exist once ensureOutbound has created the intermediate "outbound" node
     * under the root.
     */
    public static final String OUTBOUND_STATE_NODE    = CONFIG_ROOT + "/outbound/syncState";
    public static final String OUTBOUND_TRIGGERS_NODE = CONFIG_ROOT + "/outbound/triggers";

    // Node types.
    public static final String NT_CONFIG         = "jcsfdcnt:connectorConfig";
    /**
     * These type names apply only when ensureChild creates a node; an existing node at the same
     * name is reused whatever its type.
     */
    public static final String NT_CONNECTION     = "jcsfdcnt:connection";
    public static final String NT_MAPPING_SET    = "jcsfdcnt:mappingSet";
    public static final String NT_OBJECT_MAPPING = "jcsfdcnt:objectMapping";
    public static final String NT_FIELD_MAPPING  = "jcsfdcnt:fieldMapping";
    public static final String NT_TRIGGERS       = "jcsfdcnt:triggers";
    // Outbound node types.
    public static final String NT_OUTBOUND         = "jcsfdcnt:outbound";
    public static final String NT_OUTBOUND_TRIG    = "jcsfdcnt:outboundTriggers";
    /**
     * Shared by the inbound and outbound syncState nodes.
     */
    public static final String NT_SYNC_STATE       = "jcsfdcnt:syncState";

    // Boolean properties per config node.
    private static final Set<String> CONNECTION_BOOLEANS   = Set.of("enabled");
    /**
     * Keys listed here are stored as JCR Boolean properties; loads read them back via getString,
     * so callers see "true" or "false".
     */
    private static final Set<String> TRIGGER_BOOLEANS      = Set.of("loginEnabled", "schedulerEnabled");
    private static final Set<String> OUTBOUND_BOOLEANS     = Set.of("onProfileUpdate", "onFormSubmission", "reconcileEnabled");

    // -- Connection ----------------------------------------------------------------

    public Map<String, String> loadConnection() {
        // Filled inside the session callback, so a failure partway through still returns whatever
        // was read before it.
        Map<String, String> result = new HashMap<>();
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                // A missing connection node returns an empty map, without even the apiVersion
                // default below, because the callback exits first.
                if (!session.nodeExists(CONN_NODE)) return null;
                JCRNodeWrapper node = session.getNode(CONN_NODE);
                // Only these six properties are read; any other keys written by saveConnection
                // stay in the node but never come back.
                for (String prop : new String[]{"instanceUrl", "clientId", "sfUsername", "privateKey", "apiVersion", "enabled"}) {
                    if (node.hasProperty(prop)) {
                        result.put(prop, node.getProperty(prop).getString());
                    }
                }
                result.putIfAbsent("apiVersion", "v66.0");
                return null;
            });
        } catch (Exception e) {
            logger.error("[SFDC-Config] Failed to load connection config", e);
        }
        return result;
    }

    /**
     * Failures propagate, so a caller can report a failed save; partially set properties are not
     * persisted without the save call.
     */
    public void saveConnection(Map<String, String> values) throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper root = getOrCreateRoot(session);
            JCRNodeWrapper conn = ensureChild(root, "connection", NT_CONNECTION);
            // Merges rather than replaces: properties whose keys are absent from values keep their
            // stored value.
            writeStringOrBoolean(conn, values, CONNECTION_BOOLEANS);
            // Persists this session's changes; without it the new nodes and properties never reach
            // the repository.
            session.save();
            return null;
        });
        logger.info("[SFDC-Config] Connection config saved");
    }

    // -- Field mapping -------------------------------------------------------------

    /**
     * Loads sfField -> jcProperty for the given Salesforce object. Returns the
     * list of mapping entries, each map having keys: sfField, jcProperty,
     * required(true/false), id (node name).
     */
    public List<Map<String, String>> loadMapping(String sfObject) {
        return loadMappingAt(MAPPING_NODE, sfObject);
    }

    /** Replaces all mappings of the given Salesforce object with the supplied list. */
    public void saveMapping(String sfObject, List<Map<String, String>> mappings) throws Exception {
        saveMapping(false, sfObject, mappings);
    }

    /** Loads the OUTBOUND mapping. Keys in each entry: jcProperty, sfField, required, id. */
    public List<Map<String, String>> loadOutboundMapping(String sfObject) {
        return loadMappingAt(OUTBOUND_MAPPING_NODE, sfObject);
    }

    /** Replaces all OUTBOUND mappings of a Salesforce object. */
    public void saveOutboundMapping(String sfObject, List<Map<String, String>> mappings) throws Exception {
        saveMapping(true, sfObject, mappings);
    }

    /**
     * sfObject becomes a node name under baseNode, so a missing object node simply yields an empty
     * list.
     */
    private List<Map<String, String>> loadMappingAt(String baseNode, String sfObject) {
        List<Map<String, String>> result = new ArrayList<>();
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                String path = baseNode + "/" + sfObject;
                if (!session.nodeExists(path)) return null;
                JCRNodeIteratorWrapper it = session.getNode(path).getNodes();
                while (it.hasNext()) {
                    JCRNodeWrapper m = (JCRNodeWrapper) it.nextNode();
                    Map<String, String> entry = new HashMap<>();
                    if (m.hasProperty("sfField"))     entry.put("sfField",     m.getProperty("sfField").getString());
                    if (m.hasProperty("jcProperty"))  entry.put("jcProperty",  m.getProperty("jcProperty").getString());
                    // required was written as a JCR Boolean, so getString yields "true" or
                    // "false".
                    if (m.hasProperty("required"))    entry.put("required",    m.getProperty("required").getString());
                    // id is the child node name, which saveMapping sets to "mapping-N" by list
                    // position.
                    entry.put("id", m.getName());
                    result.add(entry);
                }
                return null;
            });
        } catch (Exception e) {
            logger.error("[SFDC-Config] Failed to load mapping at {}/{}", baseNode, sfObject, e);
        }
        return result;
    }

    /**
     * The outbound flag only decides whether the mapping set sits under the root or under the
     * outbound node.
     */
    private void saveMapping(boolean outbound, String sfObject, List<Map<String, String>> mappings) throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper objectMapping = ensureObjectMapping(session, outbound, sfObject);
            // Clear old mappings
            JCRNodeIteratorWrapper existing = objectMapping.getNodes();
            while (existing.hasNext()) {
                existing.nextNode().remove();
            }
            int i = 0;
            for (Map<String, String> m : mappings) {
                // Names follow list order, e.g. a three-entry list produces mapping-0, mapping-1
                // and mapping-2.
                JCRNodeWrapper fm = objectMapping.addNode("mapping-" + i, NT_FIELD_MAPPING);
                // A key present with a null value is stored as an empty string; an absent key
                // leaves the property unset.
                if (m.containsKey("sfField"))    fm.setProperty("sfField",    orEmpty(m.get("sfField")));
                if (m.containsKey("jcProperty")) fm.setProperty("jcProperty", orEmpty(m.get("jcProperty")));
                // toBool treats only "true" in any case as true, so "yes" or "1" are stored as
                // false.
                if (m.containsKey("required"))   fm.setProperty("required",   toBool(m.get("required")));
                i++;
            }
            session.save();
            return null;
        });
        logger.info("[SFDC-Config] Mapping saved ({}{}) — {} entries", outbound ? "outbound/" : "", sfObject, mappings.size());
    }

    // -- Triggers (scheduler / login) ------------------------------------------

    public Map<String, String> loadTriggers() {
        // Defaults are placed first and readInto overwrites only properties that actually exist on
        // the node.
        Map<String, String> result = new HashMap<>();
        result.put("loginEnabled",      "true");
        result.put("schedulerEnabled",  "true");
        // In the seconds-first Quartz form this fires once a day at 05:00:00.
        result.put("schedulerCron",     "0 0 5 * * ?");
        readInto(TRIGGERS_NODE, result, "loginEnabled", "schedulerEnabled", "schedulerCron");
        return result;
    }

    /**
     * Only loginEnabled and schedulerEnabled become booleans; schedulerCron and any other key are
     * stored as strings.
     */
    public void saveTriggers(Map<String, String> values) throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            JCRNodeWrapper triggers = ensureChild(getOrCreateRoot(session), "triggers", NT_TRIGGERS);
            writeStringOrBoolean(triggers, values, TRIGGER_BOOLEANS);
            session.save();
            return null;
        });
        logger.info("[SFDC-Config] Triggers saved: {}", values);
    }

    // -- Outbound triggers --------------------------------------------

    public Map<String, String> loadOutboundTriggers() {
        Map<String, String> result = new HashMap<>();
        result.put("onProfileUpdate",  "true");
        result.put("onFormSubmission", "true");
        // outboundObject is not in OUTBOUND_BOOLEANS, so it is saved and read as a plain string.
        result.put("outboundObject",   "Lead");
        result.put("reconcileEnabled", "false");
        // Seconds-first Quartz form: fires at the start of every hour.
        result.put("reconcileCron",    "0 0 * * * ?");
        readInto(OUTBOUND_TRIGGERS_NODE, result,
                "onProfileUpdate", "onFormSubmission", "outboundObject", "reconcileEnabled", "reconcileCron");
        return result;
    }

    public void saveOutboundTriggers(Map<String, String> values) throws Exception {
        JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
            // Outbound triggers use their own node type, distinct from the inbound triggers node.
            JCRNodeWrapper triggers = ensureChild(ensureOutbound(session), "triggers", NT_OUTBOUND_TRIG);
            writeStringOrBoolean(triggers, values, OUTBOUND_BOOLEANS);
            session.save();
            return null;
        });
        logger.info("[SFDC-Config] Outbound triggers saved: {}", values);
    }

    // -- INBOUND sync state -----------------------------------------------------------

    public Map<String, String> loadSyncState() {
        Map<String, String> state = new HashMap<>();
        // lastSyncAt and lastSyncStatus are read by readState itself; only the count properties
        // are passed in.
        readState(STATE_NODE, state, "lastSyncCount", "lastSyncErrors");
        return state;
    }

    /** ISO-8601 UTC timestamp of the last inbound sync, or null if none. */
    public String getLastSyncAt() {
        // getOrDefault with null behaves like get, so this loads the whole state map just to
        // return one entry.
        return loadSyncState().getOrDefault("lastSyncAt", null);
    }

    /**
     * Errors are logged and swallowed, so a failed state write never interrupts the sync that
     * called it.
     */
    public void saveSyncState(String status, long count, long errors) {
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper state = ensureChild(getOrCreateRoot(session), "syncState", NT_SYNC_STATE);
                // The timestamp is taken at write time, not when the sync started.
                state.setProperty("lastSyncAt",     nowCalendar());
                state.setProperty("lastSyncStatus", orEmpty(status));
                // Counts are stored as JCR Long properties and come back from readState as decimal
                // strings.
                state.setProperty("lastSyncCount",  count);
                state.setProperty("lastSyncErrors", errors);
                session.save();
                return null;
            });
        } catch (Exception e) {
            logger.error("[SFDC-Config] Failed to save sync state", e);
        }
    }

    // -- OUTBOUND sync state + reconcile watermark --------------------------

    public Map<String, String> loadOutboundSyncState() {
        Map<String, String> state = new HashMap<>();
        readState(OUTBOUND_STATE_NODE, state, "lastSyncUpdated", "lastSyncCreated", "lastSyncErrors");
        return state;
    }

    /**
     * Shares the outbound syncState node with the reconcile watermark; only the properties named
     * here are overwritten.
     */
    public void saveOutboundSyncState(String status, long updated, long created, long errors) {
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper state = ensureChild(ensureOutbound(session), "syncState", NT_SYNC_STATE);
                state.setProperty("lastSyncAt",      nowCalendar());
                state.setProperty("lastSyncStatus",  orEmpty(status));
                state.setProperty("lastSyncUpdated", updated);
                state.setProperty("lastSyncCreated", created);
                state.setProperty("lastSyncErrors",  errors);
                session.save();
                return null;
            });
        } catch (Exception e) {
            logger.error("[SFDC-Config] Failed to save outbound sync state", e);
        }
    }

    /** ISO-8601 UTC watermark of the last RECONCILE, or null if none. */
    public String getOutboundReconcileAt() {
        // lastReconcileAt is not among readState's properties, so it is read here directly.
        try {
            return JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                if (!session.nodeExists(OUTBOUND_STATE_NODE)) return null;
                return isoOf(session.getNode(OUTBOUND_STATE_NODE), "lastReconcileAt");
            });
        } catch (Exception e) {
            // Read failures are treated like an absent watermark: the caller gets null either way.
            logger.warn("[SFDC-Config] Could not read lastReconcileAt: {}", e.getMessage());
            return null;
        }
    }

    /**
     * A null or blank value writes nothing, but the save still runs and may create empty outbound
     * and syncState nodes.
     */
    public void setOutboundReconcileAt(String iso) {
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                JCRNodeWrapper state = ensureChild(ensureOutbound(session), "syncState", NT_SYNC_STATE);
                // A malformed string makes Instant.parse throw, which the catch below only logs.
                setDate(state, "lastReconcileAt", iso);
                session.save();
                return null;
            });
        } catch (Exception e) {
            logger.error("[SFDC-Config] Could not save lastReconcileAt", e);
        }
    }

    // -- JCR structure helpers --------------------------------------------------------

    private JCRNodeWrapper getOrCreateRoot(JCRSessionWrapper session) throws RepositoryException {
        if (session.nodeExists(CONFIG_ROOT)) {
            return session.getNode(CONFIG_ROOT);
        }
        // Throws if "/settings" does not exist, since only the last path segment is created.
        JCRNodeWrapper settings = session.getNode("/settings");
        return settings.addNode("jcustomer-sfdc-connector", NT_CONFIG);
    }

    private JCRNodeWrapper ensureOutbound(JCRSessionWrapper session) throws RepositoryException {
        return ensureChild(getOrCreateRoot(session), "outbound", NT_OUTBOUND);
    }

    private JCRNodeWrapper ensureObjectMapping(JCRSessionWrapper session, boolean outbound, String sfObject)
            throws RepositoryException {
        // Both directions use a child named "mapping"; only the parent differs.
        JCRNodeWrapper parent = outbound ? ensureOutbound(session) : getOrCreateRoot(session);
        JCRNodeWrapper mappingSet = ensureChild(parent, "mapping", NT_MAPPING_SET);
        return ensureChild(mappingSet, sfObject, NT_OBJECT_MAPPING);
    }

    private static JCRNodeWrapper ensureChild(JCRNodeWrapper parent, String name, String ntName)
            throws RepositoryException {
        // Existing children are returned as they are, without checking their node type.
        if (parent.hasNode(name)) return parent.getNode(name);
        return parent.addNode(name, ntName);
    }

    /** Writes values: keys in booleanKeys as JCR Boolean, the rest as String. */
    private static void writeStringOrBoolean(JCRNodeWrapper node, Map<String, String> values, Set<String> booleanKeys)
            throws RepositoryException {
        // Every entry is written, including keys that no load method reads back.
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (booleanKeys.contains(e.getKey())) {
                node.setProperty(e.getKey(), toBool(e.getValue()));
            } else {
                // Null values become empty strings rather than removing the property.
                node.setProperty(e.getKey(), orEmpty(e.getValue()));
            }
        }
    }

    /** Loads only the given properties of a node into the target map (strings). */
    private void readInto(String path, Map<String, String> target, String... props) {
        // target is changed only for properties present on the node, so caller-supplied defaults
        // survive a missing node or property.
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                if (!session.nodeExists(path)) return null;
                JCRNodeWrapper node = session.getNode(path);
                for (String p : props) {
                    if (node.hasProperty(p)) target.put(p, node.getProperty(p).getString());
                }
                return null;
            });
        } catch (Exception e) {
            // Logged as a warning because the caller still has its defaults in target.
            logger.warn("[SFDC-Config] Could not read {} — using defaults: {}", path, e.getMessage());
        }
    }

    /** Loads lastSyncAt (ISO) + lastSyncStatus + count properties of a syncState node. */
    private void readState(String path, Map<String, String> target, String... countProps) {
        try {
            JCRTemplate.getInstance().doExecuteWithSystemSession(session -> {
                if (!session.nodeExists(path)) return null;
                JCRNodeWrapper node = session.getNode(path);
                // Goes through isoOf so a Date property is converted to an ISO instant string.
                String iso = isoOf(node, "lastSyncAt");
                if (iso != null) target.put("lastSyncAt", iso);
                if (node.hasProperty("lastSyncStatus")) target.put("lastSyncStatus", node.getProperty("lastSyncStatus").getString());
                for (String p : countProps) {
                    if (node.hasProperty(p)) target.put(p, node.getProperty(p).getString());
                }
                return null;
            });
        } catch (Exception e) {
            logger.error("[SFDC-Config] Failed to load sync state at {}", path, e);
        }
    }

    /** Writes an ISO instant as a JCR Date (UTC) when present, else nothing. */
    private static void setDate(JCRNodeWrapper node, String name, String iso) throws RepositoryException {
        if (iso == null || iso.isBlank()) return;
        // The parsed instant is pinned to UTC before becoming a Calendar, so the stored Date is
        // independent of the server's time zone.
        node.setProperty(name, GregorianCalendar.from(Instant.parse(iso).atZone(ZoneOffset.UTC)));
    }

    /** "Now" as a Calendar for a JCR Date property. */
    private static Calendar nowCalendar() {
        // Built the same way as setDate's values, so written timestamps share the UTC zone.
        return GregorianCalendar.from(Instant.now().atZone(ZoneOffset.UTC));
    }

    /** Reads a JCR Date property as an ISO-8601 instant, or null. */
    private static String isoOf(JCRNodeWrapper node, String name) throws RepositoryException {
        if (!node.hasProperty(name)) return null;
        Value v = node.getProperty(name).getValue();
        // Non-Date values are returned as their raw string, so a string-typed property passes
        // through unchanged.
        if (v.getType() == PropertyType.DATE) {
            // Instant.toString gives ISO-8601 in UTC with a trailing "Z".
            return v.getDate().toInstant().toString();
        }
        return v.getString();
    }

    /**
     * Null and any text other than "true" in any case yield false.
     */
    private static boolean toBool(String s) { return "true".equalsIgnoreCase(s); }
    /**
     * Guards setProperty against null by storing an empty string instead.
     */
    private static String orEmpty(String s) { return s == null ? "" : s; }
}
