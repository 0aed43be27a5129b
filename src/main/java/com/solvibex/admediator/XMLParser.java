package com.solvibex.admediator;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Fetches the ad network config and parses it. */
public class XMLParser {

	/** HTTP GET of url; the body as text. */
	public String getXmlFromUrl(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The DOM of xml, or null when it does not parse. */
	public Document getDomElement(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Log.e("XMLParser", "getDomElement: " + e.getMessage());
			return null;
		}
	}
}
