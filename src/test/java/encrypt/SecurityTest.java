/*
 * Tests the encrypt package's pipeline, which signs content into an XML envelope of OrgContent,
 * Signature and Certificate, PGP-encrypts that envelope and writes it as MIME Base64. Two tests
 * start Main in a child JVM whose working directory is the temporary directory, so it reads
 * files/input and writes files/output there. The other tests call Main.encrypt,
 * Sign.createSignedXml, Encrypt.encryptBytes and Pfx.loadPfxFile directly. The helpers decrypt and
 * envelope peel the layers off in reverse order and assert at each step, so tests chain them as
 * envelope(decrypt(bytes)).
 */
package encrypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

class SecurityTest {

	/**
	 * Holds a newline, a NUL and a non-ASCII character, so the round trips cover bytes that are
	 * not plain printable text; every comparison uses this same array, so the default charset used
	 * by getBytes does not affect the result.
	 */
	private static final byte[] DATA = "some content\n\0\u00ff".getBytes();

	@TempDir
	Path dir;

	@Test
	void programSignsAndEncryptsEachRegularFileInFilesInput() throws Exception {
		// The empty subdirectory must not show up in the output, so the set check below also shows
		// that directories in the input are skipped.
		Files.createDirectories(dir.resolve("files/input/subdirectory"));
		Files.write(dir.resolve("files/input/a.txt"), DATA);
		Files.write(dir.resolve("files/input/b.bin"), new byte[] { 0, 1, 2 });

		assertEquals(0, runMain(System.getProperty("java.class.path")));

		Path output = dir.resolve("files/output");
		try (Stream<Path> files = Files.list(output)) {
			assertEquals(Set.of("a.txt", "b.bin"), files.map(p -> p.getFileName().toString()).collect(Collectors.toSet()));
		}
		for (String name : new String[] { "a.txt", "b.bin" }) {
			// The MIME decoder accepts the line breaks that MIME Base64 inserts, which the basic
			// decoder would reject.
			byte[] encrypted = Base64.getMimeDecoder().decode(Files.readAllBytes(output.resolve(name)));
			assertArrayEquals(Files.readAllBytes(dir.resolve("files/input").resolve(name)), envelope(decrypt(encrypted))[0]);
		}
	}

	@Test
	void programStopsOnKeystoreWithoutPrivateKeyAndWritesNothing() throws Exception {
		// Builds a keystore that holds only the certificate and no private key, then saves it as
		// keys/deckey.pfx with the password PFX_PASSWORD.
		KeyStore certificateOnly = KeyStore.getInstance("PKCS12");
		certificateOnly.load(null, null);
		certificateOnly.setCertificateEntry("signer", Pfx.loadPfxFile().getCertificate());
		Path keys = Files.createDirectories(dir.resolve("keys"));
		try (OutputStream out = Files.newOutputStream(keys.resolve("deckey.pfx"))) {
			certificateOnly.store(out, "PFX_PASSWORD".toCharArray());
		}
		Files.createDirectories(dir.resolve("files/input"));
		Files.write(dir.resolve("files/input/a.txt"), DATA);

		// The keys directory comes before the test classpath, so a classpath lookup of deckey.pfx
		// finds this certificate-only file first.
		assertNotEquals(0, runMain(keys + File.pathSeparator + System.getProperty("java.class.path")));

		assertTrue(Files.readString(dir.resolve("main.log")).contains("Key or signature missing in given PFX file"));
		// The output directory is never created, so the failure happens before any file is
		// written.
		assertFalse(Files.exists(dir.resolve("files/output")));
	}

	@Test
	void encryptGivesMimeBase64OfTheEncryptedSignedEnvelope() throws Exception {
		assertArrayEquals(DATA, envelope(decrypt(Base64.getMimeDecoder().decode(Main.encrypt(DATA))))[0]);
	}

	@Test
	void createSignedXmlCarriesContentDetachedSignatureAndPfxCertificate() throws Exception {
		byte[][] parts = envelope(Sign.createSignedXml(DATA).getBytes());

		assertArrayEquals(DATA, parts[0]);
		// A null signed content means the CMS signature is detached, so it can only be checked
		// against OrgContent, as envelope does.
		assertNull(new CMSSignedData(parts[1]).getSignedContent());
		assertArrayEquals(Pfx.loadPfxFile().getCertificate().getEncoded(), parts[2]);
	}

	@Test
	void encryptBytesDecryptsWithTheRecipientKey() throws Exception {
		assertArrayEquals(DATA, decrypt(Encrypt.encryptBytes(DATA)));
	}

	@Test
	void loadPfxFileReturnsKeyAndCertificateThatBelongTogether() throws Exception {
		Pfx pfx = Pfx.loadPfxFile();
		// SHA256withRSA only works if the PFX key is an RSA key; verifying with the certificate
		// shows the key and certificate are a pair.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(pfx.getPrivateKey());
		signature.update(DATA);
		byte[] signed = signature.sign();

		signature.initVerify(pfx.getCertificate());
		signature.update(DATA);
		assertTrue(signature.verify(signed));
	}

	/** Runs encrypt.Main in a child JVM with dir as working directory; its output goes to dir/main.log. */
	private int runMain(String classPath) throws Exception {
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Merging stderr into stdout puts both streams in main.log; waitFor blocks until the child
		// exits and returns its exit code.
		return new ProcessBuilder(java, "-cp", classPath, "encrypt.Main").directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("main.log").toFile()).start().waitFor();
	}

	/** Decrypts a PGP message with the stand-in recipient key and checks its integrity packet. */
	private static byte[] decrypt(byte[] message) throws Exception {
		KeyStore recipient = KeyStore.getInstance("PKCS12");
		// The recipient keystore is read from the test classpath as a resource, not from the
		// working directory.
		try (InputStream in = ClassLoader.getSystemResourceAsStream("NPCI.p12")) {
			recipient.load(in, "changeit".toCharArray());
		}
		PrivateKey key = (PrivateKey) recipient.getKey("recipient", "changeit".toCharArray());

		// Peels the layers in order: encrypted data list, then its first entry, then the
		// compressed packet, then the literal data with the original bytes.
		PGPEncryptedDataList list = (PGPEncryptedDataList) new JcaPGPObjectFactory(message).nextObject();
		PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
		InputStream clear = data.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().build(key));
		PGPCompressedData compressed = (PGPCompressedData) new JcaPGPObjectFactory(clear).nextObject();
		PGPLiteralData literal = (PGPLiteralData) new JcaPGPObjectFactory(compressed.getDataStream()).nextObject();
		byte[] plain = literal.getInputStream().readAllBytes();

		// The integrity check runs only after the literal stream has been read to the end, because
		// the check needs the whole decrypted stream to be consumed.
		assertTrue(data.isIntegrityProtected() && data.verify());
		return plain;
	}

	/**
	 * Checks that the envelope holds OrgContent, Signature and Certificate in that order and that the
	 * signature verifies over the content with the certificate; returns the three decoded.
	 */
	private static byte[][] envelope(byte[] xml) throws Exception {
		// The "*" search returns every descendant element in document order, so the count check
		// only passes when the root holds exactly these three elements and nothing is nested
		// inside them.
		NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml)).getDocumentElement().getElementsByTagName("*");
		String[] names = { "OrgContent", "Signature", "Certificate" };
		assertEquals(names.length, children.getLength());
		byte[][] parts = new byte[names.length][];
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], children.item(i).getNodeName());
			// The basic decoder rejects line breaks, so each element's text must be a single
			// unbroken Base64 string.
			parts[i] = Base64.getDecoder().decode(children.item(i).getTextContent());
		}

		// Because the signature is detached, the decoded OrgContent bytes are passed in as the
		// signed content.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(parts[0]), parts[1]);
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(parts[2]));
		// Only the first signer is checked; an envelope with no signer info would make next()
		// throw.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		return parts;
	}
}
