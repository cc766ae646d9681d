/*
 * Stand-in for the commercial SMI library (com.snmp4j.smi), which no registry serves: the kinds of
 * MIB objects that the stand-in SmiManager loads.
 */
package com.snmp4j.smi;

public enum SmiType {
    OBJECT_TYPE_SCALAR,
    OBJECT_TYPE_TABLE,
    OBJECT_TYPE_ROW,
    OBJECT_TYPE_COLUMN
}
