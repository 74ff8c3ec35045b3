// Remplace l'interface du service central de publication (programme externe) : membres appelés par la servlet.
package com.normetec.prismcentral.data;

import java.util.Calendar;
import java.util.Map;

import com.normetec.prismcentral.Configuration;

public interface IPublicationService {

	void verifierReferentielMaj();

	void rechargerConfiguration();

	Calendar getDatePublication();

	String getDerniereDatePublicationJSON();

	Configuration getConfiguration();

	Map<String, Object> getConfigurationPublication();

	String getConfigurationJSON();

	String getCoordonneesEvenementsJSON();

	String getEvenementsPubliesJSON(String statut, String nature);

	String getEvenementsPubliesJSON(String statut, String nature, String epsg);

	String getMessageAlerteJSON();

	String getMessageSyntheseJSON();

	String getNaturesJSON();

	String getBarreauxJSON(boolean fromPublie);

	String getEvenementsExport(Map params);

	String getPositionsExport(Map params);

	String getMissionsExport(ISuiviActiviteService suiviActiviteService, Map params);

	String getBarreauxXMLString(String date, String format);
}
