/*
 * Checks how SnmpVariableParser turns text into SNMP4J variables. parse types a value by the
 * object its OID belongs to, looked up in an SmiManager loaded with SNMPv2-MIB and IF-MIB.
 * parseByType maps a type name or alias straight to a variable class.
 */
package org.snmp4j.mcp.tool.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.snmp4j.smi.SmiManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;

class SnmpVariableParserTest {

    @Test
    void parseTypesValuesThroughTheLoadedMibs() throws Exception {
        SmiManager smiManager = new SmiManager(Path.of("stubs/mibs"));
        smiManager.loadModule("SNMPv2-MIB");
        smiManager.loadModule("IF-MIB");

        // The instance OID sysUpTime.0 resolves to its scalar by prefix match and is parsed as
        // TimeTicks.
        assertEquals(new TimeTicks(4200), SnmpVariableParser.parse(new OID("1.3.6.1.2.1.1.3.0"), "4200", smiManager));
        assertEquals(new OID("1.3.6.1.4.1.8072"),
                SnmpVariableParser.parse(new OID("1.3.6.1.2.1.1.2.0"), "1.3.6.1.4.1.8072", smiManager));
        // The ifSpeed column instance for row 3 gives a Gauge32.
        assertEquals(new Gauge32(1000), SnmpVariableParser.parse(new OID("1.3.6.1.2.1.2.2.1.5.3"), "1000", smiManager));
        // An OID no loaded module types, and no SmiManager at all, give an OctetString.
        assertEquals(new OctetString("42"), SnmpVariableParser.parse(new OID("1.3.6.1.4.1.99.1.0"), "42", smiManager));
        // Without an SmiManager, even a typed OID falls back to OctetString.
        assertEquals(new OctetString("4200"), SnmpVariableParser.parse(new OID("1.3.6.1.2.1.1.3.0"), "4200", null));
        // ifMtu is an Integer32: a value that is no number is not turned into text.
        assertThrows(RuntimeException.class,
                () -> SnmpVariableParser.parse(new OID("1.3.6.1.2.1.2.2.1.4.1"), "large", smiManager));
    }

    @Test
    void parseByTypeFollowsTheAliasTable() {
        byte[] bytes = {0x0a, 0x1b, 0x2c, 0x3d};
        // Type names match case-insensitively, and colon, dash and space all work as byte
        // separators.
        assertArrayEquals(bytes, ((OctetString) SnmpVariableParser.parseByType("HEX", "0a:1b-2c 3d")).getValue());
        // The "d" alias reads dot-separated decimal bytes, so 255 becomes byte -1.
        assertArrayEquals(new byte[]{10, 0, (byte) 255},
                ((OctetString) SnmpVariableParser.parseByType("d", "10.0.255")).getValue());
        // The "bin" alias reads groups of eight binary digits.
        assertArrayEquals(new byte[]{1, (byte) 255},
                ((OctetString) SnmpVariableParser.parseByType("bin", "00000001 11111111")).getValue());
        assertEquals(new Gauge32(7), SnmpVariableParser.parseByType("uint", "7"));
        assertEquals(new Counter32(7), SnmpVariableParser.parseByType("c", "7"));
        assertEquals(new Counter64(7), SnmpVariableParser.parseByType("C64", "7"));
        assertEquals(new OctetString("eth0"), SnmpVariableParser.parseByType("OCTET STRING", "eth0"));
        // An unknown type name yields null rather than throwing.
        assertNull(SnmpVariableParser.parseByType("FLOAT", "1.5"));
    }
}
