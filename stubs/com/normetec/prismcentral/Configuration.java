// Remplace la configuration des services centraux (programme externe), lue dans stubs/donnees.json.
package com.normetec.prismcentral;

import com.google.gson.JsonObject;

public class Configuration {

	private final JsonObject valeurs;

	public Configuration(JsonObject valeurs) {
		this.valeurs = valeurs;
	}

	public boolean getBoolean(String cle, boolean defaut) {
		return valeurs.has(cle) ? valeurs.get(cle).getAsBoolean() : defaut;
	}
}
