/*
 * Lazily builds one ServiceDonnees and returns it through each of the three service interfaces it
 * implements, so publication, cartography and activity callers share the same instance and loaded
 * data.
 */
package com.normetec.prismpublicationservlet.data;

import com.normetec.prismcentral.data.ICartoService;
import com.normetec.prismcentral.data.IPublicationService;
import com.normetec.prismcentral.data.ISuiviActiviteService;
import com.normetec.prismcentral.data.ServiceDonnees;

/**
 * Fournit les services centraux (une seule instance, créée au premier appel)
 */
public class BusinessServiceFactory {

	private static ServiceDonnees service = null;

	/**
	 * synchronized so that two first calls at the same time cannot build two instances.
	 */
	private static synchronized ServiceDonnees getService() {
		if (service == null) {
			service = new ServiceDonnees();
		}
		return service;
	}

	public static IPublicationService getPublicationService() {
		return getService();
	}

	public static ICartoService getCartoService() {
		return getService();
	}

	public static ISuiviActiviteService getSuiviActiviteService() {
		return getService();
	}
}
