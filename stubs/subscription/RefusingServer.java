// A stand-in for the subscription server, for local runs and tests only: it refuses every request.
// It listens on 127.0.0.1, port from the first argument or -Dport (default 18080), and answers "X"
// (refused) after a short pause, so the validating screen shows a while. Under a path starting with
// /chunked the reply has no Content-Length (chunked transfer); elsewhere it carries Content-Length.
// Start it with: java stubs/subscription/RefusingServer.java 18080
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class RefusingServer {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 18080);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			byte[] body = "X".getBytes("US-ASCII");
			boolean chunked = exchange.getRequestURI().getPath().startsWith("/chunked");
			exchange.sendResponseHeaders(200, chunked ? 0 : body.length); // 0: chunked, no Content-Length
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			System.out.println("refused " + exchange.getRequestURI() + (chunked ? " (chunked)" : " (Content-Length)"));
		});
		server.start();
		System.out.println("stand-in subscription server, refusing everything, on http://127.0.0.1:" + port + "/");
	}
}
