/*
 * Runs notification.api.Example in a JVM of its own with target/example-test as its working
 * directory and checks the JSON that it prints. The hosts-file property is passed on so that the
 * child resolves push hosts the same way as the test JVM, and its classpath is the test's own.
 */
package notification.api;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExampleTest {

	/** Example runs in a JVM of its own, in a folder holding the certificate under its Windows path. */
	@Test
	public void exampleReportsOneSuccessAndTheTokenThatFailed() throws Exception {
		Path work = Files.createDirectories(Paths.get("target/example-test"));
		Files.copy(Paths.get("stubs/generated/device.p12"), work.resolve("C:\\Users\\exampleuser\\Downloads\\Certificates.p12"), StandardCopyOption.REPLACE_EXISTING);

		Process example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-cp", System.getProperty("java.class.path"),
				Example.class.getName()).directory(work.toFile()).redirectErrorStream(true).start();
		// Reading all output before waiting keeps the child from blocking on a full pipe;
		// readAllBytes returns once the child closes its output.
		String output = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// waitFor gives false if the child is still running after 60 seconds, which fails the
		// test.
		assertTrue(example.waitFor(60, TimeUnit.SECONDS));
		assertTrue(output, output.contains("\"noOfSuccessNotification\":1,\"noOfFailureNotification\":1"));
		assertTrue(output, output.contains("\"deviceKey\":\"8494C71A11A68CC802BA85044820E8F659EB59E871744F429157239F279B1F93\""));
	}
}
