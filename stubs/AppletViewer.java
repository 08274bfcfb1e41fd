/*
 * AppletViewer - a plain stand-in for the applet host (a browser's Java plug-in, or the JDK's old appletviewer tool,
 * which this machine lacks). It does what a host does for one applet: puts it in a window, gives it an AppletStub
 * whose parameters are the name=value arguments (getParameter), whose document and code base are the current
 * folder, then calls init() and start(); closing the window calls stop() and destroy() and ends the program.
 * JDK only, but the applet's classes must be on the class path:
 *
 *   java -cp "target/classes:target/lib/*" stubs/AppletViewer.java dalrinex.ui.MainJApplet host=127.0.0.1 user=me
 *
 * Prints "AppletViewer: started" after start() and "AppletViewer: destroyed" after destroy().
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("removal")
public class AppletViewer {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java -cp CLASSPATH stubs/AppletViewer.java APPLET_CLASS [name=value ...]");
            System.exit(2);
        }
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        URL base = new File(".").getAbsoluteFile().toURI().toURL();
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame(args[0]);
            frame[0].setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame[0].getContentPane().add(applet, BorderLayout.CENTER);
            frame[0].setSize(Integer.parseInt(params.getOrDefault("width", "1000")),
                    Integer.parseInt(params.getOrDefault("height", "700")));
            applet.setStub(new AppletStub() {
                public boolean isActive() { return true; }
                public URL getDocumentBase() { return base; }
                public URL getCodeBase() { return base; }
                public String getParameter(String name) { return params.get(name); }
                public AppletContext getAppletContext() { return null; }
                public void appletResize(int width, int height) { frame[0].setSize(width, height); }
            });
            frame[0].addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    applet.stop();
                    applet.destroy();
                    System.out.println("AppletViewer: destroyed");
                    frame[0].dispose();
                    System.exit(0);
                }
            });
            frame[0].setVisible(true);
            applet.init();
            applet.start();
            frame[0].validate();
            System.out.println("AppletViewer: started");
        });
    }
}
