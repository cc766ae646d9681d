package org.snmp4j.mcp.tool;

/**
 * The outcome of a {@link McpTool} call.
 *
 * @param success whether the call succeeded
 * @param content the result content returned to the client, {@code null} on failure
 * @param message a short summary, or the error message on failure
 */
public record ToolResult(boolean success, String content, String message) {

    public static ToolResult success(String content, String message) {
        return new ToolResult(true, content, message);
    }

    public static ToolResult failure(String message) {
        return new ToolResult(false, null, message);
    }
}
