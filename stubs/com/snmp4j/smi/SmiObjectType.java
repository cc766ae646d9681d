/*
 * Stand-in for the commercial SMI library (com.snmp4j.smi), which no registry serves: an OBJECT-TYPE
 * of a loaded MIB module, with the SNMP4J syntax of its values (0 for tables and rows).
 */
package com.snmp4j.smi;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SmiObjectType implements SmiObject {

    private final String objectName;
    private final OID oid;
    private final SmiType type;
    final int syntax;

    SmiObjectType(String objectName, OID oid, SmiType type, int syntax) {
        this.objectName = objectName;
        this.oid = oid;
        this.type = type;
        this.syntax = syntax;
    }

    public String getObjectName() {
        return objectName;
    }

    @Override
    public SmiType getType() {
        return type;
    }

    @Override
    public OID getOID() {
        return oid;
    }

    /** A new variable of this object's syntax, holding its default value. */
    public Variable createNewVariable() {
        return AbstractVariable.createFromSyntax(syntax);
    }
}
