// Remplace la classe utilitaire gls.outils.GLS (programme externe) : seuls les membres appelés.
package gls.outils;

public class GLS {

	public static boolean egal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String getString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String getString(Object o, String defaut) {
		String s = getString(o);
		return s.length() == 0 ? defaut : s;
	}
}
