/*
 * The stand-in management server on a data folder of a test's own: the files of stubs/standin-data
 * that registration needs, and the policies the test gives (policies.json, in the app's Policy
 * JSON form) with the files its file-push policies name (files/).
 */
package com.veltatia.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.rules.TemporaryFolder;

import standin.ManagementServer;

final class PolicyServer {

    /** One policy: its id, its kind (description), then pairs of policy.* key and value. */
    static String policy(int id, String description, String... properties) {
        StringBuilder json = new StringBuilder("{\"id\":" + id + ",\"name\":\"" + description + " " + id
                + "\",\"description\":\"" + description + "\",\"revision\":1,\"immutableId\":\"p-" + id + "\",\"properties\":[");
        for (int i = 0; i < properties.length; i += 2) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(properties[i]).append("\",\"value\":\"")
                    .append(properties[i + 1]).append("\"}");
        }
        return json.append("]}").toString();
    }

    /** Starts the server on a new data folder with these policies. */
    static ManagementServer start(TemporaryFolder folder, String... policies) throws IOException {
        Path data = folder.getRoot().toPath();
        for (String name : new String[] {"enrollments.properties", "server.properties", "eula.txt", "server.p12"}) {
            Files.copy(Paths.get("stubs/standin-data", name), data.resolve(name));
        }
        Files.write(data.resolve("policies.json"), ("[" + String.join(",", policies) + "]").getBytes(StandardCharsets.UTF_8));
        return new ManagementServer(data).start();
    }

    /** Puts a file the server hands out at /files/NAME. */
    static void file(TemporaryFolder folder, String name, String text) throws IOException {
        Path files = Files.createDirectories(folder.getRoot().toPath().resolve("files"));
        Files.write(files.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }
}
