package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Runs a stand-in server of stubs/ (java stubs/NAME.java PORT ARGS...) for a test and waits for its port. */
final class StubProcess implements AutoCloseable {
    final int port;
    private final Process process;

    StubProcess(String name, String... args) throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", "" + port));
        cmd.addAll(List.of(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), name + ".log")).start();
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException(name + " did not start", e);
                }
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** A site in a fresh config folder. */
    static SiteInfo site(int protocol, String host, String user, String password) throws IOException {
        AppPaths.setConfigDir(Files.createTempDirectory("dalrinex-cfg").toString());
        SiteInfo site = SiteInfo.createDefault();
        site.protocol = protocol;
        site.host = host;
        site.setUser(user);
        site.setPassword(password);
        return site;
    }

    /** A local file of random bytes. */
    static QueueFile file(int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = File.createTempFile("dalrinex", ".bin");
        Files.write(f.toPath(), data);
        return QueueFile.fromFile(f);
    }

    static File temp() throws IOException {
        File f = File.createTempFile("dalrinex-dl", ".bin");
        f.delete();
        return f;
    }
}
