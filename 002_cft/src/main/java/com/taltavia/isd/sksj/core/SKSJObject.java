/*
 * Implements the host's ISKSJObject by handing calls to the key, signature, attachment and view
 * helpers through exec. exec wraps each body in an Executor together with the call's name, a short
 * parameter string and a default return value. The object keeps state that persists between calls:
 * the signature query and its started flag, the log levels, the digest algorithm, the attachment
 * server URL, the strong attach mode and the date format used in JSON answers. Every signing path
 * gets its key from currentKey, so the system-store settings, provider and carrier must be set
 * before signing. startSignQuery must precede signQueryByOne, and stopSignQuery ends that
 * sequence.
 */
package com.taltavia.isd.sksj.core;

import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.core.SKSJCore;
import cft.isd.sksj.security.CertInfo;
import cft.isd.sksj.signature.AttachmentToken;
import cft.isd.sksj.signature.DataToken;
import cft.isd.sksj.signature.SignedDataToken;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.tools.logging.SKSJLogger;
import cft.isd.ui.SksjMessageBox;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.taltavia.isd.sks.security.SKSDialog;
import com.taltavia.isd.sks.security.SKSKeys;
import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISKSJObject;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;
import com.taltavia.isd.sksj.api.ISignedXMLDocumentInfo;
import com.taltavia.isd.sksj.api.SksjAnnotation;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import javax.swing.JFileChooser;

import org.apache.logging.log4j.LogManager;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fentetec.web.xmlsig.attach.FileReference;

/**
 * The host's ISKSJObject. Every call runs through an Executor, so a failure becomes SKSJCore's last
 * error and the call returns its default. invoke answers a JSON request
 * {"method":"name","params":[...]} with {"result":...,"errCode":n,"errText":"..."}.
 */
public class SKSJObject implements ISKSJObject {
    private static final Logger logger = LoggerFactory.getLogger(SKSJObject.class);
    /**
     * Default pattern for dates in JSON answers: local date and time with the zone offset.
     * setDateFormat() with no argument restores it.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    /** Formats of createSignatureEx, by the int mode's index. */
    private static final String[] SIGNATURE_MODES = {"XML", "CMS"};

    /**
     * Holds the system-store switch and the certificate hash that currentKey reads.
     */
    private final PropertyObject property = new PropertyObject();
    /**
     * Documents queued for batch signing. Each entry is the document followed by zero or more
     * attachment URIs, e.g. {doc, uri1, uri2}; signQueryByOne and addURIToSignatureQuery take an
     * index into this list.
     */
    private final List<String[]> query = new ArrayList<>();
    /**
     * Set by startSignQuery and cleared by stopSignQuery and destroy; signQueryByOne refuses to
     * run while it is false.
     */
    private boolean queryStarted;
    private String sksLogLevel = "INFO";
    private String funLogLevel = "INFO";
    /**
     * Null means the signature format's default digest; it is never empty, because
     * setHashAlgorithm maps empty to null.
     */
    private String hashAlgorithm;
    /**
     * Empty means no attachment server is set; setTRNMOD keeps it non-null, so attach can simply
     * test isEmpty.
     */
    private String trnmod = "";
    private boolean attachInfoStrongMode = true;
    private String dateFormat = DEFAULT_DATE_FORMAT;

    /**
     * Lets the lambdas throw any Throwable, so bodies can call checked-exception code without
     * wrapping it.
     */
    private interface Body<T> {
        T run() throws Throwable;
    }

    /**
     * Wraps body in an anonymous Executor that carries the default. Calls with no parameter string
     * use the one-argument execute. The params text is only what each caller chose to describe the
     * call; the body reads the real arguments from the lambda's captures.
     */
    private static <T> T exec(String name, String params, T defValue, Body<T> body) {
        Executor<T> executor = new Executor<T>(defValue) {
            @Override
            public T run() throws Throwable {
                return body.run();
            }
        };
        return params == null ? executor.execute(name) : executor.execute(name, params);
    }

    // ---- life cycle and the JSON entry

    /** Makes the host's folders and starts logging into its home folder. */
    public void init() {
        exec("init", null, null, () -> {
            SKSJMount.getTmpDir();
            SKSJMount.getXslDir();
            initLogging();
            logger.info("{} {} started in {}", getProduct(), SKSJMount.sksjID, SKSJMount.getHomeDir());
            return null;
        });
    }

    /** Drops the queue, the open keys and the temporary files, and closes the log. */
    public void destroy() {
        exec("destroy", null, null, () -> {
            query.clear();
            queryStarted = false;
            SKSJAttachHandler.removeAttaches();
            SKSKeys.clean();
            Path tmp = SKSJMount.getTmpDir();
            // Deletes everything under the temporary folder except the folder itself. Reverse path
            // order puts each entry before its parent, so every directory is already empty when it
            // is deleted. The try closes the walk's stream.
            try (Stream<Path> files = Files.walk(tmp)) {
                for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    if (!f.equals(tmp)) {
                        Files.delete(f);
                    }
                }
            }
            return null;
        });
        // Runs outside exec, so the log is closed only after exec has finished handling the
        // destroy call.
        LogManager.shutdown();
    }

    /**
     * Calls the ISKSJObject method the request names with the params that fit its parameter types
     * (strings, whole numbers, booleans). Each call but the error ones starts with no error.
     */
    public String invoke(String json) {
        Object result = null;
        try {
            // A null request is reported as an argument error before it reaches the JSON parser.
            if (json == null) {
                throw new SKSJException.IllegalArgumentException("no request");
            }
            // Unparseable text, a non-object, a missing "method" or a non-array "params" raise the
            // unchecked exceptions caught below, which become an unreadable-request error.
            JsonObject request = JsonParser.parseString(json).getAsJsonObject();
            String name = request.get("method").getAsString();
            JsonArray params = request.has("params") ? request.getAsJsonArray("params") : new JsonArray();
            Method method = null;
            Object[] args = null;
            // The first method with this name whose parameter types fit the params is chosen. For
            // example, setCardContainer with [3] fits the int overload but not the String one, and
            // with ["box"] the reverse. getMethods has no fixed order, so overloads must differ in
            // parameter count or in these JSON kinds for the choice to be certain.
            for (Method m : ISKSJObject.class.getMethods()) {
                if (m.getName().equals(name) && (args = arguments(m, params)) != null) {
                    method = m;
                    break;
                }
            }
            if (method == null) {
                throw new SKSJException.IllegalArgumentException("no method " + name + " for " + params);
            }
            // Methods marked Error report the previous call's error, so they must not clear it
            // first.
            if (!method.isAnnotationPresent(SksjAnnotation.Error.class)) {
                SKSJCore.resetLastError();
            }
            // An exception thrown by the method itself arrives wrapped in
            // InvocationTargetException and is unwrapped below, so the error names the real cause.
            result = method.invoke(this, args);
        } catch (SKSJException e) {
            SKSJCore.setLastError(e);
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException
                 | NullPointerException e) {
            SKSJCore.setLastError(new SKSJException.IllegalArgumentException("unreadable request: " + e.getMessage()));
        } catch (InvocationTargetException e) {
            SKSJCore.setLastError(new SKSJException.UnexpectedErrorException(e.getCause()));
        } catch (Throwable e) {
            SKSJCore.setLastError(new SKSJException.UnexpectedErrorException(e));
        }
        // A new Gson is built on each call so that the current dateFormat applies. Nulls are
        // serialized so that "result":null appears, and HTML escaping is off so that XML in
        // results stays literal.
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat(dateFormat).create();
        JsonObject answer = new JsonObject();
        try {
            // If the result cannot be turned into JSON, result becomes null and this failure
            // replaces the recorded error.
            answer.add("result", gson.toJsonTree(result));
        } catch (RuntimeException e) {
            answer.add("result", JsonNull.INSTANCE);
            SKSJCore.setLastError(new SKSJException.UnexpectedErrorException(e));
        }
        // errCode and errText are read after the call, so an error the method recorded inside exec
        // is reported even though invoke itself saw no exception.
        answer.addProperty("errCode", SKSJCore.getLastError().getCode());
        answer.addProperty("errText", SKSJCore.getLastError().getText());
        return gson.toJson(answer);
    }

    /** The params as the method's arguments, or null if they don't fit. */
    private static Object[] arguments(Method m, JsonArray params) {
        // Only String, boolean and int parameters can be filled; any other type, including the
        // wrapper types, makes the method not match.
        Class<?>[] types = m.getParameterTypes();
        if (types.length != params.size()) {
            return null;
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            JsonElement p = params.get(i);
            JsonPrimitive v = p.isJsonPrimitive() ? p.getAsJsonPrimitive() : null;
            // A String parameter accepts a JSON string or null; numbers and booleans are not
            // converted to strings.
            if (types[i] == String.class && (p.isJsonNull() || v != null && v.isString())) {
                args[i] = p.isJsonNull() ? null : v.getAsString();
            } else if (types[i] == boolean.class && v != null && v.isBoolean()) {
                args[i] = v.getAsBoolean();
            } else if (types[i] == int.class && v != null && v.isNumber()) {
                try {
                    // Whole values only: 2 and 2.0 both give 2, while 2.5 or 3000000000 throw and
                    // the method does not match.
                    args[i] = v.getAsBigDecimal().intValueExact();
                } catch (ArithmeticException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return args;
    }

    // ---- Error

    @Override
    public long getErrCode() {
        // Cast to long for the interface's return type; 0 is the default if reading the error
        // fails.
        return exec("getErrCode", null, 0L, () -> (long) SKSJCore.getLastError().getCode());
    }

    @Override
    public String getErrText() {
        return exec("getErrText", null, "", () -> SKSJCore.getLastError().getText());
    }

    @Override
    public void resetError() {
        exec("resetError", null, null, () -> {
            SKSJCore.resetLastError();
            return null;
        });
    }

    // ---- Logging

    @Override
    public void setLogLevel4SKS(String level) {
        exec("setLogLevel4SKS", level, null, () -> {
            sksLogLevel = level;
            initLogging();
            return null;
        });
    }

    @Override
    public void setLogLevel4FUN(String level) {
        exec("setLogLevel4FUN", level, null, () -> {
            funLogLevel = level;
            initLogging();
            return null;
        });
    }

    private void initLogging() {
        Path home = SKSJMount.getHomeDir();
        // Both levels are applied together, so changing one of them re-initialises logging with
        // the other's current value. sksj.log and fun.log are written to the home folder.
        SKSJLogger.initialize(sksLogLevel, home.resolve("sksj.log").toString(), funLogLevel, home.resolve("fun.log").toString());
    }

    // ---- Language

    @Override
    public void setLanguage(String language) {
        exec("setLanguage", language, null, () -> {
            if (language == null || language.isEmpty()) {
                throw new SKSJException.IllegalArgumentException("no language");
            }
            // Changes the JVM-wide default locale. getLanguage reads it, the signing calls pass
            // its language on, and ResourceBundle lookups in SksLanguage follow it.
            Locale.setDefault(Locale.forLanguageTag(language));
            return null;
        });
    }

    @Override
    public String getLanguage() {
        return exec("getLanguage", null, null, () -> Locale.getDefault().getLanguage());
    }

    // ---- GUI

    @Override
    public int showMessageBox(String text, String caption, int type) {
        // Only the caption and the type go into the call's parameter string; the message text is
        // left out. -1 is returned when the box cannot be shown, for example on a headless JVM or
        // with an unknown type.
        return exec("showMessageBox", caption + ", " + type, -1, () -> SksjMessageBox.show(text, caption, type));
    }

    @Override
    public void setViewColor(int element, String color) {
        exec("setViewColor", element + ", " + color, null, () -> {
            SksjMessageBox.setColor(element, color);
            return null;
        });
    }

    // ---- General

    @Override
    public String getVersion() {
        // version.properties is read afresh on every call, from this class's package.
        return exec("getVersion", null, null, () -> version().getProperty("version"));
    }

    @Override
    public String getProductVersion() {
        return exec("getProductVersion", null, null, SKSJObject::getProduct);
    }

    /**
     * Joins the product name and the version with a space; init logs this text at startup.
     */
    private static String getProduct() throws IOException {
        Properties p = version();
        return p.getProperty("product") + " " + p.getProperty("version");
    }

    private static Properties version() throws IOException {
        Properties p = new Properties();
        try (InputStream in = SKSJObject.class.getResourceAsStream("version.properties")) {
            p.load(in);
        }
        return p;
    }

    @Override
    public void setDateFormat(String format) {
        exec("setDateFormat", format, null, () -> {
            try {
                // Constructing a SimpleDateFormat serves as the check: an invalid or null pattern
                // throws, and the previous format stays in place.
                new SimpleDateFormat(format);
            } catch (RuntimeException e) {
                throw new SKSJException.IllegalArgumentException("bad date format " + format);
            }
            dateFormat = format;
            return null;
        });
    }

    @Override
    public void setDateFormat() {
        exec("setDateFormat", null, null, () -> {
            dateFormat = DEFAULT_DATE_FORMAT;
            return null;
        });
    }

    // ---- Providers

    @Override
    public String getProviderAttr(int providerIndex, int attribute) {
        return exec("getProviderAttr", providerIndex + ", " + attribute, null, () -> SKSKeys.getProviderAttr(providerIndex, attribute));
    }

    @Override
    public String getCurrentProviderAttr(int attribute) {
        return exec("getCurrentProviderAttr", "" + attribute, null, () -> SKSKeys.getProviderAttr(SKSKeys.getProvider(), attribute));
    }

    @Override
    public boolean setProvider(int providerIndex) {
        // Returns true only when setProvider completes; the false default marks a failure.
        return exec("setProvider", "" + providerIndex, false, () -> {
            SKSKeys.setProvider(providerIndex);
            return true;
        });
    }

    @Override
    public void clean() {
        exec("clean", null, null, () -> {
            SKSKeys.clean();
            return null;
        });
    }

    // ---- KeyAPI

    @Override
    public boolean importKey(int keyType) {
        return exec("importKey", "" + keyType, false, () -> {
            SKSKeys.importKey(keyType);
            return true;
        });
    }

    @Override
    public String getCert(int keyType) {
        // The certificate of the current provider's key of this type, encoded as Base64 by
        // CertificateParser.
        return exec("getCert", "" + keyType, null, () -> CertificateParser.getBase64(SKSKeys.getCertificate(SKSKeys.getKeyPath(keyType))));
    }

    @Override
    public ICertInfo getCertInfo(String cert) {
        return exec("getCertInfo", null, null, () -> CertInfo.build(cert));
    }

    @Override
    public boolean validateCertificate(String cert) {
        // cert is parsed from its string's bytes in the platform charset; a null cert fails inside
        // exec and yields false.
        return exec("validateCertificate", null, false, () -> Utils.checkCertificateValidity(CertificateParser.parseCertificate(cert.getBytes())));
    }

    @Override
    public boolean exportCert() {
        return exec("exportCert", null, false, () -> {
            SKSKeys.exportCert(currentKey());
            return true;
        });
    }

    /** The signing key: of the system store when it is in use, else of the current provider and carrier. */
    private Path currentKey() throws Exception {
        // Once the system store is switched on, it takes priority over the key folder or card.
        if (property.isSystemStore()) {
            return SKSKeys.getSystemStoreKey(property.getCertHash());
        }
        return SKSKeys.getKeyPath(SKSKeys.getSignKeyType());
    }

    // ---- FileKeyAPI

    @Override
    public String getKeyDir() {
        return exec("getKeyDir", null, null, () -> SKSKeys.getKeyDir().toString());
    }

    @Override
    public void changeKeyDir() {
        exec("changeKeyDir", null, null, () -> {
            SKSKeys.changeKeyDir();
            return null;
        });
    }

    @Override
    public Boolean checkKeyDir() {
        // Returns Boolean rather than boolean, so the null default can mark a failed check.
        return exec("checkKeyDir", null, null, SKSKeys::checkKeyDir);
    }

    @Override
    public boolean changeKeyPwd(int keyType) {
        return exec("changeKeyPwd", "" + keyType, false, () -> {
            SKSKeys.changeKeyPwd(keyType);
            return true;
        });
    }

    // ---- CardKeyAPI

    private static class CardInfo implements ICardInfo {
        private final int handle;
        private final String name;
        private final String serial;
        private final int pinTriesLeft;

        /**
         * Takes a snapshot of the card's fields at the time of the call.
         */
        CardInfo(SKSKeys.Card card) {
            handle = card.handle;
            name = card.name;
            serial = card.serial;
            pinTriesLeft = card.pinTriesLeft;
        }

        @Override
        public int getHandle() {
            return handle;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSerial() {
            return serial;
        }

        @Override
        public int getPinTriesLeft() {
            return pinTriesLeft;
        }
    }

    /** A key container: certificates in Base64 (null without one) by key type 0 RSA sign .. 3 GOST encryption. */
    private static class CardContainer implements ICardContainer {
        private final int id;
        private final String name;
        private final String[] certs = new String[4];
        private final boolean[] keys = new boolean[4];

        CardContainer(int id, Path dir) throws Exception {
            this.id = id;
            this.name = dir.getFileName().toString();
            for (int t = 0; t < 4; t++) {
                // Key type t is looked up in the container folder as key0 to key3; a missing key
                // leaves its certificate null.
                Path key = dir.resolve("key" + t);
                keys[t] = SKSKeys.hasKey(key);
                certs[t] = keys[t] ? CertificateParser.getBase64(SKSKeys.getCertificate(key)) : null;
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getRSASignCert() {
            return certs[0];
        }

        @Override
        public String getRSACryptCert() {
            return certs[1];
        }

        @Override
        public String getGOSTSignCert() {
            return certs[2];
        }

        @Override
        public String getGOSTCryptCert() {
            return certs[3];
        }

        @Override
        public boolean getRSASignKeyPresent() {
            return keys[0];
        }

        @Override
        public boolean getRSACryptKeyPresent() {
            return keys[1];
        }

        @Override
        public boolean getGOSTSignKeyPresent() {
            return keys[2];
        }

        @Override
        public boolean getGOSTCryptKeyPresent() {
            return keys[3];
        }
    }

    /**
     * Container ids are their positions in the listing, starting at 0.
     */
    private static List<ICardContainer> containers(List<Path> dirs) throws Exception {
        List<ICardContainer> result = new ArrayList<>();
        for (Path dir : dirs) {
            result.add(new CardContainer(result.size(), dir));
        }
        return result;
    }

    @Override
    public void acceptCard() {
        exec("acceptCard", null, null, () -> {
            SKSKeys.acceptCard();
            return null;
        });
    }

    @Override
    public void changePIN(int pinType) {
        exec("changePIN", "" + pinType, null, () -> {
            SKSKeys.changePIN(pinType);
            return null;
        });
    }

    @Override
    public void unblockPIN() {
        exec("unblockPIN", null, null, () -> {
            SKSKeys.unblockPIN();
            return null;
        });
    }

    @Override
    public ICardInfo getCardInfo() {
        return exec("getCardInfo", null, null, () -> new CardInfo(SKSKeys.getCard()));
    }

    @Override
    public List<ICardInfo> getCardsInfo() {
        return exec("getCardsInfo", null, null, () -> {
            List<ICardInfo> cards = new ArrayList<>();
            for (SKSKeys.Card card : SKSKeys.getCards()) {
                cards.add(new CardInfo(card));
            }
            return cards;
        });
    }

    @Override
    public void setCardByHandle(int handle, String name) {
        exec("setCardByHandle", handle + ", " + name, null, () -> {
            SKSKeys.setCardByHandle(handle, name);
            return null;
        });
    }

    @Override
    public List<ICardContainer> getCardContainers() {
        return exec("getCardContainers", null, null, () -> containers(SKSKeys.getCardContainers()));
    }

    @Override
    public List<ICardContainer> getCryptoProContainers() {
        return exec("getCryptoProContainers", null, null, () -> containers(SKSKeys.getCryptoProContainers()));
    }

    @Override
    public void setCardContainer(int containerId) {
        exec("setCardContainer", "" + containerId, null, () -> {
            SKSKeys.setCardContainer(containerId);
            return null;
        });
    }

    @Override
    public void setCardContainer(String containerName) {
        exec("setCardContainer", containerName, null, () -> {
            SKSKeys.setCardContainer(containerName);
            return null;
        });
    }

    @Override
    public void deleteCardContainer(int containerId, int keyType) {
        exec("deleteCardContainer", containerId + ", " + keyType, null, () -> {
            SKSKeys.deleteCardContainer(containerId, keyType);
            return null;
        });
    }

    // ---- KeyManagement

    @Override
    public void markCertRequestAsPaired(boolean paired) {
        exec("markCertRequestAsPaired", "" + paired, null, () -> {
            SKSKeys.markCertRequestAsPaired(paired);
            return null;
        });
    }

    @Override
    public String genRequestCert(int keyType, String subject) {
        // The final false marks a first request. The re-register variants below pass true, and
        // genReRegisterRequestCert(keyType) passes no subject.
        return exec("genRequestCert", keyType + ", " + subject, null, () -> SKSKeys.genRequestCert(keyType, subject, null, false));
    }

    @Override
    public String genRequestCert(int keyType, String subject, String params) {
        return exec("genRequestCert", keyType + ", " + subject, null, () -> SKSKeys.genRequestCert(keyType, subject, params, false));
    }

    @Override
    public boolean putCert(int keyType, String cert) {
        return exec("putCert", "" + keyType, false, () -> {
            // false keeps this a first registration; putReRegisteredCert passes true.
            SKSKeys.putCert(keyType, cert, false);
            return true;
        });
    }

    @Override
    public String genReRegisterRequestCert(int keyType) {
        return exec("genReRegisterRequestCert", "" + keyType, null, () -> SKSKeys.genRequestCert(keyType, null, null, true));
    }

    @Override
    public String genReRegisterRequestCert(int keyType, String subject) {
        return exec("genReRegisterRequestCert", keyType + ", " + subject, null, () -> SKSKeys.genRequestCert(keyType, subject, null, true));
    }

    @Override
    public boolean putReRegisteredCert(int keyType, String cert) {
        return exec("putReRegisteredCert", "" + keyType, false, () -> {
            SKSKeys.putCert(keyType, cert, true);
            return true;
        });
    }

    // ---- XslStorage

    /**
     * Verifies name, a signed document whose attachment is an XSL template, fetching the template
     * from its URI; stores it if the signer is the built-in one and the stored file has the digest
     * xsl gives as "algorithm=Base64 digest" (e.g. "SHA-256=...").
     */
    @Override
    public boolean checkXsl(String name, String xsl) {
        return exec("checkXsl", null, false, () -> {
            int eq = xsl == null ? -1 : xsl.indexOf('=');
            // An eq below 1 rejects a null xsl, text with no '=', and an empty algorithm such as
            // "=abc".
            if (eq < 1) {
                throw new SKSJException.IllegalArgumentException("expected algorithm=digest, got " + xsl);
            }
            // Splitting at the first '=' keeps Base64 padding intact: "SHA-256=abc=" gives the
            // algorithm "SHA-256" and the digest "abc=".
            return XmlSignatureWorker.verifySignature(name, xsl.substring(0, eq), xsl.substring(eq + 1), SksjXslStorage.getPath());
        });
    }

    /** Verifies name, a signed document whose attachment is the template xsl, and stores the template. */
    @Override
    public void storeXsl(String name, String xsl) {
        exec("storeXsl", null, null, () -> {
            // A template whose signature fails verification is reported as a verification error.
            if (!XmlSignatureWorker.verifySignature(name, xsl)) {
                throw new SKSJException.VerifySignatureException("the template's signature is not valid");
            }
            return null;
        });
    }

    // ---- Signature

    @Override
    public void setStandardXMLDSig(int standard) {
        exec("setStandardXMLDSig", "" + standard, null, () -> {
            XmlSignatureWorker.setStandardXMLDSig(standard);
            return null;
        });
    }

    @Override
    public int getStandardXMLDSig() {
        return exec("getStandardXMLDSig", null, -1, XmlSignatureWorker::getStandardXMLDSig);
    }

    /** The digest method URI of the next signatures; empty for the format's default. */
    @Override
    public void setHashAlgorithm(String algorithm) {
        exec("setHashAlgorithm", algorithm, null, () -> {
            // Empty and null both reset to the format's default digest.
            hashAlgorithm = algorithm == null || algorithm.isEmpty() ? null : algorithm;
            return null;
        });
    }

    @Override
    public String createSignature(String document) {
        // Delegates to the two-argument form, so the call runs through exec only once, under the
        // createSignature name.
        return createSignature(document, false);
    }

    /** Signs with the queued attachments; option is the signature's meaning (consent). */
    @Override
    public String createSignature(String document, boolean option) {
        return exec("createSignature", "" + option, null, () -> signXml(document, option));
    }

    private String signXml(String document, boolean meaning) throws Exception {
        // Attachments queued by addFile, addURI or addLocalAndRemoteURI are included. With none
        // queued, attaches stays null, not an empty array.
        FileReference[] queued = SKSJAttachHandler.getAttaches();
        AttachmentToken[] attaches = null;
        if (queued.length > 0) {
            attaches = new AttachmentToken[queued.length];
            for (int i = 0; i < queued.length; i++) {
                attaches[i] = new AttachmentToken(queued[i]);
            }
        }
        Path key = currentKey();
        // Signs with the current key and its certificate and with the default locale's language;
        // the meaning argument is 1 for consent and 0 otherwise.
        SignedDataToken signed = XmlSignatureWorker.createSignature(DataToken.create(document, attaches),
                SKSKeys.getPrivateKey(key), SKSKeys.getCertificate(key), false, Locale.getDefault().getLanguage(),
                meaning ? 1 : 0, hashAlgorithm);
        // A result with no error code and no data is turned into a signature error. With a
        // non-zero error code, the token's signed data, null on error, is returned.
        if (signed.getError() == 0 && signed.getSignedData() == null) {
            throw new SKSJException.SignatureException("no signature was made");
        }
        return signed.getSignedData();
    }

    @Override
    public boolean verifySignature(String document) {
        return verifySignature(document, false);
    }

    /** option shows the document and its signers. */
    @Override
    public boolean verifySignature(String document, boolean option) {
        return exec("verifySignature", "" + option, false, () -> XmlSignatureWorker.verifySignature(document, option));
    }

    @Override
    public ISignedXMLDocumentInfo getSignedXMLDocument(String document, boolean option) {
        return exec("getSignedXMLDocument", "" + option, null, () -> XmlSignatureWorker.getSignedXMLDocument(document, option));
    }

    /** mode 0 "XML": createSignature(data, param "true"/"false"); 1 "CMS": createCMS(param as its mode, data). */
    @Override
    public Object createSignatureEx(String data, String param, int mode) {
        return exec("createSignatureEx", param + ", " + mode, null, () -> {
            // Index 0 means "XML" and 1 "CMS"; any other index is refused before signing starts.
            if (mode < 0 || mode >= SIGNATURE_MODES.length) {
                throw new SKSJException.IllegalArgumentException("no signature mode " + mode);
            }
            return signatureEx(data, param, SIGNATURE_MODES[mode]);
        });
    }

    @Override
    public Object createSignatureEx(String data, String param, String mode) {
        return exec("createSignatureEx", param + ", " + mode, null, () -> signatureEx(data, param, mode));
    }

    private Object signatureEx(String data, String param, String mode) throws Exception {
        // Mode names match regardless of case, so "cms" also works; a null mode matches neither
        // and is refused.
        if (SIGNATURE_MODES[0].equalsIgnoreCase(mode)) {
            // Boolean.parseBoolean treats only "true", in any case, as consent; null or any other
            // text signs without it.
            return signXml(data, Boolean.parseBoolean(param));
        }
        if (SIGNATURE_MODES[1].equalsIgnoreCase(mode)) {
            try {
                // param must be a decimal integer. Null or text such as "x" throws
                // NumberFormatException, which is reported as a bad CMS mode. A value of 2 passes
                // here and is refused by cms.
                return cms(Integer.parseInt(param), data);
            } catch (NumberFormatException e) {
                throw new SKSJException.IllegalArgumentException("no CMS mode " + param);
            }
        }
        throw new SKSJException.IllegalArgumentException("no signature mode " + mode);
    }

    @Override
    public void addToSignatureQuery(String document) {
        // A null URI queues the document with no attachment.
        addToSignatureQueryWithURI(document, null);
    }

    @Override
    public void addURIToSignatureQuery(String uri, int index) {
        exec("addURIToSignatureQuery", uri + ", " + index, null, () -> {
            if (index < 0 || index >= query.size()) {
                throw new SKSJException.IllegalArgumentException("no document " + index + " in the signature query");
            }
            String[] item = query.get(index);
            // Copies the entry into a longer array, so {doc, u1} becomes {doc, u1, u2}; queryToken
            // turns every URI after the document into an attachment.
            String[] grown = java.util.Arrays.copyOf(item, item.length + 1);
            grown[item.length] = uri;
            query.set(index, grown);
            return null;
        });
    }

    /** Queues a document (with the URI of an attachment, if not null) for signQuery. */
    @Override
    public void addToSignatureQueryWithURI(String document, String uri) {
        exec("addToSignatureQuery", uri, null, () -> {
            // The new entry's index is its position, query.size() - 1 after adding.
            query.add(uri == null ? new String[] {document} : new String[] {document, uri});
            return null;
        });
    }

    @Override
    public void clearSignatureQuery() {
        exec("clearSignatureQuery", null, null, () -> {
            query.clear();
            return null;
        });
    }

    @Override
    public ISignedDataList signQuery() {
        return exec("signQuery", null, null, () -> {
            // Every queued document is turned into a token before the key is fetched; an empty
            // queue gives an empty token array.
            DataToken[] tokens = new DataToken[query.size()];
            for (int i = 0; i < tokens.length; i++) {
                tokens[i] = queryToken(i);
            }
            Path key = currentKey();
            // The whole batch is signed with one key and meaning 0; the results for each document
            // come back as the list's tokens.
            return XmlSignatureWorker.createSignature(tokens, SKSKeys.getPrivateKey(key), SKSKeys.getCertificate(key),
                    false, Locale.getDefault().getLanguage(), 0, hashAlgorithm);
        });
    }

    /** Opens the signing key once for the signQueryByOne calls that follow. */
    @Override
    public boolean startSignQuery() {
        return exec("startSignQuery", null, false, () -> {
            // The private key is fetched only to open it; the value is dropped, and signQueryByOne
            // fetches it again on each call.
            SKSKeys.getPrivateKey(currentKey());
            queryStarted = true;
            return true;
        });
    }

    @Override
    public ISignedDataToken signQueryByOne(int index) {
        return exec("signQueryByOne", "" + index, null, () -> {
            if (!queryStarted) {
                throw new SKSJException.IllegalArgumentException("the signature query is not started");
            }
            // index must name a queued document; the queue can still change between calls.
            if (index < 0 || index >= query.size()) {
                throw new SKSJException.IllegalArgumentException("no document " + index + " in the signature query");
            }
            Path key = currentKey();
            return XmlSignatureWorker.createSignature(queryToken(index), SKSKeys.getPrivateKey(key), SKSKeys.getCertificate(key),
                    false, Locale.getDefault().getLanguage(), 0, hashAlgorithm);
        });
    }

    /** Ends the step-by-step signing and closes the keys. */
    @Override
    public void stopSignQuery() {
        exec("stopSignQuery", null, null, () -> {
            // The flag is cleared before clean, so later signQueryByOne calls are refused even if
            // clean fails.
            queryStarted = false;
            SKSKeys.clean();
            return null;
        });
    }

    private DataToken queryToken(int index) throws SKSJException {
        String[] item = query.get(index);
        AttachmentToken[] attaches = null;
        // Entries after the document are attachment URIs; each one becomes an AttachmentToken with
        // only its remote URI set.
        if (item.length > 1) {
            attaches = new AttachmentToken[item.length - 1];
            for (int i = 1; i < item.length; i++) {
                attaches[i - 1] = new AttachmentToken();
                attaches[i - 1].setRemoteUri(item[i]);
            }
        }
        return DataToken.create(item[0], attaches);
    }

    /** CMS SignedData (Base64 DER) of data (Base64) with the signing key: mode 0 holds the data, 1 is detached. */
    @Override
    public String createCMS(int mode, String data) {
        return exec("createCMS", "" + mode, null, () -> cms(mode, data));
    }

    private String cms(int mode, String data) throws Exception {
        // The mode is checked before the data, so a bad mode with no data is reported as a bad
        // mode.
        if (mode != 0 && mode != 1) {
            throw new SKSJException.IllegalArgumentException("no CMS mode " + mode);
        }
        if (data == null) {
            throw new SKSJException.NoDocumentException();
        }
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped Base64 is accepted.
        byte[] content = Base64.getMimeDecoder().decode(data);
        Path key = currentKey();
        PrivateKey privateKey = SKSKeys.getPrivateKey(key);
        X509Certificate cert = SKSKeys.getCertificate(key);
        // algorithm[0] is used as the JCA signature algorithm name and algorithm[1] as the
        // provider, which also computes the digests.
        String[] algorithm = SKSKeys.getSignatureAlgorithm(privateKey);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder()
                .setProvider(algorithm[1]).build())
                .build(new JcaContentSignerBuilder(algorithm[0]).setProvider(algorithm[1]).build(privateKey), cert));
        // The signer's certificate is placed in the SignedData, so a verifier does not need to
        // obtain it separately.
        generator.addCertificate(new JcaX509CertificateHolder(cert));
        // generate's second argument says whether to encapsulate the content: true for mode 0,
        // false for the detached mode 1. The DER result is encoded as Base64 without line breaks.
        return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(content), mode == 0).getEncoded());
    }

    // ---- Attachments

    @Override
    public String getTRNMOD() {
        return exec("getTRNMOD", null, null, () -> trnmod);
    }

    /** The URL of the attachment server that takes the attached files. */
    @Override
    public void setTRNMOD(String trnmod) {
        exec("setTRNMOD", trnmod, null, () -> {
            // null is stored as "", so attach can test isEmpty.
            this.trnmod = trnmod == null ? "" : trnmod;
            return null;
        });
    }

    /** In strong mode (the default) an attachment must reach the attachment server; else it may stay local. */
    @Override
    public void disableAttachInfoStrongMode(boolean disable) {
        exec("disableAttachInfoStrongMode", "" + disable, null, () -> {
            // The flag is stored inverted: passing true turns strong mode off.
            attachInfoStrongMode = !disable;
            return null;
        });
    }

    @Override
    public boolean addFile() {
        return exec("addFile", null, false, () -> {
            Path file;
            if (GraphicsEnvironment.isHeadless()) {
                // Without a display, the path is asked for through SKSDialog instead of a file
                // chooser.
                file = Paths.get(SKSDialog.ask("file"));
            } else {
                JFileChooser chooser = new JFileChooser();
                if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                    // Closing or cancelling the chooser is reported as a cancelled operation, and
                    // nothing is queued.
                    throw new SKSJException.OperationCancelledException();
                }
                file = chooser.getSelectedFile().toPath();
            }
            attach(file);
            return true;
        });
    }

    /** Attaches a file already on the server (http/https URI), or a local file (path or file: URI) sent to the attachment server. */
    @Override
    public boolean addURI(String uri) {
        return exec("addURI", uri, false, () -> {
            // Any URI beginning with http: or https:, in any case, is queued as a remote-only
            // reference, with no local file and no upload.
            if (uri != null && uri.matches("(?i)https?:.*")) {
                FileReference ref = new FileReference();
                ref.setRemoteUri(uri);
                SKSJAttachHandler.addAttach(ref);
                return true;
            }
            // A file: URI is converted to a path through java.net.URI, which decodes escapes such
            // as %20; any other text is read as a plain path.
            attach(uri != null && uri.startsWith("file:") ? Paths.get(new java.net.URI(uri)) : Paths.get(uri));
            return true;
        });
    }

    private void attach(Path file) throws Exception {
        // Only existing regular files are attached; folders and missing paths are refused.
        if (!Files.isRegularFile(file)) {
            throw new SKSJException.IllegalArgumentException("no file " + file);
        }
        String remote;
        // With a server set, the file is uploaded and the server's answer becomes the remote URI.
        // Without a server, strong mode refuses the file; otherwise the file's own file: URI is
        // used as the remote URI.
        if (!trnmod.isEmpty()) {
            remote = new FileManagerClient().post(file.toFile(), trnmod, file.getFileName().toString());
        } else if (attachInfoStrongMode) {
            throw new SKSJException.IllegalArgumentException("no attachment server (TRNMOD) is set");
        } else {
            remote = file.toUri().toString();
        }
        queue(file, remote);
    }

    /** Attaches a local file already on the server under remoteUri. */
    @Override
    public boolean addLocalAndRemoteURI(String localUri, String remoteUri) {
        return exec("addLocalAndRemoteURI", localUri + ", " + remoteUri, false, () -> {
            Path file = Paths.get(localUri);
            // Both an existing local file and a non-empty remote URI are required; nothing is
            // uploaded.
            if (!Files.isRegularFile(file) || remoteUri == null || remoteUri.isEmpty()) {
                throw new SKSJException.IllegalArgumentException("no file " + localUri + " or no remote URI");
            }
            queue(file, remoteUri);
            return true;
        });
    }

    private static void queue(Path file, String remoteUri) {
        FileReference ref = new FileReference();
        ref.setLocalFile(file.toFile());
        ref.setOriginalName(file.getFileName().toString());
        ref.setRemoteUri(remoteUri);
        // The manifest URI is set to the same value as the remote URI.
        ref.setManifestUri(remoteUri);
        SKSJAttachHandler.addAttach(ref);
    }

    /** Empties the attachment queue. */
    @Override
    public void removeURI() {
        exec("removeURI", null, null, () -> {
            SKSJAttachHandler.removeAttaches();
            return null;
        });
    }

    @Override
    public String getURIElement(int index) {
        return exec("getURIElement", "" + index, null, () -> {
            FileReference[] attaches = SKSJAttachHandler.getAttaches();
            // index must fall within the queued attachments; the answer is the attachment's remote
            // URI, not its local path.
            if (index < 0 || index >= attaches.length) {
                throw new SKSJException.IllegalArgumentException("no attachment " + index);
            }
            return attaches[index].getRemoteUri();
        });
    }

    @Override
    public int getURIListSize() {
        return exec("getURIListSize", null, 0, SKSJAttachHandler::getNumberOfAttaches);
    }

    // ---- key carrier, CryptoPro, system, system store

    @Override
    public int getKeyCarrier() {
        return exec("getKeyCarrier", null, -1, SKSKeys::getCarrier);
    }

    /** 0 the key folder, 1 a card. */
    @Override
    public void setKeyCarrier(int keyCarrier) {
        exec("setKeyCarrier", "" + keyCarrier, null, () -> {
            SKSKeys.setCarrier(keyCarrier);
            return null;
        });
    }

    @Override
    public int getCryptoProInfo() {
        return exec("getCryptoProInfo", null, -1, SKSKeys::getCryptoProInfo);
    }

    @Override
    public String getSystemInfo(int infoType) {
        return exec("getSystemInfo", "" + infoType, null, () -> SKSKeys.getSystemInfo(infoType));
    }

    @Override
    public void useSystemStore(boolean use) {
        exec("useSystemStore", "" + use, null, () -> {
            // Only the switch is stored here; currentKey reads it at signing time.
            property.setSystemStore(use);
            return null;
        });
    }

    /** Signs with the system store's key whose certificate has this SHA-1 hash (hex); empty stops using the store. */
    @Override
    public void useSystemStoreByCertHash(String certHash) {
        exec("useSystemStoreByCertHash", certHash, null, () -> {
            // Stored for currentKey, which uses it to look up the system store's key while the
            // store is in use.
            property.setCertHash(certHash);
            return null;
        });
    }
}
