// Remplace l'interface du service cartographique central (programme externe).
package com.normetec.prismcentral.data;

import com.google.gson.JsonArray;

public interface ICartoService {

	JsonArray getCommunes();
}
