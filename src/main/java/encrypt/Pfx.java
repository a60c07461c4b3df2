/*
 * Holds a private key and its X.509 certificate read from a PKCS#12 key store on the classpath.
 * loadPfxFile opens the store with a fixed password, picks the first alias that holds a key entry,
 * and returns both parts. It throws if either part cannot be obtained. Sign calls it once for
 * every signature it makes.
 */
package encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class Pfx {

	private final PrivateKey privateKey;
	private final X509Certificate certificate;

	public Pfx(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public static Pfx loadPfxFile() throws CertificateException, IOException, NoSuchAlgorithmException,
			KeyStoreException, UnrecoverableKeyException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");

		try (InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("deckey.pfx")) {
			keyStore.load(is, "PFX_PASSWORD".toCharArray());
		}

		PrivateKey signingKey = null;
		X509Certificate signingCert = null;
		Enumeration<String> aliases = keyStore.aliases();
		String foundAlias = null;

		// Use the first alias that holds a key entry
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// Only the first key entry in the store's alias order is taken. If that entry is not a
			// private key, or its certificate is not X.509, later aliases are not tried.
			if (keyStore.isKeyEntry(alias)) {
				foundAlias = alias;
				break;
			}
		}

		if (foundAlias != null) {
			Key key = keyStore.getKey(foundAlias, "PFX_PASSWORD".toCharArray());

			if (key instanceof PrivateKey) {
				signingKey = (PrivateKey) key;

				Certificate cert = keyStore.getCertificate(foundAlias);

				if (cert instanceof X509Certificate) {
					signingCert = (X509Certificate) cert;
				}
			}
		}

		// This one check covers three cases: no key entry, a key that is not private, and a
		// certificate that is not X.509.
		if (signingCert == null || signingKey == null) {
			throw new RuntimeException("Key or signature missing in given PFX file");
		}

		return new Pfx(signingCert, signingKey);
	}
}
