/*
 * Reads a session settings file through SessionStore and adds one site bookmark under the parent
 * node for each entry whose name starts with "Sessions\\". Host, user, port (default 22) and
 * protocol come from the entry's values.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Импорт siteinfo из файла настроек сессий
 *
 */
public class SessionImporter extends SiteImporter {
	private static Log log=LogFactory.getLog(SessionImporter.class);

	public SessionImporter(BookmarkNode b) {
		super(b);
	}


	@Override
	protected final void importFile(File file,String encoding)throws Exception {
		try {
			SessionStore store=new SessionStore(file,encoding);
			for(int i = 0; i < store.entries.items.size(); i++) {
				Object o = store.entries.items.get(i);
				// Null items and items that fail the cast to SessionEntry are skipped, so one bad
				// entry does not stop the import.
				if(o==null)continue;
				SessionStore.SessionEntry e;
				try {e=(SessionStore.SessionEntry)o;}catch(Exception x) {
					log.error(x);
					continue;
				}

				String s="Sessions\\";
				if(e.name.startsWith(s)) {
				    SiteInfo site = SiteInfo.createDefault();
					// The prefix is stripped, so "Sessions\\Work" yields the site name "Work".
					site.setName(e.name.substring(s.length()));
					site.host = e.getString("HostName",null);
					site.setUser(e.getString("UserName",null));
					site.setPort(e.getInt("PortNumber",22));

					// FSProtocol 0, 1 or 2 selects SFTP and 5 selects FTP; any other value keeps
					// the protocol set by createDefault.
					switch(e.getInt("FSProtocol",0)){
					    case 0: case 1: case 2:
					        site.protocol = SiteInfo.SFTP;
					        break;
					    case 5:
					        site.protocol = SiteInfo.FTP;
					        break;
					}
					addSite(site,parentNode);
				}
			}
		}catch(IOException ex) {
			// IO failures are logged and then rethrown to the caller.
			log.error(ex);
			throw ex;
		}
	}
}
