// Stand-in for the tide feed server, which can't be reached from here: it serves a feed file that
// the user gives. Run: java stubs/ServidorMareas.java FEED.xml PORT
// It listens on 127.0.0.1:PORT and answers every request, whatever its path, with the bytes of FEED.xml
// as they are at that request, until it is stopped.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServidorMareas {

	public static void main(String[] args) throws Exception {
		final Path feed = Path.of(args[0]);
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		servidor.createContext("/", intercambio -> {
			byte[] corpo = Files.readAllBytes(feed);
			intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			intercambio.sendResponseHeaders(200, corpo.length);
			try (OutputStream saida = intercambio.getResponseBody()) {
				saida.write(corpo);
			}
		});
		servidor.start();
		System.out.println("Servindo " + feed + " en http://127.0.0.1:" + args[1] + "/");
	}
}
