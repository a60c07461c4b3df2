/*
 * Turns a byte array into an OpenPGP message for the holder of a classpath X.509 certificate. The
 * bytes are wrapped in a binary literal packet, that packet is ZIP-compressed, and the result is
 * encrypted with AES-256 and an integrity packet, with the session key encrypted to the
 * certificate's public key. The certificate is read again on every call, and the provider is
 * registered once when the class loads.
 */
package encrypt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class Encrypt {

	static {
		// Registers the provider only when it is absent, so loading both this class and Sign adds
		// it once; every "BC" lookup below depends on it.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static byte[] encryptBytes(byte[] bytesToEncrypt) throws Exception {
		X509Certificate cert;

		// Load NPCI.cer from the classpath
		try (InputStream in = ClassLoader.getSystemResourceAsStream("NPCI.cer")) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) cf.generateCertificate(in);
		}

		// The converter tags the key as general-purpose RSA with the current time as its creation
		// time, so the certificate must carry an RSA public key.
		JcaPGPKeyConverter keyConverter = new JcaPGPKeyConverter().setProvider("BC");

		// Recipient's public key
		PGPPublicKey pgpPublicKey = keyConverter.getPGPPublicKey(PGPPublicKey.RSA_GENERAL, cert.getPublicKey(),
				new Date());

		byte[] compressedLiteral;

		// Compress the input data
		try (ByteArrayOutputStream compOut = new ByteArrayOutputStream()) {
			// The literal packet sits inside the compressed packet, and the nested try blocks
			// close the literal stream before the compressed stream, which finishes each packet in
			// that order.
			PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
			try (OutputStream zippedOut = cGen.open(compOut)) {
				PGPLiteralDataGenerator lGen = new PGPLiteralDataGenerator();
				// The declared length must equal the number of bytes written, because the literal
				// packet header is written with it; the name and the current date are only packet
				// metadata.
				try (OutputStream literalOut = lGen.open(zippedOut, PGPLiteralData.BINARY, "test",
						bytesToEncrypt.length, new Date())) {
					literalOut.write(bytesToEncrypt);
					literalOut.flush();
				}
			}

			// The buffer is read only after both inner streams are closed, so the compressed
			// packet is complete.
			compressedLiteral = compOut.toByteArray();
		}

		byte[] encryptedData;

		// Encrypt the compressed data
		try (ByteArrayOutputStream encOut = new ByteArrayOutputStream()) {
			// A fresh SecureRandom produces the AES-256 session key, and the integrity packet lets
			// the receiver detect changes to the ciphertext.
			PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(
					PGPEncryptedDataGenerator.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom())
					.setProvider("BC"));

			encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(pgpPublicKey).setProvider("BC"));

			// Passing the exact length produces a definite-length packet, so exactly
			// compressedLiteral.length bytes must be written.
			try (OutputStream cOut = encGen.open(encOut, compressedLiteral.length)) {
				cOut.write(compressedLiteral);
				cOut.flush();
			}

			// The buffer is read after cOut is closed, which is when the generator writes the
			// trailing integrity packet.
			encryptedData = encOut.toByteArray();
		}

		return encryptedData;
	}
}
