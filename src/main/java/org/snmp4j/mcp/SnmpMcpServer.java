package org.snmp4j.mcp;

import com.snmp4j.smi.SmiManager;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.log.JavaLogFactory;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mcp.tool.McpTool;
import org.snmp4j.mcp.tool.McpToolException;
import org.snmp4j.mcp.tool.ToolParameter;
import org.snmp4j.mcp.tool.ToolResult;
import org.snmp4j.mcp.tool.snmp.agent.McpSnmpModuleSupport;

/**
 * MCP server that loads the configured MIB modules and serves the SNMP tools and the configured SNMP
 * targets over stdio. Stdout carries only MCP messages; logs go to stderr.
 */
public final class SnmpMcpServer {

    private static final String TARGET_URI_PREFIX = "snmp/target/";

    /**
     * The server's JSON configuration file.
     *
     * @param targets      the SNMP targets the tools may reach
     * @param mibDirectory the folder the MIB modules are loaded from
     * @param mibModules   the names of the MIB modules to load
     */
    public record ServerConfiguration(List<SnmpTargetConfig> targets, String mibDirectory, List<String> mibModules) {

        /**
         * @param targetName the unique name the tools know the target by
         * @param address    the agent's address, e.g. {@code udp:127.0.0.1/161}
         * @param version    the SNMP version, {@code 1} or {@code 2c}
         * @param community  the community
         * @param timeout    the request timeout in milliseconds
         * @param retries    how often a request is sent again after a timeout
         */
        public record SnmpTargetConfig(String targetName, String address, String version, String community,
                                       long timeout, int retries) {
        }
    }

    private SnmpMcpServer() {
    }

    public static void main(String[] args) throws IOException {
        LogFactory.setLogFactory(new JavaLogFactory());
        McpJsonMapper jsonMapper = McpJsonDefaults.getMapper();
        ServerConfiguration configuration =
                jsonMapper.readValue(Files.readAllBytes(Path.of(args[0])), ServerConfiguration.class);
        start(configuration, new StdioServerTransportProvider(jsonMapper));
    }

    static McpSyncServer start(ServerConfiguration configuration, McpServerTransportProvider transport)
            throws IOException {
        List<McpServerFeatures.SyncResourceSpecification> resources = new ArrayList<>();
        for (ServerConfiguration.SnmpTargetConfig target : configuration.targets()) {
            String uri = TARGET_URI_PREFIX + target.targetName();
            String json = McpJsonDefaults.getMapper().writeValueAsString(target);
            resources.add(new McpServerFeatures.SyncResourceSpecification(
                    McpSchema.Resource.builder().uri(uri).name(target.targetName())
                            .description("SNMP target configuration").mimeType("application/json").build(),
                    (exchange, request) -> new McpSchema.ReadResourceResult(
                            List.of(new McpSchema.TextResourceContents(uri, "application/json", json)))));
        }
        return McpServer.sync(transport)
                .serverInfo("snmp-mcp-server", "0.1.0")
                .capabilities(McpSchema.ServerCapabilities.builder().tools(false).resources(false, false).build())
                .tools(createTools(configuration).stream().filter(McpTool::isAvailable)
                        .map(SnmpMcpServer::toolSpecification).toList())
                .resources(resources)
                .build();
    }

    /** Loads the configured MIB modules and creates the tools that use them. */
    static List<McpTool> createTools(ServerConfiguration configuration) throws IOException {
        SmiManager smiManager = new SmiManager(Path.of(configuration.mibDirectory()));
        for (String moduleName : configuration.mibModules()) {
            smiManager.loadModule(moduleName);
        }
        return List.of(new McpSnmpModuleSupport(configuration::targets, smiManager));
    }

    static McpServerFeatures.SyncToolSpecification toolSpecification(McpTool tool) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        for (ToolParameter parameter : tool.getParameters()) {
            properties.put(parameter.name(), Map.of(
                    "type", parameter.type() == Integer.class ? "integer" : "string",
                    "description", parameter.description()));
            if (parameter.required()) {
                required.add(parameter.name());
            }
        }
        McpSchema.Tool schema = McpSchema.Tool.builder()
                .name(tool.getName())
                .title(tool.getTitle())
                .description(tool.getDescription())
                .annotations(tool.getAnnotation())
                .inputSchema(new McpSchema.JsonSchema("object", properties, required, null, null, null))
                .build();
        return new McpServerFeatures.SyncToolSpecification(schema, (exchange, request) -> {
            try {
                ToolResult result = tool.execute(request.arguments() == null ? Map.of() : request.arguments());
                return McpSchema.CallToolResult.builder()
                        .addTextContent(result.success() ? result.content() : result.message())
                        .isError(!result.success()).build();
            } catch (McpToolException e) {
                return McpSchema.CallToolResult.builder().addTextContent(e.getMessage()).isError(true).build();
            }
        });
    }
}
