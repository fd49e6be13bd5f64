/*
 * Unchecked exception that keeps a message and its underlying cause, so callers need not declare
 * it.
 */
package org.selveno.community.statuspageio;

public class StatuspageIoConfigException extends RuntimeException {

    public StatuspageIoConfigException(String msg, Throwable t) {
        super(msg, t);
    }
}
