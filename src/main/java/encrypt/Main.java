/*
 * Signs and encrypts each regular file in files/input, then writes the MIME Base64 text of the
 * result to files/output under the same file name. encrypt applies the same sign, encrypt and
 * encode chain to a single byte array.
 */
package encrypt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class Main { 

	static void main() throws Exception {
		// Loading first means that a missing or unreadable key store fails before any directory is
		// created or any input is read.
		Pfx.loadPfxFile();

		Path outputDirPath = Path.of("files/output");
		Files.createDirectories(outputDirPath);

		try (var dirStream = Files.newDirectoryStream(Path.of("files/input"))) {
			for (Path path : dirStream) {
				// Subdirectories are skipped, not descended into.
				if (Files.isDirectory(path)) continue;

				byte[] plaintext = Files.readAllBytes(path);
				String xmlString = Sign.createSignedXml(plaintext);
				byte[] encrypted = Encrypt.encryptBytes(xmlString.getBytes());

				// The MIME encoder breaks its output into lines of at most 76 characters,
				// separated by CRLF.
				String encryptedB64 = Base64.getMimeEncoder().encodeToString(encrypted);

				// Files.write with no options creates the file or truncates an existing one, so
				// earlier output with the same name is replaced.
				Files.write(outputDirPath.resolve(path.getFileName().toString()), encryptedB64.getBytes());
			}
		}
	}

    public static byte[] encrypt(byte[] plaintextBytes) throws Exception {
        String xmlString = Sign.createSignedXml(plaintextBytes);
        byte[] encryptedBytes = Encrypt.encryptBytes(xmlString.getBytes());
        return Base64.getMimeEncoder().encodeToString(encryptedBytes).getBytes();
    }
}
