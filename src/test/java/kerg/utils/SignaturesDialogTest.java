/*
 * Drives the sign and verify actions of SignaturesDialog without showing the window. Each test
 * writes a document into a temporary folder and creates a key pair with Signatures. It injects the
 * chosen files into the dialog's private fields by reflection, calls the action and reads the
 * outcome from a result text field. A successful signing must produce a ZIP that
 * Signatures.verifyFile accepts, and a successful verification uses a detached signature. The
 * tests depend on the dialog's field names and exact message texts.
 */
package kerg.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Testy okna {@link SignaturesDialog} (uruchamiane pod Xvfb).
 */
public class SignaturesDialogTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards; every file path is built from
     * its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Podpisywanie dokumentu w zakładce 1: wynikiem jest archiwum ZIP, które się weryfikuje.
     */
    @Test
    public void signsDocumentIntoZip() throws Exception {
        File document = writeDocument("umowa.txt", "Treść umowy");
        KeyPair keyPair = createKeyPair();
        SignaturesDialog dialog = createDialog();

        set(dialog, "selectedFile4Sign", document);
        set(dialog, "selectedKey4Sign", new File(folder.getRoot(), "klucz.private.key"));
        // The private key file chosen above is the one createKeyPair wrote, so keyPair's public
        // key must verify the result.
        dialog.sign();

        // The expected output sits beside the document, named after it with .zip appended.
        File zip = new File(folder.getRoot(), "umowa.txt.zip");
        assertEquals("Podpisany plik wynikowy: '" + zip.getAbsolutePath() + "'.", result(dialog, "signResultTextField").getText());
        assertTrue(Signatures.verifyFile(Signatures.ALGORITHM_NAME, keyPair.getPublic(), zip));

        // Brak wybranego klucza - komunikat o problemie na czerwono.
        set(dialog, "selectedKey4Sign", null);
        // With no key selected, sign reports the failure in the text field and colours it red
        // instead of throwing.
        dialog.sign();
        assertEquals("Wystąpił problem podczas podpisywania dokumentu.", result(dialog, "signResultTextField").getText());
        assertEquals(Color.RED, result(dialog, "signResultTextField").getForeground());
    }

    /**
     * Weryfikacja dokumentu w zakładce 2: podpis odłączony i klucz publiczny.
     */
    @Test
    public void verifiesDocumentAgainstSignature() throws Exception {
        File document = writeDocument("umowa.txt", "Treść umowy");
        File signature = new File(folder.getRoot(), "umowa.sig");
        // createKeyPair also writes klucz.public.key, which the dialog is given below as the
        // verification key.
        Signatures.signFile(Signatures.ALGORITHM_NAME, createKeyPair().getPrivate(), document, signature);
        SignaturesDialog dialog = createDialog();

        set(dialog, "selectedFile4Verify", document);
        set(dialog, "selectedSignature4Verify", signature);
        set(dialog, "selectedKey4Verify", new File(folder.getRoot(), "klucz.public.key"));
        dialog.verify();
        assertEquals("Dokument został zweryfikowany - jest autentyczny.", result(dialog, "verifyResultTextField").getText());

        // Zmieniony dokument nie przechodzi weryfikacji.
        writeDocument("umowa.txt", "Treść umowy zmieniona");
        // The dialog keeps the same File, so rewriting its content is enough to make the stored
        // signature no longer match.
        dialog.verify();
        assertEquals("Wystąpił problem podczas weryfikacji dokumentu.", result(dialog, "verifyResultTextField").getText());
    }

    /** Tworzy okno tak, jak robi to metoda main (bez pokazywania go). */
    private SignaturesDialog createDialog() {
        // pack makes the window displayable, which needs a display even though the window is never
        // shown.
        SignaturesDialog dialog = new SignaturesDialog();
        dialog.pack();
        return dialog;
    }

    private File writeDocument(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Zapisuje pliki klucz.private.key i klucz.public.key i wczytuje z nich parę kluczy. */
    private KeyPair createKeyPair() throws Exception {
        Signatures.createKeys(folder.getRoot().getPath(), "klucz");
        return new Signatures().loadKeyPair(folder.getRoot().getPath(), "klucz", Signatures.KEYS_ALGORITHM_NAME);
    }

    /** Pola wyboru plików ustawia tylko dialog wyboru pliku - w teście ustawiamy je refleksją. */
    private static void set(SignaturesDialog dialog, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared in SignaturesDialog itself, so renaming one
        // there makes these tests throw NoSuchFieldException.
        Field field = SignaturesDialog.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(dialog, value);
    }

    private static JTextField result(SignaturesDialog dialog, String name) throws Exception {
        Field field = SignaturesDialog.class.getDeclaredField(name);
        field.setAccessible(true);
        // Throws ClassCastException if the named field is not a JTextField.
        return (JTextField) field.get(dialog);
    }
}
