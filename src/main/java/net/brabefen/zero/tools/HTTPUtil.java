package net.brabefen.zero.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Fetches text from the game's web server.
 */
public class HTTPUtil {

	/**
	 * Returns the lines of the news page, which the system property "zero.news.url" names, or one
	 * line that says why there are none.
	 */
	public static String[] getNews() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(System.getProperty("zero.news.url", "http://127.0.0.1:8787/news")).openStream()))) {
			String[] lines = in.lines().toArray(String[]::new);
			return lines.length > 0 ? lines : new String[]{"No news"};
		} catch (IOException e) {
			return new String[]{"Unable to reach the news server"};
		}
	}
}
