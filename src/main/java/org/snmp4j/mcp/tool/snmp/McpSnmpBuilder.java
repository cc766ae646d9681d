package org.snmp4j.mcp.tool.snmp;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.fluent.PduBuilder;
import org.snmp4j.fluent.SnmpBuilder;
import org.snmp4j.fluent.TargetBuilder;
import org.snmp4j.mcp.SnmpMcpServer;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;

/**
 * Builds the {@link Snmp} session, the {@link Target} and the PDUs for a configured SNMP target on
 * SNMP4J's fluent {@link SnmpBuilder}.
 */
public final class McpSnmpBuilder {

    private final SnmpBuilder snmpBuilder;
    private TargetBuilder<Address> targetBuilder;

    private McpSnmpBuilder(SnmpBuilder snmpBuilder) {
        this.snmpBuilder = snmpBuilder;
    }

    public static McpSnmpBuilder builder(SnmpBuilder snmpBuilder) {
        return new McpSnmpBuilder(snmpBuilder);
    }

    public McpSnmpBuilder withTarget(SnmpMcpServer.ServerConfiguration.SnmpTargetConfig targetConfig) {
        // The version goes first: community() checks it.
        targetBuilder = snmpBuilder.target(GenericAddress.parse(targetConfig.address()))
                .version("v" + targetConfig.version())
                .community(new OctetString(targetConfig.community()))
                .timeout(targetConfig.timeout())
                .retries(targetConfig.retries());
        return this;
    }

    public Target<Address> buildTarget() {
        return targetBuilder.build();
    }

    /** Returns {@code current}, or a new {@link Snmp} listening on UDP for SNMPv1 and v2c when it is null. */
    public Snmp buildSnmp(Snmp current) throws IOException {
        return current != null ? current : snmpBuilder.udp().v1().v2c().build();
    }

    public PduBuilder buildPdu() {
        return targetBuilder.pdu();
    }
}
