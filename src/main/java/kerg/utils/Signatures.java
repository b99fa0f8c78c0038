package kerg.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Static helpers for detached file signatures, for ZIP archives holding a file with its signature,
 * for RSA key files, and for PKCS #11 token access through SunPKCS11.
 */
public class Signatures {

    /**
     * Algorytm podpisu.
     */
    public static final String ALGORITHM_NAME = "SHA1withRSA";

    /**
     * Algorytm kluczy.
     */
    public static final String KEYS_ALGORITHM_NAME = "RSA";

    /**
     * Nazwa urządzenia PKCS #11.
     */
    private static final String PKCS11_CARD_NAME = "eToken";

    /**
     * Nazwa komponentu Java SE operującego na urządzeniu PKCS #11
     * <br>(na podstawie ustawienia klucza
     * <i>name</i> w pliku konfiguracyjnym
     * określającym właściwości komponentu).
     */
    private static final String PKCS11_PROVIDER = "SunPKCS11-eToken";

    /**
     * Nazwa biblioteki DLL udostępniającej PKCS #11.
     */
    private static String DLL_PKCS11_PKI = "eTPKCS11.dll";

    private static final Logger log = Logger.getLogger("Signatures");

    /**
     * Metoda wykonywana podczas startu aplikacji.
     *
     * @param args Argumenty przekazane do aplikacji (wiersz poleceń).
     */
    public static void main(String[] args) {
        try {
            test9();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wyświetla posortowane typy i algorytmy podanych usług.
     */
    private static void printServices(Set<Provider.Service> services) {
        // Utworzenie listy obiektów (w celu posortowania jej).
        Provider.Service[] servicesList = services.toArray(new Provider.Service[services.size()]);

        // Sortowanie.
        Arrays.sort(servicesList, 0, servicesList.length, new Comparator<Provider.Service>() {
            @Override
            public int compare(Provider.Service o1, Provider.Service o2) {
                // Provider.Service has no natural ordering, so services are sorted by their full
                // toString text.
                return o1.toString().compareTo(o2.toString());
            }
        });

        // Drukowanie.
        for (Provider.Service service : servicesList) {
            System.err.println(service.getType() + '|' + service.getAlgorithm());
        }
    }


    /**
     * Tworzy plik podpisu.
     *
     * @param algorithm    Algorytm podpisu.
     * @param key          {@linkplain PrivateKey Klucz prywatny}.
     * @param file         Plik do podpisania.
     * @param signatureOut Plik docelowy na podpis.
     * @throws java.io.IOException           Wyjątek dotyczący odczytu/zapisu plików.
     * @throws GeneralSecurityException Wyjątek dotyczący algorytemów szyfrowania.
     * @throws RuntimeException         W przypadku próby podpisania pliku o zbyt dużym rozmiarze.
     */
    public static void signFile(String algorithm, PrivateKey key, File file, File signatureOut)
            throws IOException,
            GeneralSecurityException {
        // Sprawdzanie rozmiaru pliku.
        if (file.length() > Integer.MAX_VALUE) {
            // A Java array is indexed by int, so a file longer than Integer.MAX_VALUE bytes cannot
            // be read into one buffer for signing.
            throw new RuntimeException("Input file is too long");
        }

        // Otwarcie strumienia.
        FileInputStream in = new FileInputStream(file);

        // Wczytanie pliku.
        byte[] fileData = new byte[(int) file.length()];
        in.read(fileData);
        in.close();

        // The algorithm must be supported by an installed provider, as ALGORITHM_NAME is.
        // Otherwise NoSuchAlgorithmException is thrown.
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key, new SecureRandom());
        signature.update(fileData);
        byte[] sigBytes = signature.sign();

        // Zapisanie podpisu.
        FileOutputStream out = new FileOutputStream(signatureOut);
        out.write(sigBytes);
        out.close();
    }

    /**
     * Tworzy podpis pliku.
     *
     * @param algorithm Algorytm podpisu.
     * @param key       {@linkplain PrivateKey Klucz prywatny}.
     * @param file      Plik do podpisania.
     * @return Podpis pliku.
     * @throws java.io.IOException           Wyjątek dotyczący odczytu/zapisu plików.
     * @throws GeneralSecurityException Wyjątek dotyczący algorytemów szyfrowania.
     * @throws RuntimeException         W przypadku próby podpisania pliku o zbyt dużym rozmiarze.
     */
    public static byte[] signFile(String algorithm, PrivateKey key, File file)
            throws IOException,
            GeneralSecurityException {
        // Sprawdzanie rozmiaru pliku.
        if (file.length() > Integer.MAX_VALUE) {
            throw new RuntimeException("Input file is too long");
        }

        // Otwarcie strumienia.
        FileInputStream in = new FileInputStream(file);

        // Wczytanie pliku.
        byte[] fileData = new byte[(int) file.length()];
        in.read(fileData);
        in.close();

        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key, new SecureRandom());
        signature.update(fileData);
        return signature.sign();
    }

    /**
     * Umieszcza plik w archiwum ZIP wraz
     * z plikem podpisu o nazwie
     * <EM><STRONG>&lt;nazwa_pliku&gt;.signature</STRONG></EM>.
     * <br>Podpis tworzony jest metodą
     * <EM>{@link #signFile(String, PrivateKey, File)}</EM>.
     *
     * @param algorithm Algorytm podpisu.
     * @param key       {@linkplain PrivateKey Klucz prywatny}.
     * @param file      Plik do podpisania.
     * @param ext       Rozszerzenie nazwy wynikowego archiwum.
     * @return Zwraca referencję na plik ZIP.
     * @throws IOException              Wyjątek dotyczący odczytu/zapisu plików.
     * @throws GeneralSecurityException Wyjątek dotyczący algorytemów szyfrowania.
     * @throws RuntimeException         W przypadku próby podpisania pliku o zbyt dużym rozmiarze.
     */
    public static File signFile(String algorithm, PrivateKey key, File file, String ext)
            throws IOException,
            GeneralSecurityException {
        // Wykonanie 'surowego' podpisu i utworzenie archiwum ZIP.
        byte[] signature = signFile(algorithm, key, file);
        // new File(null, name) resolves against the working directory, so a bare file name also
        // works. For example, "report.pdf" with ext ".zip" gives "report.pdf.zip" next to the
        // source file.
        File zipFile = new File(file.getParent(), file.getName() + ext);

        // Otwarcie strumieniu.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        // BEST_SPEED favours compression speed over archive size. It has no effect on the
        // signature, which covers the original file bytes.
        out.setLevel(Deflater.BEST_SPEED);

        // Otwarcie strumienia wejściowego do podpisywanego pliku.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        // Bufor wykorzystywany do kopiowania danych z strumienia do strumienia.
        byte[] buffer = new byte[8 * 1024];
        int len;

        // Wpisanie podpisanego pliku jako pierwszy wpis.
        out.putNextEntry(new ZipEntry(file.getName()));

        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();

        // Wpisanie pliku podpisu.
        String sigFileName = file.getName() + ".signature";
        // putNextEntry closes the previous entry. The signature entry is named after the data
        // entry, for example "report.pdf.signature".
        out.putNextEntry(new ZipEntry(sigFileName));
        out.write(signature);

        out.flush();
        // Closing writes the ZIP central directory. Without it the archive cannot be read.
        out.close();

        return zipFile;
    }

    /**
     * Umieszcza plik w archiwum ZIP wraz
     * z plikem podpisu o nazwie
     * <EM><STRONG>&lt;nazwa_wpisu&gt;.signature</STRONG></EM>.
     * <br>Podpis tworzony jest metodą
     * <EM>{@link #signFile(String, PrivateKey, File)}</EM>.
     *
     * @param algorithm Algorytm podpisu.
     * @param key       {@linkplain PrivateKey Klucz prywatny}.
     * @param file      Plik do podpisania.
     * @param entryName Nazwa pliku wpisanego do wynikowego archiwum.
     * @param ext       Rozszerzenie nazwy wynikowego archiwum.
     * @return Zwraca referencję na plik ZIP.
     * @throws IOException              Wyjątek dotyczący odczytu/zapisu plików.
     * @throws GeneralSecurityException Wyjątek dotyczący algorytemów szyfrowania.
     * @throws RuntimeException         W przypadku próby podpisania pliku o zbyt dużym rozmiarze.
     */
    public static File signFile(String algorithm, PrivateKey key, File file, String entryName, String ext)
            throws IOException,
            GeneralSecurityException {
        // Wykonanie 'surowego' podpisu i utworzenie archiwum ZIP.
        byte[] signature = signFile(algorithm, key, file);
        // The archive name is built from the source file name, not from entryName.
        File zipFile = new File(file.getParent(), file.getName() + ext);

        // Otwarcie strumieniu.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        out.setLevel(Deflater.BEST_SPEED);

        // Otwarcie strumienia wejściowego do podpisywanego pliku.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        // Bufor wykorzystywany do kopiowania danych z strumienia do strumienia.
        byte[] buffer = new byte[8 * 1024];
        int len;

        // Wpisanie podpisanego pliku jako pierwszy wpis.
        out.putNextEntry(new ZipEntry(entryName));

        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();

        // Wpisanie pliku podpisu.
        String sigFileName = entryName + ".signature";
        out.putNextEntry(new ZipEntry(sigFileName));
        out.write(signature);

        out.flush();
        out.close();

        return zipFile;
    }

    /**
     * Zwracanie nazwy pliku bez rozszerzenia.
     *
     * @param s String zawierający nazwę pliku wraz z rozszerzeniem.
     * @return Nazwa pliku bez rozszerzenia.
     */
    private static String getNameNoExt(String s) {
        String s1 = s;

        // Only the last dot counts. For example, "a.tar.gz" gives "a.tar", ".profile" gives "",
        // and a name with no dot is returned unchanged.
        if (s.lastIndexOf('.') != -1) {
            s1 = s.substring(0, s.lastIndexOf('.'));
        }

        return s1;
    }

    /**
     * Wykonanie weryfikacji podpisu.
     *
     * @param algorithm    Algorytm podpisu.
     * @param key          {@linkplain PublicKey Klucz publiczny}.
     * @param file         Plik, którego poprawność ma zostać sprawdzona.
     * @param signatureIn Plik zawierający podpis.
     * @return Zwraca wynik weryfikacji. <STRONG>True</STRONG> w przypadku
     * positywnego wyniku weryfikacji.
     * @throws IOException              Wyjątek dotyczący odczytu/zapisu plików.
     * @throws GeneralSecurityException Wyjątek dotyczący algorytemów szyfrowania.
     * @throws RuntimeException         W przypadku pliku lub podpisu o zbyt dużym rozmiarze.
     */
    public static boolean verifyFile(String algorithm, PublicKey key, File file, File signatureIn)
            throws IOException,
            GeneralSecurityException {
        // Sprawdzanie rozmiaru pliku.
        if (file.length() > Integer.MAX_VALUE) {
            // Both the data and the signature are read whole into int-indexed arrays, so both
            // files are checked against the same limit.
            throw new RuntimeException("Input file is too long");
        }

        if (signatureIn.length() > Integer.MAX_VALUE) {
            throw new RuntimeException("Signature file is too long");
        }

        // Otwarcie strumienia.
        FileInputStream in = new FileInputStream(file);
        // Wczytanie pliku.
        byte[] data = new byte[(int) file.length()];
        in.read(data);
        in.close();

        // Odczyt podpisu.
        in = new FileInputStream(signatureIn);
        byte[] sigBytes = new byte[(int) signatureIn.length()];
        in.read(sigBytes);
        in.close();

        Signature signature = Signature.getInstance(algorithm);
        // The key must be of the algorithm family named in algorithm, for example RSA for
        // SHA1withRSA. Otherwise InvalidKeyException is thrown.
        signature.initVerify(key);
        signature.update(data);

        // A well-formed signature that does not match gives false. Signature bytes that cannot be
        // decoded raise SignatureException instead.
        return signature.verify(sigBytes);
    }

    /**
     * Wykonanie weryfikacji pliku podpisu znajdującego się
     * w archiwum ZIP.
     * <br>Stwierdzenie zawartości archwium odbywa się według następującej
     * konwencji:
     * <ul><li>pierwszy plik &#8211;
     * plik, który jest weryfikowany;</li>
     * <li>drugi plik &#8211;
     * podpis cyfrowy.</li></ul>
     * <br>Metoda nie przewiduje ułożenia wpisów w archiwum
     * inaczej niż powyżej.
     *
     * @param algorithm Algorytm podpisu.
     * @param key       {@linkplain PublicKey Klucz publiczny}.
     * @param zip       Archiwum ZIP zawierające weryfikowany plik
     *                  i podpis cyfrowy.
     * @return Zwraca wynik weryfikacji. <STRONG>True</STRONG> w przypadku
     * positywnego wyniku weryfikacji.
     * @throws IOException              Wyjątek dotyczący odczytu/zapisu plików.
     * @throws GeneralSecurityException Wyjątek dotyczący algorytemów szyfrowania.
     * @throws RuntimeException         W przypadku archiwum o zbyt dużym rozmiarze.
     */
    public static boolean verifyFile(String algorithm, PublicKey key, File zip)
            throws IOException,
            GeneralSecurityException {
        // Sprawdzanie rozmiaru pliku.
        if (zip.length() > Integer.MAX_VALUE) {
            throw new RuntimeException("Input file is too long");
        }

        // Tablica wykorzystywana do kopiowania danych.
        byte[] buffer = new byte[8 * 1024];
        // Tablica zawierająca plik podlegający weryfikacji.
        byte[] signedData = null;
        // Tablica zawierająca podpis.
        byte[] sigBytes = null;

        // Otwarcie strumienia do odczytu archiwum.
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));

        // Odczyt pierwszego wpisu w archiwum, jeżeli istnieje.
        while (in.getNextEntry() != null) {
            // Utworzenie strumienia, gdzie zapiszemy plik.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Odczyt zawartości archwium.
            int len;
            // read returns -1 at the end of the current entry, not the end of the archive. A
            // return of 0 writes nothing.
            do {
                len = in.read(buffer);
                if (len > 0) {
                    out.write(buffer, 0, len);
                }
            } while (len != -1);

            // Zapisanie zawartości pliku.
            signedData = out.toByteArray();

            // Zwolnienie strumienia.
            out.close();

            // Czytamy pierwszy rekord i wychodzimy.
            break;
        }

        // Odczyt drugiego wpisu w archiwum, jeżeli istnieje.
        while (in.getNextEntry() != null) {
            // Utworzenie strumienia, gdzie zapiszemy plik.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Odczyt zawartości archwium.
            int len;
            do {
                len = in.read(buffer);
                if (len > 0) {
                    out.write(buffer, 0, len);
                }
            } while (len != -1);

            // Zapisanie zawartości pliku.
            sigBytes = out.toByteArray();

            // Zwolnienie strumienia.
            out.close();

            // Czytamy drugi rekord i wychodzimy z pętli.
            break;
        }

        in.closeEntry();
        in.close();

        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(key);

        if (signedData != null) {
            signature.update(signedData);
        }

        // The result is false when the archive has fewer than two entries. An archive with one
        // entry leaves sigBytes null, and verify is never called.
        return sigBytes != null && signature.verify(sigBytes);
    }

    /* Testy */

    private void test1() throws GeneralSecurityException, IOException {
        // Plik, który poddamy weryfikacji.
        File signedFile = new File("D:/SI/7-32/iNet.devel/run/hardmask.pdf");
        // Plik podpisu.
        File signatureFile = new File("D:/SI/7-32/iNet.devel/run/hardmask.sig");

        // Wygenerowanie par kluczy.
        KeyPair keyPair = KeyPairGenerator.getInstance(KEYS_ALGORITHM_NAME).generateKeyPair();

        // Utworzenie pliku podpisu.
        signFile(ALGORITHM_NAME, keyPair.getPrivate(), signedFile, signatureFile);

        if (verifyFile(ALGORITHM_NAME, keyPair.getPublic(), signedFile, signatureFile)) {
            System.err.println("OK");
        } else {
            System.err.println("Fail");
        }
    }

    public static void test8() {
        try {
            createKeys("D:/SI/7-32/iNet.devel", "klucz");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void test9() throws Exception {
        // Both paths are relative and resolve against the working directory of the JVM.
        File signedFile = new File("build.xml");
        File signatureFile = new File("$$$.sig");

        // The cast holds because isPublic is true, so loadKey returns a PublicKey.
        boolean r = verifyFile(ALGORITHM_NAME,
                (PublicKey) loadKey(new File("klucz.public.key"), true, KEYS_ALGORITHM_NAME),
                signedFile,
                signatureFile);

        System.err.print("R: " + r);
    }


    // Generowanie par kluczy.
    public static void createKeys(String path, String nameNoExt)
            throws NoSuchAlgorithmException, IOException {
        // Wygenerowanie par kluczy.
        KeyPair keyPair = KeyPairGenerator.getInstance(KEYS_ALGORITHM_NAME).generateKeyPair();

        saveKeyPair(path, nameNoExt, keyPair);
    }

    public static void saveKeyPair(String path, String nameNoExt, KeyPair keyPair) throws IOException {
        // Pobranie par kluczy.
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();

        // Zapisanie klucza publicznego.
        // Użycie klasy X509EncodedKeySpec - format X.509.
        File publicKeyFile = new File(path, nameNoExt + ".public.key");
        // For RSA keys, getEncoded returns the X.509 SubjectPublicKeyInfo form, which loadKey
        // reads back when isPublic is true.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
        FileOutputStream out = new FileOutputStream(publicKeyFile);
        out.write(x509EncodedKeySpec.getEncoded());
        out.close();

        // Zapisanie klucza prywatnego.
        // Użycie klasy PKCS8EncodedKeySpec - format PKCS#8.
        File privateKeyFile = new File(path, nameNoExt + ".private.key");
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        out = new FileOutputStream(privateKeyFile);
        out.write(pkcs8EncodedKeySpec.getEncoded());
        out.close();
    }

    public static Key loadKey(File keyFile, boolean isPublic, String algorithm)
            throws IOException,
            NoSuchAlgorithmException,
            InvalidKeySpecException {
        FileInputStream in = new FileInputStream(keyFile);
        byte[] keyBytes = new byte[(int) keyFile.length()];
        in.read(keyBytes);
        in.close();

        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        Key result;

        // The flag must match the file's content. Reading PKCS#8 bytes as X.509, or the reverse,
        // raises InvalidKeySpecException.
        if (isPublic) {
            X509EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(keyBytes);
            result = keyFactory.generatePublic(encodedKeySpec);
        } else {
            PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(keyBytes);
            result = keyFactory.generatePrivate(encodedKeySpec);
        }

        return result;
    }

    public KeyPair loadKeyPair(String path, String nameNoExt, String algorithm)
            throws IOException,
            NoSuchAlgorithmException,
            InvalidKeySpecException {

        // Wczytanie klucza prywatnego.
        PrivateKey privateKey = (PrivateKey) loadKey(
                new File(path, nameNoExt + ".private.key"), false, algorithm);

        // Wczytanie klucza publicznego.
        PublicKey publicKey = (PublicKey) loadKey(
                new File(path, nameNoExt + ".public.key"), true, algorithm);

        // The KeyPair constructor takes the public key first.
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Test dostepu do urzadzenia PKCS #11.
     */
    public void test2() {
        // Ustawiamy vendor-specific provider.
        AuthProvider authProvider = addETokenProvider(PKCS11_CARD_NAME, "C:/Windows/System32/" + DLL_PKCS11_PKI, 2);

        {
            try {
                // Dla danego providera robimy login z uzyciem CallbackHandler.
                authProvider.login(null, new CP());

                // Dla kazdego service.
                for (Provider.Service service : authProvider.getServices()) {
                    // Wyswietlamy jego nazwe.
                    System.err.println(service.toString());
                }

                // I robimy logout z providera.
                authProvider.logout();
            } catch (LoginException e) {
                // Obsluga bledow logowania.
                e.printStackTrace();
            }
        }
        // The provider is removed by name so a later addETokenProvider call in the same JVM can
        // register a fresh instance.
        Security.removeProvider(authProvider.getName());
    }

    /**
     * Test dostępu do urzadzenia PKCS #11 za pośrednictwem
     * Java Keystore.
     */
    private void test3() throws GeneralSecurityException, IOException {
        // Plik, który poddamy weryfikacji.
        File signedFile = new File("D:/SI/7-32/iNet.devel/run/hardmask.pdf");
        // Plik podpisu.
        File signatureFile = new File("D:/SI/7-32/iNet.devel/run/hardmask.sig");

        // Ustawiamy vendor-specific provider.
        AuthProvider authProvider = addETokenProvider(PKCS11_CARD_NAME, "C:/Windows/System32/" + DLL_PKCS11_PKI, 2);

        // This key store is bound to the provider instance just created, not to the one looked up
        // by name.
        KeyStore keyStore = KeyStore.getInstance("PKCS11", authProvider);
        // A PKCS11 key store is loaded with a null stream, and the char array serves as the token
        // PIN.
        keyStore.load(null, "<ETOKEN_PIN>".toCharArray());

        // Chcemy klucz aliasem TEST bez hasła.
        PrivateKey pkTEST = (PrivateKey) keyStore.getKey("TEST", null);

        signFile(Signatures.ALGORITHM_NAME, pkTEST, signedFile, signatureFile);

        // Verification uses the public key from the certificate stored under the same alias as the
        // private key.
        if (verifyFile(Signatures.ALGORITHM_NAME, keyStore.getCertificate("TEST").getPublicKey(), signedFile, signatureFile)) {
            System.err.println("OK");
        } else {
            System.err.println("Fail");
        }

        Security.removeProvider(authProvider.getName());
    }

    /**
     * Test odczytu Provider specific Services.
     *
     * @throws java.security.GeneralSecurityException
     * @throws IOException
     */
    private void test5() throws GeneralSecurityException, IOException {
        // Ustawiamy vendor-specific provider.
        AuthProvider authProvider = addETokenProvider(PKCS11_CARD_NAME, "C:/Windows/System32/" + DLL_PKCS11_PKI, 2);

        // Vendor-specific implementation.
        printServices(authProvider.getServices());

        Security.removeProvider(authProvider.getName());
    }

    /**
     * CallbackHandler podający PIN urządzenia.
     */
    private static class CP implements CallbackHandler {

        /**
         * This handler assumes the first callback is a PasswordCallback. Any other callback type
         * causes a ClassCastException.
         */
        @Override
        public void handle(Callback[] callbacks)
                throws IOException,
                UnsupportedCallbackException {

            ((PasswordCallback) callbacks[0]).setPassword("<ETOKEN_PIN>".toCharArray());
        }
    }

    /**
     * Wykonuje dodawanie komponentu SunPKCS11.
     */
    protected AuthProvider addETokenProvider(String eTokenName, String pkcs11LibraryPath, int pkcs11Slot) {
        // Null is returned when SunPKCS11 is not present or configuration fails, so callers must
        // check the result before using it.
        AuthProvider authProvider = null;

        // Tworzy definicję konfiguracji komponentu.
        String config = getProviderConfigContents(eTokenName, pkcs11LibraryPath, pkcs11Slot);

        try {
            // Select vendor driver.
            // SUN provider
            Provider sunProvider = Security.getProvider("SunPKCS11");

            // Musimy sie upewnic, czy dostepny jest komponent SUN PKCS11.
            if (sunProvider != null) {

                // Stworzenie obiektu komponentu z konfiguracji podanej w treści (zaczyna się od "--").
                try {
                    // SunPKCS11 treats a configure argument that begins with "--" as the
                    // configuration text itself rather than as a path to a configuration file.
                    // Without the prefix, the generated text would be taken as a file name. The
                    // result is cast because SunPKCS11 providers extend AuthProvider.
                    authProvider = (AuthProvider) sunProvider.configure("--" + config);
                } catch (Exception e) {
                    // A configuration failure is logged at CONFIG level, which the default logging
                    // setup does not print. In that case authProvider stays null.
                    log.log(Level.CONFIG, "Błąd tworzenia obiektu 'AuthProvider'", e);
                }
            }

            // Jeżeli udało się utworzyć komponent...
            if (authProvider != null) {
                // ...dodajemy komponent do menedżera bezpieczeństwa.
                Security.addProvider(authProvider);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return authProvider;
    }

    /**
     * Tworzy na potrzeby dodawania komponentu definicję
     * konfiguracji.
     *
     * @param pkcs11Name Nazwa komponentu.
     * @param library    Położenie biblioteki PKCS #11.
     * @param slot       Gniazdo urządzenia PKCS #11.
     * @return Kompletna definicja konfiguracji komponentu
     * w formacie zgodnym z Java Properties.
     */
    private String getProviderConfigContents(String pkcs11Name, String library, int slot) {
        StringBuilder sb = new StringBuilder();

        // The provider is registered as "SunPKCS11-" followed by this name. With "eToken" that
        // gives "SunPKCS11-eToken", which is the value of PKCS11_PROVIDER.
        sb.append("name=");
        sb.append(pkcs11Name);
        sb.append('\n');
        sb.append("library=");
        sb.append(library);
        sb.append('\n');
        // A negative slot leaves out the slot line, so the provider chooses its own default slot.
        // The newline below is appended in either case, and the blank line that remains is ignored
        // in Properties format.
        if (slot > -1) {
            sb.append("slot=");
            sb.append(slot);
        }
        sb.append('\n');

        return sb.toString();
    }
}
