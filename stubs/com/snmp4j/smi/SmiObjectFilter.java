/*
 * Stand-in for the commercial SMI library (com.snmp4j.smi), which no registry serves: selects the
 * objects that SmiManager.findSmiObject returns; an object must pass both methods.
 */
package com.snmp4j.smi;

public interface SmiObjectFilter<T extends SmiObject> {

    boolean passesFilter(SmiType type);

    boolean passesFilter(T obj);
}
