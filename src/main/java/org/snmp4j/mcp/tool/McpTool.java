package org.snmp4j.mcp.tool;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * A tool that the server offers to MCP clients.
 */
public interface McpTool {

    String getId();

    String getName();

    String getVersion();

    String getTitle();

    McpSchema.ToolAnnotations getAnnotation();

    String getDescription();

    /** A tool that is not available is not offered to clients. */
    boolean isAvailable();

    List<String> getRequiredContexts();

    /** The tool's input parameters, from which its input schema is built. */
    List<ToolParameter> getParameters();

    ToolResult execute(Map<String, Object> params) throws McpToolException;
}
