/*
 * Checks how LoginDoneUrlParser reads a login done address: the username is URL-decoded,
 * authorization holds Base64-encoded JSON whose authorizations array becomes the list,
 * remember_login defaults to true when absent, and a missing username throws only when getUsername
 * is called.
 */
package de.rendavia.mticket.fragment.web.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginDoneUrlParserTest {

    private static final String DONE = "https://shop.example/login/done?";

    @Test
    public void readsUsernameAuthorizationsAndRememberLogin() throws Throwable {
        String json = "{\"authorizations\":[{\"provider\":\"logpay\"},{\"provider\":\"paypal\"}]}";
        // NO_WRAP keeps the encoding on one line, and its padding equals signs become %3D so the
        // query stays well formed; in the username the plus decodes to a space and %40 to the at
        // sign.
        String encoded = Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        LoginDoneUrlParser parser = new LoginDoneUrlParser(DONE + "username=anna+m%40example.org"
                + "&authorization=" + encoded.replace("=", "%3D") + "&remember_login=false");

        assertEquals("anna m@example.org", parser.getUsername());
        assertEquals(2, parser.getAuthorizations().size());
        assertFalse(parser.shouldRememberLogin());
    }

    @Test
    public void optionalParametersHaveDefaults() throws Throwable {
        // An empty authorization value gives null rather than an empty list.
        LoginDoneUrlParser parser = new LoginDoneUrlParser(DONE + "username=anna&authorization=");
        assertNull(parser.getAuthorizations());
        assertTrue(parser.shouldRememberLogin());
        // An uppercase TRUE reads as false, so the value is matched case-sensitively.
        assertFalse(new LoginDoneUrlParser(DONE + "remember_login=TRUE").shouldRememberLogin());
    }

    @Test
    public void aMissingUsernameThrows() throws Throwable {
        LoginDoneUrlParser parser = new LoginDoneUrlParser(DONE + "remember_login=true");
        // The constructor accepts the address; the exception is raised by getUsername itself.
        assertThrows(LoginDoneUrlParser.MissingUsernameException.class, parser::getUsername);
    }
}
