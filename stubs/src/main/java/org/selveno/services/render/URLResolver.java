/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.render;

/** Passed to render actions; the modules call none of its members. */
public class URLResolver {
}
