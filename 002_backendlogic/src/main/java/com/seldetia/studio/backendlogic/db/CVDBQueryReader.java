package com.seldetia.studio.backendlogic.db;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.servlet.ServletContext;

/* Gives the SQL to run: the text of WEB-INF/db/<query> when that file exists, else the query
 * itself. App-state values reach SQL only as stored procedure parameters, never in the text. */
public class CVDBQueryReader {

	private final String query;
	private final ServletContext context;

	public CVDBQueryReader(String query, String queryType, ServletContext context, String appState) {
		this.query = query;
		this.context = context;
	}

	public String getQuery() throws Exception {
		// A query that names a file under WEB-INF/db is replaced by the file's text; otherwise the
		// query string is itself the SQL.
		InputStream in = context.getResourceAsStream("/WEB-INF/db/" + query);
		if (in == null)
			return query;
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				text.write(buffer, 0, read);
			// Decoded as UTF-8 whatever the platform encoding.
			return text.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
