package org.snmp4j.mcp.tool.snmp;

import com.snmp4j.smi.SmiManager;
import com.snmp4j.smi.SmiObjectType;

import java.text.ParseException;
import java.util.Locale;

import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Opaque;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

/**
 * Parses a string value into a SNMP {@link Variable} instance, given an
 * OID and a {@link SmiManager} that knows about the loaded MIB modules.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>{@link SmiManager#parse(OID, String)} — fully SMI-aware, handles enums,
 *       constrained integers, BITS, octet string hex/dec/bin formats, etc.</li>
 *   <li>If that parse fails, retry with the syntax of the OID's {@link SmiObjectType}.</li>
 *   <li>If SmiManager cannot find the OID, fall back to {@link OctetString}.</li>
 * </ol>
 */
public final class SnmpVariableParser {

    private static final LogAdapter LOGGER = LogFactory.getLogger(SnmpVariableParser.class.getName());

    private SnmpVariableParser() {
    }

    /**
     * Parse {@code valueString} into a {@link Variable} matching the named OID.
     *
     * @param oid         the object identifier of the variable (used by SmiManager for type lookup)
     * @param valueString the textual representation of the value
     * @param smiManager  an optional SmiManager; may be {@code null}
     * @return the parsed Variable
     */
    public static Variable parse(OID oid, String valueString, SmiManager smiManager) {
        // Without a SmiManager the OID cannot be typed, so the value goes straight to the
        // OctetString fallback below.
        if (smiManager != null) {
            try {
                Variable variable = smiManager.parse(oid, valueString);
                // A null result, as opposed to a ParseException, also ends at the OctetString
                // fallback.
                if (variable != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("parse: oid=" + oid + " resolved by SmiManager to "
                                + variable.getSyntaxString() + "='" + variable + "'");
                    }
                    return variable;
                }
            } catch (ParseException e) {
                // If the OID has no known object type, the catch ends and the OctetString fallback
                // applies.
                SmiObjectType objectType = smiManager.findSmiObjectType(oid);
                if (objectType != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("parse: oid=" + oid + " SmiManager parse failed, retrying via SmiObjectType '"
                                + objectType.getObjectName() + "' syntax");
                    }
                    // This instance only supplies the syntax tag. The parse result below replaces
                    // it.
                    Variable variable = objectType.createNewVariable();
                    try {
                        variable = smiManager.parse(variable.getSyntax(), valueString);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("parse: oid=" + oid + " resolved via SmiObjectType syntax to "
                                    + variable.getSyntaxString() + "='" + variable + "'");
                        }
                        return variable;
                    } catch (ParseException ex) {
                        // A second failure is not swallowed. For an OID with a known type but an
                        // unparseable value, the caller gets an unchecked exception instead of an
                        // OctetString.
                        throw new RuntimeException(ex);
                    }
                }
                // SmiManager gave no syntax match: fall through to default OctetString
            }
        }
        // Reached when there is no SmiManager, when parse returned null, or when parsing failed
        // and the OID has no object type.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parse: oid=" + oid
                    + " no SmiManager resolution, falling back to OctetString for value='" + valueString + "'");
        }
        return new OctetString(valueString);
    }

    /**
     * Parse {@code rawValue} into a {@link Variable} whose concrete type is
     * determined by {@code smiType}.
     *
     * <p>For canonical SMIv2 names this method calls
     * {@link AssignableFromString#setValue(String)} when the resolved variable
     * implements that interface, so the returned object is initialised
     * with {@code rawValue}.
     *
     * <h4>Shorthand aliases</h4>
     * <table border="1">
     *   <caption>Recognised type aliases</caption>
     *   <tr><th>Alias</th><th>Canonical equivalent</th><th>Produces</th></tr>
     *   <tr><td>{@code STRING}, {@code S}</td><td>—</td><td>{@link OctetString}</td></tr>
     *   <tr><td>{@code HEX}, {@code HEXSTRING}, {@code X}</td><td>—</td><td>{@link OctetString} from hex pairs ({@code ':'}, {@code '-'} and {@code ' '} separators are removed)</td></tr>
     *   <tr><td>{@code DEC}, {@code DECSTRING}, {@code D}</td><td>—</td><td>{@link OctetString} from decimal-point-separated bytes</td></tr>
     *   <tr><td>{@code BIN}, {@code BINSTRING}, {@code B}</td><td>—</td><td>{@link OctetString} from space-separated binary</td></tr>
     *   <tr><td>{@code OPAQUE}</td><td>—</td><td>{@link Opaque} wrapping raw bytes</td></tr>
     *   <tr><td>{@code INT}, {@code INTEGER32}, {@code INTEGER}, {@code I}</td><td>{@code INTEGER32}</td><td>{@link Integer32}</td></tr>
     *   <tr><td>{@code UINT}, {@code UNSIGNED}, {@code UNSIGNED32}, {@code G}</td><td>{@code GAUGE32}</td><td>{@link Gauge32}</td></tr>
     *   <tr><td>{@code GAUGE}, {@code GAUGE32}</td><td>{@code GAUGE32}</td><td>{@link Gauge32}</td></tr>
     *   <tr><td>{@code COUNTER32}, {@code COUNTER}, {@code C}</td><td>{@code COUNTER32}</td><td>{@link Counter32}</td></tr>
     *   <tr><td>{@code C64}, {@code COUNTER64}</td><td>{@code COUNTER64}</td><td>{@link Counter64}</td></tr>
     *   <tr><td>{@code TT}, {@code TIMETICKS}, {@code T}</td><td>{@code TIMETICKS}</td><td>{@link TimeTicks}</td></tr>
     *   <tr><td>{@code IP}, {@code IPADDRESS}, {@code A}</td><td>{@code IPADDRESS}</td><td>{@link IpAddress}</td></tr>
     *   <tr><td>{@code OID}, {@code O}</td><td>—</td><td>{@link OID}</td></tr>
     *   <tr><td>{@code NULL}, {@code N}</td><td>—</td><td>{@link Null}</td></tr>
     * </table>
     *
     * Canonical SMIv2 names (case-insensitive) are resolved via
     * {@link AbstractVariable#getSyntaxFromString(String)} and
     * {@link AbstractVariable#createFromSyntax(int)}.
     *
     * @param smiType  the type alias, shorthand, or canonical SMIv2 type name (case-insensitive)
     * @param rawValue the textual value passed to
     *                 {@link AssignableFromString#setValue(String)} on the resolved variable
     * @return a fully initialised {@link Variable}, or {@code null} if the type
     * is unrecognised or {@code smiType} does not resolve to a Variable class
     */
    static Variable parseByType(String smiType, String rawValue) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("parseByType: type='" + smiType + "' value='" + rawValue + "'");
        }
        // smiType must be non-null. Locale.ROOT keeps case mapping locale-independent, so "INT"
        // still matches "int" under locales that map 'I' to a dotless i.
        return switch (smiType.toLowerCase(Locale.ROOT)) {

            // -- String / octet types -------------------------------------------
            case "string", "s" ->
                    new OctetString(rawValue);
            // Separators are stripped first, so "0a:1b", "0a-1b" and "0a 1b" all become "0a1b",
            // which is two bytes: 0x0a and 0x1b.
            case "hexstring", "hex", "x" -> OctetString.fromHexStringPairs(rawValue.replace(":", "").replace("-", "").replace(" ", ""));
            // Each dot-separated field is one decimal byte, e.g. "10.0.255" gives the three bytes
            // 10, 0 and 255.
            case "decstring", "dec", "d" -> OctetString.fromString(rawValue, '.', 10);
            // Each space-separated field is one binary byte, e.g. "00000001 11111111" gives the
            // bytes 1 and 255.
            case "binstring", "bin", "b" -> OctetString.fromString(rawValue, ' ', 2);
            case "opaque" -> {
                // Opaque takes the same hex-pair input and separator stripping as HEX; the text is
                // not used as raw characters.
                byte[] bytes = OctetString.fromHexStringPairs(rawValue.replace(":", "").replace("-", "").replace(" ", "")).getValue();
                yield new Opaque(bytes);
            }

            // -- Numeric types with setValue(String) ----------------------------
            case "integer", "integer32", "int", "i" -> {
                Integer32 v = new Integer32();
                v.setValue(rawValue);
                yield v;
            }
            // The unsigned aliases produce Gauge32 because SMIv2 Unsigned32 and Gauge32 share one
            // encoding.
            case "gauge32", "gauge", "unsigned32", "unsigned", "uint", "g" -> {
                Gauge32 v = new Gauge32();
                v.setValue(rawValue);
                yield v;
            }
            case "counter32", "counter", "c" -> {
                Counter32 v = new Counter32();
                v.setValue(rawValue);
                yield v;
            }
            // Only "c64" selects Counter64; the single letter "c" means Counter32.
            case "counter64", "c64" -> {
                Counter64 v = new Counter64();
                v.setValue(rawValue);
                yield v;
            }
            case "timeticks", "t", "tt" -> {
                TimeTicks v = new TimeTicks();
                v.setValue(rawValue);
                yield v;
            }

            // -- Types with dedicated String constructors -----------------------
            case "ipaddress", "ip", "a" ->
                    new IpAddress(rawValue);
            case "oid", "o" -> new OID(rawValue);

            // -- Null ----------------------------------------------------------
            case "null", "n" ->
                    new Null();

            // -- Canonical SMIv2 names as a fallback ----------------------------
            // Names not matched above, including canonical SMIv2 names, fall to the default
            // branch, which can return null.
            default -> parseByCanonicalName(smiType, rawValue);
        };
    }

    /**
     * Resolves {@code typeName} as a canonical SMIv2 type name via
     * {@link AbstractVariable#getSyntaxFromString(String)} and
     * {@link AbstractVariable#createFromSyntax(int)}.
     *
     * @param typeName case-insensitive SMIv2 name, e.g. {@code "INTEGER32"}, {@code "TIMETICKS"}
     * @param raw      value passed to setValue if the variable is assignable
     * @return the resolved variable, or {@code null} if the name is unknown
     */
    private static Variable parseByCanonicalName(String typeName, String raw) {
        try {
            // Any IllegalArgumentException in this block returns null, the same as an unknown
            // name. That includes one raised by setValue for a malformed value.
            int syntax = AbstractVariable.getSyntaxFromString(typeName);
            Variable var = AbstractVariable.createFromSyntax(syntax);
            // A name can resolve to a syntax that createFromSyntax does not instantiate; that case
            // is also reported as null.
            if (var == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("parseByCanonicalName: type='" + typeName + "' not resolvable to a Variable");
                }
                return null;
            }
            // A variable that cannot be assigned from a string is returned with its default value,
            // and raw is ignored.
            if (var instanceof AssignableFromString afs) {
                afs.setValue(raw);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parseByCanonicalName: type='" + typeName + "' resolved to "
                        + var.getSyntaxString() + "='" + var + "'");
            }
            return var;
        } catch (IllegalArgumentException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parseByCanonicalName: type='" + typeName + "' unknown canonical SMIv2 name");
            }
            return null;
        }
    }
}
