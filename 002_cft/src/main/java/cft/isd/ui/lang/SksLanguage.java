package cft.isd.ui.lang;

import java.util.ResourceBundle;

/**
 * Texts of the host's views: bundle cft/isd/ui/lang/sks (Russian), sks_en (English), chosen by the
 * JVM's locale.
 */
public class SksLanguage {
    private static final String BUNDLE = "cft.isd.ui.lang.sks";

    public static ResourceBundle getBundle() {
        return ResourceBundle.getBundle(BUNDLE);
    }
}
