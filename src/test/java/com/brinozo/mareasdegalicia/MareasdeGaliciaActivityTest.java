/*
 * Robolectric tests that start MareasdeGaliciaActivity against a local HttpServer serving a
 * generated RSS tide feed, then check the port spinner, the tide table and the error toast. servir
 * starts a server and points the mareas.url system property at it, and parar stops it and clears
 * the property after each test. feed, porto and marea build the XML, and abrir waits through
 * Arranque.agardar until the spinner is filled or a toast appears. The responder latch lets a test
 * hold the server's reply back.
 */
package com.brinozo.mareasdegalicia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MareasdeGaliciaActivityTest {

	/**
	 * The toast text expected on every failed download or parse; it must match the app's text
	 * character for character.
	 */
	private static final String ERRO = "Non se poden amosar as mareas, houbo un erro na conexi\u00f3n co servidor. T\u00e9nteo de novo m\u00e1is tarde";

	/**
	 * Replaced by each servir call; parar stops whichever one is current.
	 */
	private HttpServer servidor;

	/** The server answers once this is down, or after 10 s. */
	private CountDownLatch responder = new CountDownLatch(0);

	/** Serves the feed with the status on 127.0.0.1 and points mareas.url at it. */
	private void servir(int estado, String feed) throws IOException {
		// Stops any server from an earlier servir in the same test, since errosDoServidorOuDoFeed
		// calls servir three times.
		parar();
		byte[] corpo = feed.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", intercambio -> {
			try {
				// With the default count of zero this returns at once; a test that sets count 1
				// holds the reply until countDown or ten seconds. On interrupt the flag is
				// restored and the reply still goes out.
				responder.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			// The length is the UTF-8 byte count, not the String length, so names with ñ or í send
			// a matching Content-Length. The status is whatever servir was given, so a 500 still
			// carries a valid feed.
			intercambio.sendResponseHeaders(estado, corpo.length);
			intercambio.getResponseBody().write(corpo);
			intercambio.close();
		});
		servidor.start();
		// Only the port changes per server; any path reaches the "/" context.
		System.setProperty("mareas.url", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/rss/predicion/rssMareas.action");
	}

	@After
	public void parar() {
		if (servidor != null) {
			servidor.stop(0);
		}
		// System properties last for the whole JVM, so clearing it keeps one test's URL out of the
		// next.
		System.clearProperty("mareas.url");
	}

	private static String feed(String... portos) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss xmlns:Mareas=\"http://mareas.test\"><channel>"
				+ String.join("", portos) + "</channel></rss>";
	}

	private static String porto(String nome, String... mareas) {
		return "<item><Mareas:nomePorto>" + nome + "</Mareas:nomePorto><Mareas:dataPredicion>17/12/2026</Mareas:dataPredicion>"
				+ String.join("", mareas) + "</item>";
	}

	private static String marea(String tipo, String hora, String altura) {
		return "<Mareas:mareas estado=\"" + tipo + "\" hora=\"" + hora + "\" altura=\"" + altura + "\"/>";
	}

	private static MareasdeGaliciaActivity abrir() throws InterruptedException {
		return Arranque.agardar(Robolectric.buildActivity(MareasdeGaliciaActivity.class).setup().get());
	}

	private static List<Object> portos(MareasdeGaliciaActivity actividade) {
		Spinner spinner = (Spinner) actividade.findViewById(R.id.spinnerPorto);
		List<Object> portos = new ArrayList<Object>();
		for (int i = 0; i < spinner.getCount(); i++) {
			portos.add(spinner.getItemAtPosition(i));
		}
		return portos;
	}

	private static List<String> filas(MareasdeGaliciaActivity actividade) {
		TableLayout taboa = (TableLayout) actividade.findViewById(R.id.textoMareas);
		List<String> filas = new ArrayList<String>();
		for (int f = 0; f < taboa.getChildCount(); f++) {
			filas.add(Arranque.fila(taboa, f));
		}
		return filas;
	}

	@Test
	public void semServidorAmosaOErroEONingunPorto() throws IOException, InterruptedException {
		int porto;
		// Closing the socket leaves a free port with nothing listening, so the connection is
		// refused.
		try (ServerSocket libre = new ServerSocket(0)) {
			porto = libre.getLocalPort();
		}
		System.setProperty("mareas.url", "http://127.0.0.1:" + porto + "/rss");
		MareasdeGaliciaActivity actividade = abrir();
		assertEquals(ERRO, ShadowToast.getTextOfLatestToast());
		assertEquals(0, portos(actividade).size());
	}

	@Test
	public void abrirListaOsPortosDoFeedEOsDerivadosOrdenados() throws IOException, InterruptedException {
		// Count 1 makes the server wait until countDown below.
		responder = new CountDownLatch(1);
		servir(200, feed(porto("Vigo", marea("Preamar", "12:29", "3,49")),
				porto("Ribeira", marea("Preamar", "10:17", "3,52")),
				porto("A Coru\u00f1a", marea("Preamar", "10:31", "3,64"))));
		// The screen opens while the download is still waiting for the server
		MareasdeGaliciaActivity actividade = Robolectric.buildActivity(MareasdeGaliciaActivity.class).setup().get();
		// setup returned without waiting for the reply, and the spinner is still empty.
		assertEquals(0, portos(actividade).size());
		responder.countDown();
		// The feed has three ports but sixteen are expected: the other thirteen are derived from
		// them, and the whole list is sorted by name.
		assertEquals(Arrays.asList("A Coru\u00f1a", "Ares", "Baiona", "Barizo", "Betanzos", "Bueu", "Cari\u00f1o",
				"Cedeira", "Corrubedo", "O Son", "Porto do Freixo", "Ribeira", "San Mart\u00edn do Grove", "Sanxenxo",
				"Sta Marta de Ortigueira", "Vigo"), portos(Arranque.agardar(actividade)));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void escollerUnPortoSubstitueAsFilasDaTaboa() throws IOException, InterruptedException {
		servir(200, feed(porto("Ribeira", marea("Baixamar", "04:05", "1,10"), marea("Preamar", "10:17", "3,52")),
				porto("Burela", marea("Preamar", "09:58", "3,80"))));
		MareasdeGaliciaActivity actividade = abrir();
		// Position 0 is shown on opening, and Burela sorts before Ribeira. The header row is the
		// prediction date, then Hora and Altura; each row is a tide event's type, time and height
		// with " m.".
		assertEquals(Arrays.asList("17/12/2026 | Hora | Altura", "Preamar | 09:58 | 3,80 m."), filas(actividade));

		((Spinner) actividade.findViewById(R.id.spinnerPorto)).setSelection(1);
		// Idling runs the selection callback so the table is rebuilt before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// Ribeira's rows replace Burela's rather than being added, in feed order.
		assertEquals(Arrays.asList("17/12/2026 | Hora | Altura", "Baixamar | 04:05 | 1,10 m.", "Preamar | 10:17 | 3,52 m."),
				filas(actividade));
	}

	/**
	 * Fails the test with the missing port's name as its message.
	 */
	private static Marea derivado(List<Marea> mareas, String nome) {
		for (Marea marea : mareas) {
			if (marea.getPorto().equals(nome)) {
				return marea;
			}
		}
		throw new AssertionError(nome);
	}

	@Test
	public void portosDerivadosDesprazanHoraEAlturaPorTipo() throws IOException {
		servir(200, feed(porto("A Coru\u00f1a", marea("Preamar", "23:55", "3,51"), marea("Baixamar", "06:04", "1,159")),
				porto("Vigo", marea("Preamar", "00:03", "3,37"), marea("Baixamar", "06:20", "1,15"))));
		// Calls the synchroniser directly on the test thread, with no activity, to check the
		// derived values without the UI.
		List<Marea> mareas = SincronizadorMareas.sincronizar();
		// Across midnight forwards; heights cut, not rounded (1,159 + 0,04 is 1,19)
		assertEquals("[Preamar 00:45 3,87 m., Baixamar 06:54 1,19 m.]",
				derivado(mareas, "Sta Marta de Ortigueira").getEstados().toString());
		// Preamar and Baixamar take their own minutes and metres
		assertEquals("[Preamar 00:05 3,57 m., Baixamar 06:13 1,17 m.]", derivado(mareas, "Cari\u00f1o").getEstados().toString());
		// 3,51 + 0,09 is 3,6, with no float error
		assertEquals("[Preamar 00:50 3,6 m., Baixamar 06:59 1,16 m.]", derivado(mareas, "Betanzos").getEstados().toString());
		// Across midnight backwards
		assertEquals("[Preamar 23:58 3,47 m., Baixamar 06:15 1,16 m.]",
				derivado(mareas, "San Mart\u00edn do Grove").getEstados().toString());
		// A zero shift keeps the height
		assertEquals("[Preamar 00:03 3,31 m., Baixamar 06:20 1,15 m.]", derivado(mareas, "Bueu").getEstados().toString());
	}

	@Test
	public void errosDoServidorOuDoFeed() throws IOException, InterruptedException {
		// A 500 status is expected to show the error toast even though the body is a valid feed.
		servir(500, feed(porto("Ribeira", marea("Preamar", "10:17", "3,52"))));
		abrir();
		assertEquals(ERRO, ShadowToast.getTextOfLatestToast());

		// Clears the previous toast so the next check sees only the one from the next opening.
		ShadowToast.reset();
		// A tide event with no hora attribute is expected to fail the whole load with the same
		// toast.
		servir(200, feed(porto("Ribeira", "<Mareas:mareas estado=\"Preamar\" altura=\"3,52\"/>")));
		abrir();
		assertEquals(ERRO, ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// Truncated XML is expected to give an empty spinner and no toast, unlike the two cases
		// above.
		servir(200, "<rss><channel><item>");
		assertEquals(0, portos(abrir()).size());
		assertNull(ShadowToast.getLatestToast());
	}
}
