/*
 * Runs Publication.miseAJour() on a daemon Timer from web application start until contextDestroyed
 * cancels it, every periodeMiseAJour seconds.
 */
package com.normetec.prismpublicationservlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Appelle Publication.miseAJour() toutes les periodeMiseAJour secondes
 */
public class MiseAJourListener implements ServletContextListener {

	private Timer timer = null;

	public void contextInitialized(ServletContextEvent sce) {
		// Seconds to milliseconds, used as both the first delay and the period: a parameter of 60
		// gives 60000.
		long periode = Long.parseLong(sce.getServletContext().getInitParameter("periodeMiseAJour")) * 1000;
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				Publication.miseAJour();
			}
		}, periode, periode);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		timer.cancel();
	}
}
