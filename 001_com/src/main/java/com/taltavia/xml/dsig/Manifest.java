/*
 * Verifies or builds an XML-DSIG Manifest. The element constructor parses an existing Manifest
 * under a root element and indexes its Object elements by Id. It hands references with
 * non-fragment URIs to ExtInf. For every internal Reference it canonicalizes the referenced
 * Object, hashes it with the named DigestMethod, throws SignatureException on any mismatch and
 * records matched objects in objectHash. The id constructor starts a Manifest to be built:
 * references are added with addObjectReference, and getManifestElement turns them into a Manifest
 * element cached in objectElement, which createObjectReferenceElement and writeObject reuse to
 * digest or serialize it.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.AppUtils;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.xml.dsig.transform.W3CCanonicalizer;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.io.IOException;
import java.io.Writer;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.web.xmlsig.attach.InputFileResolver;

/**
 * Создание микро-моделей, представляющих коллекцию объектов, на которые
 * ссылаются элементы "Manifest" 
 */
public class Manifest  extends ObjectReference {

    private static final Logger log = LoggerFactory.getLogger(Manifest.class);

    /**
     * Cached Manifest element; once set, getManifestElement returns an imported copy of it instead
     * of rebuilding from objects.
     */
    Element objectElement;
    /**
     * Document used by writeObject to build the element; set through setNodeFactory.
     */
    Document factory;
    protected Element  elData = null;
    protected Element manifestElement;
    Map<String, Element> dsigObjects;

    private ExtInf extInf;

    /**
     * Filled only by the verifying constructor with each successfully checked Object, keyed by the
     * raw IDREF or URI value as written in the Reference.
     */
    private Hashtable<String, Element> objectHash = new Hashtable<String, Element>();

    /**
     * Группа (набор) ссылок подписи
     */
    protected Vector<ObjectReference> objects;

    public Element getManifestElement(Document doc) throws TransformException {
        // The cached element is deep-copied into doc, so later changes to objects are not
        // reflected once the element exists.
        if (objectElement != null) {
            return (Element) doc.importNode(objectElement, true);
        }
        Element manifest = doc.createElement("Manifest");
        manifest.setAttribute("Id", this.id);

        // objects must have been created by addObjectReference first. Each reference is followed
        // by a line break and indentation: four spaces between references and two after the last,
        // so the closing tag lines up.
        for (int i = 0; i < objects.size(); i++) {
            ObjectReference ref = objects.elementAt(i);
            Element refElement = ref.createObjectReferenceElement(doc);
            manifest.appendChild(refElement);
            manifest.appendChild((i == objects.size() - 1)
                            ? doc.createTextNode("\n  ")
                            : doc.createTextNode("\n    "));
        }
        objectElement = manifest;
        return objectElement;
    }

    public Manifest(Element documentRootElement, InputFileResolver fileResolver) throws SignatureException {
        if (log.isDebugEnabled()) {
            log.debug("::Manifest <- el=" + DOMUtil.toString(documentRootElement));
        }

        // Null input is rejected with IllegalArgumentException, while digest and lookup failures
        // below use SignatureException.
        if (documentRootElement == null) {
            throw new IllegalArgumentException("::Manifest:No data");
        }

        Element manifestElement = DOMUtil.getChildElement(documentRootElement, "Manifest");

        if (manifestElement == null) {
            throw new IllegalArgumentException("::Manifest:No Manifest element");
        }

        this.id = manifestElement.getAttribute("Id");
        this.manifestElement = manifestElement;
        this.elData = documentRootElement;

        // Matches Object elements at any depth below the root by qualified name; prefixed
        // dsig:Object elements are used only when no unprefixed ones exist.
        NodeList objectsNodes = documentRootElement.getElementsByTagName("Object");
        if (objectsNodes.getLength() == 0) {
          objectsNodes = documentRootElement.getElementsByTagName("dsig:Object");
        }
        // References are likewise collected at any depth inside the Manifest element.
        NodeList references = manifestElement.getElementsByTagName("Reference");
        dsigObjects = objectsById(objectsNodes, references);

        extInf = new ExtInf(fileResolver);
        for (int i = 0; i < references.getLength(); i++) {
            Element ref = (Element) references.item(i);
            String rawRefId = ref.getAttribute("IDREF");
            // IDREF takes precedence; only when it is empty is URI consulted, and a URI not
            // starting with '#' marks an external reference that is handed to ExtInf with no
            // digest check here.
            if ((rawRefId == null) || (rawRefId.length() == 0)) {
                //проверка на ext ссылку
                rawRefId = ref.getAttribute("URI");
                if ((rawRefId != null) && (rawRefId.length() > 0) && (!rawRefId.startsWith("#"))) {
                    extInf.addReference(ref);
                    continue;
                }
            }
            if ((rawRefId == null) || (rawRefId.length() == 0)) {
                throw new SignatureException("Manifest's Reference contains no valid IDREF or URI");
            }
            // A leading '#' is stripped, so "#obj1" looks up Id "obj1"; the retry below uses
            // "#obj1" for Objects whose Id attribute itself carries the hash sign.
            String refId = rawRefId.startsWith("#") ? rawRefId.substring(1) : rawRefId;
            Element dsigObjectElement = dsigObjects.get(refId);

            if (dsigObjectElement == null) {//если не нашли, то ищем по полной uri
                dsigObjectElement = dsigObjects.get("#" + refId);
            }
            if (dsigObjectElement == null) {
                throw new SignatureException("Error verify manifest reference #" + refId + ": Object not found.");
            }

            // The Base64-decoded expected digest is compared byte for byte in checkDigest.
            byte[] manifestDigestValue = Base64.decode(DOMUtil.getValue(ref, "DigestValue"));

            Element digestMethodElement = DOMUtil.getChildElement(ref, "DigestMethod");
            if (digestMethodElement == null) {
                throw new SignatureException("No 'DigestMethod' in manifest's reference uri=" + refId);
            }
            String digestAlgo = digestMethodElement.getAttribute("Algorithm");
            DigestMethod digester = DigestMethod.getInstance(digestAlgo);
            if (digester == null) {
                throw new SignatureException("Unknown digest algorithm [" + digestAlgo + "] in manifest's reference #" + refId);
            }

            // Only the first Transform's Algorithm is used; when none is given, the empty string
            // makes CanonicalizeUtil fall back to the Object's own CanonicalizationMethod or the
            // W3C default.
            Element transforms = DOMUtil.getChildElement(ref, "Transforms");
            Element transform = DOMUtil.getChildElement(transforms, "Transform");
            String transformAlg = transform != null ? transform.getAttribute("Algorithm") : "";
            Canonicalizer canonicalizer = CanonicalizeUtil.getCanonicalizer(dsigObjectElement, transformAlg);

            // Each reference gets its own DigestMethod from getInstance, so no hash state carries
            // over between references.
            boolean digestOk = checkDigest(canonicalizer, digester, dsigObjectElement, manifestDigestValue);

            if (!digestOk) {
                throw new SignatureException("Reference verification with Id='" + refId + "' failed. Detail: [Digest value not equal with expected digest value]");
            }
            objectHash.put(rawRefId, dsigObjectElement);
        }

        log.debug("::Manifest ->.");
    }

    /**
     * Returns true only when the freshly computed digest of the canonical bytes equals the
     * expected value exactly.
     */
    private boolean checkDigest(Canonicalizer canonicalizer, DigestMethod digester, Element dsigObjectElement, byte[] manifestDigestValue) {
        byte[] canonic = CanonicalizeUtil.getCanonic(dsigObjectElement, canonicalizer);
        digester.write(canonic);
        byte[] calculatedDigestValue = digester.getDigest();
        if (Arrays.equals(manifestDigestValue, calculatedDigestValue)) {
            return true;
        }

        //вывод деталей в лог для дебага.
        if (log.isDebugEnabled()) {
            // Debug diagnostics re-parse the canonical bytes as UTF-8; any failure there is
            // swallowed, so logging never changes the false result.
            try {
                String canonic2 = new String(canonic, "utf-8");
                Element canonicObjectElement = AppUtils.getDocumentElement(canonic2);
                log.debug(
                        "Calculated Digest value not equal with expected digest value. "
                        + "Calculated algo: " + digester.algo
                        + ", cannon: " + canonicalizer.getURI()
                        + "\nmanifest  : " + Base64.encode(manifestDigestValue)
                        + "\ncalculated: " + Base64.encode(calculatedDigestValue)
                        + "\nsource    : " + DOMUtil.toString(dsigObjectElement)
                        + "\ncanonic   : " + DOMUtil.toString(canonicObjectElement)
                        + "\ncanonic2  : " + canonic2
                        + "\ncanonicB64: " + Base64.encode(canonic));
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public Element getParsedManifestElement() {
        return manifestElement;
    }

    public Map<String, Element> getParsedDsigObjects() {
        return dsigObjects;
    }

    private Map<String, Element> objectsById(NodeList dsigObjectNodes, NodeList refList) throws SignatureException {
        // With no Object elements an empty immutable map is returned, so every internal reference
        // later fails with Object not found.
        if (dsigObjectNodes.getLength() == 0) {
            return Collections.emptyMap();
        }

        HashMap<String, Element> objects = new HashMap<String, Element>(dsigObjectNodes.getLength());

        // Objects with equal Id values overwrite each other, and the last one in document order
        // wins.
        for (int i = 0; i < dsigObjectNodes.getLength(); i++) {
            Element e = (Element) dsigObjectNodes.item(i);
            String id = e.getAttribute("Id");
            objects.put(id, e);
        }

        //трансформа zlib для внутренних ссылок не поддерживается
        for (int i = 0; i < refList.getLength(); i++) {
            // Any reference whose URI is a local fragment and whose Transforms include the zlib
            // Ztransform makes the whole manifest fail, even before its digest is checked.
            Element ref = (Element) refList.item(i);
            String refUri = ref.getAttribute("URI");
            Element transformsElement = DOMUtil.getChildElement(ref, "Transforms");
            if (transformsElement != null) {
                NodeList transList = transformsElement.getElementsByTagName("Transform");
                for (int j = 0; j < transList.getLength(); j++) {
                    String transformAlgorithm = ((Element) transList.item(j)).getAttribute("Algorithm");
                    if ((Ztransform.URI.equals(transformAlgorithm)) && (refUri != null && refUri.startsWith("#"))) {
                        throw new SignatureException("Transform algorithm:" + transformAlgorithm + " is not supported. uri=" + refUri);
                    }
                }
            }
        }
        return objects;
    }

    /**
     * Создает манифест с указанным идентификатором.
     *
     * @param id идентификатор манифеста.
     */
    public Manifest(String id) {
        this.id = id;
        // objects stays null until the first addObjectReference, which getManifestElement and
        // writeObject depend on.
        this.uri = "";
    }

    /**
     * Добавляет ссылку на объект в манифест.
     *
     * @param obj ссылка на объект.
     */
    public void addObjectReference(ObjectReference obj) {
        if (obj == null) {
            throw new NullPointerException("addObjectReference(NULL)");
        }

        if (objects == null) {
            objects = new Vector<ObjectReference>();
        }
        objects.addElement(obj);
    }

    /**
     * Вывод данных в поток.
     *
     */
    protected void writeObject(Writer writer) throws IOException {
        // Building needs factory from setNodeFactory unless the element was already created.
        if (objectElement == null && objects != null) {
            try {
                objectElement = getManifestElement(factory);
            } catch (TransformException ex) {
                throw new RuntimeException("Manifest::writeObject:Can't create element:" + ex,ex);
            }
        }
        // Output is each non-external reference's own object, then the Manifest element indented
        // by two spaces and ending in a newline; an empty or never-filled reference list throws
        // RuntimeException.
        if ((objects != null) && (objects.size() != 0)) {
            for (int i = 0; i < objects.size(); i++) {
                ObjectReference ref = objects.elementAt(i);
                if (!ref.isExternal()) {
                    ref.writeObject(writer);
                }
            }
            writer.write("  ");
            try {
                DOMUtil.write(writer, objectElement);
            } catch (Exception ex) {
                log.error("XML serialization error", ex);
                // Serialization failures reach the caller as IOException with the original cause
                // attached.
                throw new IOException("XML serialization error", ex);
            }
            writer.write("\n");
        } else {
            throw new RuntimeException("No Reference instances");
        }
    }

    /**
     * Создает SBV-Element для элемента "Reference".
     *
     * @param factory DOM-документ.
     * @return ссылку SBV-Element.
     */
    protected Element createObjectReferenceElement(Document factory) throws TransformException {
        // The Manifest element is rebuilt or imported into factory, then passed through this
        // reference's transforms in list order to produce the octets that are digested.
        objectElement = getManifestElement(factory);
        //Apply transforms
        TransformObject to = new TransformObject(objectElement);
        if (transforms != null) {
            for (int i = 0; i < transforms.size(); i++) {
                Transform trans = transforms.elementAt(i);
                trans.transform(to);
            }
        }
        byte[] data = to.getOctets();

        // When no transform yields octets, a W3C canonicalizer is appended to this reference's
        // transforms and applied before digesting.
        if (data == null) {//может быть не задан transform
            Transform trans = new W3CCanonicalizer();

            addTransform(trans);
            trans.transform(to);
            data = to.getOctets();
        }
        Element or = super.createObjectReferenceElement(factory);
        // IDREF carries the manifest Id, which the verifying constructor reads before URI.
        or.setAttribute("IDREF", this.id);
        createDigestValueElement(factory, or, data);

        return or;
    }

    /**
     * Устанавливает фабрику для DOM.
     *
     * @param factory DOM-фабрика.
     */
    public void setNodeFactory(Document factory) {
        this.factory = factory;
    }

    public void write(Writer writer) throws IOException {
        writeObject(writer);
    }

    public ExtInf getExtInf() {
        return extInf;
    }

    /**
     * Returns the live table, not a copy.
     */
    public Hashtable<String, Element> getObjectHash() {
        return objectHash;
    }

    public Vector<ObjectReference> getObjects() {
        return objects;
    }
}
