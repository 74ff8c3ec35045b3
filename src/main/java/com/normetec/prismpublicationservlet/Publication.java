/*
 * Serves publication data over HTTP, mostly from a static cache of JSON strings held by the class.
 * miseAJour fills that cache from the publication and carto services and rebuilds it only when the
 * publication date reported by the service differs from the one stored. doGet reads the "methode"
 * parameter and either returns a cached string or builds the answer on the spot (exports, Waze
 * feeds, XML barreaux, missions, configuration reload). It then picks the content type from
 * "typeExport" and the charset from "encoding", with ISO-8859-15 as the default. POST is handled
 * exactly like GET.
 */
package com.normetec.prismpublicationservlet;

import com.normetec.prismandroid.model.ConstantesPrismCommun;
import com.normetec.prismcentral.Log;
import com.normetec.prismcentral.data.ICartoService;
import com.normetec.prismcentral.data.IPublicationService;
import com.normetec.prismcentral.data.ISuiviActiviteService;
import com.normetec.prismpublicationservlet.data.BusinessServiceFactory;
import com.google.gson.Gson;

import gls.outils.GLS;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet de publication
 */
public class Publication extends HttpServlet {

	private static final long serialVersionUID = 5167829466090560708L;

	/**
	 * Request parameter names: "methode" selects the answer and "encoding" names the response
	 * charset.
	 */
	private static final String METHODE = "methode";
	private static final String ENCODING = "encoding";

	// PARAMETRES
	// date passée à l'export XML des barreaux
	private static final String DATE = "date";

	/**
	 * EPSG code used for the ext event lists when the configuration has no "carto_projection_ext"
	 * value.
	 */
	private static final String EPSG_WGS84 = "4326";

	// METHODES
	// Liste des méthodes de la servlet
	private static final String M_COORDONNEES = "getCoordonneesEvenementsPublies";
	/**
	 * Values compared with the "methode" parameter; the matching branch either returns the cache
	 * field filled by miseAJour or calls a service.
	 */
	private static final String M_DERNIERE_DATE = "getDerniereDatePublication";
	private static final String M_ZONES_VH = "getZonesVHPourPublication";
	private static final String M_EVENEMENTS_ENCOURS = "getEvenementsPubliesEnCours";
	private static final String M_EVENEMENTS_PREVISIONNELS = "getEvenementsPubliesPrevisionnels";
	private static final String M_EVENEMENTS_ENCOURS_EXT = "getEvenementsPubliesEnCoursExt";
	private static final String M_EVENEMENTS_PREVISIONNELS_EXT = "getEvenementsPubliesPrevisionnelsExt";
	private static final String M_STATUS = "getStatus";
	private static final String M_MESSAGE_ALERTE = "getMessageAlerte";
	private static final String M_MESSAGE_SYNTHESE = "getMessageSynthese";
	private static final String M_CONFIGURATION = "getConfiguration";
	private static final String M_NATURES = "getNatures";
	private static final String M_COMMUNES = "getCommunes";	
	private static final String M_RECHARGER_CONFIGURATION = "rechargerConfiguration";
	private static final String M_BARREAUX = "getBarreaux";
	private static final String M_BARREAUX_XML = "getBarreauxXML";

	/**
	 * Status values passed to getEvenementsPubliesJSON to separate current events from planned
	 * ones.
	 */
	private static final String STATUT_PUBLICATION_EN_COURS = "en cours";
	private static final String STATUT_PUBLICATION_PREVISIONNEL = "prévisionnel";

	/**
	 * Day/month/year hours:minutes format, used for the debug log and the getStatus text.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	// methodes d'export
	private static final String M_EVENEMENT = "getEvenementExport";
	/**
	 * Export methods are computed on each request from the request parameters and are never
	 * cached.
	 */
	private static final String M_POSITION = "getPositionExport";
	private static final String M_MISSION = "getMissionExport";

	/**
	 * The two Waze methods wrap the position export in a JSON object whose key depends on the
	 * feed.
	 */
	private static final String M_EXPORT_WAZE = "getExportWaze";

	private static final String M_EXPORT_INCIDENTS_WAZE = "getExportIncidentsWaze";

	// params
	private static final String MM = "mm";
	/**
	 * Keys the Waze branches write into the copied parameter map before calling the export.
	 */
	private static final String CHAMPS = "champs";
	private static final String ACTIF = "actif";

	// CACHE
	// coordonnées des événements publiés
	private static String getCoordonneesEvenementsPublies = null;
	// Date de dernière publication
	private static String getDerniereDatePublication = null;
	// Evenements publiés en cours
	private static String getEvenementsPubliesEnCours = null;
	/**
	 * Same content as the plain lists, but produced in the projection taken from the
	 * configuration.
	 */
	private static String getEvenementsPubliesEnCoursExt = null;
	// Evenements publiés prévisionnels
	private static String getEvenementsPubliesPrevisionnelsExt = null;
	private static String getEvenementsPubliesPrevisionnels = null;
	// Message d'alerte
	private static String getMessageAlerte = null;
	// Message de synthèse
	private static String getMessageSynthese = null;
	// Date de publication prise en compte pour le cache
	private static Calendar datePublication = null;
	/**
	 * Formatted copy of datePublication returned by getStatus; it stays null until the first
	 * successful refresh, so the status text then ends with "null".
	 */
	private static String datePublicationString = null;
	// Configuration
	private static String getConfiguration = null;
	// Natures
	private static String getNatures = null;
	// Communes
	private static String getCommunes = null;
	// Barreaux
	private static String getBarreaux = null;

	/**
	 * default constructor
	 */
	public Publication() {
		// The cache is filled once on construction; the shown code refreshes it only through this
		// call.
		miseAJour();
	}

	/**
	 * Public static entry point that rebuilds all cached strings when the publication date has
	 * changed; repeating the call with an unchanged date does nothing.
	 */
	public static void miseAJour() {
		try{
			IPublicationService publicationService = BusinessServiceFactory.getPublicationService();
			// Asks the service to check the referential; any exception here is swallowed so the
			// refresh below still runs.
			publicationService.verifierReferentielMaj();
		}catch (Exception e) {
		}
		try {
			Log.debug("Mise à jour : Test ");
			IPublicationService publicationService = BusinessServiceFactory.getPublicationService();
			Calendar d = publicationService.getDatePublication();
			// le cache n'est recalculé que si la date de publication a changé
			if (datePublication == null || !GLS.egal(d, datePublication)) {
				Log.debug("Mise à jour : " + sdf.format(d.getTime()));
				ICartoService cartoService = BusinessServiceFactory.getCartoService();
				Map<String, Object> configuration = publicationService.getConfigurationPublication();
				Gson g = new Gson();
				getCoordonneesEvenementsPublies = publicationService.getCoordonneesEvenementsJSON();
				getDerniereDatePublication = publicationService.getDerniereDatePublicationJSON();
				getEvenementsPubliesEnCours = publicationService
						.getEvenementsPubliesJSON(STATUT_PUBLICATION_EN_COURS, null);
				
				// versions ext dans la projection configurée
				getEvenementsPubliesEnCoursExt = publicationService
						.getEvenementsPubliesJSON(STATUT_PUBLICATION_EN_COURS, null, GLS.getString(configuration.get("carto_projection_ext"), EPSG_WGS84));
				getEvenementsPubliesPrevisionnels = publicationService.getEvenementsPubliesJSON(
						STATUT_PUBLICATION_PREVISIONNEL, null);
				getEvenementsPubliesPrevisionnelsExt = publicationService.getEvenementsPubliesJSON(
						STATUT_PUBLICATION_PREVISIONNEL, null, GLS.getString(configuration.get("carto_projection_ext"), EPSG_WGS84));
								
				getMessageAlerte = publicationService.getMessageAlerteJSON();
				getMessageSynthese = publicationService.getMessageSyntheseJSON();

				getConfiguration = publicationService.getConfigurationJSON();
				getNatures = publicationService.getNaturesJSON();
				getCommunes = g.toJson(cartoService.getCommunes());

				// The VH_PUBLICATION_PAR_COPIE setting (false when absent) selects the source
				// handed to getBarreauxJSON.
				boolean fromPublie = BusinessServiceFactory.getPublicationService().getConfiguration()
						.getBoolean("VH_PUBLICATION_PAR_COPIE", false);
				getBarreaux = publicationService.getBarreauxJSON(fromPublie);
				// The date is stored only after every cache field has been rebuilt. If a call
				// throws first, the fields set before it keep their new values, the old date
				// stays, and the next call retries the full rebuild.
				datePublication = d;
				datePublicationString = sdf.format(datePublication.getTime());
			}

		} catch (Exception e) {
			Log.error("Publication", e);
		}
	}

	/**
	 * GET
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			// The three parameters are read once and shared by the dispatch and the content-type
			// choice below.
			String methode = GLS.getString(request.getParameter(METHODE));
			String encoding = GLS.getString(request.getParameter(ENCODING));
			String typeExport = GLS.getString(request.getParameter("typeExport"));

			String retour;

			try {

				if (GLS.egal(methode, M_COORDONNEES)) {
					retour = getCoordonneesEvenementsPublies;
				} else if (GLS.egal(methode, M_DERNIERE_DATE)) {
					retour = getDerniereDatePublication;
				} else if (GLS.egal(methode, M_EVENEMENTS_ENCOURS)) {
					retour = getEvenementsPubliesEnCours;
				} else if (GLS.egal(methode, M_EVENEMENTS_PREVISIONNELS)) {
					retour = getEvenementsPubliesPrevisionnels;
				} else if (GLS.egal(methode, M_EVENEMENTS_ENCOURS_EXT)) {
					retour = getEvenementsPubliesEnCoursExt;
				} else if (GLS.egal(methode, M_EVENEMENTS_PREVISIONNELS_EXT)) {
					retour = getEvenementsPubliesPrevisionnelsExt;
				} else if (GLS.egal(methode, M_CONFIGURATION)) {
					retour = getConfiguration;
				} else if (GLS.egal(methode, M_NATURES)) {
					retour = getNatures;
				}
				else if (GLS.egal(methode, M_ZONES_VH)) {
					// réponse toujours vide
					retour = "";
				} else if (GLS.egal(methode, M_COMMUNES)) {
					retour = getCommunes;
				} else if (GLS.egal(methode, M_BARREAUX)) {
					retour = getBarreaux;
				} else if (GLS.egal(methode, M_RECHARGER_CONFIGURATION)) {
					// Reloads the configuration and refreshes its cached JSON at once, without
					// waiting for a new publication date.
					IPublicationService publicationService = BusinessServiceFactory.getPublicationService();
					publicationService.rechargerConfiguration();
					getConfiguration = publicationService.getConfigurationJSON();
					retour = getConfiguration;
				} else if (GLS.egal(methode, M_MESSAGE_ALERTE)) {
					retour = getMessageAlerte;
				} else if (GLS.egal(methode, M_MESSAGE_SYNTHESE)) {
					retour = getMessageSynthese;
				} else if (GLS.egal(methode, M_EVENEMENT)) {
					// evenement
					IPublicationService publicationService = BusinessServiceFactory.getPublicationService();
					// The raw request parameters are passed straight to the event export.
					retour = publicationService.getEvenementsExport(request.getParameterMap());
				} else if (GLS.egal(methode, M_EXPORT_INCIDENTS_WAZE)) {
					// export des incidents pour Waze
					IPublicationService publicationService = BusinessServiceFactory.getPublicationService();
					// The servlet API returns an immutable parameter map, so it is copied before
					// the forced export values are added.
					Map m = new HashMap(request.getParameterMap());
					if (m == null) {
						m = new HashMap();
					}
					// These values overwrite whatever the caller sent. "mm" is set only when it is
					// missing or an empty array, so a caller's non-empty mm is kept.
					m.put("typeExport", new String[] { "json" });
					m.put("typeExportWaze", new String[] { "typeExportWazeIncidents" });
					m.put(ACTIF, new String[] { "1" });
					if (m.get(MM) == null || !(m.get(MM) instanceof String[]) || ((String[]) m.get(MM)).length <= 0) {
						m.put(MM, ConstantesPrismCommun.TYPE_EXPORT_WAZE_INCIDENTS_MM);
					}
					String champs = "id,type,subtype,polyline,direction,street,description";
					m.put(CHAMPS, new String[] { champs });
					// The body has the shape {"incidents": <export> }, with the export expected to
					// supply the JSON list.
					StringBuffer retourSB = new StringBuffer();
					retourSB.append("{\"incidents\": ");
					String retourTemp = null;
					// Either configuration flag (PUBLICATION_VIDE or publication.waze.vide) skips
					// the export, so the body becomes {"incidents": [] }.
					boolean renvoiVide = BusinessServiceFactory.getPublicationService().getConfiguration()
							.getBoolean("PUBLICATION_VIDE", false);
					renvoiVide |= BusinessServiceFactory.getPublicationService().getConfiguration()
							.getBoolean("publication.waze.vide", false);
					if (!renvoiVide) {
						retourTemp = publicationService.getPositionsExport(m);
					}
					// A null or empty export result is also replaced by "[]", which keeps the body
					// valid JSON.
					if (retourTemp != null && retourTemp.length() > 0) {
						retourSB.append(retourTemp);
					} else {
						retourSB.append("[]");
					}
					retourSB.append(" }");
					retour = retourSB.toString();
				} else if (GLS.egal(methode, M_EXPORT_WAZE)) {
					// export des positions pour Waze
					IPublicationService publicationService = BusinessServiceFactory.getPublicationService();
					// Same steps as the incidents feed, with the ESH export type, its own default
					// mm and the "trucks" key.
					Map m = new HashMap(request.getParameterMap());
					if (m == null) {
						m = new HashMap();
					}
					m.put("typeExport", new String[] { "json" });
					m.put("typeExportWaze", new String[] { "typeExportWazeESH" });
					m.put(ACTIF, new String[] { "1" });
					if (m.get(MM) == null || !(m.get(MM) instanceof String[]) || ((String[]) m.get(MM)).length <= 0) {
						m.put(MM, ConstantesPrismCommun.TYPE_EXPORT_WAZE_ESH_MM);
					}

					// Fields requested for each truck in the ESH export.
					String champs = "id,location,status,type,heading,speed_kmh";

					m.put(CHAMPS, new String[] { champs });
					StringBuffer retourSB = new StringBuffer();
					retourSB.append("{\"trucks\": ");

					String retourTemp = null;
					// la configuration peut forcer une liste vide
					boolean renvoiVide = BusinessServiceFactory.getPublicationService().getConfiguration()
							.getBoolean("PUBLICATION_VIDE", false);
					renvoiVide |= BusinessServiceFactory.getPublicationService().getConfiguration()
							.getBoolean("publication.waze.vide", false);
					// sinon, remplissage normal
					if (!renvoiVide) {
						retourTemp = publicationService.getPositionsExport(m);
					}
					if (retourTemp != null && retourTemp.length() > 0) {
						retourSB.append(retourTemp);
					} else {
						retourSB.append("[]");
					}
					retourSB.append(" }");
					retour = retourSB.toString();
				}
				// export des positions
				else if (GLS.egal(methode, M_POSITION)) {
					IPublicationService publicationService = BusinessServiceFactory.getPublicationService();
					// The position export receives the request parameters unchanged.
					retour = publicationService.getPositionsExport(request.getParameterMap());
				} else if (GLS.egal(methode, M_BARREAUX_XML)) {
					IPublicationService publicationService = BusinessServiceFactory.getPublicationService();

					String date = GLS.getString(request.getParameter(DATE));
					// The date parameter and the "XML_SERPEVH" format are passed to the barreaux
					// XML builder.
					retour = publicationService.getBarreauxXMLString(date,
							"XML_SERPEVH");

					// A non-null XML result is written directly as ISO-8859-1 and the method
					// returns, skipping the typeExport and encoding handling below. A null result
					// continues as an empty body.
					if (retour != null) {
						response.setContentType("text/xml; charset=ISO-8859-1");
						response.setHeader("Access-Control-Allow-Origin", "*");
						response.getOutputStream().write(retour.getBytes("ISO-8859-1"));
						return;
					} else {
						retour = "";
					}
				} else if (GLS.egal(methode, M_MISSION)) {
					IPublicationService publicationService = BusinessServiceFactory.getPublicationService();
					ISuiviActiviteService suiviActiviteService = BusinessServiceFactory.getSuiviActiviteService();
					// The activity tracking service is passed in so the publication service can
					// build the missions export.
					retour = publicationService.getMissionsExport(suiviActiviteService, request.getParameterMap());
				}
				else if (GLS.egal(methode, M_STATUS)) {
					// Reports the date of the last successful cache refresh.
					retour = "Dernière mise à jour le " + datePublicationString;
				}
				else {
					// Any unknown or missing methode gets this fixed text, which works as a
					// liveness check.
					retour = "Servlet Publication ok";
				}
			} catch (Exception e) {
				// A failure in any branch gives status 500 with an empty body that still goes
				// through the header handling below.
				Log.error("Publication", e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				retour = "";
			}

			String charsetGetBytes = "ISO-8859-15";
			StringBuffer contentType = new StringBuffer();
			Charset charset = null;

			// encodage
			try {
				// A missing or unknown encoding makes forName throw, and that is caught to fall
				// back to ISO-8859-15. For example, encoding=UTF-8 with no typeExport gives
				// "application/json; charset=UTF-8".
				charset = Charset.forName(encoding);
			} catch (Exception e1) {
				charset = null;
			}

			// type
			if (typeExport == null || typeExport.length() == 0 || typeExport.equals("json")) {
				contentType.append("application/json");
			} else if (typeExport.equals("csv")) {
				contentType.append("text/csv");
			} else {
				contentType.append("text/html");
			}

			contentType.append("; charset=");

			if (charset != null) {
				contentType.append(charset.name());
				charsetGetBytes = charset.name();
			} else {
				contentType.append("ISO-8859-15");
			}

			response.setContentType(contentType.toString());
			response.setHeader("Access-Control-Allow-Origin", "*");
			// The body is encoded with the same charset named in the Content-Type header.
			response.getOutputStream().write(GLS.getString(retour).getBytes(charsetGetBytes));
		} catch (Throwable e) {
			// Last resort: any Throwable, including a write failure, is printed as plain text into
			// the body.
			response.getOutputStream().print(e.toString() + "--" + e.getCause());
		}
	}

	/**
	 * POST
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		// POST requests use the same dispatch, so parameters may come from either a query string
		// or a form body.
		doGet(request, response);
	}

}
