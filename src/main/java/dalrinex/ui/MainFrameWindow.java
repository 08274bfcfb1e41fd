/*
 * Starts the desktop application from the command line and builds its main window. main registers
 * every option in the shared static Options, parses the arguments, applies the config directory,
 * and then loads logging, the splash screen, the XML reader and the settings in that order. Parsed
 * values go into LaunchOptions and AppContext, and an expiry check may end the process before any
 * window exists. The frame is then built, with its ActionSet controller created in the private
 * constructor. After that the main panel starts, a queue is loaded or a restore is offered, an
 * optional site connection opens and AppStarter runs.
 */
package dalrinex.ui;

import dalrinex.common.Commander;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.LogManager;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.XMLReader;

import resources.images.ImageLoader;

import unnamed.CsvParser;
import unnamed.AppPaths;
import unnamed.AppInfo;
import unnamed.Browser;
import unnamed.ErrorDialog;
import unnamed.SplashScreen;
import unnamed.Messages;
import unnamed.AppContext;
import unnamed.AppStarter;
import unnamed.LaunchOptions;
import unnamed.QueueFile;
import unnamed.RemoteEntry;
import unnamed.AppSettings;
import unnamed.MacApplication;
import unnamed.ActionSet;
import unnamed.ThreadTabPanel;
import unnamed.ArgUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class MainFrameWindow extends javax.swing.JFrame {
    private static Log log = LogFactory.getLog(MainFrameWindow.class);

    // command args
    public static final String ARG_JNLP_CLIENT = "jnlp_client";
    
    public static final String ARG_JNLP_SERVER = "jnlp_server";
    
    public static final String ARG_LOAD = "load";
    
    public static final String ARG_NO_RESTORE = "no_restore";
    
    public static final String ARG_SHOW_SITE_MANAGER = "show_site_manager";
    
    public static final String ARG_HELP = "help";

    /**
     * Becomes true only when the splash image loads, and later splash messages and the splash
     * close are skipped when it is false.
     */
    public static boolean splashSuccess = false;
    
    /**
     * Set by the constructor; stays null if ActionSet construction throws, because that exception
     * is only logged.
     */
    private ActionSet controller = null;
    
    /**
     * Filled at the start of main and read again by printUsage, so printUsage only lists options
     * after main has registered them.
     */
    public static Options options = null;
    
    /**
     * Entry program
     */
    public static void main(String[] args) throws ParseException {
        // Path setup runs first, since the config directory, the log config file and the settings
        // all resolve through AppPaths.
        AppPaths.init(1);
        try {
            AppContext.init();
            options = new Options();
            // Its values are joined back into one path by Commander.joinOptionValues when the
            // option is present.
            options.addOption(Commander.configDirOption());

            OptionBuilder.withArgName("jnlp_client_url");
            OptionBuilder.withLongOpt(ARG_JNLP_CLIENT);
            OptionBuilder.withDescription("Client's jnlp");
            // hasArgs lets jnlp_client, jnlp_server, load and key take several values; the later
            // options use hasArg and take exactly one.
            OptionBuilder.hasArgs();
            options.addOption(OptionBuilder.create(ARG_JNLP_CLIENT));
            OptionBuilder.withArgName("jnlp_server_url");
            OptionBuilder.withLongOpt(ARG_JNLP_SERVER);
            OptionBuilder.withDescription("Server's jnlp");
            OptionBuilder.hasArgs();
            options.addOption(OptionBuilder.create(ARG_JNLP_SERVER));
            // Plain flags with a short name and no argument, tested later with hasOption.
            options.addOption("n", ARG_NO_RESTORE, false, "Do not show queue restore dialog");
            options.addOption("h", ARG_HELP, false, "Show command line options");
            OptionBuilder.withArgName("queue_file");
            OptionBuilder.withLongOpt(ARG_LOAD);
            OptionBuilder.withDescription("[Pro only] Load the queue file and start transfer");
            OptionBuilder.hasArgs();
            options.addOption(OptionBuilder.create(ARG_LOAD));
            OptionBuilder.withArgName("key");
            OptionBuilder.withLongOpt("key");
            OptionBuilder.withDescription("License Key");
            OptionBuilder.hasArgs();
            options.addOption(OptionBuilder.create("key"));
            
            OptionBuilder.withArgName("host");
            OptionBuilder.withLongOpt("host");
            OptionBuilder.withDescription("FTP host name");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("host"));
            OptionBuilder.withArgName("port");
            OptionBuilder.withLongOpt("port");
            OptionBuilder.withDescription("FTP port");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("port"));
            OptionBuilder.withArgName("user");
            OptionBuilder.withLongOpt("user");
            OptionBuilder.withDescription("FTP user name");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("user"));
            OptionBuilder.withArgName("pass");
            OptionBuilder.withLongOpt("pass");
            OptionBuilder.withDescription("FTP password");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("pass"));
            OptionBuilder.withArgName("remotePath");
            OptionBuilder.withLongOpt("remotePath");
            OptionBuilder.withDescription("Remote path");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("remotePath"));
            OptionBuilder.withArgName("account");
            OptionBuilder.withLongOpt("account");
            OptionBuilder.withDescription("FTP account name in FTP protocol, or the Windows Domain name in WebDav protocol");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("account"));
            
            OptionBuilder.withArgName("checkUpdate");
            OptionBuilder.withLongOpt("checkUpdate");
            OptionBuilder.withDescription("Check Update when program starts (true or false)");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("checkUpdate"));
            
            OptionBuilder.withArgName("passive");
            OptionBuilder.withLongOpt("passive");
            OptionBuilder.withDescription("FTP Passive mode (true or false)");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("passive"));
            OptionBuilder.withArgName("protocol");
            OptionBuilder.withLongOpt("protocol");
            OptionBuilder.withDescription("Protocol type (FTP, FTPS/Implicit, FTPS/SSL, FTPS/TLS, SFTP/SSH, WebDav, WebDav/HTTPS, S3, or S3/HTTPS)");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("protocol"));
            
            // proxy options
            OptionBuilder.withArgName("proxyHost");
            OptionBuilder.withLongOpt("proxyHost");
            OptionBuilder.withDescription("Proxy host");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("proxyHost"));
            OptionBuilder.withArgName("proxyPort");
            OptionBuilder.withLongOpt("proxyPort");
            OptionBuilder.withDescription("Proxy port");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("proxyPort"));
            OptionBuilder.withArgName("proxyType");
            OptionBuilder.withLongOpt("proxyType");
            OptionBuilder.withDescription("Proxy type (HTTP, SOCK4, SOCK5, FTP_OPEN, FTP_SITE)");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("proxyType"));
            OptionBuilder.withArgName("proxyUser");
            OptionBuilder.withLongOpt("proxyUser");
            OptionBuilder.withDescription("Proxy user");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("proxyUser"));
            OptionBuilder.withArgName("proxyPass");
            OptionBuilder.withLongOpt("proxyPass");
            OptionBuilder.withDescription("Proxy password");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("proxyPass"));
            OptionBuilder.withArgName("proxyDomain");
            OptionBuilder.withLongOpt("proxyDomain");
            OptionBuilder.withDescription("HTTP proxy's Windows domain");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("proxyDomain"));
            
            // layout mode
            OptionBuilder.withArgName("layoutMode");
            OptionBuilder.withLongOpt("layoutMode");
            OptionBuilder.withDescription("Layout mode of the application (full or mini)");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("layoutMode"));
            
            OptionBuilder.withArgName("showMenu");
            OptionBuilder.withLongOpt("showMenu");
            OptionBuilder.withDescription("Display menu or not(true or false)");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("showMenu"));
            OptionBuilder.withArgName("showToolbar");
            OptionBuilder.withLongOpt("showToolbar");
            OptionBuilder.withDescription("Display toolbar or not(true or false)");
            OptionBuilder.hasArg();
            options.addOption(OptionBuilder.create("showToolbar"));
            
            // Collects raw option strings without validating them; any field whose option is
            // absent keeps its initial value.
            LaunchOptions launchOptions = new LaunchOptions();
            CommandLine cmd;
            // Only jnlp_client, jnlp_server, no_restore and load set this; without one of them the
            // usage text is printed later.
            boolean hasStartOption = false;
            String queueFile = null;
            boolean restoreQueue = true;
            //parse parameters
            CommandLineParser parser = new DefaultParser();
            try {
            	cmd = parser.parse(options, args);
            }
            catch(ParseException ex) {
            	System.out.println("Failed to parse command line option: " + ex.getMessage());
            	// On a bad argument line, parsing is repeated with an empty array, so startup goes
            	// on as if no options were given and the usage text is printed.
            	cmd = parser.parse(options, new String[0]);
            }
            
            if(cmd.hasOption("configDir")) {
            	// Must run before the log config and the settings load below, because both read
            	// files under the config directory.
            	AppPaths.setConfigDir(Commander.joinOptionValues(cmd, "configDir"));
            }
            
        	// Logging failures are only printed, so startup continues with the JDK's default
        	// logging configuration.
        	try (java.io.InputStream logConfig = new java.io.FileInputStream(AppPaths.logConfigFile())) {
                 LogManager.getLogManager().readConfiguration(logConfig);
               } catch (SecurityException e) {
                 e.printStackTrace();
               } catch (java.io.FileNotFoundException e) {
                 e.printStackTrace();
               } catch (java.io.IOException e) {
                 e.printStackTrace();
               }
            
            ImageIcon splashImage = ImageLoader.loadIcon("splash.png");
            if(splashImage != null) {
                splashSuccess = true;

                // The splash is shown before the slower steps below, so their progress messages
                // can appear on it.
                SplashScreen.instance().showImage(splashImage.getImage());
            }
            else {
                splashSuccess = false;
            }

            XMLReader reader = null;

            try {
                reader = 
                    SAXParserFactory.newInstance()
                                    .newSAXParser()
                                    .getXMLReader();

                // The reader is published before its features are set; it is the same object, so
                // the settings below still apply to it.
                AppContext.xmlReader = reader;
                // These two standard SAX features stop the parser from loading external general
                // and parameter entities.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (FactoryConfigurationError e) {
                // Any failure to create the reader is only logged, and AppContext.xmlReader is
                // then never assigned here.
                log.error(e);
            } catch (org.xml.sax.SAXException e1) {
                log.error(e1);
            } catch (ParserConfigurationException e1) {
                log.error(e1);
            }
            
            // Settings load only after the config directory has been set, so they come from the
            // chosen directory.
            AppSettings.load();

            AppInfo.getInstance().owner = AppInfo.getInstance().owner + "jane.doe";
            //初始化密码变量
            AppSettings.getInstance().keystorePass= AppSettings.getInstance().keystorePass+"changeit";

            if(splashSuccess) {
                SplashScreen.instance().showMessage(Messages.get("Parse command arguments..."));
            }
            
            if(cmd.hasOption(ARG_JNLP_CLIENT)) {
            	
                String[] value = cmd.getOptionValues(ARG_JNLP_CLIENT);
                
                String jnlpUrl = ArgUtil.firstValue(value);
                
                // Only a non-null value from ArgUtil.firstValue is stored and counts as a start
                // option.
                if(jnlpUrl != null) {
                    AppContext.getInstance().jnlpClient = jnlpUrl;
                    
                    hasStartOption = true;
                }
            }

            if(cmd.hasOption(ARG_JNLP_SERVER)) {
            	
                String[] value = cmd.getOptionValues(ARG_JNLP_SERVER);
                
                String jnlpUrl = ArgUtil.firstValue(value);
                
                if(jnlpUrl != null) {
                    AppContext.getInstance().jnlpServer = jnlpUrl;
                    
                    hasStartOption = true;
                }
            }
            
            // skip the queue restore
            if(cmd.hasOption(ARG_NO_RESTORE)) {
                // This turns off the restore dialog for this run only; the settings instance is
                // updated further down.
                restoreQueue = false;
                
                hasStartOption = true;
            }
            
            //popup queue file and start to transfer
            if(cmd.hasOption(ARG_LOAD)) {
                String[] value = cmd.getOptionValues(ARG_LOAD);
                // The queue file is taken as given; it is read only after the main panel has
                // started.
                queueFile  = ArgUtil.firstValue(value);
                System.out.println("Inputed queue file: " + queueFile);
                hasStartOption = true;
            }
            
            
			//help
			boolean showHelp = false;
			// Help only forces the usage text to print; it does not stop startup.
			if (cmd.hasOption("h")) {
				showHelp = true;

			}

            if(cmd.hasOption("key")) {
                // getOptionValue returns the first value only, even though key was registered with
                // hasArgs.
                String key  = cmd.getOptionValue("key");
                AppContext.getInstance().licenseKey = key;
            }
            
            // Each of the following copies a raw string, so port, passive and similar options are
            // not checked here.
            if(cmd.hasOption("host")) {
            	launchOptions.host = cmd.getOptionValue("host");
            }
            
            if(cmd.hasOption("port")) {
            	launchOptions.port = cmd.getOptionValue("port");
            }
            
            if(cmd.hasOption("user")) {
            	launchOptions.user = cmd.getOptionValue("user");
            }
            
            if(cmd.hasOption("pass")) {
            	launchOptions.password = cmd.getOptionValue("pass");
            }
            
            if(cmd.hasOption("remotePath")) {
            	launchOptions.remotePath = cmd.getOptionValue("remotePath");
            }
            
            if(cmd.hasOption("passive")) {
            	launchOptions.passive = cmd.getOptionValue("passive");
            }
            
            if(cmd.hasOption("protocol")) {
            	launchOptions.protocol =cmd.getOptionValue("protocol");
            }
            
            if(cmd.hasOption("account")) {
            	launchOptions.account = cmd.getOptionValue("account");
            }
            
            
            if(cmd.hasOption("checkUpdate")) {
            	launchOptions.checkUpdate = cmd.getOptionValue("checkUpdate");
            }
            
            
            // proxy options
            if(cmd.hasOption("proxyHost")) {
            	launchOptions.proxyHost = cmd.getOptionValue("proxyHost");
            }
            
            if(cmd.hasOption("proxyPort")) {
            	launchOptions.proxyPort = cmd.getOptionValue("proxyPort");
            }
            
            
            if(cmd.hasOption("proxyUser")) {
            	launchOptions.proxyUser = cmd.getOptionValue("proxyUser");
            }
            
            if(cmd.hasOption("proxyPass")) {
            	launchOptions.proxyPass = cmd.getOptionValue("proxyPass");
            }
            
            if(cmd.hasOption("proxyType")) {
            	launchOptions.proxyType = cmd.getOptionValue("proxyType");
            }
            
            if(cmd.hasOption("proxyDomain")) {
            	launchOptions.proxyDomain = cmd.getOptionValue("proxyDomain");
            }
            
            if(cmd.hasOption("layoutMode")) {
            	launchOptions.layoutMode = cmd.getOptionValue("layoutMode");
            }
            if(cmd.hasOption("showMenu")) {
            	launchOptions.showMenu = cmd.getOptionValue("showMenu");
            }
            
            if(cmd.hasOption("showToolbar")) {
            	launchOptions.showToolbar = cmd.getOptionValue("showToolbar");
            }
			
			// For example, a run with only --host given leaves hasStartOption false, so usage
			// prints, and the program still goes on to start.
			if (!hasStartOption || showHelp) {
            	printUsage();
            }
            
            // Runs after AppSettings.load and before the frame exists.
            AppSettings.initialize();
            
            //check expired date
            try {
                // The fixed expiry date is parsed in US short form; a parse failure falls into the
                // catch below, which skips the check entirely.
                DateFormat sdf = DateFormat.getDateInstance(DateFormat.SHORT,Locale.US);
                Date expireDate = sdf.parse("12/12/2022");

                long current = System.currentTimeMillis();

                if(current > expireDate.getTime()) {
                    String msg = "This software has expired. Please get the latest version from our website.";

                    JOptionPane pane = new JOptionPane(Messages.get(msg));
                    final Object [] options = new String[] {
                        Messages.get("close"), Messages.get("Go to website") };

                    pane.setOptions(options);

                    // JOptionPane.createDialog returns a modal dialog, so setVisible blocks until
                    // the user picks an option or closes it.
                    JDialog dialog = pane.createDialog(AppContext.getInstance().mainFrame, Messages.get("New version available"));

                    dialog.setVisible(true);

                    // getValue returns the chosen option object, or something not in the array
                    // when the dialog is closed, which leaves result at -1.
                    Object obj = pane.getValue();

                    int result = -1;

                    for (int k = 0; k < options.length; k++)
                        if (options[k].equals(obj))
                            result = k;

                    // Index 1 is the second option, so only that choice opens the download page
                    // before the program exits.
                    if(result == 1) {
                        Browser.openUrl(AppContext.DONWLOAD_URL);
                    }

                    if(splashSuccess) {
                        //close splash
                        SplashScreen.instance().close();
                    }
            
                    // Exits with status 0 whichever button was pressed, so an expired build never
                    // builds the main window.
                    System.exit(0);

                    return;
                }
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }


            // The controller and the UI are built here while the splash is still on screen.
            MainFrameWindow m = new MainFrameWindow(launchOptions);

            if(splashSuccess) {
                //close splash
                SplashScreen.instance().close();
            }

            // Installed on the frame before it becomes visible.
            CsvParser.install(m);

            m.setVisible(true);
            
            AppContext context = AppContext.getInstance();
            
            // Starts the panel that AppContext holds, after the frame is shown; the queue calls
            // below use this panel.
            context.mainPanel.start();
            
            // A queue given with load is loaded and started right away, and the restore dialog is
            // skipped in that case.
            if(queueFile != null) {
                QueueFile file = QueueFile.fromPath(queueFile);
                
                ThreadTabPanel panel = AppContext.getInstance().mainPanel.threadPanel;
                panel.queuePanel.loadQueueFromFile(file);
                
                AppContext.getInstance().mainPanel.threadPanel.queuePanel.startQueue();
            }
            else {
            	if( !restoreQueue) {
            		// Writes the no_restore choice into the settings instance, so the check below
            		// reads one value.
            		AppSettings.getInstance().restoreQueue= false;
            	}
            	
            	if(AppSettings.getInstance().restoreQueue) {
            		ThreadTabPanel panel = AppContext.getInstance().mainPanel.threadPanel;
            		// The dialog is offered only when restoreQueue is still true in the settings.
            		panel.queuePanel.showRestoreDialog(false);
            	}
            }
            
            // Connects only when the launch options hold a site; the RemoteEntry is built from
            // that site and its remotePath.
            if(launchOptions.site != null) {
            	RemoteEntry path = RemoteEntry.create(launchOptions.site, launchOptions.site.remotePath);
            	context.mainPanel.connect(true, false, path, null, true);
            }

            // Runs last, once the window, the queue and any connection have been set up.
            AppStarter.run();
        } catch (ParseException e) {
            log.error(e.getMessage(), e);

            // A ParseException that reaches here can only come from the fallback parse, and it
            // ends main after the usage text with no window shown.
            printUsage();
        } catch(Exception e) {
            // Any other startup failure shows an error dialog with the exception and then ends the
            // process with status -1.
            log.error(e.getMessage(), e);

            ErrorDialog dlg = new ErrorDialog("support@vendor.example", e);
            dlg.setVisible(true);

            System.exit(-1);
        }
    }
    
    /**
     * Builds the controller over this frame and its content pane, passing the parsed launch
     * options.
     */
    private MainFrameWindow(LaunchOptions options) {
        try {
            controller =
                new ActionSet(
                    this,
                    this.getContentPane(),
                    options);
            
            // The macOS integration is optional, and its failure is only printed, leaving the
            // controller in use.
            if (Browser.isMacOS()) {
                try {
                    new MacApplication(controller);
                } catch(Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        } catch(Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    
    private static void printUsage() {
        HelpFormatter formatter = new HelpFormatter();
   	 
        // The usage line shows the current jnlpClient value after "javaws"; if no jnlp_client
        // option was given, it shows whatever AppContext already holds.
        formatter.printHelp("javaws " + AppContext.getInstance().jnlpClient, options, true);
	  
    }
}
