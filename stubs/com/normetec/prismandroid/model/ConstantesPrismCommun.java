// Remplace les constantes communes (programme externe) : moyens matériels exportés par défaut vers Waze.
package com.normetec.prismandroid.model;

public class ConstantesPrismCommun {

	public static final String[] TYPE_EXPORT_WAZE_ESH_MM = { "ESH" };
	public static final String[] TYPE_EXPORT_WAZE_INCIDENTS_MM = { "ESH", "PATROUILLE" };
}
