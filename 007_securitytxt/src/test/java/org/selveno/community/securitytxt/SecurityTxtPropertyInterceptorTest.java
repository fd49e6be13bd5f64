/*
 * Integration tests, run against a host started once for the class, for writes to security.txt
 * field properties: who may set or remove them, and that values holding CR or LF are refused. Each
 * test acts through `as`, in a named user's session, or through a system session. Missing rights
 * come back as AccessDeniedException and line breaks as ConstraintViolationException.
 */
package org.selveno.community.securitytxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.jcr.AccessDeniedException;
import javax.jcr.nodetype.ConstraintViolationException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.selveno.host.Host;
import org.selveno.services.content.JCRCallback;
import org.selveno.services.content.JCRTemplate;
import org.selveno.services.usermanager.SelvenoUserManagerService;

class SecurityTxtPropertyInterceptorTest {

    private static final String NODE = "/sites/acme/security-txt";
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Runs the callback in a session opened for the named platform user on the "default" workspace
     * and returns its result, so every write is checked with that user's rights.
     */
    private static <T> T as(String user, JCRCallback<T> callback) throws Exception {
        return JCRTemplate.getInstance().doExecute(SelvenoUserManagerService.getInstance().lookupUser(user).getSelvenoUser(),
                "default", null, callback);
    }

    @Test
    void siteAdministratorStoresOneLineValue() throws Exception {
        as("siteadmin", session -> {
            session.getNode(NODE).setProperty("expires", "2027-12-31T23:59:59Z");
            session.save();
            return null;
        });
        // Reads the value back through a system session, so the check sees what was saved and not
        // the writer's session state.
        assertEquals("2027-12-31T23:59:59Z", JCRTemplate.getInstance().doExecuteWithSystemSession(
                session -> session.getNode(NODE).getProperty("expires").getString()));
    }

    @Test
    void userWithoutPermissionIsDeniedSetAndRemove() {
        AccessDeniedException set = assertThrows(AccessDeniedException.class,
                () -> as("editor", session -> session.getNode(NODE).setProperty("expires", "2030-01-01T00:00:00Z")));
        // The refusal's message is the interceptor's PERMISSION constant, which ties the error to
        // that check.
        assertEquals(SecurityTxtPropertyInterceptor.PERMISSION, set.getMessage());
        assertThrows(AccessDeniedException.class, () -> as("editor", session -> {
            session.getNode(NODE).getProperty("contact").remove();
            return null;
        }));
        // Rights come before content: a multi-line value from the same user is still an access error.
        assertThrows(AccessDeniedException.class,
                () -> as("editor", session -> session.getNode(NODE).setProperty("contact", new String[] {"a\nb"})));
    }

    @Test
    void lineBreaksAreRefusedEvenForSystemSessions() {
        // Only the second value of the multi-valued property holds a CR, yet the whole set is
        // refused, and a system session gets no exemption.
        ConstraintViolationException single = assertThrows(ConstraintViolationException.class, () ->
                JCRTemplate.getInstance().doExecuteWithSystemSession(session -> session.getNode(NODE).setProperty("policy",
                        new String[] {"https://acme.example.com/policy", "https://x\r"})));
        assertEquals("Invalid value for field 'policy': must be a single line", single.getMessage());
        // The site administrator may store values, as the first test shows, and is still refused
        // once the value ends in LF.
        assertThrows(ConstraintViolationException.class,
                () -> as("siteadmin", session -> session.getNode(NODE).setProperty("expires", "2027\n")));
    }
}
