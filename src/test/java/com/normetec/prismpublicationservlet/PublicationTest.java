/*
 * Starts the web application of src/main/webapp in an embedded Jetty server on a free loopback
 * port and checks over HTTP the servlet's answer for each methode value. The prism.donnees
 * property points ServiceDonnees at a temporary copy of stubs/donnees.json. It is set before the
 * server starts, since ServiceDonnees reads it when built. publier writes new data and runs the
 * update at once rather than waiting for the timer, and restaurer writes the original back after
 * each test so that no change leaks into the next one.
 */
package com.normetec.prismpublicationservlet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// La servlet dans Jetty, sur une copie de stubs/donnees.json
public class PublicationTest {

	private static final String STATUT = "Dernière mise à jour le 17/12/2026 08:00";

	private static Server serveur;
	private static String adresse;
	private static File fichier;
	private static String original;
	/**
	 * Each publier raises this by one and sets lastModified to that many seconds (1000 ms, then
	 * 2000 ms), so every write has a new date even within one real second.
	 */
	private static long version = 0;

	@BeforeClass
	public static void demarrer() throws Exception {
		original = new String(Files.readAllBytes(Paths.get("stubs/donnees.json")), StandardCharsets.UTF_8);
		fichier = File.createTempFile("donnees", ".json");
		System.setProperty("prism.donnees", fichier.getPath());
		publier(original);
		// Port 0 lets the system pick a free port, which is read back from the connector once the
		// server has started.
		serveur = new Server(new InetSocketAddress("127.0.0.1", 0));
		serveur.setHandler(new WebAppContext("src/main/webapp", "/"));
		serveur.start();
		adresse = "http://127.0.0.1:" + ((ServerConnector) serveur.getConnectors()[0]).getLocalPort() + "/publication?";
	}

	@AfterClass
	public static void arreter() throws Exception {
		serveur.stop();
	}

	@After
	public void restaurer() throws Exception {
		publier(original);
	}

	// écrit le fichier de données, puis la mise à jour de la servlet
	private static void publier(String donnees) throws IOException {
		Files.write(fichier.toPath(), donnees.getBytes(StandardCharsets.UTF_8));
		fichier.setLastModified(++version * 1000);
		Publication.miseAJour();
	}

	// réponse décodée dans le jeu de caractères annoncé
	private static String lire(URLConnection c) throws IOException {
		String type = c.getContentType();
		// The charset is the text after charset= in the Content-Type, for example UTF-8; the
		// start-of-input delimiter makes next() return the whole body, and an empty body gives an
		// empty string.
		Scanner s = new Scanner(c.getInputStream(), type.substring(type.indexOf("charset=") + 8)).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static String appeler(String parametres) throws IOException {
		// parametres starts with the method name and may carry more &name=value pairs that are
		// already encoded, such as the %20 in barreauxXML.
		return lire(new URL(adresse + "methode=" + parametres).openConnection());
	}

	private static void contient(String parametres, String attendu) throws IOException {
		assertThat(appeler(parametres), containsString(attendu));
	}

	@Test
	public void statutEtEncodage() throws Exception {
		assertEquals(STATUT, appeler("getStatus"));
		assertEquals(STATUT, appeler("getStatus&encoding=UTF-8"));
		// An unknown encoding parameter must still give an answer that decodes correctly with the
		// charset the response names.
		assertEquals(STATUT, appeler("getStatus&encoding=inconnu"));
		assertEquals("Servlet Publication ok", appeler("autre"));
		assertEquals("", appeler("getZonesVHPourPublication"));
		URLConnection post = new URL(adresse).openConnection();
		// setDoOutput turns the request into a POST, so the methode sent in the form body must get
		// the same handling as in a query string.
		post.setDoOutput(true);
		post.getOutputStream().write("methode=getStatus".getBytes());
		assertEquals(STATUT, lire(post));
	}

	@Test
	public void donneesPubliees() throws Exception {
		assertEquals("{\"datePublication\":\"17/12/2026 08:00\"}", appeler("getDerniereDatePublication"));
		assertEquals("{\"message\":\"Verglas sur l'A28\"}", appeler("getMessageAlerte"));
		assertEquals("{\"message\":\"Circulation difficile\"}", appeler("getMessageSynthese"));
		contient("getNatures", "{\"code\":\"TRX\",\"libelle\":\"Travaux\"}");
		contient("getCommunes", "{\"insee\":\"76217\",\"nom\":\"Dieppe\"}");
	}

	@Test
	public void evenements() throws Exception {
		// Only the two published events come out, in file order, reduced to id, x and y.
		assertEquals("[{\"id\":1,\"x\":562122,\"y\":6928734},{\"id\":2,\"x\":561841,\"y\":6982154}]",
				appeler("getCoordonneesEvenementsPublies"));
		// ni le prévisionnel ni l'événement non publié ne suivent
		contient("getEvenementsPubliesEnCours", "[{\"id\":1,\"nature\":\"ACC\",");
		contient("getEvenementsPubliesEnCours", "\"y\":6928734,\"debut\":\"17/12/2026 07:30\",\"fin\":null}]");
		contient("getEvenementsPubliesPrevisionnels", "[{\"id\":2,");
		// The Ext variants give converted coordinates (x near 1, y near 49) in place of the file's
		// large values.
		contient("getEvenementsPubliesEnCoursExt", "\"x\":1.0992987468243964,\"y\":49.4430992020549");
		contient("getEvenementsPubliesPrevisionnelsExt", "\"y\":49.9229");
	}

	@Test
	public void rechargerConfiguration() throws Exception {
		// sans miseAJour()
		Files.write(fichier.toPath(), original.replace("_ext\":\"4326", "_ext\":\"2154").getBytes(StandardCharsets.UTF_8));
		contient("rechargerConfiguration", "_ext\":\"2154");
		contient("getConfiguration", "_ext\":\"2154");
	}

	@Test
	public void nouvellePublication() throws Exception {
		assertEquals("[{\"id\":\"B1\",\"nom\":\"A28 Rouen - Isneauville\",\"etat\":\"C2\"},"
				+ "{\"id\":\"B2\",\"nom\":\"A29 Yvetot & Le Havre\",\"etat\":\"C4\"}]", appeler("getBarreaux"));
		// même date de publication : le cache reste
		String donnees = original.replace("Verglas", "Neige");
		publier(donnees);
		contient("getMessageAlerte", "Verglas");
		// A new publication date ends the cached answers, and turning the COPIE flag to false
		// changes which barreau states are served: C3 and C1 instead of C2 and C4.
		publier(donnees.replace("17/12/2026 08:00", "17/12/2026 09:15").replace("COPIE\":true", "COPIE\":false"));
		assertEquals("Dernière mise à jour le 17/12/2026 09:15", appeler("getStatus"));
		contient("getMessageAlerte", "Neige");
		contient("getBarreaux", "\"etat\":\"C3\"},{\"id\":\"B2\",\"nom\":\"A29 Yvetot & Le Havre\",\"etat\":\"C1\"}");
	}

	@Test
	public void exportEvenements() throws Exception {
		// The CSV output has a header of the requested fields joined by semicolons, then one line
		// per published event; without typeExport the answer is JSON, and actif=1 keeps only
		// events that are en cours.
		assertEquals("id;statut\n1;en cours\n2;prévisionnel\n", appeler("getEvenementExport&typeExport=csv&champs=id,statut"));
		assertEquals("[{\"libelle\":\"Accident quai du Havre\"}]", appeler("getEvenementExport&champs=libelle&actif=1"));
	}

	@Test
	public void exportPositions() throws Exception {
		contient("getPositionExport", "\"route\":\"A28\",\"date\":\"17/12/2026 07:40\",\"x\":561400");
		assertEquals("[{\"id\":\"V1\"},{\"id\":\"V2\"}]", appeler("getPositionExport&actif=1&champs=id"));
		assertEquals("id;actif;vitesse\nV3;false;0\n", appeler("getPositionExport&mm=PL&typeExport=csv&champs=id,actif,vitesse"));
	}

	@Test
	public void exportsWaze() throws Exception {
		// Without mm, only the ESH vehicle V1 comes out; mm=PATROUILLE picks V2, and mm=PL, which
		// matches nothing, gives an empty list.
		assertEquals("{\"trucks\": [{\"id\":\"V1\",\"location\":{\"lat\":49.55999596685732,\"lon\":1.0849948555611437},"
				+ "\"status\":\"ACTIVE\",\"type\":\"ESH\",\"heading\":10,\"speed_kmh\":40}] }", appeler("getExportWaze"));
		contient("getExportWaze&mm=PATROUILLE", "{\"trucks\": [{\"id\":\"V2\",");
		assertEquals("{\"trucks\": [] }", appeler("getExportWaze&mm=PL"));
		// The polyline lists latitude then longitude for each of the vehicle's positions, oldest
		// first, separated by spaces.
		contient("getExportIncidentsWaze", "\"polyline\":\"49.51000021513111 1.0700001170560653 49.55999596685732 1.0849948555611437\","
				+ "\"direction\":\"ONE_DIRECTION\",\"street\":\"A28\",\"description\":\"Saleuse Rouen Nord\"},{\"id\":\"V2\"");
		// A true waze.vide flag empties the trucks list, and the other VIDE flag empties the
		// incidents list.
		publier(original.replace("waze.vide\":false", "waze.vide\":true"));
		assertEquals("{\"trucks\": [] }", appeler("getExportWaze"));
		publier(original.replace("VIDE\":false", "VIDE\":true"));
		assertEquals("{\"incidents\": [] }", appeler("getExportIncidentsWaze"));
	}

	@Test
	public void exportMissions() throws Exception {
		contient("getMissionExport", "{\"id\":\"M2\",\"vehicule\":\"V3\"");
		assertEquals("id;fin\nM1;\n", appeler("getMissionExport&typeExport=csv&actif=1&champs=id,fin"));
	}

	@Test
	public void barreauxXML() throws Exception {
		String b1 = "<barreau id=\"B1\" nom=\"A28 Rouen - Isneauville\" etat=\"C2\"/>\n";
		// In the XML output, the & of the name is escaped as &amp;.
		contient("getBarreauxXML", b1 + "<barreau id=\"B2\" nom=\"A29 Yvetot &amp; Le Havre\" etat=\"C4\"/>\n</barreaux>\n");
		// A date keeps only barreaux whose state date is not after it, here B1 alone; a date that
		// does not parse gives an empty body.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<barreaux date=\"17/12/2026 08:30\">\n" + b1 + "</barreaux>\n",
				appeler("getBarreauxXML&date=17/12/2026%2008:30"));
		assertEquals("", appeler("getBarreauxXML&date=demain"));
	}
}
