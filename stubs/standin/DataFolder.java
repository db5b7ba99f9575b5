/*
 * Stand-in management server: reads the data folder that the person running it fills. Every read
 * goes to the files, so an edit counts from the next request on. The files (README.txt there says
 * the same for the person):
 *   eula.txt                 the EULA text that getEULA hands out (UTF-8)
 *   enrollments.properties   the accepted enrolment ids, each with its password: id=password
 *   server.properties        uuid (the UUID given to an enrolled device), use_ans (1 or 0)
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
