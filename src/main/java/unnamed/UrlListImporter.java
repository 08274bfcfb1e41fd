/*
 * Reads a text file line by line in the given encoding and adds one site under the parent node for
 * each line whose first field parses as a URL. Each site is named after its host.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Импорт текстового файла-списка url одного url на строку:
 * 
 * ftp://ftp1.example\n
 * ftp://ftp2.example\n
 * ...
 *
 */
public class UrlListImporter extends SiteImporter {

	private static Log log=LogFactory.getLog(UrlListImporter.class);

	public UrlListImporter(BookmarkNode b) {
		super(b);
	}

	@Override
	protected final void importFile(File file,String encoding)throws Exception {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				StringTokenizer tok = new StringTokenizer(line,"\t");
				// An empty line, or one made only of tabs, yields no token and is skipped.
				if (!tok.hasMoreTokens())
						continue;
				String url = tok.nextToken();

				SiteInfo site=SiteInfo.createDefault();
					try {
						site.parseUrl(ArgUtil.parseUrl(url));
					} catch (MalformedURLException e) {
						// A malformed URL is logged and skips only that line.
						log.error(e);
						continue;
					}
				site.setName(site.getHost());
				addSite(site,parentNode);
			}
		}catch(Exception ex) {
			// Try-with-resources closes the reader before this handler logs the error and rethrows
			// it.
			log.error(ex);
			throw ex;
		}
	}
}
