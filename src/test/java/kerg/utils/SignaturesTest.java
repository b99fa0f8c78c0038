/*
 * Tests Signatures both as a library and as a program. Key files written by createKeys are read
 * back with loadKeyPair and used to sign files, either into a detached signature or into a ZIP
 * archive. The main method is started in a separate JVM whose working directory is the test's
 * temporary folder, and its combined output is searched for the result.
 */
package kerg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Testy biblioteki {@link Signatures} i jej metody main.
 */
public class SignaturesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Metoda main weryfikuje build.xml w katalogu roboczym podpisem $$$.sig i kluczem klucz.public.key.
     */
    @Test
    public void mainVerifiesBuildXml() throws Exception {
        File dir = folder.getRoot();
        File buildXml = write("build.xml", "<project/>");
        KeyPair keyPair = createKeyPair("klucz");
        // main reads klucz.public.key from its working directory, so the key name passed to
        // createKeyPair must stay klucz.
        Signatures.signFile(Signatures.ALGORITHM_NAME, keyPair.getPrivate(), buildXml, new File(dir, "$$$.sig"));

        // Only a substring is checked, so any other lines main prints do not affect the test.
        assertTrue(runMain(dir).contains("R: true"));

        write("build.xml", "<project name=\"zmieniony\"/>");
        // The signature was made over the old content, so after this rewrite main must report R:
        // false.
        assertTrue(runMain(dir).contains("R: false"));
    }

    /**
     * Klucze zapisane przez createKeys i wczytane przez loadKeyPair podpisują archiwum ZIP
     * z nazwą wpisu; archiwum nie przechodzi weryfikacji kluczem z innej pary.
     */
    @Test
    public void signsZipWithEntryName() throws Exception {
        File document = write("dokument.pdf", "Treść dokumentu");
        KeyPair keyPair = createKeyPair("klucz");
        KeyPair otherPair = createKeyPair("inny");

        // The assertion below shows the archive is named after the source file plus the extension,
        // not after the entry name inside it.
        File zip = Signatures.signFile(Signatures.ALGORITHM_NAME, keyPair.getPrivate(), document, "wpis.pdf", ".zip");

        assertEquals(new File(folder.getRoot(), "dokument.pdf.zip"), zip);
        assertTrue(Signatures.verifyFile(Signatures.ALGORITHM_NAME, keyPair.getPublic(), zip));
        // A public key from another pair must be rejected, which shows verification depends on the
        // key.
        assertFalse(Signatures.verifyFile(Signatures.ALGORITHM_NAME, otherPair.getPublic(), zip));
    }

    private KeyPair createKeyPair(String nameNoExt) throws Exception {
        Signatures.createKeys(folder.getRoot().getPath(), nameNoExt);
        // createKeys is static while loadKeyPair needs an instance; both use the same folder and
        // base name.
        return new Signatures().loadKeyPair(folder.getRoot().getPath(), nameNoExt, Signatures.KEYS_ALGORITHM_NAME);
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Uruchamia kerg.utils.Signatures jako osobny proces w podanym katalogu roboczym. */
    private static String runMain(File dir) throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Location of the compiled Signatures class, used as the child JVM's only class path
        // entry.
        String classes = new File(Signatures.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process process = new ProcessBuilder(java, "-cp", classes, "kerg.utils.Signatures")
                .directory(dir).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot block on a full output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }
}
