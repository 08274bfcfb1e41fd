package unnamed;

/**
 * What a start (command line or applet parameters) asks for: the site to connect to, its proxy,
 * the window layout and whether to check for updates. All values are kept as given (text, may be null).
 */
public class LaunchOptions {

    public String host, port, user, password, remotePath, protocol, account, passive;

    public String proxyHost, proxyPort, proxyType, proxyUser, proxyPass, proxyDomain;

    /** "full" or "mini"; "true"/"false" for the menu bar and the toolbar. */
    public String layoutMode, showMenu, showToolbar;

    /** "false" skips the update check at start. */
    public String checkUpdate;

    /** The site given by the options, connected at start; null when no host was given. */
    public SiteInfo site;

    /** Builds {@link #site} from the options (the protocol by its name in the site editor's list). */
    public SiteInfo createSite() {
        if (host == null) {
            return null;
        }
        SiteInfo s = SiteInfo.createDefault();
        int p = SiteSettingsPanel.indexOfProtocol(protocol);
        s.protocol = p > 0 && p <= SiteInfo.SWIFT ? p : SiteInfo.FTP;
        s.host = host.trim();
        s.setName(s.host);
        int number = ArgUtil.parseInt(port, 0);
        s.setPort(number > 0 ? number : SiteInfo.defaultPort(s.protocol));
        s.anonymous = user == null || user.isEmpty();
        s.setUser(user == null ? "" : user);
        s.setPassword(password == null ? "" : password);
        if (remotePath != null && !remotePath.isEmpty()) {
            s.remotePath = remotePath;
        }
        if (account != null) {
            s.account = account;
        }
        if (passive != null) {
            s.connectionMode = Boolean.parseBoolean(passive) ? 1 : 2;
        }
        if (proxyHost != null && !proxyHost.isEmpty()) {
            ProxyEntry proxy = new ProxyEntry();
            proxy.setName("-proxyHost " + proxyHost);
            proxy.setProxyTypeByName(proxyType == null ? "http" : proxyType);
            proxy.setHost(proxyHost);
            proxy.setPort(ArgUtil.parseInt(proxyPort, 8080));
            proxy.setUser(proxyUser);
            proxy.setPassword(proxyPass);
            proxy.setDomain(proxyDomain);
            AppSettings.getInstance().proxies.removeIf(e -> proxy.getName().equals(((ProxyEntry) e).getName()));
            AppSettings.getInstance().proxies.add(proxy);
            s.proxyName = proxy.getName();
        }
        return s;
    }
}
