/*
 * Downloads the tide feed, turns it into Marea objects, and adds estimated tables for further
 * ports. sincronizar fetches the feed as text with a RestTemplate built on the shared static
 * request factory, then hands the text to parseXML, which makes one Marea per item element. For
 * the A Coruña and Vigo items, rellenarMareasDerivadas copies their Estado entries into other
 * ports, shifting each time with convertHora and each height with convertAltura. sincronizar
 * returns null if anything throws on the way, while a parse error caught inside parseXML gives an
 * empty list.
 */
package com.brinozo.mareasdegalicia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.http.client.CommonsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SincronizadorMareas {
	
    private static final String _URL_BASE = 
       "http://servizos.meteogalicia.es/rss/predicion/rssMareas.action?request_locale=gl";
    /**
     * The value is in milliseconds and is used for both the connect timeout and the read timeout,
     * so a silent server fails after about 15 seconds in either phase.
     */
    private static final int timeout = 15000;
        
    /**
     * Built once when the class loads, then reused by every sincronizar call.
     */
    private static CommonsClientHttpRequestFactory factory = 
       SincronizacionHelper.getRequestFactory(timeout);

    /**
     * Blocks on the network, so the activity calls it from its AsyncTask. It returns what parseXML
     * gives, or null if the request, a null body or any runtime error in parsing throws.
     */
    public static List<Marea> sincronizar()
    {        
        List<Marea> result = null;
        try {
	    	 //Rest Service call
	 	    RestTemplate restT = new RestTemplate(true, factory);
	 	    
	 		// When the system property "mareas.url" is set, it replaces the default feed address.
	 		String url = System.getProperty("mareas.url", _URL_BASE);
	 		
	 		// The whole response body arrives as one String before any parsing starts.
	 		String restResult = restT.getForObject(url, String.class);
            
	 		//get list of Mareas
            result = parseXML(restResult);
            
    	} catch (Exception e) {
    		//WEBSERVER NOT AVAILABLE
    	}
    	return result;
    }
    
    /**
     * Each item's children are expected to be Mareas:nomePorto, Mareas:dataPredicion and one
     * Mareas:mareas per tide entry, carrying estado, hora and altura attributes. The factory is
     * not namespace-aware, so names are matched with their "Mareas:" prefix exactly as written.
     */
    private static List<Marea> parseXML(String input) 
    {
    	
    	List<Marea> result = new ArrayList<Marea>();
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	// Do not resolve external entities from the downloaded feed
    	try {
    		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (ParserConfigurationException pce) {
    		// parser does not support these features
    	}
    	// Entity references stay as reference nodes instead of being replaced with their text.
    	dbf.setExpandEntityReferences(false);
    	try {
    		DocumentBuilder db = dbf.newDocumentBuilder();
    		// A ParserConfigurationException, SAXException or IOException thrown here reaches the
    		// catches below before any item is read, which leaves result empty.
    		Document dom = db.parse(new InputSource(new ByteArrayInputStream(input.getBytes("utf-8"))));
    		
    		// Returns every item element in the document, in document order.
    		NodeList items = dom.getElementsByTagName("item");
    		for (int i=0; i< items.getLength();i++)
    		{
    			Node item = items.item(i);
    			Marea marea = new Marea();
    			NodeList mareas = item.getChildNodes();
    			// Children are matched by name only. Text nodes and unknown elements match nothing
    			// and are skipped. If a port or date element repeats, the last one wins. Each
    			// Mareas:mareas adds one Estado, in feed order.
    			for (int j = 0; j < mareas.getLength(); j++) {
					if (mareas.item(j).getNodeName().equals("Mareas:nomePorto")) {
						marea.setPorto(mareas.item(j).getTextContent());
					}
					if (mareas.item(j).getNodeName().equals("Mareas:dataPredicion")) {
						marea.setData(mareas.item(j).getTextContent());
					}
					if (mareas.item(j).getNodeName().equals("Mareas:mareas")) {
						Estado estado = new Estado();
						// A missing estado, hora or altura attribute makes getNamedItem return
						// null. The exception that follows is not caught here; it escapes to
						// sincronizar, which then returns null.
						estado.setTipo(mareas.item(j).getAttributes().getNamedItem("estado").getNodeValue());
						estado.setHora(mareas.item(j).getAttributes().getNamedItem("hora").getNodeValue());
						estado.setAltura(mareas.item(j).getAttributes().getNamedItem("altura").getNodeValue());
						marea.getEstados().add(estado);
					}
				}
    			// Each item adds a Marea, even one without Mareas:mareas children, whose Estado
    			// list then stays empty.
    			result.add(marea);
    			
				// Derived ports are added only for these two reference ports, right after them in
				// the list. The activity re-sorts the whole list by name later.
				if (marea.getPorto().equals("A Coru\u00f1a") ||
					marea.getPorto().equals("Vigo")) {
    				result.addAll(rellenarMareasDerivadas(marea));
    			}
    		}
        } catch (ParserConfigurationException pce) {
            // The caught exceptions are only printed, and the list built so far is returned.
            pce.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }    	
       return result;
    }
    
    /**
     * Builds estimated tables for nearby ports from one reference Marea: six ports for A Coruña
     * and seven for any other name, which in practice is Vigo. Each copy keeps the date and the
     * Estado order, shifts every hora by a fixed number of minutes and every altura by a fixed
     * number of metres. "Preamar" entries and all other tipos get separate offsets. If any
     * conversion throws, the whole derived list is replaced by an empty one.
     */
    private static List<Marea> rellenarMareasDerivadas(Marea marea) {
    	List<Marea> result;
		try {
			result = new ArrayList<Marea>();
			// This branch returns at its end, so the ports below are derived only for names other
			// than A Coruña.
			if (marea.getPorto().equals("A Coru\u00f1a")) {
				
				Marea mareaOrtigueira = new Marea();
				mareaOrtigueira.setPorto("Sta Marta de Ortigueira");
				mareaOrtigueira.setData(marea.getData());
				for(Estado estado : marea.getEstados()) {
					Estado e1 = new Estado();
					e1.setTipo(estado.getTipo());
					// Worked case: a "Preamar" at "10:20" with height "3,51" becomes "11:10" and
					// "3,87" here. Any other tipo with the same time and height becomes "11:10"
					// and "3,55".
					if (estado.getTipo().equals("Preamar")) {
						e1.setHora(convertHora(estado.getHora(), 0, 50));
						e1.setAltura(convertAltura(estado.getAltura(), 0.36));
					} else {
						e1.setHora(convertHora(estado.getHora(), 0, 50));
						e1.setAltura(convertAltura(estado.getAltura(), 0.04));
					}
					mareaOrtigueira.getEstados().add(e1);
				}
				result.add(mareaOrtigueira);
				
				Marea mareaCarino = new Marea();
				mareaCarino.setPorto("Cari\u00f1o");
				mareaCarino.setData(marea.getData());
				for(Estado estado : marea.getEstados()) {
					Estado e1 = new Estado();
					e1.setTipo(estado.getTipo());
					if (estado.getTipo().equals("Preamar")) {
						// This port shifts "Preamar" by 10 minutes but other tipos by 9, so
						// "10:20" becomes "10:30" or "10:29".
						e1.setHora(convertHora(estado.getHora(), 0, 10));
						e1.setAltura(convertAltura(estado.getAltura(), 0.06));
					} else {
						e1.setHora(convertHora(estado.getHora(), 0, 9));
						e1.setAltura(convertAltura(estado.getAltura(), 0.02));
					}
					mareaCarino.getEstados().add(e1);
				}
				result.add(mareaCarino);
				
				Marea mareaCedeira = new Marea();
				mareaCedeira.setPorto("Cedeira");
				mareaCedeira.setData(marea.getData());
				for(Estado estado : marea.getEstados()) {
					Estado e1 = new Estado();
					e1.setTipo(estado.getTipo());
					if (estado.getTipo().equals("Preamar")) {
						e1.setHora(convertHora(estado.getHora(), 0, 40));
						e1.setAltura(convertAltura(estado.getAltura(), 0.24));
					} else {
						e1.setHora(convertHora(estado.getHora(), 0, 40));
						e1.setAltura(convertAltura(estado.getAltura(), 0.03));
					}
					mareaCedeira.getEstados().add(e1);
				}
				result.add(mareaCedeira);
				
				Marea mareaAres = new Marea();
				mareaAres.setPorto("Ares");
				mareaAres.setData(marea.getData());
				for(Estado estado : marea.getEstados()) {
					Estado e1 = new Estado();
					e1.setTipo(estado.getTipo());
					if (estado.getTipo().equals("Preamar")) {
						e1.setHora(convertHora(estado.getHora(), 0, 10));
						// Heights are left unchanged, but convertAltura still reformats them, for
						// example "2,50" becomes "2,5".
						e1.setAltura(convertAltura(estado.getAltura(), 0.00));
					} else {
						e1.setHora(convertHora(estado.getHora(), 0, 10));
						e1.setAltura(convertAltura(estado.getAltura(), 0.00));
					}
					mareaAres.getEstados().add(e1);
				}
				result.add(mareaAres);
				
				Marea mareaBetanzos = new Marea();
				mareaBetanzos.setPorto("Betanzos");
				mareaBetanzos.setData(marea.getData());
				for(Estado estado : marea.getEstados()) {
					Estado e1 = new Estado();
					e1.setTipo(estado.getTipo());
					if (estado.getTipo().equals("Preamar")) {
						e1.setHora(convertHora(estado.getHora(), 0, 55));
						e1.setAltura(convertAltura(estado.getAltura(), 0.09));
					} else {
						e1.setHora(convertHora(estado.getHora(), 0, 55));
						e1.setAltura(convertAltura(estado.getAltura(), 0.01));
					}
					mareaBetanzos.getEstados().add(e1);
				}
				result.add(mareaBetanzos);
				
				Marea mareaBarizo = new Marea();
				mareaBarizo.setPorto("Barizo");
				mareaBarizo.setData(marea.getData());
				for(Estado estado : marea.getEstados()) {
					Estado e1 = new Estado();
					e1.setTipo(estado.getTipo());
					if (estado.getTipo().equals("Preamar")) {
						e1.setHora(convertHora(estado.getHora(), 0, 40));
						// A negative offset lowers the height, for example "3,51" gives "3,43" for
						// a "Preamar".
						e1.setAltura(convertAltura(estado.getAltura(), -0.08));
					} else {
						e1.setHora(convertHora(estado.getHora(), 0, 40));
						e1.setAltura(convertAltura(estado.getAltura(), -0.01));
					}
					mareaBarizo.getEstados().add(e1);
				}
				result.add(mareaBarizo);
				
				return result;
			}
			
			// Reached for Vigo, the only other name the caller passes.
			Marea mareaPortoFreixo = new Marea();
			mareaPortoFreixo.setPorto("Porto do Freixo");
			mareaPortoFreixo.setData(marea.getData());
			for(Estado estado : marea.getEstados()) {
				Estado e1 = new Estado();
				e1.setTipo(estado.getTipo());
				if (estado.getTipo().equals("Preamar")) {
					e1.setHora(convertHora(estado.getHora(), 0, 12));
					e1.setAltura(convertAltura(estado.getAltura(), -0.01));
				} else {
					e1.setHora(convertHora(estado.getHora(), 0, 12));
					e1.setAltura(convertAltura(estado.getAltura(), -0.01));
				}
				mareaPortoFreixo.getEstados().add(e1);
			}
			result.add(mareaPortoFreixo);

			Marea mareaOSon = new Marea();
			mareaOSon.setPorto("O Son");
			mareaOSon.setData(marea.getData());
			for(Estado estado : marea.getEstados()) {
				Estado e1 = new Estado();
				e1.setTipo(estado.getTipo());
				if (estado.getTipo().equals("Preamar")) {
					e1.setHora(convertHora(estado.getHora(), 0, 8));
					e1.setAltura(convertAltura(estado.getAltura(), 0.18));
				} else {
					e1.setHora(convertHora(estado.getHora(), 0, 8));
					e1.setAltura(convertAltura(estado.getAltura(), 0.03));
				}
				mareaOSon.getEstados().add(e1);
			}
			result.add(mareaOSon);

			Marea mareaCorrubedo = new Marea();
			mareaCorrubedo.setPorto("Corrubedo");
			mareaCorrubedo.setData(marea.getData());
			for(Estado estado : marea.getEstados()) {
				Estado e1 = new Estado();
				e1.setTipo(estado.getTipo());
				if (estado.getTipo().equals("Preamar")) {
					// A negative minute offset moves the time earlier across midnight when needed,
					// for example "00:00" becomes "23:59" with the day dropped.
					e1.setHora(convertHora(estado.getHora(), 0, -1));
					e1.setAltura(convertAltura(estado.getAltura(), -0.03));
				} else {
					e1.setHora(convertHora(estado.getHora(), 0, -1));
					e1.setAltura(convertAltura(estado.getAltura(), 0.02));
				}
				mareaCorrubedo.getEstados().add(e1);
			}
			result.add(mareaCorrubedo);

			Marea mareaSanMartinGrove = new Marea();
			mareaSanMartinGrove.setPorto("San Mart\u00edn do Grove");
			mareaSanMartinGrove.setData(marea.getData());
			for(Estado estado : marea.getEstados()) {
				Estado e1 = new Estado();
				e1.setTipo(estado.getTipo());
				if (estado.getTipo().equals("Preamar")) {
					e1.setHora(convertHora(estado.getHora(), 0, -5));
					e1.setAltura(convertAltura(estado.getAltura(), 0.10));
				} else {
					e1.setHora(convertHora(estado.getHora(), 0, -5));
					e1.setAltura(convertAltura(estado.getAltura(), 0.01));
				}
				mareaSanMartinGrove.getEstados().add(e1);
			}
			result.add(mareaSanMartinGrove);

			Marea mareaSanxenxo = new Marea();
			mareaSanxenxo.setPorto("Sanxenxo");
			mareaSanxenxo.setData(marea.getData());
			for(Estado estado : marea.getEstados()) {
				Estado e1 = new Estado();
				e1.setTipo(estado.getTipo());
				if (estado.getTipo().equals("Preamar")) {
					e1.setHora(convertHora(estado.getHora(), 0, 5));
					e1.setAltura(convertAltura(estado.getAltura(), -0.06));
				} else {
					e1.setHora(convertHora(estado.getHora(), 0, 5));
					e1.setAltura(convertAltura(estado.getAltura(), -0.01));
				}
				mareaSanxenxo.getEstados().add(e1);
			}
			result.add(mareaSanxenxo);

			Marea mareaBueu = new Marea();
			mareaBueu.setPorto("Bueu");
			mareaBueu.setData(marea.getData());
			for(Estado estado : marea.getEstados()) {
				Estado e1 = new Estado();
				e1.setTipo(estado.getTipo());
				if (estado.getTipo().equals("Preamar")) {
					// A zero offset still reformats the time, for example "9:05" becomes "09:05".
					e1.setHora(convertHora(estado.getHora(), 0, 0));
					e1.setAltura(convertAltura(estado.getAltura(), -0.06));
				} else {
					e1.setHora(convertHora(estado.getHora(), 0, 0));
					e1.setAltura(convertAltura(estado.getAltura(), 0.00));
				}
				mareaBueu.getEstados().add(e1);
			}
			result.add(mareaBueu);

			Marea mareaBaiona = new Marea();
			mareaBaiona.setPorto("Baiona");
			mareaBaiona.setData(marea.getData());
			for(Estado estado : marea.getEstados()) {
				Estado e1 = new Estado();
				e1.setTipo(estado.getTipo());
				if (estado.getTipo().equals("Preamar")) {
					e1.setHora(convertHora(estado.getHora(), 0, 2));
					e1.setAltura(convertAltura(estado.getAltura(), -0.10));
				} else {
					e1.setHora(convertHora(estado.getHora(), 0, 2));
					e1.setAltura(convertAltura(estado.getAltura(), -0.03));
				}
				mareaBaiona.getEstados().add(e1);
			}
			result.add(mareaBaiona);
			
			return result;

		} catch (Exception e) {
			e.printStackTrace();
			// Collections.emptyList is immutable, but the caller only reads it through addAll.
			result = Collections.emptyList();
		}

		return result;
	}

	/**
	 * Adds metros to a comma-decimal height and truncates toward zero to two decimals, without
	 * rounding. Trailing zeros are dropped. For example, "1,234" with metros 0 gives "1,23", and "1,5"
	 * gives "1,5".
	 */
	private static String convertAltura(String altura, double metros) {
		// trim removes surrounding spaces. Text with both a thousands dot and a decimal comma,
		// such as "1.234,5", becomes "1.234.5" and throws NumberFormatException.
		// BigDecimal.valueOf reads metros through Double.toString, so an offset of 0.36 is added
		// as exactly 0.36. A result such as -0.001 truncates to zero and prints as "0,0".
		BigDecimal h = new BigDecimal(altura.trim().replace(",", "."));
		// Double.toString gives a dot, which is turned back into the feed's comma. The
		// comma-to-dot replace on input is needed because BigDecimal only accepts a dot.
		// Summed in decimal, as a double sum such as 3.51 + 0.09 falls just short and cuts to 3,59.
		return (""+h.add(BigDecimal.valueOf(metros)).setScale(2, RoundingMode.DOWN).doubleValue()).replace(".", ",");
	}

    /**
     * Parses "H:mm" and adds minutos, then horas. It wraps around midnight and discards the
     * day. For example, "23:55" with minutos 10 gives "00:05", and "00:03" with minutos -5 gives "23:58". Any
     * part after the second colon is ignored. Counted in UTC, so a summer-time change doesn't shift it.
     */
    private static String convertHora(String hora, int horas, int minutos) {
    	// Starts from the current instant, so the date and seconds are whatever they are now; only
    	// the hour and minute are read back.
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// A hora with no colon throws ArrayIndexOutOfBoundsException at the minute split. Calendar
		// is lenient, so an hour of 24 rolls over to 00 of the next day.
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora.split(":")[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(hora.split(":")[1]));
		// Minutes are added before hours, and Calendar.add carries into the hour and the day, for
		// example 50 minutes on 10:20 gives 11:10.
		cal.add(Calendar.MINUTE, minutos);
		cal.add(Calendar.HOUR_OF_DAY, horas);
		int hourResult = cal.get(Calendar.HOUR_OF_DAY);
		String hour = "" + hourResult;
		// Padding keeps two digits, so hour 7 and minute 5 give "07:05".
		if (hourResult < 10) {
			hour = "0" + hourResult;
		}
		int minuteResult = cal.get(Calendar.MINUTE);
		String minute = "" + minuteResult;
		if (minuteResult < 10) {
			minute = "0" + minuteResult;
		}
		return hour + ":" + minute;
	}

}
