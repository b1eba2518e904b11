// Stands in for the app's contact-sync server: answers which of the posted numbers belong to app
// users. Loopback only, on a free port the app's "sync_server" setting is pointed at.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {
	private static final Set<String> registered = ConcurrentHashMap.newKeySet();
	private static HttpServer server;
	private static volatile int status = 200;

	/**
	 * Serves the path of the app's setting (meta-data "sync_server") on a free loopback port, and
	 * points the setting at it, as a run points the app at this machine. Starts the server only
	 * once; its threads are daemons.
	 */
	public static synchronized void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Bundle setting = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData;
		String path = URI.create(setting.getString("sync_server")).getPath();
		if (server == null) {
			server = serve(path);
		}
		setting.putString("sync_server", "http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	private static HttpServer serve(String path) throws Exception {
		final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange);
			}
		});
		// The server's dispatcher thread (which also runs the handler) takes its daemon flag from
		// the thread that starts it.
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				s.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		starter.join();
		return s;
	}

	/** Makes these numbers app users. */
	public static void register(String... numbers) {
		registered.addAll(Arrays.asList(numbers));
	}

	/** Forgets every registered number and answers 200 again. */
	public static void reset() {
		registered.clear();
		status = 200;
	}

	/** Answers with this HTTP status from now on (500: a server error), the body as ever. */
	public static void answerWith(int code) {
		status = code;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Form body uuid=..&pw=..&numbers=a,b,c -> {"contacts":"a,c"}: the posted numbers registered,
	 * each once (a number two contacts share is posted twice).
	 */
	private static void reply(HttpExchange exchange) throws IOException {
		String numbers = "";
		for (String pair : read(exchange.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && "numbers".equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
				numbers = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		Set<String> users = new LinkedHashSet<String>();
		for (String number : numbers.split(",")) {
			if (registered.contains(number)) {
				users.add(number);
			}
		}
		byte[] body = ("{\"contacts\":" + JSONObject.quote(String.join(",", users)) + "}").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
