/*
 * Builds the host's Swing windows: a warning box, and a modal dialog with the signed document, its
 * signers' certificates and its attachments. Each public method first checks for a headless JVM
 * and, if there is one, logs what it would show. Otherwise the window is built and shown through
 * onEdt, which runs it on the event dispatch thread and waits, so the caller returns only after a
 * modal window is closed. Texts come from SksLanguage's bundle on each call, so a locale change
 * applies to the next window.
 */
package cft.isd.ui;

import cft.isd.sksj.security.CertInfo;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.AttachmentInfo;
import cft.isd.ui.view.api.CertificateInfo;
import cft.isd.ui.view.api.DocumentInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's own windows. In a headless JVM they log instead of showing.
 */
public class SksjView {
    private static final Logger logger = LoggerFactory.getLogger(SksjView.class);

    public static void showWarning(String text) {
        if (GraphicsEnvironment.isHeadless()) {
            logger.warn("warning: {}", text);
            return;
        }
        onEdt(() -> JOptionPane.showMessageDialog(null, text,
                SksLanguage.getBundle().getString("warning_title"), JOptionPane.WARNING_MESSAGE));
    }

    /**
     * Shows the signed document (through its XSL when it has one), each signer's certificate and
     * the attachments with open and save. Nothing is shown when showDocument is false.
     */
    public static void showInfoAboutSignatures(DocumentInfo document, X509Certificate[] certificates, boolean showDocument) {
        if (!showDocument) {
            return;
        }
        ResourceBundle b = SksLanguage.getBundle();
        // Null attachment or certificate arrays are treated as empty, so both the logged path and
        // the shown path can loop without checks.
        AttachmentInfo[] attachments = document.getAttachmentInfos() == null ? new AttachmentInfo[0] : document.getAttachmentInfos();
        StringBuilder signers = new StringBuilder();
        for (X509Certificate certificate : certificates == null ? new X509Certificate[0] : certificates) {
            // The signers' text is built before the headless test because both branches use it.
            signers.append(describe(certificate, b)).append('\n');
        }
        if (GraphicsEnvironment.isHeadless()) {
            StringBuilder names = new StringBuilder();
            for (AttachmentInfo a : attachments) {
                names.append(' ').append(a.getName());
            }
            logger.info("signed document, xsl [{}]:\n{}\nattachments:{}", document.getXslURI(), signers, names);
            return;
        }
        String text;
        boolean html = document.getXslURI() != null;
        // When getTransformedDocument throws an unchecked exception, the raw XML is shown as plain
        // text instead, so a failing stylesheet does not keep the document from being shown.
        try {
            text = html ? document.getTransformedDocument() : document.getRawDocument();
        } catch (RuntimeException e) {
            html = false;
            text = document.getRawDocument();
        }
        // These copies are effectively final, which the lambda below needs because text and html
        // are reassigned above.
        String shown = text;
        boolean asHtml = html;
        onEdt(() -> show(b, shown, asHtml, signers.toString(), attachments));
    }

    /**
     * Builds one labelled block per certificate from CertInfo.build. A status id of 0 picks the
     * valid label and any other value the invalid one. If building the info or any bundle lookup
     * fails, only the subject principal is shown, or "null" for a null certificate.
     */
    private static String describe(X509Certificate certificate, ResourceBundle b) {
        try {
            CertificateInfo c = CertInfo.build(certificate);
            return b.getString("cert_subject") + ": " + c.getSubjectDN() + '\n'
                    + b.getString("cert_issuer") + ": " + c.getIssuerDN() + '\n'
                    + b.getString("cert_serial") + ": " + c.getSerial() + '\n'
                    + b.getString("cert_period") + ": " + c.getDateFrom() + " - " + c.getDateTo() + '\n'
                    + b.getString("cert_algorithm") + ": " + c.getSignatureAlgorithm() + '\n'
                    + b.getString("cert_fingerprint") + ": " + c.getFingerPrint() + '\n'
                    + b.getString(c.getStatusId() == 0 ? "cert_valid" : "cert_invalid") + '\n';
        } catch (Exception e) {
            return String.valueOf(certificate == null ? null : certificate.getSubjectX500Principal()) + '\n';
        }
    }

    private static void show(ResourceBundle b, String text, boolean html, String signers, AttachmentInfo[] attachments) {
        // The dialog is modal and has no owner frame, so setVisible at the end blocks until the
        // close button disposes of it.
        JDialog dialog = new JDialog((java.awt.Frame) null, b.getString("signatures_title"), true);
        JTabbedPane tabs = new JTabbedPane();
        // The content type decides whether the transformation's output is rendered as HTML or the
        // raw XML is shown literally.
        JEditorPane doc = new JEditorPane(html ? "text/html" : "text/plain", text);
        doc.setEditable(false);
        tabs.addTab(b.getString("tab_document"), new JScrollPane(doc));
        JTextArea certs = new JTextArea(signers);
        certs.setEditable(false);
        tabs.addTab(b.getString("tab_signers"), new JScrollPane(certs));
        // The attachments tab is added only when there is at least one attachment.
        if (attachments.length > 0) {
            String[] names = new String[attachments.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = attachments[i].getName();
            }
            JList<String> list = new JList<>(names);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(new JScrollPane(list), BorderLayout.CENTER);
            JPanel buttons = new JPanel();
            buttons.add(button(b.getString("btn_open"), e -> {
                // Open and save act on the selected entry. With nothing selected the index is -1
                // and the click does nothing. List indexes match the array because the names were
                // filled in the same order.
                if (list.getSelectedIndex() >= 0) attachments[list.getSelectedIndex()].open();
            }));
            buttons.add(button(b.getString("btn_save"), e -> {
                if (list.getSelectedIndex() >= 0) attachments[list.getSelectedIndex()].save();
            }));
            panel.add(buttons, BorderLayout.SOUTH);
            tabs.addTab(b.getString("tab_attachments"), panel);
        }
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        JPanel bottom = new JPanel();
        bottom.add(button(b.getString("btn_close"), e -> dialog.dispose()));
        dialog.getContentPane().add(bottom, BorderLayout.SOUTH);
        dialog.setPreferredSize(new Dimension(700, 500));
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    private static JButton button(String text, ActionListener action) {
        JButton button = new JButton(text);
        button.addActionListener(action);
        return button;
    }

    /**
     * Swing components must be touched on the event dispatch thread. When the caller is already on
     * that thread the runnable runs inline, because invokeAndWait throws if called there.
     * Failures, including an exception thrown inside the window code, are logged and not passed to
     * the caller.
     */
    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            logger.error("view failed", e);
        }
    }
}
