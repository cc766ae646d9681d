/*
 * Stand-in for the commercial SMI library (com.snmp4j.smi), which no registry serves. It does not
 * compile MIB files: it loads a module from the plain text file <moduleName>.txt in its module
 * folder, one object a line: name, OID, kind (scalar, table, row or column) and, for scalars and
 * columns, the SNMP4J syntax name (e.g. Integer32, OCTET STRING, TimeTicks). Lines starting with
 * '#' are comments. Values are typed with SNMP4J's own variable classes.
 */
package com.snmp4j.smi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SmiManager {

    private final Path moduleDirectory;
    private final Map<String, List<SmiObject>> modules = new LinkedHashMap<>();
    /** Scalars and columns of all loaded modules, by OID. */
    private final TreeMap<OID, SmiObjectType> typedObjects = new TreeMap<>();

    public SmiManager(Path moduleDirectory) {
        this.moduleDirectory = moduleDirectory;
    }

    public void loadModule(String moduleName) throws IOException {
        List<SmiObject> objects = new ArrayList<>();
        for (String line : Files.readAllLines(moduleDirectory.resolve(moduleName + ".txt"))) {
            String[] fields = line.trim().split("\\s+", 4);
            if (fields.length < 3 || fields[0].startsWith("#")) {
                continue;
            }
            int syntax = fields.length > 3 ? AbstractVariable.getSyntaxFromString(fields[3]) : 0;
            SmiObjectType object = new SmiObjectType(fields[0], new OID(fields[1]),
                    SmiType.valueOf("OBJECT_TYPE_" + fields[2].toUpperCase(Locale.ROOT)), syntax);
            objects.add(object);
            if (syntax != 0) {
                typedObjects.put(object.getOID(), object);
            }
        }
        modules.put(moduleName, objects);
    }

    public List<String> getLoadedModuleNames() {
        return new ArrayList<>(modules.keySet());
    }

    /** The objects of the named module that pass the filter, in the order they were loaded. */
    public List<SmiObject> findSmiObject(String moduleName, SmiObjectFilter<SmiObject> filter) {
        List<SmiObject> found = new ArrayList<>();
        for (SmiObject object : modules.getOrDefault(moduleName, List.of())) {
            if (filter.passesFilter(object.getType()) && filter.passesFilter(object)) {
                found.add(object);
            }
        }
        return found;
    }

    /** The scalar or column that an object or instance OID belongs to, or null. */
    public SmiObjectType findSmiObjectType(OID oid) {
        Map.Entry<OID, SmiObjectType> entry = typedObjects.floorEntry(oid);
        return entry != null && oid.startsWith(entry.getKey()) ? entry.getValue() : null;
    }

    /** Parses a value for the object that {@code oid} belongs to; null when no loaded module types it. */
    public Variable parse(OID oid, String value) throws ParseException {
        SmiObjectType objectType = findSmiObjectType(oid);
        return objectType == null ? null : parse(objectType.syntax, value);
    }

    public Variable parse(int syntax, String value) throws ParseException {
        Variable variable = AbstractVariable.createFromSyntax(syntax);
        try {
            ((AssignableFromString) variable).setValue(value);
            return variable;
        } catch (RuntimeException e) {
            ParseException parseException = new ParseException("'" + value + "' is no valid "
                    + variable.getSyntaxString() + " value", 0);
            parseException.initCause(e);
            throw parseException;
        }
    }
}
