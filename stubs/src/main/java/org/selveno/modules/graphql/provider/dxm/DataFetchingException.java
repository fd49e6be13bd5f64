/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.modules.graphql.provider.dxm;

/** A refusal or failure whose message is the GraphQL error's message. */
public class DataFetchingException extends RuntimeException {
    public DataFetchingException(String message) {
        super(message);
    }
}
