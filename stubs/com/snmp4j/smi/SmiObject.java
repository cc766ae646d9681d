/*
 * Stand-in for the commercial SMI library (com.snmp4j.smi), which no registry serves: a MIB object
 * loaded by the stand-in SmiManager.
 */
package com.snmp4j.smi;

import org.snmp4j.smi.OID;

public interface SmiObject {

    SmiType getType();

    OID getOID();
}
