package org.snmp4j.mcp.tool;

/**
 * Thrown by {@link McpTool#execute} when a tool call fails; the client gets an error result with its message.
 */
public class McpToolException extends Exception {

    public McpToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
