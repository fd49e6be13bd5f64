/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.exceptions;

/** Refuses a request: the host answers 403. */
public class SelvenoForbiddenAccessException extends Exception {
    public SelvenoForbiddenAccessException(String message) {
        super(message);
    }
}
