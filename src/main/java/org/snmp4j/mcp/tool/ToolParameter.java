package org.snmp4j.mcp.tool;

/**
 * An input parameter of a {@link McpTool}.
 *
 * @param name        the argument name
 * @param description what the argument means
 * @param required    whether a call must give it
 * @param type        the Java type of its value, e.g. {@code String.class} or {@code Integer.class}
 */
public record ToolParameter(String name, String description, boolean required, Class<?> type) {
}
