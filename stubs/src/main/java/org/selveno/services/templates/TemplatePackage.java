/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.services.templates;

/** A deployed module. */
public record TemplatePackage(String id) {
}
