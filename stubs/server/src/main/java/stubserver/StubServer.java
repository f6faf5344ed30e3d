/*
 * The stand-in for the app's backend (stubs/server), on the JDK's com.sun.net.httpserver only.
 * It listens on 127.0.0.1 port 80 (http) and 443 (https, key from the keystore of system property
 * stub.keystore, default target/stub-server.jks, password "changeit") and serves, by path, the main
 * API under /api (MainApi), the side services of the fixed *.example hosts (SideServices) and the
 * images and web pages the app opens (Pages). The data is kept in memory (Store), seeded from
 * stubs/server/seed.json (system property stub.seed to point elsewhere).
 * main() runs the server until the process is killed; startOnce() starts it in-process for tests.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	private static boolean started;
	private static Store store;
	private static HttpServer http;
	private static HttpsServer https;

	private StubServer() {
	}

	public static void main(String[] args) throws Exception {
		startOnce();
		Object forever = new Object();
		synchronized (forever) {
			while (true) {
				forever.wait();
			}
		}
	}

	/** Starts the server the first time it is called; later calls do nothing. */
	public static synchronized void startOnce() {
		if (started) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		try {
			store = Store.load();
		} catch (IOException e) {
			throw new IllegalStateException("stub server: " + e.getMessage(), e);
		}
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		Handler handler = new Handler(store);
		int httpPort = Integer.getInteger("stub.httpPort", 80);
		int httpsPort = Integer.getInteger("stub.httpsPort", 443);
		try {
			InetAddress local = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			try {
				http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
				http.createContext("/", handler);
				http.setExecutor(pool);
				http.start();
				System.out.println("[stub-server] http on 127.0.0.1:" + httpPort);
			} catch (BindException e) {
				System.out.println("[stub-server] port " + httpPort + " is taken (" + e.getMessage()
						+ "): another server answers there");
			}
			SSLContext ssl = sslContext();
			if (ssl != null) {
				try {
					https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 50);
					https.setHttpsConfigurator(new HttpsConfigurator(ssl));
					https.createContext("/", handler);
					https.setExecutor(pool);
					https.start();
					System.out.println("[stub-server] https on 127.0.0.1:" + httpsPort);
				} catch (BindException e) {
					System.out.println("[stub-server] port " + httpsPort + " is taken (" + e.getMessage()
							+ "): another server answers there");
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("stub server: " + e.getMessage(), e);
		}
		started = true;
	}

	/** Stops the server, so that the app finds its backend unreachable; startOnce starts it anew. */
	public static synchronized void stop() {
		for (HttpServer server : new HttpServer[] { http, https }) {
			if (server != null) {
				server.stop(0);
			}
		}
		http = null;
		https = null;
		started = false;
	}

	private static SSLContext sslContext() {
		File ks = new File(System.getProperty("stub.keystore", "target/stub-server.jks"));
		if (!ks.isFile()) {
			System.out.println("[stub-server] no keystore at " + ks.getAbsolutePath() + ": https is off");
			return null;
		}
		try {
			char[] pass = "changeit".toCharArray();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			InputStream in = new FileInputStream(ks);
			try {
				keyStore.load(in, pass);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (Exception e) {
			System.out.println("[stub-server] keystore " + ks + " unusable (" + e + "): https is off");
			return null;
		}
	}

	/** Dispatches on the path (and on the Host for graph.facebook.com). */
	static final class Handler implements HttpHandler {
		private final MainApi api;
		private final SideServices side;
		private final Pages pages;

		Handler(Store st) {
			api = new MainApi(st);
			side = new SideServices(st);
			pages = new Pages(st);
		}

		public void handle(HttpExchange ex) throws IOException {
			String line = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath();
			try {
				Req r = new Req(ex);
				boolean done;
				if (r.path.startsWith("/api/")) {
					done = api.handle(r, r.path.substring(4));
				} else {
					done = side.handle(r) || pages.handle(r);
				}
				if (!done) {
					r.text(404, "no such endpoint: " + r.method + " " + r.path);
				}
				System.out.println("[stub-server] " + line + " -> " + ex.getResponseCode());
			} catch (Exception e) {
				System.out.println("[stub-server] " + line + " failed: " + e);
				e.printStackTrace(System.out);
				try {
					// The side services answer 200 with the error in the envelope: the app reads no other status.
					String path = ex.getRequestURI().getPath();
					boolean side = !path.startsWith("/api/") && (path.endsWith(".php") || path.startsWith("/service/v1/")
							|| path.startsWith("/app/"));
					byte[] msg = (side ? "[{\"code\":\"500\",\"message\":\"server error\"}]" : "server error: " + e)
							.getBytes(Req.UTF8);
					ex.sendResponseHeaders(side ? 200 : 500, msg.length);
					ex.getResponseBody().write(msg);
				} catch (IOException ignored) {
					// the answer was already started
				}
				ex.close();
			}
		}
	}
}
