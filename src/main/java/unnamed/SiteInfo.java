package unnamed;

import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One site of the Site Manager: where it is, how to log in and the per-site options edited
 * by SiteSettingsPanel. Protocol ids are the 1-based positions of
 * SiteSettingsPanel.PROTOCOL_CHOICES.
 */
public class SiteInfo extends RemoteHost implements Cloneable {

    public static final int FTP = 1, FTPS_IMPLICIT = 2, FTPS_SSL = 3, FTPS_TLS = 4, SFTP = 5,
            WEBDAV = 6, WEBDAV_HTTPS = 7, S3 = 8, S3_HTTPS = 9, GCS = 10, GCS_HTTPS = 11,
            GLACIER = 12, GLACIER_HTTPS = 13, AZURE = 14, SWIFT = 15;

    /** URL scheme of each protocol id (index = id). */
    static final String[] SCHEMES = {null, "ftp", "ftps", "ftpes", "ftpes", "sftp", "webdav", "webdavs",
        "s3", "s3s", "gs", "gss", "glacier", "glaciers", "azure", "swift"};

    /** Default port of each protocol id (index = id). */
    static final int[] DEFAULT_PORTS = {0, 21, 990, 21, 21, 22, 80, 443, 80, 443, 80, 443, 80, 443, 443, 443};

    public static final String GCS_HOSTNAME = "storage.googleapis.com";
    public static final String GLACIER_HOSTNAME = "glacier.us-east-1.amazonaws.com";

    private static final byte[] KEY_SALT = {(byte) 0x3a, (byte) 0x91, (byte) 0x5c, (byte) 0x07, (byte) 0xe2,
        (byte) 0x48, (byte) 0xb6, (byte) 0x1f, (byte) 0xd0, (byte) 0x6d, (byte) 0x23, (byte) 0x8e, (byte) 0x74,
        (byte) 0xc9, (byte) 0x15, (byte) 0xab};
    private static final byte[] IV = {(byte) 0x5e, (byte) 0x02, (byte) 0xf7, (byte) 0x33, (byte) 0x9c,
        (byte) 0x61, (byte) 0xa8, (byte) 0x4d, (byte) 0x17, (byte) 0xbe, (byte) 0x80, (byte) 0x2b, (byte) 0xd5,
        (byte) 0x46, (byte) 0xe9, (byte) 0x70};

    /** Stable key of the site (bookmarks are kept under it). */
    public String id = UUID.randomUUID().toString();

    private String name = "";
    private String user = "";
    public String password = "";
    private int port = 21;
    private String keyPassphrase = "";
    private String encryptionPassword = "";

    public int protocol = FTP;
    public boolean anonymous = false;
    public String comments = "", properties = "", remotePath = "/", localPath = "", cname = "",
            privateKeyFile = "";
    public String account = "", commands = "", devPayUserToken = "", devPayProductToken = "", virtualPath = "";
    /** AUTO, UNIX, WINDOWS, VMS, OS/2, OS/400, AS/400, MVS or NETWARE. */
    public String serverType = "AUTO";
    /** "" = the global setting. */
    public String serverEncoding = "";
    /** Name of an entry of AppSettings.proxies; null = the global setting. */
    public String proxyName = null;
    /** -1 = the global setting. */
    public int retryDelay = -1, retryCount = -1;
    public int timeZoneHours = 0, timeZoneMinutes = 0;
    /** 0 global, 1 keep, 2 lower, 3 upper, 4 first letter upper. */
    public int uploadCase = 0, downloadCase = 0;
    /** 0 as the server, 1 LF, 2 CRLF. */
    public int endOfLine = 0;
    /** 0 global, 1 PASV, 2 PORT. */
    public int connectionMode = 0;
    /** 0 global, 1 auto, 2 binary, 3 ASCII. */
    public int transferMode = 0;
    /** 0 global, 1 yes, 2 no. */
    public short useSkiplist = 0, multipartDownload = 0;
    /** 0 global, 1 none, 2 from parent, 3 from source (FXP), 4 default permission. */
    public short permissionInheritance = 0;
    /** <= 0 or Integer.MAX_VALUE = the global setting. */
    public int maxLogins = 0;
    /** The default permission (permission inheritance 4). */
    public FileAttributes fileAttributes = null;

    public boolean keepDate, send100Continue, useDevPay, useDefaultMetadata, reducedRedundancy,
            serverSideEncryption, requesterPays, secureTransfers, secureList, sslFxp, useCcc,
            encryptionEnabled, sendAntiIdle, cacheDirectories = true, substitutePasvIp, resolveLinks,
            dataCompression, sendListAl, useRelativePath;
    /** APIs the S3-compatible server offers (ApiSetDialog). */
    public boolean logging = true, cloudFront = true, devPayApi = true;
    /** Default metadata headers of uploads (S3). */
    public Map<String, String> metadata = new LinkedHashMap<String, String>();

    /** Overwrite rules of the site (SiteOverwriteRulesDialog). */
    public boolean useGlobal = true;
    public int[][] fileExistMatrix = copyMatrix(AppSettings.getInstance().fileExistMatrix);
    public int metadataIndex = AppSettings.getInstance().metadataIndex;
    /** First argument of AppContext.isAllowed for this site's rules. */
    public int editMode = 1;

    /** Set by the connection while it is logged in. */
    public volatile boolean connected;
    private volatile long lastActivity;

    public static SiteInfo createDefault() {
        return new SiteInfo();
    }

    /** A copy to connect with for the session (same key); a password set on it leaves this site as it is. */
    public SiteInfo copy() {
        try {
            return (SiteInfo) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int[][] copyMatrix(int[][] m) {
        int[][] c = new int[3][4];
        for (int i = 0; m != null && i < 3 && i < m.length; i++) {
            for (int j = 0; j < 4 && j < m[i].length; j++) {
                c[i][j] = m[i][j];
            }
        }
        return c;
    }

    static int defaultPort(int protocol) {
        return protocol > 0 && protocol < DEFAULT_PORTS.length ? DEFAULT_PORTS[protocol] : 0;
    }

    /**
     * The port to show for the protocol: its default port when the given port is empty or
     * one of the well-known defaults; 0 (keep the user's port) for a custom port.
     */
    public static int adjustPort(int protocol, int port) {
        int def = defaultPort(protocol);
        if (def == 0) {
            return 0;
        }
        if (port <= 0 || port == 21 || port == 990 || port == 22 || port == 80 || port == 443) {
            return def;
        }
        return 0;
    }

    private static boolean isServiceHost(String host) {
        return host.equalsIgnoreCase(Constants.S3_DEFAULT_HOSTNAME) || host.equalsIgnoreCase(GCS_HOSTNAME)
                || host.toLowerCase().matches("glacier\\.[a-z0-9-]+\\.amazonaws\\.com");
    }

    /**
     * The host to show for the protocol, or null to keep the text: a cloud service gets its
     * own host when the field is empty or holds another service's host; other protocols
     * drop a cloud service's host.
     */
    public static String adjustHost(int protocol, String host) {
        if (host == null) {
            host = "";
        }
        String def;
        switch (protocol) {
            case S3: case S3_HTTPS: def = Constants.S3_DEFAULT_HOSTNAME; break;
            case GCS: case GCS_HTTPS: def = GCS_HOSTNAME; break;
            case GLACIER: case GLACIER_HTTPS:
                if (host.toLowerCase().matches("glacier\\.[a-z0-9-]+\\.amazonaws\\.com")) {
                    return null;
                }
                def = GLACIER_HOSTNAME;
                break;
            case AZURE: case SWIFT: return null;
            default: def = "";
        }
        if (host.equalsIgnoreCase(def)) {
            return null;
        }
        if (host.isEmpty() || isServiceHost(host)) {
            return def.isEmpty() && host.isEmpty() ? null : def;
        }
        return null;
    }

    /** The Google project number when the user field holds one (GCS sign-in without a secret), else null. */
    public static String parseProjectId(String user) {
        if (user == null) {
            return null;
        }
        user = user.trim();
        return user.matches("[0-9]{6,}") ? user : null;
    }

    /** The permission new files get by default on this protocol, or null when it has none. */
    public static FileAttributes defaultFileAttributes(int protocol) {
        return protocol >= FTP && protocol <= SFTP ? new OverwriteRule(0644) : null;
    }

    public static byte[] getKeySalt() {
        return KEY_SALT.clone();
    }

    public static byte[] getIv() {
        return IV.clone();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Reads scheme://[user[:password]@]host[:port][/path] into this site. The port is 0 when
     * the URL has none; without user the site is anonymous.
     */
    public void parseUrl(String url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("no URL");
        }
        String text = url.trim();
        int sep = text.indexOf("://");
        if (sep <= 0) {
            throw new MalformedURLException("no scheme: " + text);
        }
        String scheme = text.substring(0, sep).toLowerCase();
        int id = -1;
        for (int i = 1; i < SCHEMES.length; i++) {
            if (SCHEMES[i].equals(scheme)) {
                id = i;
                break;
            }
        }
        if (scheme.equals("http") || scheme.equals("dav")) {
            id = WEBDAV;
        } else if (scheme.equals("https") || scheme.equals("davs")) {
            id = WEBDAV_HTTPS;
        } else if (scheme.equals("ssh") || scheme.equals("scp")) {
            id = SFTP;
        }
        if (id < 0) {
            throw new MalformedURLException("unknown protocol: " + scheme);
        }
        String rest = text.substring(sep + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash);
        String u = null, p = null;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            String cred = authority.substring(0, at);
            authority = authority.substring(at + 1);
            int colon = cred.indexOf(':');
            u = decode(colon < 0 ? cred : cred.substring(0, colon));
            p = colon < 0 ? "" : decode(cred.substring(colon + 1));
        }
        int p0 = 0;
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && authority.indexOf(']') < colon) {
            String ps = authority.substring(colon + 1);
            authority = authority.substring(0, colon);
            if (!ps.isEmpty()) {
                try {
                    p0 = Integer.parseInt(ps);
                } catch (NumberFormatException e) {
                    throw new MalformedURLException("bad port: " + ps);
                }
                if (p0 <= 0 || p0 > 65535) {
                    throw new MalformedURLException("bad port: " + ps);
                }
            }
        }
        if (authority.isEmpty() || !authority.matches("[\\w.\\-\\[\\]:%]+")) {
            throw new MalformedURLException("bad host: " + authority);
        }
        protocol = id;
        host = authority;
        port = p0;
        if (u == null || u.isEmpty() || u.equals("anonymous")) {
            anonymous = true;
            user = u == null ? "" : u;
            password = p == null ? "" : p;
        } else {
            anonymous = false;
            user = u;
            password = p;
        }
        remotePath = path.isEmpty() ? getSeparator() : decode(path);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name shown in queue descriptions: the site name, or its host when unnamed. */
    public String getDisplayName() {
        return name != null && !name.trim().isEmpty() ? name : host;
    }

    /** The short code of the site in the transfer log: its URL scheme. */
    public String getCode() {
        return protocol > 0 && protocol < SCHEMES.length ? SCHEMES[protocol] : "?";
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSeparator() {
        return "/";
    }

    /** The service endpoint: the host, or the service's own host when none is given. */
    public String getEndpoint() {
        if (host != null && !host.trim().isEmpty()) {
            return host.trim();
        }
        String def = adjustHost(protocol, "");
        return def == null ? host : def;
    }

    public String getKeyPassphrase() {
        return keyPassphrase;
    }

    public void setKeyPassphrase(String keyPassphrase) {
        this.keyPassphrase = keyPassphrase;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public void setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
    }

    /** The key of the site's bookmarks in ColumnSettings. */
    public String getKey() {
        return id;
    }

    /** The site's remote-path bookmarks, the list ColumnSettings keeps (saved by ColumnSettings.save()). */
    public List getBookmarks() {
        return ColumnSettings.getInstance().getBookmarks(getKey());
    }

    /** The entry of AppSettings.proxies named by proxyName; null when none or when it is the direct connection. */
    public ProxyEntry getProxy() {
        if (proxyName == null || proxyName.isEmpty()) {
            return null;
        }
        for (Object o : AppSettings.getInstance().proxies) {
            ProxyEntry entry = (ProxyEntry) o;
            if (proxyName.equals(entry.getName())) {
                return entry.getProxyType() == ProxyEntry.USE_STANDARD_SOCKET ? null : entry;
            }
        }
        return null;
    }

    public String getServerEncoding() {
        return serverEncoding == null ? "" : serverEncoding;
    }

    public FileAttributes getFileAttributes() {
        return fileAttributes;
    }

    public boolean isS3Site() {
        return protocol == S3 || protocol == S3_HTTPS;
    }

    public boolean isGlacierSite() {
        return protocol == GLACIER || protocol == GLACIER_HTTPS;
    }

    /** A site whose top level is a list of buckets, containers or vaults. */
    public boolean isRoot() {
        return protocol >= S3 && protocol <= SWIFT;
    }

    public boolean isSecure() {
        switch (protocol) {
            case FTP: case WEBDAV: case S3: case GCS: case GLACIER: return false;
            default: return true;
        }
    }

    /** An upload to the site starts with a preparing step (Glacier computes the archive's tree hash first). */
    public boolean isPreparing() {
        return isGlacierSite();
    }

    public boolean isConnected() {
        return connected;
    }

    /** Transfers can be resumed or split by byte ranges (not for Glacier archives). */
    public boolean supportsRange() {
        return !isGlacierSite();
    }

    /** Ready for another attempt: the retry delay has passed since the last recorded activity. */
    public boolean isAvailable() {
        int delay = retryDelay >= 0 ? retryDelay : AppSettings.getInstance().retryDelay;
        return System.currentTimeMillis() - lastActivity >= delay * 1000L;
    }

    public void recordActivity(long time) {
        lastActivity = time;
    }

    /** Attempts of a transfer before it fails: the first one plus the retries. */
    public int getMaxAttempts() {
        int retries = retryCount >= 0 ? retryCount : AppSettings.getInstance().retryCount;
        return Math.max(1, retries + 1);
    }

    public boolean isUseDefaultMetadata() {
        return useDefaultMetadata;
    }

    public boolean isReducedRedundancy() {
        return reducedRedundancy;
    }

    public boolean isSslFxp() {
        return sslFxp;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public boolean isCacheDirectories() {
        return cacheDirectories;
    }

    public boolean isDataCompression() {
        return dataCompression;
    }

    public String toString() {
        return getDisplayName();
    }
}
