package kerg.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Aplikacja okienkowa korzystająca z klasy {@link Signatures}.
 */
public class SignaturesDialog extends JDialog {

    /**
     * UID
     */
    private static final long serialVersionUID = 436671974441266328L;

    /** Ostatni katalog wybrany do zapisu/odczytu pliku/katalogu. */
    private static File currentDirectory = new File(".");

    /** Szerokość okna dialogowego. */
    private static int WIDTH = 600;

    /** Wysokość okna dialogowego. */
    private static int HEIGHT = 250;

    /** Panel zakładek. */
    private JTabbedPane tabbedPane = null;

    /** Panel zawierający kontrolki podpisywania dokumentu. */
    private JPanel signPanel = null;

    /** Panel zawierający kontrolki weryfikacji podpisu dokumentu. */
    private JPanel verifyPanel = null;

    /** Pole z informacją o pliku wskazanym do podpisania. */
    private JTextField fileSignTextField = null;

    /** Pole z informacją o kluczu prywatnym użytym do podpisania dokumentu. */
    private JTextField keySignTextField = null;

    /** Przycisk wywołujący dialog wyboru dokumentu do podpisania. */
    private JButton browseFileSignButton = null;

    /** Przycisk wywołujący dialog wyboru klucza prywatnego do podpisania dokumentu. */
    private JButton browseKeySignButton = null;

    /** Panel przycisków dla podpisu dokumentu. */
    private JPanel buttonsSignPanel = null;

    /** Przycisk właściwego podpisywania dokumentu. */
    private JButton signButton = null;

    /** Pole informujące o rezultacie podpisywania dokumentu. */
    private JTextField signResultTextField = null;

    /** Wybrany plik do podpisania. */
    private File selectedFile4Sign = null;

    /** Wybrany klucz prywatny do podpisania dokumentu. */
    private File selectedKey4Sign = null;

    /** Pole z informacją o pliku wskazanym do weryfikacji. */
    private JTextField fileVerifyTextField = null;

    /** Pole z informacją o kluczu publicznym do weryfikacji. */
    private JTextField keyVerifyTextField = null;

    /** Pole z informacją o podpisie cyfrowym do weryfikacji. */
    private JTextField signatureVerifyTextField = null;

    /** Przycisk wywołujący dialog wyboru dokumentu do weryfikacji. */
    private JButton browseFileVerifyButton = null;

    /** Przycisk wywołujący dialog wyboru podpisu cyfrowego dokumentu do weryfikacji. */
    private JButton browseSignatureVerifyButton = null;

    /** Przycisk wywołujący dialog wyboru klucza publicznego do weryfikacji. */
    private JButton browseKeyVerifyButton = null;

    /** Panel przycisków dla weryfikacji dokumentu. */
    private JPanel buttonsVerifyPanel = null;

    /** Przycisk właściwego weryfikowania dokumentu. */
    private JButton verifyButton = null;

    /** Pole informujące o rezultacie weryfikacji dokumentu. */
    private JTextField verifyResultTextField = null;

    /** Wybrany plik do weryfikacji. */
    private File selectedFile4Verify = null;

    /** Wybrany plik podpis cyfrowy dowodu/pliku. */
    private File selectedSignature4Verify = null;

    /** Wybrany klucz publiczny dla weryfikacji. */
    private File selectedKey4Verify = null;

    /**
     * Konstruktor. Ustawia rozmiar i położenie okna.
     */
    public SignaturesDialog() {
        // The (Frame) cast selects JDialog(Frame, String, boolean), because a bare null would be
        // ambiguous between the Frame, Dialog and Window overloads. The null owner makes Swing
        // supply a shared hidden frame. true makes the dialog modal.
        super((Frame) null, "Geo-Info 7: Podpisy Cyfrowe", true);
        init();
    }

    /**
     * Inicjalizuje komponenty aplikacji.
     */
    private void init() {
        // Disposing on close ends the modal setVisible call in main(). With no other window left,
        // AWT allows the JVM to exit.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // WIDTH and HEIGHT here are this class's static fields. They hide the ImageObserver.WIDTH
        // and HEIGHT constants that JDialog inherits through Component. If the fields were renamed
        // or removed, these lines would still compile but would silently use 1 and 2 instead of
        // 600 and 250. This preferred size is what pack() in main() turns into the dialog's size.
        setPreferredSize(new Dimension(WIDTH, HEIGHT));
        // pack() later sizes the dialog to the 600x250 preferred size, so centring on the
        // constants matches the final size. On a 1920x1080 screen the corner lands at (660, 415).
        // This runs before pack(), so getSize() could not be used here.
        setLocation(
                (Toolkit.getDefaultToolkit().getScreenSize().width - WIDTH) / 2,
                (Toolkit.getDefaultToolkit().getScreenSize().height - HEIGHT) / 2
        );
        // Components added to a JDialog go into its content pane.
        add(getTabbedPane());
    }

    /**
     * Inicjalizuje panel zakładek.
     * @return Panel zakładek.
     */
    private JTabbedPane getTabbedPane() {
        // Each getter creates its component once and returns the same instance afterwards, so
        // listeners and children are never added twice.
        if (tabbedPane == null) {
            tabbedPane = new JTabbedPane();
            // The signing tab is added first, so it is index 0 and is shown initially.
            tabbedPane.addTab("Podpisywanie Dokumentu", getSignPanel());
            tabbedPane.addTab("Weryfikacja Podpisu"   , getVerifyPanel());
        }
        return tabbedPane;
    }

    /**
     * Inicjalizuje panel podpisywania dokumentu.
     * @return Panel podpisywania dokumentu.
     */
    private JPanel getSignPanel() {
        // The panel is a two-column grid. Column 0 holds the labels and path fields, and column 1
        // holds the square "..." buttons. The labels, the button row and the result field span
        // both columns.
        if (signPanel == null) {
            signPanel = new JPanel();
            signPanel.setLayout(new GridBagLayout());

            GridBagConstraints fileLabelConstraints = new GridBagConstraints();
            fileLabelConstraints.gridx      = 0;
            fileLabelConstraints.gridy      = 0;
            fileLabelConstraints.gridwidth  = 2;
            fileLabelConstraints.fill       = GridBagConstraints.HORIZONTAL;
            fileLabelConstraints.insets     = new Insets(5,5,0,5);
            JLabel fileLabel = new JLabel("Dokument do podpisania");

            GridBagConstraints fileSignFieldConstraints = new GridBagConstraints();
            fileSignFieldConstraints.gridx      = 0;
            fileSignFieldConstraints.gridy      = 1;
            fileSignFieldConstraints.fill       = GridBagConstraints.HORIZONTAL;
            // Only column 0 carries weight, so all extra width goes to the path field and the
            // browse button keeps its square size.
            fileSignFieldConstraints.weightx    = 1.0;
            // A right inset of 0 here and a left inset of 0 on the button make the field and the
            // button touch.
            fileSignFieldConstraints.insets     = new Insets(0,5,5,0);

            GridBagConstraints browseFileSignConstraints = new GridBagConstraints();
            browseFileSignConstraints.gridx     = 1;
            browseFileSignConstraints.gridy     = 1;
            browseFileSignConstraints.insets    = new Insets(0,0,5,5);

            GridBagConstraints keyLabelConstraints = new GridBagConstraints();
            keyLabelConstraints.gridx      = 0;
            keyLabelConstraints.gridy      = 2;
            keyLabelConstraints.gridwidth  = 2;
            keyLabelConstraints.fill       = GridBagConstraints.HORIZONTAL;
            keyLabelConstraints.insets     = new Insets(5,5,0,5);
            JLabel keyLabel = new JLabel("Klucz prywatny osoby składającej podpis");

            GridBagConstraints keySignFieldConstraints = new GridBagConstraints();
            keySignFieldConstraints.gridx      = 0;
            keySignFieldConstraints.gridy      = 3;
            keySignFieldConstraints.fill       = GridBagConstraints.HORIZONTAL;
            keySignFieldConstraints.weightx    = 1.0;
            keySignFieldConstraints.insets     = new Insets(0,5,5,0);

            GridBagConstraints browseKeySignConstraints = new GridBagConstraints();
            browseKeySignConstraints.gridx     = 1;
            browseKeySignConstraints.gridy     = 3;
            browseKeySignConstraints.insets    = new Insets(0,0,5,5);

            GridBagConstraints buttonsSignConstraints = new GridBagConstraints();
            buttonsSignConstraints.gridx     = 0;
            buttonsSignConstraints.gridy     = 4;
            buttonsSignConstraints.gridwidth = 2;
            buttonsSignConstraints.fill      = GridBagConstraints.HORIZONTAL;
            buttonsSignConstraints.weightx   = 1.0;
            buttonsSignConstraints.insets    = new Insets(5,5,5,5);

            GridBagConstraints signResultConstraints = new GridBagConstraints();
            signResultConstraints.gridx      = 0;
            signResultConstraints.gridy      = 5;
            signResultConstraints.gridwidth  = 2;
            signResultConstraints.fill       = GridBagConstraints.HORIZONTAL;
            signResultConstraints.weightx    = 1.0;
            signResultConstraints.insets     = new Insets(5,5,5,5);

            signPanel.add(fileLabel            , fileLabelConstraints);
            signPanel.add(getFileSignTextField()      , fileSignFieldConstraints);
            signPanel.add(getBrowseFileSignButton()   , browseFileSignConstraints);
            signPanel.add(keyLabel             , keyLabelConstraints);
            signPanel.add(getKeySignTextField()       , keySignFieldConstraints);
            signPanel.add(getBrowseKeySignButton()    , browseKeySignConstraints);
            signPanel.add(getButtonsSignPanel()       , buttonsSignConstraints);
            signPanel.add(getSignResultTextField()    , signResultConstraints);

        }
        return signPanel;
    }

    /**
     * Pole z wynikiem podpisywania dokumentu.
     * @return Pole z wynikiem podpisywania dokumentu.
     */
    private JTextField getSignResultTextField() {
        if (signResultTextField == null) {
            signResultTextField = new JTextField();
            signResultTextField.setEditable(false);
            // With no border and no editing, the result field looks like a label, yet its text can
            // still be selected and copied.
            signResultTextField.setBorder(null);
        }
        return signResultTextField;
    }

    /**
     * Pole informujące o wskazanym dokumencie do podpisania.
     * @return Pole informujące o wskazanym dokumencie do podpisania.
     */
    private JTextField getFileSignTextField() {
        if (fileSignTextField == null) {
            fileSignTextField = new JTextField();
            // The field is read-only, so paths arrive only through the chooser and the text cannot
            // diverge from the stored File.
            fileSignTextField.setEditable(false);
        }
        return fileSignTextField;
    }

    /**
     * Przycisk wywołujący dialog wyboru dokumentu do podpisania.
     * @return Przycisk wywołujący dialog wyboru dokumentu do podpisania.
     */
    private JButton getBrowseFileSignButton() {
        if (browseFileSignButton == null) {
            browseFileSignButton = new JButton();
            browseFileSignButton.setText("...");
            // The side length is the button's preferred height with "..." under the current look
            // and feel, so setText must run first. Minimum and maximum are pinned to the same
            // square so the layout keeps it square.
            int size = browseFileSignButton.getPreferredSize().height;
            browseFileSignButton.setPreferredSize(new Dimension(size,size));
            browseFileSignButton.setMinimumSize(new Dimension(size,size));
            browseFileSignButton.setMaximumSize(new Dimension(size,size));
            browseFileSignButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    browseSignFile();
                }
            });
        }
        return browseFileSignButton;
    }

    /**
     * Pole informujące o wskazanym kluczu używanym do podpisania dokumentu.
     * @return Pole informujące o wskazanym kluczu używanym do podpisania dokumentu.
     */
    private JTextField getKeySignTextField() {
        if (keySignTextField == null) {
            keySignTextField = new JTextField();
            keySignTextField.setEditable(false);
        }
        return keySignTextField;
    }

    /**
     * Przycisk wywołujący dialog wyboru klucza prywatnego do podpisania dokumentu.
     * @return Przycisk wywołujący dialog wyboru klucza prywatnego do podpisania dokumentu.
     */
    private JButton getBrowseKeySignButton() {
        if (browseKeySignButton == null) {
            browseKeySignButton = new JButton();
            browseKeySignButton.setText("...");
            int size = browseKeySignButton.getPreferredSize().height;
            browseKeySignButton.setPreferredSize(new Dimension(size,size));
            browseKeySignButton.setMinimumSize(new Dimension(size,size));
            browseKeySignButton.setMaximumSize(new Dimension(size,size));
            browseKeySignButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    browseSignKey();
                }
            });
        }
        return browseKeySignButton;
    }

    /**
     * Panel przycisków akcji dla podpisywania dokumentu.
     * @return Panel przycisków akcji dla podpisywania dokumentu.
     */
    private JPanel getButtonsSignPanel() {
        if (buttonsSignPanel == null) {
            buttonsSignPanel = new JPanel();
            buttonsSignPanel.setLayout(new GridBagLayout());

            // Column 0 is an empty box that takes all the horizontal weight, which pushes the
            // action button to the right edge.
            GridBagConstraints glueConstraints = new GridBagConstraints();
            glueConstraints.gridx   = 0;
            glueConstraints.gridy   = 0;
            glueConstraints.fill    = GridBagConstraints.HORIZONTAL;
            glueConstraints.weightx = 1.0;

            GridBagConstraints buttonConstraints = new GridBagConstraints();
            buttonConstraints.gridx = 1;
            buttonConstraints.gridy = 0;

            buttonsSignPanel.add(Box.createHorizontalBox(), glueConstraints);
            buttonsSignPanel.add(getSignButton(), buttonConstraints);
        }
        return buttonsSignPanel;
    }

    /**
     * Przycisk właściwego wykonania czynności podpisywania dokumentu.
     * @return Przycisk właściwego wykonania czynności podpisywania dokumentu.
     */
    private JButton getSignButton() {
        if (signButton == null) {
            signButton = new JButton();
            signButton.setText("Podpisz dokument");
            signButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sign();
                }
            });
        }
        return signButton;
    }

    /**
     * Inicjalizuje panel weryfikacji podpisu dokumentu.
     * @return Panel weryfikacji podpisu dokumentu.
     */
    private JPanel getVerifyPanel() {
        // The layout matches the signing panel with an extra signature row, so the key row, the
        // buttons and the result move down by two rows.
        if (verifyPanel == null) {
            verifyPanel = new JPanel();
            verifyPanel.setLayout(new GridBagLayout());

            GridBagConstraints fileLabelConstraints = new GridBagConstraints();
            fileLabelConstraints.gridx      = 0;
            fileLabelConstraints.gridy      = 0;
            fileLabelConstraints.gridwidth  = 2;
            fileLabelConstraints.fill       = GridBagConstraints.HORIZONTAL;
            fileLabelConstraints.insets     = new Insets(5,5,0,5);
            JLabel fileLabel = new JLabel("Dokument do weryfikacji");

            GridBagConstraints fileVerifyFieldConstraints = new GridBagConstraints();
            fileVerifyFieldConstraints.gridx    = 0;
            fileVerifyFieldConstraints.gridy    = 1;
            fileVerifyFieldConstraints.fill     = GridBagConstraints.HORIZONTAL;
            fileVerifyFieldConstraints.weightx  = 1.0;
            fileVerifyFieldConstraints.insets   = new Insets(0,5,5,0);

            GridBagConstraints browseFileVerifyConstraints = new GridBagConstraints();
            browseFileVerifyConstraints.gridx = 1;
            browseFileVerifyConstraints.gridy = 1;
            browseFileVerifyConstraints.insets    = new Insets(0,0,5,5);

            GridBagConstraints signatureLabelConstraints = new GridBagConstraints();
            signatureLabelConstraints.gridx      = 0;
            signatureLabelConstraints.gridy      = 2;
            signatureLabelConstraints.gridwidth  = 2;
            signatureLabelConstraints.fill       = GridBagConstraints.HORIZONTAL;
            signatureLabelConstraints.insets     = new Insets(5,5,0,5);
            JLabel signatureLabel = new JLabel("Podpis cyfrowy dokumentu");

            GridBagConstraints signatureVerifyFieldConstraints = new GridBagConstraints();
            signatureVerifyFieldConstraints.gridx    = 0;
            signatureVerifyFieldConstraints.gridy    = 3;
            signatureVerifyFieldConstraints.fill     = GridBagConstraints.HORIZONTAL;
            signatureVerifyFieldConstraints.weightx  = 1.0;
            signatureVerifyFieldConstraints.insets   = new Insets(0,5,5,0);

            GridBagConstraints browseSignatureVerifyConstraints = new GridBagConstraints();
            browseSignatureVerifyConstraints.gridx     = 1;
            browseSignatureVerifyConstraints.gridy     = 3;
            browseSignatureVerifyConstraints.insets    = new Insets(0,0,5,5);

            GridBagConstraints keyLabelConstraints = new GridBagConstraints();
            keyLabelConstraints.gridx      = 0;
            keyLabelConstraints.gridy      = 4;
            keyLabelConstraints.gridwidth  = 2;
            keyLabelConstraints.fill       = GridBagConstraints.HORIZONTAL;
            keyLabelConstraints.insets     = new Insets(5,5,0,5);
            JLabel keyLabel = new JLabel("Klucz publiczny osoby dostarczającej dokument");

            GridBagConstraints keyVerifyFieldConstraints = new GridBagConstraints();
            keyVerifyFieldConstraints.gridx      = 0;
            keyVerifyFieldConstraints.gridy      = 5;
            keyVerifyFieldConstraints.fill       = GridBagConstraints.HORIZONTAL;
            keyVerifyFieldConstraints.weightx    = 1.0;
            keyVerifyFieldConstraints.insets     = new Insets(0,5,5,0);

            GridBagConstraints browseKeyVerifyConstraints = new GridBagConstraints();
            browseKeyVerifyConstraints.gridx     = 1;
            browseKeyVerifyConstraints.gridy     = 5;
            browseKeyVerifyConstraints.insets    = new Insets(0,0,5,5);

            GridBagConstraints buttonsVerifyConstraints = new GridBagConstraints();
            buttonsVerifyConstraints.gridx     = 0;
            buttonsVerifyConstraints.gridy     = 6;
            buttonsVerifyConstraints.gridwidth = 2;
            buttonsVerifyConstraints.fill      = GridBagConstraints.HORIZONTAL;
            buttonsVerifyConstraints.weightx   = 1.0;
            buttonsVerifyConstraints.insets    = new Insets(5,5,5,5);

            GridBagConstraints verifyResultConstraints = new GridBagConstraints();
            verifyResultConstraints.gridx      = 0;
            verifyResultConstraints.gridy      = 7;
            verifyResultConstraints.gridwidth  = 2;
            verifyResultConstraints.fill       = GridBagConstraints.HORIZONTAL;
            verifyResultConstraints.weightx    = 1.0;
            verifyResultConstraints.insets     = new Insets(5,5,5,5);

            verifyPanel.add(fileLabel,                     fileLabelConstraints);
            verifyPanel.add(getFileVerifyTextField(),      fileVerifyFieldConstraints);
            verifyPanel.add(getBrowseFileVerifyButton(),   browseFileVerifyConstraints);
            verifyPanel.add(signatureLabel,                signatureLabelConstraints);
            verifyPanel.add(getSignatureVerifyTextField(), signatureVerifyFieldConstraints);
            verifyPanel.add(getBrowseSignatureVerifyButton(), browseSignatureVerifyConstraints);
            verifyPanel.add(keyLabel,                      keyLabelConstraints);
            verifyPanel.add(getKeyVerifyTextField(),       keyVerifyFieldConstraints);
            verifyPanel.add(getBrowseKeyVerifyButton(),    browseKeyVerifyConstraints);
            verifyPanel.add(getButtonsVerifyPanel(),       buttonsVerifyConstraints);
            verifyPanel.add(getVerifyResultTextField(),    verifyResultConstraints);

        }
        return verifyPanel;
    }

    /**
     * Pole z wynikiem weryfikacji podpisu dokumentu.
     * @return Pole z wynikiem weryfikacji podpisu dokumentu.
     */
    private JTextField getVerifyResultTextField() {
        if (verifyResultTextField == null) {
            verifyResultTextField = new JTextField();
            verifyResultTextField.setEditable(false);
            verifyResultTextField.setBorder(null);
        }
        return verifyResultTextField;
    }

    /**
     * Pole informujące o wskazanym dokumencie do weryfikacji podpisu.
     * @return Pole informujące o wskazanym dokumencie do weryfikacji podpisu.
     */
    private JTextField getFileVerifyTextField() {
        if (fileVerifyTextField == null) {
            fileVerifyTextField = new JTextField();
            fileVerifyTextField.setEditable(false);
        }
        return fileVerifyTextField;
    }

    /**
     * Przycisk wywołujący dialog wyboru dokumentu do weryfikacji podpisu.
     * @return Przycisk wywołujący dialog wyboru dokumentu do weryfikacji podpisu.
     */
    private JButton getBrowseFileVerifyButton() {
        if (browseFileVerifyButton == null) {
            browseFileVerifyButton = new JButton();
            browseFileVerifyButton.setText("...");
            int size = browseFileVerifyButton.getPreferredSize().height;
            browseFileVerifyButton.setPreferredSize(new Dimension(size,size));
            browseFileVerifyButton.setMinimumSize(new Dimension(size,size));
            browseFileVerifyButton.setMaximumSize(new Dimension(size,size));
            browseFileVerifyButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    browseVerifyFile();
                }
            });
        }
        return browseFileVerifyButton;
    }

    /**
     * Pole informujące o wskazanym kluczu publicznym do weryfikacji podpisu dokumentu.
     * @return Pole informujące o wskazanym kluczu publicznym do weryfikacji podpisu dokumentu.
     */
    private JTextField getKeyVerifyTextField() {
        if (keyVerifyTextField == null) {
            keyVerifyTextField = new JTextField();
            keyVerifyTextField.setEditable(false);
        }
        return keyVerifyTextField;
    }

    /**
     * Pole informujące o wskazanym podpisie cyfrowym dokumentu do weryfikacji.
     * @return Pole informujące o wskazanym podpisie cyfrowym dokumentu do weryfikacji.
     */
    private JTextField getSignatureVerifyTextField() {
        if (signatureVerifyTextField == null) {
            signatureVerifyTextField = new JTextField();
            signatureVerifyTextField.setEditable(false);
        }
        return signatureVerifyTextField;
    }

    /**
     * Przycisk wywołujący dialog wyboru podpisu cyfrowego wskazanego dokumentu.
     * @return Przycisk wywołujący dialog wyboru podpisu cyfrowego wskazanego dokumentu.
     */
    private JButton getBrowseSignatureVerifyButton() {
        if (browseSignatureVerifyButton == null) {
            browseSignatureVerifyButton = new JButton();
            browseSignatureVerifyButton.setText("...");
            int size = browseSignatureVerifyButton.getPreferredSize().height;
            browseSignatureVerifyButton.setPreferredSize(new Dimension(size,size));
            browseSignatureVerifyButton.setMinimumSize(new Dimension(size,size));
            browseSignatureVerifyButton.setMaximumSize(new Dimension(size,size));
            browseSignatureVerifyButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    browseVerifySignature();
                }
            });
        }
        return browseSignatureVerifyButton;
    }

    /**
     * Przycisk wywołujący dialog wyboru klucza publicznego do weryfikacji podpisu dokumentu.
     * @return Przycisk wywołujący dialog wyboru klucza publicznego do weryfikacji podpisu dokumentu.
     */
    private JButton getBrowseKeyVerifyButton() {
        if (browseKeyVerifyButton == null) {
            browseKeyVerifyButton = new JButton();
            browseKeyVerifyButton.setText("...");
            int size = browseKeyVerifyButton.getPreferredSize().height;
            browseKeyVerifyButton.setPreferredSize(new Dimension(size,size));
            browseKeyVerifyButton.setMinimumSize(new Dimension(size,size));
            browseKeyVerifyButton.setMaximumSize(new Dimension(size,size));
            browseKeyVerifyButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    browseVerifyKey();
                }
            });
        }
        return browseKeyVerifyButton;
    }

    /**
     * Panel przycisków akcji dla weryfikacji podpisu dokumentu.
     * @return Panel przycisków akcji dla weryfikacji podpisu dokumentu.
     */
    private JPanel getButtonsVerifyPanel() {
        if (buttonsVerifyPanel == null) {
            buttonsVerifyPanel = new JPanel();
            buttonsVerifyPanel.setLayout(new GridBagLayout());

            GridBagConstraints glueConstraints = new GridBagConstraints();
            glueConstraints.gridx   = 0;
            glueConstraints.gridy   = 0;
            glueConstraints.fill    = GridBagConstraints.HORIZONTAL;
            glueConstraints.weightx = 1.0;

            GridBagConstraints buttonConstraints = new GridBagConstraints();
            buttonConstraints.gridx = 1;
            buttonConstraints.gridy = 0;

            // The same empty-box filler pushes the verify button to the right edge.
            buttonsVerifyPanel.add(Box.createHorizontalBox(), glueConstraints);
            buttonsVerifyPanel.add(getVerifyButton(), buttonConstraints);
        }
        return buttonsVerifyPanel;
    }

    /**
     * Przycisk właściwego wykonania weryfikacji podpisu dokumentu.
     * @return Przycisk właściwego wykonania weryfikacji podpisu dokumentu.
     */
    private JButton getVerifyButton() {
        if (verifyButton == null) {
            verifyButton = new JButton();
            verifyButton.setText("Zweryfikuj dokument");
            verifyButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    verify();
                }
            });
        }
        return verifyButton;
    }

    /**
     * Wyświetla dialog wyboru klucza prywatnego, którym zostanie podpisany plik/dokument.
     */
    protected void browseSignKey() {
        // The browse, sign and verify methods read the text-field fields directly rather than
        // through the lazy getters. They therefore rely on init() having already built both tab
        // panels. Both signing pickers share this title; only the verify pickers use the other
        // one.
        selectedKey4Sign = browseFile("Podpisz dokument", selectedKey4Sign, keySignTextField);
    }

    /**
     * Wyświetla dialog wyboru pliku/dokumentu do podpisania.
     */
    protected void browseSignFile() {
        selectedFile4Sign = browseFile("Podpisz dokument", selectedFile4Sign, fileSignTextField);
    }

    /**
     * Wyświetla dialog wyboru podpisu cyfrowego pliku/dokumentu do weryfikacji.
     */
    protected void browseVerifySignature() {
        selectedSignature4Verify = browseFile("Zweryfikuj dokument", selectedSignature4Verify, signatureVerifyTextField);
    }

    /**
     * Wyświetla dialog wyboru klucza publicznego pliku/dokumentu do weryfikacji.
     */
    protected void browseVerifyKey() {
        selectedKey4Verify = browseFile("Zweryfikuj dokument", selectedKey4Verify, keyVerifyTextField);
    }

    /**
     * Wyświetla dialog wyboru pliku/dokumentu do weryfikacji.
     */
    protected void browseVerifyFile() {
        selectedFile4Verify = browseFile("Zweryfikuj dokument", selectedFile4Verify, fileVerifyTextField);
    }

    /**
     * Wyświetla dialog wyboru pliku.
     * @param title Tytuł dialogu wyboru pliku.
     * @param selectedFile Wybrany wcześniej plik. Null jeśli żaden plik nie został wybrany wcześniej.
     * @param fileTextField Pole prezentacji wybranego pliku.
     * @return Obiekt pliku, jeśli plik został wybrany, albo plik wybrany poprzednio,
     * jeśli w dialogu wybrano Anuluj.
     */
    private File browseFile(String title, File selectedFile, JTextField fileTextField) {
        // Starts from the previous selection, which is null until the first approved choice.
        // Callers store the return value back into the same field they passed in.
        File file = selectedFile;
        // The first chooser opens in ".", the process working directory.
        JFileChooser fileChooser = new JFileChooser(currentDirectory);
        // Single selection guarantees that getSelectedFile() returns exactly the one chosen file.
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setApproveButtonText("Wybierz plik");
        fileChooser.setDialogTitle(title);
        int returnVal = fileChooser.showOpenDialog(this);
        // currentDirectory is static, so every chooser in every dialog instance opens in the last
        // folder visited. It is updated even when the user cancels.
        currentDirectory = fileChooser.getCurrentDirectory();
        // On cancel or error the previous selection is returned unchanged and the text field keeps
        // its old path, so the field and the stored File stay in step.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = fileChooser.getSelectedFile();
            fileTextField.setText(file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Podpisuje wskazany dokument wybranym kluczem prywatnym.
     */
    protected void sign() {
        // signedFile stays null unless signFile returns normally, and null selects the error
        // message. Any Exception lands in the catch, including a ClassCastException when loadKey
        // returns something other than a PrivateKey. The user then sees only the generic message,
        // and the stack trace goes to standard error.
        File signedFile = null;
        try {
            // The flag is false together with the PrivateKey cast here, while verify() passes true
            // with a PublicKey cast. The cast and the flag must change together.
            signedFile = Signatures.signFile(Signatures.ALGORITHM_NAME,
                    (PrivateKey) Signatures.loadKey(selectedKey4Sign, false, Signatures.KEYS_ALGORITHM_NAME),
                    selectedFile4Sign,
                    ".zip"
            );
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The result is shown in finally, so the field is refreshed on success and on every
            // failure. An Error still propagates after the text has been set.
            if (signedFile != null) {
                // Each darker() call scales every channel by 0.7 and truncates. Pure green
                // therefore goes from 255 to 178 and then to 124, giving (0, 124, 0).
                signResultTextField.setForeground(Color.GREEN.darker().darker());
                signResultTextField.setText("Podpisany plik wynikowy: '" + signedFile.getAbsolutePath() + "'.");
            } else {
                signResultTextField.setForeground(Color.RED);
                signResultTextField.setText("Wystąpił problem podczas podpisywania dokumentu.");
            }
        }
    }

    /**
     * Weryfikuje podpis wskazanego pliku wybranym kluczem publicznym.
     */
    protected void verify() {
        // isVerified stays false both when the signature does not match and when loading or
        // verification throws. Both cases therefore show the same message.
        boolean isVerified = false;
        try {
            // The document and its signature are separate files, both chosen on the verify tab.
            isVerified = Signatures.verifyFile(Signatures.ALGORITHM_NAME,
                    (PublicKey) Signatures.loadKey(selectedKey4Verify, true, Signatures.KEYS_ALGORITHM_NAME),
                    selectedFile4Verify,
                    selectedSignature4Verify
            );
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isVerified) {
                verifyResultTextField.setForeground(Color.GREEN.darker().darker());
                verifyResultTextField.setText("Dokument został zweryfikowany - jest autentyczny.");
            } else {
                verifyResultTextField.setForeground(Color.RED);
                verifyResultTextField.setText("Wystąpił problem podczas weryfikacji dokumentu.");
            }
        }
    }

	/**
	 * @param args Brak argumentów.
	 */
	public static void main(String[] args) {
        // The look and feel is set before any component is created, because Swing components take
        // their UI delegate when they are constructed. If the system look and feel cannot be
        // loaded, Swing keeps its default one.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        SignaturesDialog dialog = new SignaturesDialog();
        // Sizes the dialog to the preferred size set in init().
        dialog.pack();
        // The dialog is modal, so this call blocks until the dialog is closed, and main returns
        // only afterwards.
        dialog.setVisible(true);
	}

}
