/*
 * Runs the same client inside a browser applet, reading applet parameters instead of command-line
 * options. init sets paths, logging, the splash screen, the XML reader and the settings, copies
 * the parameters into LaunchOptions, and then builds and starts the ActionSet controller on the
 * applet's content pane. The saved queue restore and an optional site connection follow, then
 * AppStarter runs. destroy releases the controller that init created.
 */
package dalrinex.ui;

import java.net.URL;
import java.util.logging.LogManager;

import javax.swing.ImageIcon;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.XMLReader;

import resources.images.ImageLoader;

import unnamed.AppPaths;
import unnamed.AppInfo;
import unnamed.SplashScreen;
import unnamed.Messages;
import unnamed.AppContext;
import unnamed.AppStarter;
import unnamed.LaunchOptions;
import unnamed.RemoteEntry;
import unnamed.AppSettings;
import unnamed.ActionSet;
import unnamed.ThreadTabPanel;

public class MainJApplet extends javax.swing.JApplet {
    private static Log log = LogFactory.getLog(MainJApplet.class);

    /**
     * Starts true and becomes false only when the splash image is missing; the splash-dependent
     * steps below check it.
     */
    public static boolean splashSuccess = true;
    
    private ActionSet controller = null;
    
    /**
     * 入口函数
     */
    @Override
    public void init() {
        // Runs before the log configuration is read, because that file's path comes from AppPaths.
        AppPaths.init(1);
        
        //set java log configuration
        try (java.io.InputStream logConfig = new java.io.FileInputStream(AppPaths.logConfigFile())) {
            LogManager.getLogManager().readConfiguration(logConfig);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        // show splash screen
        ImageIcon splashImage = ImageLoader.loadIcon("splash.png");
        if(splashImage != null) {
            // Shown early so the progress message and the close below have a splash to act on.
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
            
            AppContext.xmlReader = reader;
            // These two standard SAX features disable external general and parameter entities; a
            // failure to create the reader is only logged.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (FactoryConfigurationError e) {
            log.error(e);
        } catch (org.xml.sax.SAXException e1) {
            log.error(e1);
        } catch (ParserConfigurationException e1) {
            log.error(e1);
        }
        
        //check if this program is running
        if(!AppSettings.acquireLock()) {
            // Another running instance only causes a warning, and init continues.
            System.out.println("Warning: Other DalriNex instance is running!");
        }
        AppSettings.load();

        // Here the context is initialised after the settings load, while the desktop main calls
        // AppContext.init first.
        AppContext.init();
        
        AppInfo.getInstance().owner = AppInfo.getInstance().owner + "jane.doe";
        //初始化密码变量
        AppSettings.getInstance().keystorePass= AppSettings.getInstance().keystorePass+"changeit";

        if(splashSuccess) {
            SplashScreen.instance().showMessage(Messages.get("Parse command arguments..."));
        }
        
        LaunchOptions launchOptions = new LaunchOptions();
        
        //license key
        String key = getParameter("key");        
        // Applet.getParameter returns null for a missing parameter, so the key and every launch
        // option below may be null.
        AppContext.getInstance().licenseKey = key;

        launchOptions.layoutMode = getParameter("layoutMode");
        launchOptions.showMenu = getParameter("showMenu");
        launchOptions.showToolbar = getParameter("showToolbar");
        
        launchOptions.protocol = getParameter("protocol");
        launchOptions.host = getParameter("host"); 
        launchOptions.port = getParameter("port"); 
        launchOptions.user = getParameter("user"); 
        launchOptions.password = getParameter("pass"); 
        launchOptions.remotePath = getParameter("remotePath");
        launchOptions.passive = getParameter("passive");

        // proxy options
        launchOptions.proxyHost = getParameter("proxyHost");
        launchOptions.proxyPort = getParameter("proxyPort");
        launchOptions.proxyType = getParameter("proxyType");
        
        launchOptions.proxyUser = getParameter("proxyUser");
        launchOptions.proxyPass = getParameter("proxyPass");
        launchOptions.proxyDomain = getParameter("proxyDomain");
        
        URL codeBase = this.getCodeBase();

        if(codeBase != null) {
            // The host of the applet's code base goes into AppInfo; a null code base leaves
            // AppInfo.host unchanged.
            AppInfo.getInstance().host = codeBase.getHost();
        }
        
        try {
            AppSettings.initialize();
            
            //start user interface
            controller =
                new ActionSet(
                    this,
                    this.getContentPane(),
                    launchOptions);

            if(splashSuccess) {
                //close splash
                SplashScreen.instance().close();
            }
            
            this.setVisible(true);
            
            // Starts the controller after the applet is made visible; the queue panel used below
            // is read from AppContext afterwards.
            controller.start();
            
            
        	// There is no parameter to skip the restore, so only the saved setting decides whether
        	// the dialog appears.
        	boolean restoreQueue = AppSettings.getInstance().restoreQueue;
        	
        	if(restoreQueue) {
        		ThreadTabPanel panel = AppContext.getInstance().mainPanel.threadPanel;
        		panel.queuePanel.showRestoreDialog(false);
        	}
            
            if(launchOptions.site != null) {
            	RemoteEntry path = RemoteEntry.create(launchOptions.site, launchOptions.site.remotePath);
            	AppContext.getInstance().mainPanel.connect(true, false, path, null, true);
            }
            
            AppStarter.run();
        } catch(Exception e) {
            // Any failure from settings initialisation onward is only logged, so the applet stays
            // loaded with whatever parts were built.
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public void destroy() {
        // controller stays null if init failed before ActionSet was built, so there is nothing to
        // dispose.
        if(controller != null) {
            try {
                controller.dispose(true);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

        }

        System.out.println("Destroyed");
        
        // The parent destroy runs even when dispose throws, because that exception is caught and
        // logged.
        super.destroy();
    }
}
