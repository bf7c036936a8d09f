// Stand-in for the key side of the SKS crypto subsystem: providers, key carriers (key folder, cards and their containers, CryptoPro containers, system store), key pairs and certificates kept in files, PKCS#10 requests, system information.
package com.taltavia.isd.sks.security;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Key types: 0 RSA signature, 1 RSA encryption, 2 GOST signature, 3 GOST encryption. A key lives in
 * a folder as keyN.p12 (PKCS#12, alias "key") beside keyN.cer (its certificate); a key whose
 * certificate is requested waits as reqN.p12/reqN.cer. File keys are locked by a password, card keys
 * by the card's PIN (user PIN 0 "1234", PUK 1 "12345678", three tries). Unlocked keys stay open until
 * clean().
 */
@SuppressWarnings("deprecation")
public class SKSKeys {
    public static final int CARRIER_FILE = 0;
    public static final int CARRIER_CARD = 1;

    /** Provider rows: name, JCA provider of the signatures, key algorithm, signature algorithm, signing key type. */
    private static final String[][] PROVIDERS = {
            {"SKS RSA", "BC", "RSA", "SHA256withRSA", "0"},
            {"SKS GOST", "BC", "ECGOST3410", "GOST3411withECGOST3410", "2"}};
    private static final char[] CARD_STORE_PASSWORD = "card".toCharArray();

    private static int provider = 0;
    private static int carrier = CARRIER_FILE;
    private static boolean pairedRequest;
    private static Path keyDir = Paths.get(System.getProperty("sks.keydir",
            Paths.get(System.getProperty("user.home"), ".sks", "keys").toString()));
    private static String card;
    private static String container;
    private static final Map<Path, PrivateKey> opened = new HashMap<>();

    static {
        SKS_PROVIDER.GPK_GOST.getName(); // registers BouncyCastle and GPK_GOST
    }

    // ---- providers

    public static String getProviderAttr(int index, int attribute) {
        if (index < 0 || index >= PROVIDERS.length || attribute < 0 || attribute >= PROVIDERS[index].length) {
            throw new IllegalArgumentException("no attribute " + attribute + " of provider " + index);
        }
        return PROVIDERS[index][attribute];
    }

    public static int getProvider() {
        return provider;
    }

    public static synchronized void setProvider(int index) {
        getProviderAttr(index, 0);
        provider = index;
        clean();
    }

    /** The signing key type of the current provider. */
    public static int getSignKeyType() {
        return Integer.parseInt(PROVIDERS[provider][4]);
    }

    /** Signature algorithm and JCA provider for a key: RSA keys, or GOST ones. */
    public static String[] getSignatureAlgorithm(PrivateKey key) {
        String[] row = PROVIDERS["RSA".equals(key.getAlgorithm()) ? 0 : 1];
        return new String[] {row[3], row[1]};
    }

    /** Closes every unlocked key. */
    public static synchronized void clean() {
        opened.clear();
    }

    // ---- carriers and the key folder

    public static int getCarrier() {
        return carrier;
    }

    public static synchronized void setCarrier(int keyCarrier) {
        if (keyCarrier != CARRIER_FILE && keyCarrier != CARRIER_CARD) {
            throw new IllegalArgumentException("no key carrier " + keyCarrier);
        }
        carrier = keyCarrier;
        clean();
    }

    public static Path getKeyDir() {
        return keyDir;
    }

    /** Asks for a new key folder (dialog "keyDir") and creates it. */
    public static synchronized void changeKeyDir() throws IOException {
        Path dir = Files.createDirectories(Paths.get(SKSDialog.ask("keyDir")));
        keyDir = dir;
        card = null;
        container = null;
        clean();
    }

    /** Whether the key folder holds a key. */
    public static boolean checkKeyDir() throws IOException {
        if (!Files.isDirectory(keyDir)) {
            return false;
        }
        try (Stream<Path> files = Files.list(keyDir)) {
            return files.anyMatch(f -> f.getFileName().toString().matches("key\\d\\.p12"));
        }
    }

    /** Where keyType's key of the current carrier lives (without extension). */
    public static Path getKeyPath(int keyType) throws IOException {
        if (keyType < 0 || keyType > 3) {
            throw new IllegalArgumentException("no key type " + keyType);
        }
        if (carrier == CARRIER_FILE) {
            return keyDir.resolve("key" + keyType);
        }
        if (container == null) {
            throw new IllegalStateException("no card container chosen");
        }
        return cardDir().resolve(container).resolve("key" + keyType);
    }

    // ---- keys

    public static boolean hasKey(Path key) {
        return Files.exists(file(key, ".p12"));
    }

    public static X509Certificate getCertificate(Path key) throws IOException, CertificateException {
        try (InputStream in = Files.newInputStream(file(key, ".cer"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Unlocks the key with its password (dialog "password") or the card's PIN (dialog "pin"). */
    public static synchronized PrivateKey getPrivateKey(Path key) throws IOException, GeneralSecurityException {
        PrivateKey privateKey = opened.get(key);
        if (privateKey == null) {
            char[] password = unlock(key);
            privateKey = (PrivateKey) load(key, password).getKey("key", password);
            opened.put(key, privateKey);
        }
        return privateKey;
    }

    /** Reads a PKCS#12 file (dialogs "importFile", "importPassword") into keyType's key. */
    public static synchronized void importKey(int keyType) throws IOException, GeneralSecurityException {
        char[] source = SKSDialog.ask("importPassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        try (InputStream in = Files.newInputStream(Paths.get(SKSDialog.ask("importFile")))) {
            ks.load(in, source);
        }
        for (String alias : java.util.Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                Path key = getKeyPath(keyType);
                store(key, (PrivateKey) ks.getKey(alias, source), (X509Certificate) ks.getCertificate(alias), unlock(key));
                opened.remove(key);
                return;
            }
        }
        throw new KeyStoreException("no key in the file");
    }

    /** Writes the key's certificate as PEM to the file of dialog "exportFile". */
    public static void exportCert(Path key) throws IOException, GeneralSecurityException {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(getCertificate(key).getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        Files.write(Paths.get(SKSDialog.ask("exportFile")), pem.getBytes(StandardCharsets.US_ASCII));
    }

    /** Re-locks a file key: dialogs "password" (current) and "newPassword". */
    public static synchronized void changeKeyPwd(int keyType) throws IOException, GeneralSecurityException {
        if (carrier != CARRIER_FILE) {
            throw new IllegalStateException("card keys are locked by the PIN");
        }
        Path key = getKeyPath(keyType);
        char[] password = SKSDialog.ask("password").toCharArray();
        KeyStore ks = load(key, password);
        store(key, (PrivateKey) ks.getKey("key", password), (X509Certificate) ks.getCertificate("key"),
                SKSDialog.ask("newPassword").toCharArray());
        opened.remove(key);
    }

    // ---- certificate requests

    /** The next request's key also serves the partner type (signature and encryption share it). */
    public static void markCertRequestAsPaired(boolean paired) {
        pairedRequest = paired;
    }

    /**
     * Makes a new key pair, keeps it waiting for its certificate and returns the Base64 PKCS#10
     * request. params, if any, goes in as the challenge password. A re-registration needs the key it
     * renews and takes its subject when none is given.
     */
    public static synchronized String genRequestCert(int keyType, String subject, String params, boolean reRegister)
            throws IOException, GeneralSecurityException {
        Path key = getKeyPath(keyType);
        if (reRegister) {
            X509Certificate current = getCertificate(key);
            if (subject == null || subject.isEmpty()) {
                subject = current.getSubjectX500Principal().getName();
            }
        }
        X500Principal name = new X500Principal(subject);
        KeyPair pair;
        String[] row = PROVIDERS[keyType < 2 ? 0 : 1];
        if (keyType < 2) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            pair = generator.generateKeyPair();
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410", "BC");
            generator.initialize(new ECGenParameterSpec("GostR3410-2001-CryptoPro-A"));
            pair = generator.generateKeyPair();
        }
        // The waiting key is stored with a self-signed certificate until the issued one comes.
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(64, new SecureRandom()));
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        generator.setPublicKey(pair.getPublic());
        generator.setSignatureAlgorithm(row[3]);
        X509Certificate self = generator.generate(pair.getPrivate(), row[1]);
        Path request = key.resolveSibling("req" + keyType);
        store(request, pair.getPrivate(), self, unlock(request));
        Path paired = file(request, ".paired");
        if (pairedRequest) {
            Files.write(paired, new byte[0]);
        } else {
            Files.deleteIfExists(paired);
        }
        DERSet attributes = params == null || params.isEmpty() ? null : new DERSet(new Attribute(
                PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERSet(new DERPrintableString(params))));
        return Base64.getEncoder().encodeToString(new PKCS10CertificationRequest(row[3], name, pair.getPublic(),
                attributes, pair.getPrivate(), row[1]).getEncoded());
    }

    /** Installs the issued certificate for the key waiting for it. A re-registration replaces a key that exists. */
    public static synchronized void putCert(int keyType, String cert, boolean reRegister)
            throws IOException, GeneralSecurityException {
        Path key = getKeyPath(keyType);
        if (reRegister && !hasKey(key)) {
            throw new KeyStoreException("no key " + keyType + " to re-register");
        }
        Path request = key.resolveSibling("req" + keyType);
        if (!hasKey(request)) {
            throw new KeyStoreException("no certificate request for key " + keyType);
        }
        X509Certificate issued = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new java.io.ByteArrayInputStream(cert.trim().startsWith("-----") ? cert.getBytes(StandardCharsets.US_ASCII)
                        : Base64.getMimeDecoder().decode(cert)));
        if (!issued.getPublicKey().equals(getCertificate(request).getPublicKey())) {
            throw new CertificateException("the certificate is not for the requested key");
        }
        char[] password = unlock(request);
        PrivateKey privateKey = (PrivateKey) load(request, password).getKey("key", password);
        store(key, privateKey, issued, password);
        opened.remove(key);
        if (Files.deleteIfExists(file(request, ".paired"))) {
            Path partner = getKeyPath(keyType ^ 1);
            store(partner, privateKey, issued, password);
            opened.remove(partner);
        }
        Files.delete(file(request, ".p12"));
        Files.delete(file(request, ".cer"));
    }

    // ---- cards

    /** A card in the reader: a folder of keyDir/cards holding card.properties and a folder per container. */
    public static class Card {
        public final int handle;
        public final String name;
        public final String serial;
        public final int pinTriesLeft;

        Card(int handle, String name, Properties p) {
            this.handle = handle;
            this.name = name;
            this.serial = p.getProperty("serial");
            this.pinTriesLeft = Integer.parseInt(p.getProperty("tries"));
        }
    }

    /** The cards in the reader; an empty reader gets the stand-in's own card "SKS-1". */
    public static synchronized List<Card> getCards() throws IOException {
        Path cards = keyDir.resolve("cards");
        if (folders(cards).isEmpty()) {
            Path dir = Files.createDirectories(cards.resolve("SKS-1"));
            Properties p = new Properties();
            p.setProperty("serial", HexFormat.of().formatHex(new SecureRandom().generateSeed(8)));
            p.setProperty("pin.0", "1234");
            p.setProperty("pin.1", "12345678");
            p.setProperty("tries", "3");
            save(dir, p);
        }
        List<Card> result = new ArrayList<>();
        for (Path dir : folders(cards)) {
            result.add(new Card(result.size() + 1, dir.getFileName().toString(), load(dir)));
        }
        return result;
    }

    /** Takes the first card in the reader. */
    public static synchronized void acceptCard() throws IOException {
        setCard(getCards().get(0));
    }

    /** Takes the card with this handle; a name, if given, must be the card's. */
    public static synchronized void setCardByHandle(int handle, String name) throws IOException {
        for (Card c : getCards()) {
            if (c.handle == handle && (name == null || name.isEmpty() || name.equals(c.name))) {
                setCard(c);
                return;
            }
        }
        throw new IllegalArgumentException("no card " + handle + " " + (name == null ? "" : name));
    }

    public static synchronized Card getCard() throws IOException {
        for (Card c : getCards()) {
            if (c.name.equals(card)) {
                return c;
            }
        }
        throw new IllegalStateException("no card chosen");
    }

    /** Dialogs "pin" (current) and "newPin". */
    public static synchronized void changePIN(int pinType) throws IOException {
        Path dir = cardDir();
        Properties p = load(dir);
        checkPin(dir, p, pinType, SKSDialog.ask("pin"));
        p.setProperty("pin." + pinType, SKSDialog.ask("newPin"));
        save(dir, p);
    }

    /** With the PUK (dialog "puk") sets a new user PIN (dialog "newPin") and gives back its tries. */
    public static synchronized void unblockPIN() throws IOException {
        Path dir = cardDir();
        Properties p = load(dir);
        checkPin(dir, p, 1, SKSDialog.ask("puk"));
        p.setProperty("pin.0", SKSDialog.ask("newPin"));
        p.setProperty("tries", "3");
        save(dir, p);
    }

    /** The key containers of the current card, in order of their id (the index). */
    public static List<Path> getCardContainers() throws IOException {
        return folders(cardDir());
    }

    /** CryptoPro's containers: the folders of keyDir/cryptopro. */
    public static List<Path> getCryptoProContainers() throws IOException {
        return folders(keyDir.resolve("cryptopro"));
    }

    public static synchronized void setCardContainer(int id) throws IOException {
        container = getCardContainers().get(id).getFileName().toString();
        clean();
    }

    /** Takes a container by name; a new one is made with its first key. */
    public static synchronized void setCardContainer(String name) throws IOException {
        if (name == null || name.isEmpty() || !cardDir().resolve(name).normalize().getParent().equals(cardDir())) {
            throw new IllegalArgumentException("bad container name " + name);
        }
        container = name;
        clean();
    }

    /** Deletes keyType's key of a container (after the PIN); an emptied container goes. */
    public static synchronized void deleteCardContainer(int id, int keyType) throws IOException {
        Path dir = getCardContainers().get(id);
        Properties p = load(cardDir());
        checkPin(cardDir(), p, 0, SKSDialog.ask("pin"));
        Files.deleteIfExists(dir.resolve("key" + keyType + ".p12"));
        Files.deleteIfExists(dir.resolve("key" + keyType + ".cer"));
        try (Stream<Path> rest = Files.list(dir)) {
            if (rest.findAny().isEmpty()) {
                Files.delete(dir);
            }
        }
        clean();
    }

    // ---- system store, CryptoPro, system

    /** The key of the system store (folder keyDir/system) whose certificate has this SHA-1 hash, or its first key. */
    public static Path getSystemStoreKey(String certHash) throws IOException, GeneralSecurityException {
        Path dir = keyDir.resolve("system");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                    String n = f.getFileName().toString();
                    if (n.endsWith(".cer")) {
                        Path key = f.resolveSibling(n.substring(0, n.length() - 4));
                        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                                .digest(getCertificate(key).getEncoded()));
                        if (certHash == null || certHash.isEmpty() || hash.equalsIgnoreCase(certHash)) {
                            return key;
                        }
                    }
                }
            }
        }
        throw new KeyStoreException("no certificate " + (certHash == null ? "" : certHash) + " in the system store");
    }

    /** The number of CryptoPro containers. */
    public static int getCryptoProInfo() throws IOException {
        return getCryptoProContainers().size();
    }

    /** 0 OS name, 1 OS version, 2 architecture, 3 Java version, 4 user, 5 host name. */
    public static String getSystemInfo(int infoType) throws IOException {
        String[] names = {"os.name", "os.version", "os.arch", "java.version", "user.name"};
        if (infoType == 5) {
            return InetAddress.getLocalHost().getHostName();
        }
        if (infoType < 0 || infoType >= names.length) {
            throw new IllegalArgumentException("no system information " + infoType);
        }
        return System.getProperty(names[infoType]);
    }

    // ---- files

    private static Path file(Path key, String extension) {
        return key.resolveSibling(key.getFileName() + extension);
    }

    private static boolean onCard(Path key) {
        return key.startsWith(keyDir.resolve("cards"));
    }

    private static char[] unlock(Path key) throws IOException {
        if (onCard(key)) {
            Path dir = key.getParent().getParent();
            checkPin(dir, load(dir), 0, SKSDialog.ask("pin"));
            return CARD_STORE_PASSWORD;
        }
        return SKSDialog.ask("password").toCharArray();
    }

    private static KeyStore load(Path key, char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        try (InputStream in = Files.newInputStream(file(key, ".p12"))) {
            ks.load(in, password);
        }
        return ks;
    }

    private static void store(Path key, PrivateKey privateKey, X509Certificate cert, char[] password)
            throws IOException, GeneralSecurityException {
        Files.createDirectories(key.getParent());
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(null, null);
        ks.setKeyEntry("key", privateKey, password, new Certificate[] {cert});
        try (OutputStream out = Files.newOutputStream(file(key, ".p12"))) {
            ks.store(out, password);
        }
        Files.write(file(key, ".cer"), cert.getEncoded());
    }

    private static Path cardDir() throws IOException {
        return keyDir.resolve("cards").resolve(getCard().name);
    }

    private static void setCard(Card c) {
        card = c.name;
        container = null;
        clean();
    }

    private static void checkPin(Path dir, Properties p, int pinType, String pin) throws IOException {
        String expected = p.getProperty("pin." + pinType);
        if (expected == null) {
            throw new IllegalArgumentException("no PIN " + pinType);
        }
        int tries = Integer.parseInt(p.getProperty("tries"));
        if (pinType == 0 && tries == 0) {
            throw new SecurityException("the PIN is blocked");
        }
        if (!expected.equals(pin)) {
            if (pinType == 0) {
                p.setProperty("tries", String.valueOf(tries - 1));
                save(dir, p);
            }
            throw new SecurityException("wrong PIN");
        }
        if (pinType == 0 && tries != 3) {
            p.setProperty("tries", "3");
            save(dir, p);
        }
    }

    private static List<Path> folders(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return new ArrayList<>(files.filter(Files::isDirectory).sorted().toList());
        }
    }

    private static Properties load(Path cardDir) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(cardDir.resolve("card.properties"))) {
            p.load(in);
        }
        return p;
    }

    private static void save(Path cardDir, Properties p) throws IOException {
        try (OutputStream out = Files.newOutputStream(cardDir.resolve("card.properties"))) {
            p.store(out, null);
        }
    }
}
