// Remplace les services centraux (programme externe) : publication, cartographie et suivi d'activité, sur le fichier JSON de la propriété prism.donnees.
package com.normetec.prismcentral.data;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.normetec.prismcentral.Configuration;

public class ServiceDonnees implements IPublicationService, ICartoService, ISuiviActiviteService {

	private static final String FORMAT_DATE = "dd/MM/yyyy HH:mm";

	private final File fichier = new File(System.getProperty("prism.donnees", "stubs/donnees.json"));
	private long dateFichier;
	private volatile JsonObject donnees;

	public ServiceDonnees() {
		rechargerConfiguration();
	}

	public synchronized void verifierReferentielMaj() {
		if (fichier.lastModified() != dateFichier) {
			rechargerConfiguration();
		}
	}

	public synchronized void rechargerConfiguration() {
		try {
			dateFichier = fichier.lastModified();
			donnees = JsonParser.parseString(new String(Files.readAllBytes(fichier.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Calendar getDatePublication() {
		Calendar c = Calendar.getInstance();
		c.setTime(lireDate(valeur(donnees, "datePublication")));
		return c;
	}

	public String getDerniereDatePublicationJSON() {
		return objet("datePublication", "datePublication");
	}

	public Configuration getConfiguration() {
		return new Configuration(donnees.getAsJsonObject("configuration"));
	}

	public Map<String, Object> getConfigurationPublication() {
		return new Gson().fromJson(donnees.get("configurationPublication"), Map.class);
	}

	public String getConfigurationJSON() {
		return donnees.get("configurationPublication").toString();
	}

	public String getMessageAlerteJSON() {
		return objet("message", "messageAlerte");
	}

	public String getMessageSyntheseJSON() {
		return objet("message", "messageSynthese");
	}

	public String getNaturesJSON() {
		return donnees.get("natures").toString();
	}

	public JsonArray getCommunes() {
		return donnees.getAsJsonArray("communes");
	}

	public JsonArray getMissions() {
		return donnees.getAsJsonArray("missions");
	}

	public String getCoordonneesEvenementsJSON() {
		return exporter(evenementsPublies(), "id,x,y", "json");
	}

	public String getEvenementsPubliesJSON(String statut, String nature) {
		return getEvenementsPubliesJSON(statut, nature, null);
	}

	public String getEvenementsPubliesJSON(String statut, String nature, String epsg) {
		List<JsonObject> lignes = new ArrayList<>();
		for (JsonObject e : evenementsPublies()) {
			if (valeur(e, "statut").equals(statut) && (nature == null || valeur(e, "nature").equals(nature))) {
				if (epsg != null) {
					double[] c = projeter(e, epsg);
					e.addProperty("x", c[0]);
					e.addProperty("y", c[1]);
				}
				lignes.add(e);
			}
		}
		return exporter(lignes, "", "json");
	}

	public String getBarreauxJSON(boolean fromPublie) {
		List<JsonObject> lignes = lignes("barreaux");
		for (JsonObject b : lignes) {
			if (fromPublie) {
				b.add("etat", b.get("etatPublie"));
			}
		}
		return exporter(lignes, "id,nom,etat", "json");
	}

	public String getEvenementsExport(Map params) {
		List<JsonObject> lignes = new ArrayList<>();
		for (JsonObject e : evenementsPublies()) {
			if (!actif(params) || valeur(e, "statut").equals("en cours")) {
				lignes.add(e);
			}
		}
		return exporter(lignes, params);
	}

	public String getMissionsExport(ISuiviActiviteService suiviActiviteService, Map params) {
		List<JsonObject> lignes = new ArrayList<>();
		for (JsonElement m : suiviActiviteService.getMissions()) {
			if (!actif(params) || valeur(m.getAsJsonObject(), "fin").isEmpty()) {
				lignes.add(m.getAsJsonObject());
			}
		}
		return exporter(lignes, params);
	}

	public String getPositionsExport(Map params) {
		String waze = parametre(params, "typeExportWaze");
		List<String> mm = params.get("mm") == null ? null : Arrays.asList((String[]) params.get("mm"));
		List<JsonObject> lignes = new ArrayList<>();
		for (JsonObject v : lignes("vehicules")) {
			if ((mm != null && !mm.contains(valeur(v, "mm"))) || (actif(params) && !v.get("actif").getAsBoolean())) {
				continue;
			}
			List<JsonObject> positions = new ArrayList<>();
			for (JsonElement p : v.remove("positions").getAsJsonArray()) {
				positions.add(p.getAsJsonObject());
			}
			positions.sort(Comparator.comparing(p -> lireDate(valeur(p, "date"))));
			JsonObject derniere = positions.get(positions.size() - 1);
			for (String champ : new String[] { "date", "x", "y", "cap", "vitesse" }) {
				v.add(champ, derniere.get(champ));
			}
			if (waze.equals("typeExportWazeESH")) {
				double[] c = projeter(derniere, "4326");
				JsonObject location = new JsonObject();
				location.addProperty("lat", c[1]);
				location.addProperty("lon", c[0]);
				v.add("location", location);
				v.addProperty("status", v.get("actif").getAsBoolean() ? "ACTIVE" : "INACTIVE");
				v.add("type", v.get("mm"));
				v.add("heading", v.get("cap"));
				v.add("speed_kmh", v.get("vitesse"));
			} else if (waze.equals("typeExportWazeIncidents")) {
				StringBuilder polyline = new StringBuilder();
				for (JsonObject p : positions) {
					double[] c = projeter(p, "4326");
					polyline.append(' ').append(c[1]).append(' ').append(c[0]);
				}
				v.addProperty("type", "HAZARD");
				v.addProperty("subtype", "HAZARD_ON_ROAD_CONSTRUCTION");
				v.addProperty("polyline", polyline.substring(1));
				v.addProperty("direction", "ONE_DIRECTION");
				v.add("street", v.get("route"));
				v.add("description", v.get("libelle"));
			}
			lignes.add(v);
		}
		return exporter(lignes, params);
	}

	public String getBarreauxXMLString(String date, String format) {
		Date limite = date.isEmpty() ? new Date() : lireDate(date);
		if (!format.equals("XML_SERPEVH") || limite == null) {
			return null;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<barreaux date=\"")
				.append(new SimpleDateFormat(FORMAT_DATE).format(limite)).append("\">\n");
		for (JsonObject b : lignes("barreaux")) {
			if (!lireDate(valeur(b, "dateEtat")).after(limite)) {
				xml.append("<barreau id=\"").append(echapper(b, "id")).append("\" nom=\"").append(echapper(b, "nom"))
						.append("\" etat=\"").append(echapper(b, "etatPublie")).append("\"/>\n");
			}
		}
		return xml.append("</barreaux>\n").toString();
	}

	// copies des éléments d'une liste du fichier
	private List<JsonObject> lignes(String liste) {
		List<JsonObject> lignes = new ArrayList<>();
		for (JsonElement e : donnees.getAsJsonArray(liste)) {
			lignes.add(e.getAsJsonObject().deepCopy());
		}
		return lignes;
	}

	private List<JsonObject> evenementsPublies() {
		List<JsonObject> lignes = new ArrayList<>();
		for (JsonObject e : lignes("evenements")) {
			if (e.get("publie").getAsBoolean()) {
				lignes.add(e);
			}
		}
		return lignes;
	}

	// x, y de l'objet, de la projection cartographique vers EPSG:epsg
	private double[] projeter(JsonObject o, String epsg) {
		CRSFactory crs = new CRSFactory();
		String source = "EPSG:" + valeur(donnees.getAsJsonObject("configurationPublication"), "carto_projection");
		ProjCoordinate c = new CoordinateTransformFactory()
				.createTransform(crs.createFromName(source), crs.createFromName("EPSG:" + epsg))
				.transform(new ProjCoordinate(o.get("x").getAsDouble(), o.get("y").getAsDouble()), new ProjCoordinate());
		return new double[] { c.x, c.y };
	}

	private String objet(String nom, String cle) {
		JsonObject o = new JsonObject();
		o.addProperty(nom, valeur(donnees, cle));
		return o.toString();
	}

	private static String exporter(List<JsonObject> lignes, Map params) {
		return exporter(lignes, parametre(params, "champs"), parametre(params, "typeExport"));
	}

	// les champs demandés (tous ceux de la première ligne à défaut), en csv ou en JSON
	private static String exporter(List<JsonObject> lignes, String champs, String typeExport) {
		if (champs.isEmpty() && !lignes.isEmpty()) {
			champs = String.join(",", lignes.get(0).keySet());
		}
		String[] noms = champs.split(",");
		StringBuilder csv = new StringBuilder(String.join(";", noms)).append('\n');
		JsonArray json = new JsonArray();
		for (JsonObject o : lignes) {
			JsonObject ligne = new JsonObject();
			String[] valeurs = new String[noms.length];
			for (int i = 0; i < noms.length; i++) {
				ligne.add(noms[i], o.get(noms[i]));
				valeurs[i] = valeur(o, noms[i]);
			}
			json.add(ligne);
			csv.append(String.join(";", valeurs)).append('\n');
		}
		return typeExport.equals("csv") ? csv.toString() : json.toString();
	}

	private static boolean actif(Map params) {
		return parametre(params, "actif").equals("1");
	}

	private static String parametre(Map params, String nom) {
		String[] valeurs = (String[]) params.get(nom);
		return valeurs == null || valeurs.length == 0 ? "" : valeurs[0];
	}

	private static String valeur(JsonObject o, String champ) {
		JsonElement e = o.get(champ);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static String echapper(JsonObject o, String champ) {
		return valeur(o, champ).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Date lireDate(String texte) {
		try {
			return new SimpleDateFormat(FORMAT_DATE).parse(texte);
		} catch (ParseException e) {
			return null;
		}
	}
}
