/*
 * Builds the XML envelope that Encrypt later encrypts. createSignedXml loads the key pair through
 * Pfx, and signBytes makes a detached CMS signature over the original bytes. createSignedXmlBytes
 * then Base64-encodes the content, the signature and the DER certificate into three children of an
 * Envelope root, serialized as indented text. Because the signature is detached, a verifier needs
 * the OrgContent bytes next to it.
 */
package encrypt;

import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Sign {

  static {
    // Registers the provider only when no "BC" provider exists, so it is added once even when
    // Encrypt has already loaded.
    if (Security.getProvider("BC") == null)
      Security.addProvider(new BouncyCastleProvider());
  }

  static String createSignedXmlBytes(byte[] orgContentBytes, byte[] signatureBytes, byte[] certificateBytes)
      throws ParserConfigurationException, TransformerException {

    // The basic encoder emits one unbroken line, and its alphabet has no XML special characters,
    // so each text node holds the encoded value unchanged.
    String orgContentB64 = Base64.getEncoder().encodeToString(orgContentBytes);
    String signatureB64 = Base64.getEncoder().encodeToString(signatureBytes);
    String certificateB64 = Base64.getEncoder().encodeToString(certificateBytes);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.newDocument();

    Element envelope = doc.createElement("Envelope");
    doc.appendChild(envelope);

    Element orgContent = doc.createElement("OrgContent");
    orgContent.appendChild(doc.createTextNode(orgContentB64));
    envelope.appendChild(orgContent);

    Element signature = doc.createElement("Signature");
    signature.appendChild(doc.createTextNode(signatureB64));
    envelope.appendChild(signature);

    Element certificate = doc.createElement("Certificate");
    certificate.appendChild(doc.createTextNode(certificateB64));
    envelope.appendChild(certificate);

    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer transformer = tf.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    // This vendor-specific key sets two spaces per indentation level and takes effect only in
    // transformers that recognize it.
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    StringWriter writer = new StringWriter();
    // Nothing disables the XML declaration, so the default xml output method writes one at the
    // start of the string.
    transformer.transform(new DOMSource(doc), new StreamResult(writer));

    return writer.toString();
  }

  static byte[] signBytes(byte[] data, PrivateKey privateKey, X509Certificate cert)
      throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {

    CMSSignedDataGenerator cmsSignedDataGenerator = new CMSSignedDataGenerator();

    ASN1EncodableVector attrVec = new ASN1EncodableVector();
    // Sets the signing time explicitly to the current moment as UTCTime; the default table
    // generator adds the content-type and message-digest attributes it computes.
    Attribute signingTimeAttr = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingTime,
        new DERSet(new DERUTCTime(new Date())));
    attrVec.add(signingTimeAttr);
    AttributeTable attrTable = new AttributeTable(attrVec);
    DefaultSignedAttributeTableGenerator attrTblGen = new DefaultSignedAttributeTableGenerator(attrTable);

    // The signature name follows the key's algorithm; for example, an RSA key yields
    // "SHA256withRSA", and the combined name must be one the provider supports.
    String sigAlg = "SHA256with" + privateKey.getAlgorithm();
    JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(sigAlg);
    csBuilder.setProvider("BC");
    ContentSigner contentSigner = csBuilder.build(privateKey);

    // The digest calculator computes the hash of the content that goes into the signed
    // message-digest attribute.
    JcaSignerInfoGeneratorBuilder signerInfoGenBuilder = new JcaSignerInfoGeneratorBuilder(
        new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
    signerInfoGenBuilder.setSignedAttributeGenerator(attrTblGen);
    SignerInfoGenerator signerInfoGenerator = signerInfoGenBuilder
        .build(contentSigner, new JcaX509CertificateHolder(cert));

    cmsSignedDataGenerator.addSignerInfoGenerator(signerInfoGenerator);

    CMSProcessableByteArray cmsProcessableByteArray = new CMSProcessableByteArray(data);
    // false makes the signature detached, so the encoding holds the signature but not the signed
    // data.
    CMSSignedData cmsSignedData = cmsSignedDataGenerator.generate(cmsProcessableByteArray, false);
    return cmsSignedData.getEncoded();
  }

  public static String createSignedXml(byte[] orgContent) throws Exception {
    // The key store is read again on every call.
    final var pfx = Pfx.loadPfxFile();

    // The same orgContent bytes are both signed and embedded, so the envelope's content matches
    // what the signature covers.
    return createSignedXmlBytes(
        orgContent,
        signBytes(orgContent, pfx.getPrivateKey(), pfx.getCertificate()),
        pfx.getCertificate().getEncoded());
  }
}
