/*
 * Stand-in for the push services, not the real ones: FCM's legacy HTTP endpoint (HTTPS on 443,
 * POST /fcm/send) and APNs's legacy binary gateway (TLS on 2195), both on 127.0.0.1, for runs and
 * tests on a machine that cannot reach them. It knows the device tokens listed in stubs/tokens,
 * answers each request from what it holds and prints every delivery. stubs/start.sh starts it:
 *   java stubs/PushStandIn.java <server keystore (PKCS12)> <its password> <tokens file>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushStandIn {

	private static final Pattern TO = Pattern.compile("\"to\"\\s*:\\s*\"([^\"]*)\"");
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Set<String> TOKENS = new HashSet<>();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Paths.get(args[2]))) {
			if (!line.isBlank() && !line.startsWith("#"))
				TOKENS.add(line.trim().toUpperCase());
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, args[1].toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, args[1].toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// No trust managers and no demand for client authentication: clients connect without a
		// certificate, whereas the real APNs gateway requires a client certificate.
		tls.init(keys.getKeyManagers(), null, null);
		InetAddress local = InetAddress.getLoopbackAddress();

		HttpsServer fcm = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		fcm.setHttpsConfigurator(new HttpsConfigurator(tls));
		fcm.createContext("/fcm/send", PushStandIn::fcmSend);
		fcm.setExecutor(Executors.newCachedThreadPool());
		fcm.start();

		ServerSocket apns = tls.getServerSocketFactory().createServerSocket(2195, 50, local);
		System.out.println("Push stand-in ready: FCM on 127.0.0.1:443, APNs on 127.0.0.1:2195, " + TOKENS.size() + " known tokens");
		while (true) {
			Socket connection = apns.accept();
			new Thread(() -> apnsConnection(connection)).start();
		}
	}

	/** FCM legacy send: the server key is required, "to" names the device token. */
	private static void fcmSend(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Matcher to = TO.matcher(body);
		long id = RANDOM.nextLong() & Long.MAX_VALUE;
		int status = 200;
		String answer;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			answer = "Only POST is served";
		} else if (authorization == null || !authorization.startsWith("key=") || authorization.length() == 4) {
			status = 401;
			answer = "The request lacks a server key";
		} else if (!to.find()) {
			status = 400;
			answer = "The request names no \"to\"";
		} else if (TOKENS.contains(to.group(1).toUpperCase())) {
			System.out.println("FCM delivered to " + to.group(1) + ": " + body);
			answer = "{\"multicast_id\":" + id + ",\"success\":1,\"failure\":0,\"canonical_ids\":0,\"results\":[{\"message_id\":\"0:" + id + "\"}]}";
		} else {
			System.out.println("FCM refused unknown token " + to.group(1));
			answer = "{\"multicast_id\":" + id + ",\"success\":0,\"failure\":1,\"canonical_ids\":0,\"results\":[{\"error\":\"NotRegistered\"}]}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/**
	 * Reads enhanced frames (command 1: id, expiry, token, payload). An unknown token gets the error
	 * response (command 8, status 8 "invalid token", the frame's id) and the connection is closed.
	 */
	private static void apnsConnection(Socket connection) {
		try (Socket socket = connection;
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				int command;
				try {
					command = in.readUnsignedByte();
				} catch (EOFException e) {
					return;
				}
				if (command != 1) {
					System.out.println("APNs closed a connection that sent command " + command);
					return;
				}
				int id = in.readInt();
				in.readInt(); // expiry
				// Any token length is only looked up here; the real gateway answers a token that
				// is not 32 bytes with status 5, invalid token size.
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				String hexToken = HexFormat.of().withUpperCase().formatHex(token);
				if (!TOKENS.contains(hexToken)) {
					System.out.println("APNs refused unknown token " + hexToken);
					out.writeByte(8);
					out.writeByte(8);
					out.writeInt(id);
					out.flush();
					return;
				}
				System.out.println("APNs delivered to " + hexToken + ": " + new String(payload, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			System.out.println("APNs connection failed: " + e);
		}
	}
}
