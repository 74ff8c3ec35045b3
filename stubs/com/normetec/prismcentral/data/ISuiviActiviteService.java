// Remplace l'interface du service central de suivi d'activité (programme externe).
package com.normetec.prismcentral.data;

import com.google.gson.JsonArray;

public interface ISuiviActiviteService {

	JsonArray getMissions();
}
