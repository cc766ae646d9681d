/*
 * Starts a small SNMP agent on a loopback UDP port that answers from a fixed OID map, points one
 * configured target at it, and tests the server two ways: as JSON-RPC lines over piped stdio, and
 * by calling the tool's handler directly. Each test gets a new agent from startAgent, which
 * stopAgent closes afterwards. The call helper builds the tools again from the current
 * configuration on every call, so a test may swap the configuration between calls.
 */
package org.snmp4j.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

class SnmpMcpServerTest {

    /**
     * The agent answers for SNMPv2-MIB (a scalar) and IF-MIB (its ifTable only), not for HOST-RESOURCES-MIB or
     * ENTITY-MIB. An SNMPv1 request for an object it lacks, or past its last object, fails with noSuchName.
     */
    private static final TreeMap<OID, Variable> AGENT_MIB = new TreeMap<>(Map.of(
            new OID("1.3.6.1.2.1.1.1.0"), new OctetString("test agent"),
            new OID("1.3.6.1.2.1.2.2.1.1.1"), new Integer32(1),
            new OID("1.3.6.1.2.1.30.1.0"), new Integer32(99)));

    private Snmp agent;
    private SnmpMcpServer.ServerConfiguration configuration;

    @BeforeEach
    void startAgent() throws Exception {
        // Port 0 makes the system pick a free port, and the configuration below reads the chosen
        // port back, so the tests never need the fixed SNMP port 161.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        agent = new Snmp(transport);
        agent.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                PDU request = event.getPDU();
                PDU response = new PDU(PDU.RESPONSE, List.of());
                response.setRequestID(request.getRequestID());
                for (VariableBinding vb : request.getVariableBindings()) {
                    // higherEntry returns the first OID strictly after the requested one, which is
                    // the GETNEXT successor: asking for 1.3.6.1.2.1.1.1.0 yields
                    // 1.3.6.1.2.1.2.2.1.1.1.
                    Map.Entry<OID, Variable> next = AGENT_MIB.higherEntry(vb.getOid());
                    if (request.getType() == PDU.GETNEXT) {
                        // Past the last entry, 1.3.6.1.2.1.30.1.0, there is no successor, so the
                        // binding gets the endOfMibView exception value.
                        response.add(next == null ? new VariableBinding(vb.getOid(), Null.endOfMibView)
                                : new VariableBinding(next.getKey(), next.getValue()));
                    } else {
                        // Any other request type takes an exact lookup, and an OID that is absent
                        // gets the noSuchObject exception value.
                        response.add(new VariableBinding(vb.getOid(), AGENT_MIB.getOrDefault(vb.getOid(), Null.noSuchObject)));
                    }
                    // SNMPv1 responses have no exception values, so the first binding that holds
                    // one sets noSuchName. The error index is 1-based, and it equals the response
                    // size at that point: if the second binding fails, the index is 2. The
                    // errorIndex == 0 check keeps the first failure.
                    if (event.getMessageProcessingModel() == MessageProcessingModel.MPv1 && response.getErrorIndex() == 0
                            && response.get(response.size() - 1).isException()) {
                        response.setErrorStatus(PDU.noSuchName);
                        response.setErrorIndex(response.size());
                    }
                }
                if (response.getErrorStatus() != PDU.noError) {
                    // On an error, the response carries the request's bindings unchanged, which is
                    // how the v1 case below sees its bindings echoed back.
                    response.setVariableBindings(request.getVariableBindings());
                }
                try {
                    // The reply goes back through the dispatcher with the request's state
                    // reference, which lets the manager match it to the pending request.
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                            event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
                } catch (Exception e) {
                    // processPdu cannot throw checked exceptions, so a send failure is wrapped
                    // unchecked.
                    throw new IllegalStateException(e);
                }
                event.setProcessed(true);
            }
        });
        agent.listen();
        // One SNMPv2c target named lab, with a 2000 ms timeout and 1 retry. Of the four modules
        // listed, the agent answers for only the first two.
        configuration = new SnmpMcpServer.ServerConfiguration(
                List.of(new SnmpMcpServer.ServerConfiguration.SnmpTargetConfig("lab",
                        "udp:127.0.0.1/" + transport.getListenAddress().getPort(), "2c", "public", 2000, 1)),
                "stubs/mibs", List.of("SNMPv2-MIB", "IF-MIB", "HOST-RESOURCES-MIB", "ENTITY-MIB"));
    }

    @AfterEach
    void stopAgent() throws Exception {
        agent.close();
    }

    /**
     * Only one tool is created, so get(0) takes it. The handler is called with a null exchange,
     * and the request carries the arguments unchanged.
     */
    private McpSchema.CallToolResult call(Map<String, Object> arguments) throws Exception {
        McpServerFeatures.SyncToolSpecification tool =
                SnmpMcpServer.toolSpecification(SnmpMcpServer.createTools(configuration).get(0));
        return tool.callHandler().apply(null, new McpSchema.CallToolRequest(tool.tool().name(), arguments));
    }

    private static String text(McpSchema.CallToolResult result) {
        // The result's first content item is assumed to be text.
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    @Test
    void servesToolAndTargetsOverStdio() throws Exception {
        PipedOutputStream toServer = new PipedOutputStream();
        // Both pipes get 64 KiB buffers (1 << 16 = 65536 bytes). The server reads what toServer
        // writes and writes into fromServer.
        PipedInputStream fromServer = new PipedInputStream(1 << 16);
        McpSyncServer server = SnmpMcpServer.start(configuration, new StdioServerTransportProvider(
                McpJsonDefaults.getMapper(), new PipedInputStream(toServer, 1 << 16), new PipedOutputStream(fromServer)));
        BufferedReader responses = new BufferedReader(new InputStreamReader(fromServer, StandardCharsets.UTF_8));
        String[] requests = {
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\","
                        + "\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}",
                "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"resources/list\"}",
                "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"resources/read\",\"params\":{\"uri\":\"snmp/target/lab\"}}"};
        JsonNode[] answers = new JsonNode[requests.length];
        try {
            // Requests and replies go in lockstep: one line is written and flushed, then exactly
            // one reply line is read, so answers[i] always belongs to requests[i].
            for (int i = 0; i < requests.length; i++) {
                toServer.write((requests[i] + "\n").getBytes(StandardCharsets.UTF_8));
                toServer.flush();
                answers[i] = JsonMapper.shared().readTree(responses.readLine());
                if (i == 0) {
                    // The initialized notification follows initialize. It has no id and gets no
                    // reply, so no line is read for it.
                    toServer.write("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}\n"
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            // Closing in finally stops the server even when a read or parse fails.
            server.close();
        }
        assertEquals("snmp-mcp-server", answers[0].at("/result/serverInfo/name").asString());
        JsonNode tool = answers[1].at("/result/tools/0");
        assertEquals("snmp_detect_mib_modules", tool.get("name").asString());
        assertEquals("SNMP MIB Module Support Detection", tool.get("title").asString());
        assertTrue(tool.at("/annotations/readOnlyHint").asBoolean());
        // A parameter of type Integer.class maps to "integer" and any other type maps to "string",
        // and only targetName is required.
        assertEquals("string", tool.at("/inputSchema/properties/targetName/type").asString());
        assertEquals("integer", tool.at("/inputSchema/properties/limit/type").asString());
        assertEquals("[\"targetName\"]", tool.at("/inputSchema/required").toString());
        assertEquals("snmp/target/lab", answers[2].at("/result/resources/0/uri").asString());
        // The resource text is the target record written as JSON, so its address must match the
        // configured one.
        assertEquals(configuration.targets().get(0).address(),
                JsonMapper.shared().readTree(answers[3].at("/result/contents/0/text").asString()).get("address").asString());
    }

    @Test
    void detectsTheModulesTheAgentAnswersFor() throws Exception {
        // The tool runs once without a limit and once with limit 1, and both runs must find the
        // same set.
        for (Object limit : new Object[]{null, 1}) {
            McpSchema.CallToolResult result = call(limit == null ? Map.of("targetName", "lab")
                    : Map.of("targetName", "lab", "limit", limit));
            assertFalse(result.isError());
            JsonNode json = JsonMapper.shared().readTree(text(result));
            // The modules come in the order they were confirmed, which depends on the limit.
            assertEquals(Set.of("SNMPv2-MIB", "IF-MIB"), Set.of(json.get("moduleList").asString().split(", ")),
                    "limit " + limit);
        }
        // An SNMPv1 agent fails a whole batch with noSuchName and echoes its bindings; none of them counts.
        configuration = new SnmpMcpServer.ServerConfiguration(List.of(new SnmpMcpServer.ServerConfiguration.SnmpTargetConfig(
                "old", configuration.targets().get(0).address(), "1", "public", 2000, 1)),
                configuration.mibDirectory(), configuration.mibModules());
        // The v1 target points at the same agent, where any batch holding a missing object fails
        // as a whole with noSuchName.
        String v1Modules = JsonMapper.shared().readTree(text(call(Map.of("targetName", "old")))).get("moduleList").asString();
        // Only the absence of the unanswered modules is checked, since failed v1 batches may also
        // hide modules the agent does serve.
        assertFalse(v1Modules.contains("HOST-RESOURCES-MIB") || v1Modules.contains("ENTITY-MIB"), v1Modules);
    }

    @Test
    void badArgumentsGiveErrorResults() throws Exception {
        // A call with no targetName, a limit that is no integer, and an unknown target all give
        // error results. The unknown-target message lists the configured names in brackets.
        assertTrue(call(Map.of()).isError());
        assertTrue(call(Map.of("targetName", "lab", "limit", "x")).isError());
        McpSchema.CallToolResult unknown = call(Map.of("targetName", "nowhere"));
        assertTrue(unknown.isError());
        assertTrue(text(unknown).contains("[lab]"), text(unknown));
    }
}
