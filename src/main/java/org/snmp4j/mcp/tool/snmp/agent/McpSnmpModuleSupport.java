/*
 * Detects which loaded MIB modules a configured SNMP target implements, and reports them as JSON.
 * execute checks the target name and the optional batch limit, looks up the target through the
 * supplier, and calls detectModules. detectModules sorts each module's table and scalar objects
 * into per-module queues. It then runs rounds that take one object per unconfirmed module into a
 * GETNEXT batch and a GET batch, and the flush helpers send a batch once it reaches the limit. A
 * module that answers is added to the implemented set, and later rounds skip it. The snmpBuilder
 * and snmp fields are created lazily under the instance lock and passed back into the builder on
 * later calls.
 */
package org.snmp4j.mcp.tool.snmp.agent;

import com.snmp4j.smi.SmiManager;
import com.snmp4j.smi.SmiObject;
import com.snmp4j.smi.SmiObjectFilter;
import com.snmp4j.smi.SmiType;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.fluent.SnmpBuilder;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mcp.SnmpMcpServer;
import org.snmp4j.mcp.tool.McpTool;
import org.snmp4j.mcp.tool.McpToolException;
import org.snmp4j.mcp.tool.ToolParameter;
import org.snmp4j.mcp.tool.ToolResult;
import org.snmp4j.mcp.tool.snmp.McpSnmpBuilder;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class McpSnmpModuleSupport implements McpTool {

    /**
     * Returned by both getId and getName.
     */
    public static final String TOOL_ID = "snmp_detect_mib_modules";

    private static final LogAdapter LOGGER = LogFactory.getLogger(McpSnmpModuleSupport.class.getName());

    /**
     * A given limit is clamped into MIN_LIMIT..MAX_LIMIT rather than rejected, so 25 becomes 10
     * and 0 becomes 1.
     */
    private static final int DEFAULT_LIMIT = 5;
    private static final int MIN_LIMIT = 1;
    private static final int MAX_LIMIT = 10;

    /**
     * Called again on every lookup, so each execute sees the current target list; a null list
     * counts as no targets.
     */
    private final Supplier<List<SnmpMcpServer.ServerConfiguration.SnmpTargetConfig>> snmpTargetsSupplier;
    private final SmiManager smiManager;

    /**
     * Guarded by this; created on the first detectModules call and kept for later ones.
     */
    private SnmpBuilder snmpBuilder;
    /**
     * Set under the same lock as snmpBuilder; each call copies it into a local before probing.
     */
    private Snmp snmp;

    public McpSnmpModuleSupport(Supplier<List<SnmpMcpServer.ServerConfiguration.SnmpTargetConfig>> snmpTargetsSupplier,
                                SmiManager smiManager) {
        this.snmpTargetsSupplier = snmpTargetsSupplier;
        this.smiManager = smiManager;
    }

    @Override
    public String getId() { return TOOL_ID; }

    @Override
    public String getName() { return TOOL_ID; }

    @Override
    public String getVersion() { return "0.1.0"; }

    @Override
    public String getTitle() { return "SNMP MIB Module Support Detection"; }

    @Override
    public McpSchema.ToolAnnotations getAnnotation() {
        return new McpSchema.ToolAnnotations(getId(), true, false, false, true, false);
    }

    @Override
    public String getDescription() {
        return "Determines which loaded MIB modules are implemented by an SNMP target by probing " +
                "table objects (via GETNEXT) and scalar objects (via GET). " +
                "Returns the supported module names as a comma-separated list. " +
                "MIB modules must be loaded on the server before calling this tool.";
    }

    @Override
    public boolean isAvailable() {
        List<SnmpMcpServer.ServerConfiguration.SnmpTargetConfig> targets = snmpTargetsSupplier.get();
        // execute checks the target and smiManager again, because the supplier's list can change
        // after this check.
        return targets != null && !targets.isEmpty() && smiManager != null;
    }

    @Override
    public List<String> getRequiredContexts() {
        return Collections.singletonList("snmp-agent");
    }

    @Override
    public List<ToolParameter> getParameters() {
        return List.of(
                new ToolParameter("targetName",
                        "Unique name of the SNMP target configuration to use. " +
                                "See the snmp/target/{targetName} resources for available targets.",
                        true, String.class),
                new ToolParameter("limit",
                        "Maximum number of variable bindings per PDU (1–10, default 5). " +
                                "A higher value reduces the number of round-trips at the cost of larger PDUs.",
                        false, Integer.class)
        );
    }

    @Override
    public ToolResult execute(Map<String, Object> params) throws McpToolException {
        // 1. Validate required parameters
        String targetName = (String) params.get("targetName");
        // A whitespace-only name such as "  " is rejected the same way as an absent one.
        if (targetName == null || targetName.isBlank()) {
            return ToolResult.failure("Missing required parameter: targetName");
        }

        // 2. Parse optional limit
        int limit = DEFAULT_LIMIT;
        Object limitObj = params.get("limit");
        if (limitObj != null) {
            try {
                // Going through toString accepts both an Integer and a numeric string such as "7";
                // a Double 7.0 becomes "7.0", fails parseInt and returns the failure below.
                int parsed = Integer.parseInt(limitObj.toString());
                limit = Math.clamp(parsed, MIN_LIMIT, MAX_LIMIT);
            } catch (NumberFormatException e) {
                return ToolResult.failure("Parameter 'limit' must be an integer between 1 and 10");
            }
        }

        // 3. Resolve target
        SnmpMcpServer.ServerConfiguration.SnmpTargetConfig targetConfig = findTarget(targetName);
        // The failure message lists every configured name so the caller can correct the request.
        if (targetConfig == null) {
            return ToolResult.failure("SNMP target '" + targetName + "' not found. " +
                    "Available targets: " + collectTargetNames());
        }

        // 4. Require a SmiManager
        if (smiManager == null) {
            return ToolResult.failure("No SmiManager available; load MIB modules before using this tool.");
        }

        // 5. Detect implemented modules
        try {
            // Only IOException from sending is turned into McpToolException; the earlier problems
            // return failure results instead.
            List<String> implemented = detectModules(targetConfig, limit);
            String json = buildResultJson(targetName, implemented, limit);
            return ToolResult.success(json,
                    "Detected " + implemented.size() + " implemented MIB module(s) on " + targetName);
        } catch (IOException e) {
            throw new McpToolException("SNMP communication error: " + e.getMessage(), e);
        }
    }

    // -------------------------------------------------------------------------
    // Core detection logic
    // -------------------------------------------------------------------------

    /**
     * Probes every table object (via GETNEXT) and every scalar object
     * (via GET) defined in each loaded MIB module. A module is considered
     * implemented as soon as any of its objects returns a non-exception result.
     *
     * <p>Requests are batched up to {@code limit} variable bindings per PDU and
     * processed round-robin over the modules.</p>
     */
    private List<String> detectModules(
            SnmpMcpServer.ServerConfiguration.SnmpTargetConfig targetConfig, int limit)
            throws IOException {

        // These locals pin this call's target, builder and Snmp, so the probing below never reads
        // the shared fields again.
        Target<Address> target;
        McpSnmpBuilder builder;
        Snmp snmp;
        // This call's builder and target, and the shared Snmp, are created under the lock. The
        // existing Snmp is passed back in so buildSnmp can reuse it across calls. The flush
        // helpers get this call's builder and Snmp, so a concurrent call cannot swap them.
        synchronized (this) {
            snmpBuilder = snmpBuilder == null
                    ? new SnmpBuilder().allowIncrementalConfigAfterBuild() : snmpBuilder;
            builder = McpSnmpBuilder.builder(snmpBuilder).withTarget(targetConfig);
            target = builder.buildTarget();
            // Stores the Snmp in the field for the next call and keeps it in the local for this
            // one.
            snmp = this.snmp = builder.buildSnmp(this.snmp);
        }

        // Collect table / scalar objects per module, in the order the modules are loaded
        Map<String, Deque<SmiObject>> moduleNextQueues = new LinkedHashMap<>();
        Map<String, Deque<SmiObject>> moduleGetQueues = new LinkedHashMap<>();
        List<String> orderedModules = new ArrayList<>();

        // Selects by SmiType only, so every table and scalar object passes and all other kinds are
        // dropped.
        SmiObjectFilter<SmiObject> tableOrScalar = new SmiObjectFilter<>() {
            @Override
            public boolean passesFilter(SmiType type) {
                return type == SmiType.OBJECT_TYPE_TABLE || type == SmiType.OBJECT_TYPE_SCALAR;
            }

            @Override
            public boolean passesFilter(SmiObject obj) { return true; }
        };
        // The LinkedHashMaps and orderedModules keep the order in which getLoadedModuleNames
        // returns modules, which is also the order of the result.
        for (String moduleName : smiManager.getLoadedModuleNames()) {
            List<SmiObject> objs;
            // A module whose lookup throws is skipped with a warning, and detection of the other
            // modules goes on.
            try {
                objs = smiManager.findSmiObject(moduleName, tableOrScalar);
            } catch (Exception e) {
                LOGGER.warn("Skipping module '" + moduleName + "': " + e.getMessage());
                continue;
            }
            if (objs == null || objs.isEmpty()) continue;

            Deque<SmiObject> nextQ = new ArrayDeque<>();
            Deque<SmiObject> getQ  = new ArrayDeque<>();
            // An object whose type cannot be read is dropped silently; only tables and scalars are
            // queued.
            for (SmiObject obj : objs) {
                try {
                    SmiType t = obj.getType();
                    if (t == SmiType.OBJECT_TYPE_TABLE) {
                        nextQ.add(obj);
                    } else if (t == SmiType.OBJECT_TYPE_SCALAR) {
                        getQ.add(obj);
                    }
                } catch (Exception ignored) { }
            }
            // A module with nothing to probe is never listed, so it cannot appear in the result or
            // hold back the early stop below.
            if (!nextQ.isEmpty() || !getQ.isEmpty()) {
                orderedModules.add(moduleName);
                if (!nextQ.isEmpty()) moduleNextQueues.put(moduleName, nextQ);
                if (!getQ.isEmpty())  moduleGetQueues.put(moduleName, getQ);
            }
        }

        // Probe tracking
        Set<String> implementedModules = new LinkedHashSet<>();
        // These are parallel lists: nextVBMods.get(i) names the module of nextVBs.get(i), and the
        // flush helpers rely on this alignment to map answers back to modules.
        List<VariableBinding> nextVBs  = new ArrayList<>();
        List<String>          nextVBMods = new ArrayList<>();
        List<VariableBinding> getVBs   = new ArrayList<>();
        List<String>          getVBMods = new ArrayList<>();

        // Round-robin loop: one table and/or one scalar poll per module per round
        boolean anyMore = true;
        // Each round takes at most one table and one scalar per unconfirmed module, so an object
        // is probed at most once. For example, with modules A (three tables) and B (one scalar)
        // and limit 5, round one queues A's first table and B's scalar. If neither answers, round
        // two queues A's second table, and so on.
        while (anyMore) {
            anyMore = false;

            for (String mod : orderedModules) {
                // Bindings already queued for a module confirmed since then stay in the batch; a
                // second hit only adds the name to the set again.
                if (implementedModules.contains(mod)) continue;

                // Enqueue one GETNEXT for the front table in this module
                Deque<SmiObject> q = moduleNextQueues.get(mod);
                if (q != null && !q.isEmpty()) {
                    OID oid = oidOf(q.poll());
                    if (oid != null) {
                        nextVBs.add(new VariableBinding(oid));
                        nextVBMods.add(mod);
                        anyMore = true;
                        // Flushing in the middle of a round lets a confirmation take effect at
                        // once, so modules later in the same round are not probed again
                        // needlessly.
                        if (nextVBs.size() >= limit) {
                            flushGetNext(builder, snmp, target, nextVBs, nextVBMods, implementedModules);
                        }
                    }
                }
            }

            for (String mod : orderedModules) {
                if (implementedModules.contains(mod)) continue;

                // Enqueue one GET (scalar instance = object OID + .0) for the front scalar
                Deque<SmiObject> q = moduleGetQueues.get(mod);
                if (q != null && !q.isEmpty()) {

                    OID oid = oidOf(q.poll());
                    if (oid != null) {
                        // The scalar instance is the object OID plus .0, for example
                        // 1.3.6.1.2.1.1.1 becomes 1.3.6.1.2.1.1.1.0. It is built on a new OID so
                        // that oid is left unchanged.
                        OID scalarOid = new OID(oid);
                        scalarOid.append(0);
                        getVBs.add(new VariableBinding(scalarOid));
                        getVBMods.add(mod);
                        anyMore = true;
                        if (getVBs.size() >= limit) {
                            flushGet(builder, snmp, target, getVBs, getVBMods, implementedModules);
                        }
                    }
                }
            }

            // Stop early if every module is already confirmed
            if (!orderedModules.isEmpty() && implementedModules.containsAll(orderedModules)) {
                // Leaves the loop without waiting for a round that enqueues nothing, and so saves
                // probes once every listed module is confirmed.
                break;
            }
        }

        // Flush any remaining partial batches
        if (!nextVBs.isEmpty()) flushGetNext(builder, snmp, target, nextVBs, nextVBMods, implementedModules);
        // Partial batches from the last round are sent here, GETNEXT before GET.
        if (!getVBs.isEmpty())  flushGet(builder, snmp, target, getVBs, getVBMods, implementedModules);

        // Copies the set into a list, keeping the order in which modules were confirmed.
        return new ArrayList<>(implementedModules);
    }

    /**
     * Sends a GETNEXT PDU. For each variable binding that returns a non-exception
     * result whose OID starts with the requested OID, marks the corresponding
     * module as implemented and removes it from further probing.
     */
    private void flushGetNext(McpSnmpBuilder builder, Snmp snmp, Target<Address> target,
                               List<VariableBinding> vbs,
                               List<String> modules,
                               Set<String> implemented) throws IOException {
        // The PDU comes from the builder's settings for this target, and its type is then set to
        // GETNEXT.
        PDU pdu = builder.buildPdu().build();
        pdu.setType(PDU.GETNEXT);
        for (VariableBinding vb : vbs) {
            pdu.add(vb);
        }
        LOGGER.debug("Sending GETNEXT with " + vbs.size() + " VBs to " + target.getAddress());
        // A null event or response leaves every module in this batch unconfirmed; the lists are
        // still cleared below.
        ResponseEvent<Address> event = snmp.send(pdu, target);
        if (event != null) {
            PDU response = event.getResponse();
            // An error response, such as SNMPv1's noSuchName, echoes the request's bindings, so
            // none of them counts.
            if (response != null && response.getErrorStatus() == PDU.noError) {
                List<? extends VariableBinding> respVBs = response.getVariableBindings();
                // Bounded by both sizes, so a short response confirms only the bindings it
                // actually carries.
                for (int i = 0; i < Math.min(vbs.size(), respVBs.size()); i++) {
                    VariableBinding respVB = respVBs.get(i);
                    OID reqOID = vbs.get(i).getOid();
                    // GETNEXT returns the next OID in order even when the table is empty or
                    // absent, so the answer counts only if it lies under the requested table. For
                    // example, a request for 1.3.6.1.2.1.2.2 answered with 1.3.6.1.2.1.4.1.0 does
                    // not count. Exception values such as endOfMibView also do not count.
                    if (!respVB.isException() && respVB.getOid().startsWith(reqOID)) {
                        implemented.add(modules.get(i));
                    }
                }
            }
        }
        // Clearing here empties the caller's lists, so the next batch starts fresh and these
        // bindings are not sent again.
        vbs.clear();
        modules.clear();
    }

    /**
     * Sends a GET PDU. For each variable binding that returns a non-exception
     * result, marks the corresponding module as implemented.
     */
    private void flushGet(McpSnmpBuilder builder, Snmp snmp, Target<Address> target,
                           List<VariableBinding> vbs,
                           List<String> modules,
                           Set<String> implemented) throws IOException {
        PDU pdu = builder.buildPdu().build();
        pdu.setType(PDU.GET);
        for (VariableBinding vb : vbs) {
            pdu.add(vb);
        }
        LOGGER.debug("Sending GET with " + vbs.size() + " VBs to " + target.getAddress());
        ResponseEvent<Address> event = snmp.send(pdu, target);
        if (event != null) {
            PDU response = event.getResponse();
            // As with GETNEXT, an error status discards the whole batch, so one missing object can
            // hide other modules' answers in the same PDU.
            if (response != null && response.getErrorStatus() == PDU.noError) {
                List<? extends VariableBinding> respVBs = response.getVariableBindings();
                for (int i = 0; i < Math.min(vbs.size(), respVBs.size()); i++) {
                    VariableBinding respVB = respVBs.get(i);
                    // noSuchObject and noSuchInstance are exception values, so only a real value
                    // for the .0 instance confirms the module.
                    if (!respVB.isException()) {
                        implemented.add(modules.get(i));
                    }
                }
            }
        }
        vbs.clear();
        modules.clear();
    }

    /** Safe wrapper around SmiObject.getOID() that returns null on any exception. */
    private static OID oidOf(SmiObject obj) {
        try {
            // A null return makes detectModules skip the object and move on.
            return obj.getOID();
        } catch (Exception ignored) {
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Result serialization
    // -------------------------------------------------------------------------

    private String buildResultJson(String targetName, List<String> modules, int limit) {
        // Writes the modules twice: once as a single comma-separated string and once as a JSON
        // array in the same order.
        StringBuilder sb = new StringBuilder(256);
        sb.append("{\"targetName\":").append(jsonQuote(targetName));
        sb.append(",\"moduleCount\":").append(modules.size());
        sb.append(",\"limit\":").append(limit);
        sb.append(",\"moduleList\":").append(jsonQuote(String.join(", ", modules)));
        sb.append(",\"implementedModules\":[");
        for (int i = 0; i < modules.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(jsonQuote(modules.get(i)));
        }
        sb.append("]}");
        return sb.toString();
    }

    private static String jsonQuote(String s) {
        if (s == null) return "null";
        // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
        // doubled; a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // -------------------------------------------------------------------------
    // Target lookup helpers
    // -------------------------------------------------------------------------

    private SnmpMcpServer.ServerConfiguration.SnmpTargetConfig findTarget(String name) {
        // The name must match exactly, case included; the first matching entry wins.
        List<SnmpMcpServer.ServerConfiguration.SnmpTargetConfig> targets = snmpTargetsSupplier.get();
        if (targets == null) return null;
        for (SnmpMcpServer.ServerConfiguration.SnmpTargetConfig t : targets) {
            if (name.equals(t.targetName())) return t;
        }
        return null;
    }

    private List<String> collectTargetNames() {
        List<SnmpMcpServer.ServerConfiguration.SnmpTargetConfig> targets = snmpTargetsSupplier.get();
        // An empty list here yields "[]" in the not-found message.
        if (targets == null) return Collections.emptyList();
        List<String> names = new ArrayList<>(targets.size());
        for (SnmpMcpServer.ServerConfiguration.SnmpTargetConfig t : targets) {
            names.add(t.targetName());
        }
        return names;
    }
}
