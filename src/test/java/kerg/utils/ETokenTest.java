/*
 * Runs the PKCS #11 signing path against a SoftHSM2 token that is rebuilt on every run.
 * createToken deletes the old token directory, writes the config file and initialises a new token.
 * The test then registers the provider through Signatures, checks that a wrong PIN is refused and
 * logs in with the right one. It generates a key pair inside the token and signs and verifies a
 * small file with it. The provider is removed from the JVM-wide list whatever the outcome.
 */
package kerg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.junit.Test;

/**
 * Test komponentu PKCS #11 z tokenem SoftHSM2 w miejscu eTokena.
 * <br>Token tworzony jest od nowa w katalogu target (SOFTHSM2_CONF ustawia pom.xml).
 */
public class ETokenTest {

    /**
     * The SoftHSM2 module must exist at this path on the machine running the test.
     */
    private static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";

    /**
     * Given to softhsm2-util when the token is created and used again for the successful login, so
     * both uses must match.
     */
    private static final String PIN = "1234";

    @Test
    public void tokenSignsFile() throws Exception {
        File dir = createToken();

        AuthProvider authProvider = new Signatures().addETokenProvider("eToken", LIBRARY, -1);
        assertNotNull(authProvider);
        try {
            assertEquals("SunPKCS11-eToken", authProvider.getName());
            try {
                // A handler supplying a different PIN must make login throw LoginException;
                // reaching fail means the token accepted it.
                authProvider.login(null, pin("0000"));
                fail("Logowanie złym PIN-em");
            } catch (LoginException e) {
                // Oczekiwany błąd logowania.
            }
            // The key pair below is generated through this provider, so the login must succeed
            // first.
            authProvider.login(null, pin(PIN));

            // Para kluczy utworzona w tokenie.
            KeyPair keyPair = KeyPairGenerator.getInstance(Signatures.KEYS_ALGORITHM_NAME, authProvider).generateKeyPair();
            File document = new File(dir, "dokument.txt");
            File signature = new File(dir, "dokument.sig");
            try (FileOutputStream out = new FileOutputStream(document)) {
                out.write("Treść dokumentu".getBytes(StandardCharsets.UTF_8));
            }
            Signatures.signFile(Signatures.ALGORITHM_NAME, keyPair.getPrivate(), document, signature);
            assertTrue(Signatures.verifyFile(Signatures.ALGORITHM_NAME, keyPair.getPublic(), document, signature));
        } finally {
            // Runs even after a failed assertion, so the registered provider does not stay in the
            // global Security list for later tests.
            Security.removeProvider(authProvider.getName());
        }
    }

    /** Zapisuje softhsm2.conf i inicjalizuje nowy token o etykiecie eToken. */
    private static File createToken() throws Exception {
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        File tokens = new File(conf.getParentFile(), "softhsm-tokens");
        // Clears tokens from earlier runs so --free finds an empty slot; mkdirs returns true only
        // because the directory no longer exists.
        assertEquals(0, new ProcessBuilder("rm", "-rf", tokens.getPath()).start().waitFor());
        assertTrue(tokens.mkdirs());
        try (FileOutputStream out = new FileOutputStream(conf)) {
            out.write(("directories.tokendir = " + tokens.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Only the exit code is checked; the tool's normal output is discarded.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "eToken",
                "--pin", PIN, "--so-pin", "5678").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, init.waitFor());
        // The config file's directory also holds the test document and signature.
        return conf.getParentFile();
    }

    private static CallbackHandler pin(String pin) {
        // Assumes the provider passes a PasswordCallback first; any other callback type throws
        // ClassCastException.
        return callbacks -> ((PasswordCallback) callbacks[0]).setPassword(pin.toCharArray());
    }
}
