/* Stand-in of the Selveno platform API (stubs/): the members the modules call, run by org.selveno.host. */
package org.selveno.bin;

public class ActionResult {
    public static final ActionResult OK = new ActionResult(200);

    private final int resultCode;

    public ActionResult(int resultCode) {
        this.resultCode = resultCode;
    }

    /** The HTTP status set when the action has not committed the response itself. */
    public int getResultCode() {
        return resultCode;
    }
}
