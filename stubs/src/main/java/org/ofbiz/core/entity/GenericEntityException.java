// Stand-in for the entity engine: only the members this plug-in calls.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
    public GenericEntityException(String message) {
        super(message);
    }
}
