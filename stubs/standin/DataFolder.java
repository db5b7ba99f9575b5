/*
 * Stand-in management server: reads the data folder that the person running it fills. Every read
 * goes to the files, so an edit counts from the next request on. The files (README.txt there says
 * the same for the person):
 *   eula.txt                 the EULA text that getEULA hands out (UTF-8)
 *   enrollments.properties   the accepted enrolment ids, each with its password: id=password
 *   server.properties        uuid (the UUID given to an enrolled device), use_ans (1 or 0),
 *                            c2dm_account (the push account, when set)
 *   custom.properties        the custom properties that getCustomProperties hands out
 *   policies.json            the device's policies, a JSON array in the app's Policy form
 *   content/<id>.json        the policy that getContent hands out for a content id (Policy form)
 *   actions.json             the server actions for the device, a JSON array in its Action form
 *   files/                   the files that file-push policies name (FileService hands them out)
 *   server.p12, server.crt   the HTTPS key and certificate (password standin), self-signed for
 *                            127.0.0.1; server.crt is what the device installs to trust it
 */
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

class DataFolder {

	private final Path dir;

	DataFolder(Path newDir) {
		dir = newDir;
	}

	/**
	 * The EULA text, or null when the folder has no eula.txt.
	 */
	String getEula() throws IOException {
		Path file = dir.resolve("eula.txt");
		if (!Files.exists(file)) {
			return null;
		}
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/**
	 * The password of an accepted enrolment id, or null when the id is not held.
	 */
	String getEnrollmentPassword(String enrollmentId) throws IOException {
		return load("enrollments.properties").getProperty(enrollmentId);
	}

	/**
	 * A value of server.properties, or null when it is not set.
	 */
	String getServerProperty(String key) throws IOException {
		return load("server.properties").getProperty(key);
	}

	Properties getCustomProperties() throws IOException {
		return load("custom.properties");
	}

	/**
	 * The text of a file of the folder, or the given default when the folder has no such file.
	 */
	String getText(String name, String defaultText) throws IOException {
		Path file = dir.resolve(name);
		if (!Files.exists(file)) {
			return defaultText;
		}
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	Path resolve(String name) {
		return dir.resolve(name);
	}

	private Properties load(String name) throws IOException {
		Properties properties = new Properties();
		Path file = dir.resolve(name);
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				properties.load(reader);
			}
		}
		return properties;
	}
}
