package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;

/**
 * Holds the server connection settings and the proxy settings used for a transfer.
 * 
 * 
 */
public class ProxyEntry {

	static {
		LogFactory.getLog(ProxyEntry.class);
	}

	/** Used to indicate the proxy is a standard socket, indicating no proxy */
	public static final int USE_STANDARD_SOCKET = 1;

	/** Used to indicate the proxy is an HTTP proxy */
	public static final int USE_HTTP_PROXY = 2;

	/** Used to indicate this a SOCKS protocol proxy */
	public static final int USE_SOCKS4_PROXY = 3;

	/** Used to indicate this a SOCKS protocol proxy */
	public static final int USE_SOCKS5_PROXY = 4;

	/** FTP Proxy OPEN Method */
	public static final int USE_FTP_OPEN_PROXY = 5;

	/** FTP proxy SITE Method */
	public static final int USE_FTP_SITE_PROXY = 6;

	// Type of proxy
	private int proxyType = USE_STANDARD_SOCKET;

	// Host of the server
	private String host;

	// Port of the server
	private int port = 22;

	// User name on the server
	private String user;

	// Password on the server
	private String password;

	// proxy server the connection configured if it is used
	private String proxyHost;

	// port the proxy server uses if a proxy is being used
	private int proxyPort;

	// name used to authenticate to the proxy server
	private String proxyUser;

	// name of the password to use for authenticating to the proxy server
	private String proxyPassword;

	@SuppressWarnings("unused")
	private String keyFile;

	// name of the entry in the proxy list (unique); the direct-connection entry is "None"
	private String name = "None";

	// Windows domain for NTLM authentication at the proxy
	private String domain = "";

	/**
	 * Creates a new ProxyEntry class instance
	 */
	public ProxyEntry() {
		new HashMap<String,String>();
		new HashMap<String,String>();
	}

	/**
	 * Builds a fresh instance through the constructor and copies each field. A new field is copied
	 * only if it is added to this list.
	 */
	@Override
	public Object clone() {
		ProxyEntry p2=new ProxyEntry();
		
		p2.proxyPassword=proxyPassword;
		p2.port=port;
		p2.keyFile=keyFile;
		p2.user=user;
		p2.proxyHost=proxyHost;
		p2.password=password;
		p2.proxyPort=proxyPort;
		p2.proxyType=proxyType;
		p2.host=host;
		p2.proxyUser=proxyUser;
		p2.name=name;
		p2.domain=domain;
		return p2;
	}
	
	/**
	 * Get the host used for the connection.
	 * 
	 * @return host of the server used for the connection
	 */
	public final String getHost() {
		// The null is replaced and stored, so after the first call host is never null. saveAll
		// depends on this, because Properties rejects null values.
		if (host == null)
			host = "";
		return host;
	}

	/**
	 * Set the host for the connection.
	 * 
	 * @param newHost host of the server used for the connection.
	 */
	public final void setHost(String newHost) {
		host = newHost;
	}

	/**
	 * Set the password of the user proxy server, required for logging into the server.
	 * 
	 * @param newPassword password portion of user authentication to the proxy server.
	 */
	public final void setProxyPassword(String newPassword) {
		this.proxyPassword = newPassword;
	}

	/**
	 * Get the password of the user proxy server, required for logging into the server
	 * 
	 * @return password portion of user authentication to the proxy server.
	 */
	public final String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * Set the port used for the connection.
	 * 
	 * @param newPort port number used by the server
	 */
	public final void setPort(int newPort) {
		port = newPort;
	}

	/**
	 * Get the port number used for the connection.
	 * 
	 * @return port number of the server
	 */
	public final int getPort() {
		return port;
	}

	/**
	 * Get the type of proxy this represents
	 * 
	 * @return the type of proxy this represents. value is related to the named constants in this class
	 */
	public final int getProxyType() {
		return proxyType;
	}

	/**
	 * Set the type of proxy by a proxy name.
	 * 
	 * @param value String description of the proxy name: http|socks4|socks5|ftp_open|ftp_site, anything else
	 *            selects a standard socket.
	 */
	public final void setProxyTypeByName(String value) {

		// Matching ignores case, so "SOCKS5" selects USE_SOCKS5_PROXY (4). Null or any other name
		// selects USE_STANDARD_SOCKET.
		if (value != null) {
			if (value.equalsIgnoreCase("http")) {
				proxyType = USE_HTTP_PROXY;
			} else if (value.equalsIgnoreCase("socks4")) {
				proxyType = USE_SOCKS4_PROXY;
			} else if (value.equalsIgnoreCase("socks5")) {
				proxyType = USE_SOCKS5_PROXY;
			} else if (value.equalsIgnoreCase("ftp_open")) {
				proxyType = USE_FTP_OPEN_PROXY;
			} else if (value.equalsIgnoreCase("ftp_site")) {
				proxyType = USE_FTP_SITE_PROXY;
			} else {
				proxyType = USE_STANDARD_SOCKET;
			}
		} else {
			proxyType = USE_STANDARD_SOCKET;
		}
	}

	/**
	 * Get the user name required for logging into the server
	 * 
	 * @return user portion of user authentication to the server
	 */
	public final String getUser() {
		if (user == null)
			user = "";
		return user;
	}

	/**
	 * Get the port the proxy is supposed to connect on.
	 * 
	 * @return port number of the proxy server
	 */
	public final int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Get the password required for logging into the server
	 * 
	 * @return password portion of user authentication to the server.
	 */
	public final String getPassword() {
		if (password == null)
			password = "";
		return password;
	}

	/**
	 * Get the proxy server the connection configured if it is used
	 * 
	 * @return host of the server that is used as a proxy server
	 */
	public final String getProxyHost() {
		if (proxyHost == null)
			proxyHost = "";
		return proxyHost;
	}

	/**
	 * Set the user name of the user proxy server, required for logging into the server.
	 * 
	 * @param newUser username portion of user authentication to the proxy server.
	 */
	public final void setProxyUser(String newUser) {
		proxyUser = newUser;
	}

	/**
	 * Get the user name of the proxy server, required for logging into the server
	 * 
	 * @return user name portion of user authentication to the proxy server
	 */
	public final String getProxyUser() {
		if (proxyUser == null)
			proxyUser = "";
		return proxyUser;
	}

	/**
	 * Set the type of proxy
	 * 
	 * @param newType type of proxy this represents
	 */
	public final void setProxyType(int newType) {
		// Stores any int as given. loadAll passes saved numbers through here without checking them
		// against the constants.
		proxyType = newType;
	}

	/**
	 * Set the user of the server, required for logging into the server.
	 * 
	 * @param newUser username portion of user authentication to the server.
	 */
	public final void setUser(String newUser) {
		user = newUser;
	}

	/**
	 * Set the port used for the proxy.
	 * 
	 * @param newPort port number used by the proxy server
	 */
	public final void setProxyPort(int newPort) {
		proxyPort = newPort;
	}

	/**
	 * Set the password of the user of the server, required for logging onto the server.
	 * 
	 * @param newPassword password portion of user authentication to the server
	 */
	public final void setPassword(String newPassword) {
		password = newPassword;
	}

	/**
	 * Set the proxy host to connect to.
	 * 
	 * @param newHost the host of the proxy server
	 */
	public final void setProxyHost(String newHost) {
		proxyHost = newHost;
	}
	
	/**
	 * Set the keyFile required for authentication to the server
	 * 
	 * @param newName the full path of the keyFile required for authentication.
	 */
	public final void setKeyFile(final String newName)
	{
		keyFile=newName;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String newName) {
		// Null becomes "", so name can be written by saveAll without a null check.
		name = newName == null ? "" : newName;
	}

	public final String getDomain() {
		return domain;
	}

	public final void setDomain(String newDomain) {
		// Null becomes "", for the same reason as setName.
		domain = newDomain == null ? "" : newDomain;
	}

	/** The file in the configuration folder that keeps the proxy list. */
	public static File listFile() {
		return new File(AppPaths.getConfigDir(), "proxies.properties");
	}

	/** Writes the proxy list (entry 0, the direct connection, included). */
	public static void saveAll(List proxies) {
		// Keys take the form proxy.<index>.<field>, with indexes 0 to size-1 and no gaps. loadAll
		// stops at the first index that has no name. Only name, type, host, port, user, password
		// and domain are written.
		Properties props = new Properties();
		for (int i = 0; i < proxies.size(); i++) {
			ProxyEntry p = (ProxyEntry) proxies.get(i);
			String k = "proxy." + i + ".";
			props.setProperty(k + "name", p.getName());
			props.setProperty(k + "type", String.valueOf(p.getProxyType()));
			props.setProperty(k + "host", p.getHost());
			props.setProperty(k + "port", String.valueOf(p.getPort()));
			props.setProperty(k + "user", p.getUser());
			props.setProperty(k + "password", p.getPassword());
			props.setProperty(k + "domain", p.getDomain());
		}
		try (OutputStream out = new FileOutputStream(listFile())) {
			props.store(out, "DalriNex proxy servers");
		} catch (IOException e) {
			// A failed write is only logged; the caller is not told and the previous file may
			// remain.
			LogFactory.getLog(ProxyEntry.class).error("Cannot write " + listFile(), e);
		}
	}

	/** Replaces the list's content with the saved proxies; leaves it alone when nothing was saved. */
	public static void loadAll(List proxies) {
		File f = listFile();
		// With no saved file the list keeps its current content.
		if (!f.exists()) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			props.load(in);
		} catch (IOException e) {
			LogFactory.getLog(ProxyEntry.class).error("Cannot read " + f, e);
			// A read failure is logged and leaves the list unchanged.
			return;
		}
		List loaded = new ArrayList();
		// Reads indexes 0, 1, 2 and so on, stopping at the first index whose name key is missing.
		for (int i = 0; props.getProperty("proxy." + i + ".name") != null; i++) {
			String k = "proxy." + i + ".";
			ProxyEntry p = new ProxyEntry();
			p.setName(props.getProperty(k + "name"));
			// Type and port are passed with fallbacks of USE_STANDARD_SOCKET and 0. A loaded entry
			// can therefore have port 0, while a new entry defaults to 22.
			p.setProxyType(ArgUtil.parseInt(props.getProperty(k + "type"), USE_STANDARD_SOCKET));
			p.setHost(props.getProperty(k + "host", ""));
			p.setPort(ArgUtil.parseInt(props.getProperty(k + "port"), 0));
			p.setUser(props.getProperty(k + "user", ""));
			p.setPassword(props.getProperty(k + "password", ""));
			p.setDomain(props.getProperty(k + "domain", ""));
			loaded.add(p);
		}
		// An empty result leaves the existing list in place rather than clearing it.
		if (!loaded.isEmpty()) {
			proxies.clear();
			proxies.addAll(loaded);
		}
	}
}
