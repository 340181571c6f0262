/*
 * Accepts connections one at a time on a loopback port the system picks, reads each request's
 * first JSON object without looking at its fields, and sends the same refusal line whatever was
 * asked.
 */
package server;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the plug-in's security and entitlement server (com.sollanex.auth, TCP; the code
 * names 203.0.113.10:50000 in PlugUtils.serverHost / serverPort). It is a licence check, so it
 * refuses every request: it reads the request, one JSON object sent with no line end, and answers
 * one line {"CODE":1,"MESSAGE":"认证失败"}. It listens on this machine; runs and tests point
 * PlugUtils.serverHost / serverPort at it.
 */
public class PlugAuthServer implements Closeable {

	public static final String REFUSAL = "认证失败";

	private final ServerSocket serverSocket;

	public PlugAuthServer() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "PlugAuthServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				readObject(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				out.write(new JSONObject().put("CODE", 1).put("MESSAGE", REFUSAL).toString() + "\n");
				out.flush();
			} catch (Exception e) {
				// a closed server or a client gone: wait for the next one
			}
		}
	}

	/** Reads up to the brace that closes the first JSON object (braces in strings don't count). */
	private static void readObject(Reader in) throws IOException {
		int depth = 0;
		boolean inString = false;
		boolean escaped = false;
		int c;
		while ((c = in.read()) != -1) {
			if (escaped) {
				escaped = false;
			} else if (inString) {
				escaped = c == '\\';
				inString = c != '"';
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}' && --depth == 0) {
				break;
			}
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}
}
