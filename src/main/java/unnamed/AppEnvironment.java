package unnamed;

/** Facts of the environment the program runs in. */
public final class AppEnvironment {
    private AppEnvironment() {
    }

    /** True in an applet sandbox (a security manager guards the file system). */
    @SuppressWarnings("removal")
    public static boolean isSandboxed() {
        return System.getSecurityManager() != null;
    }
}
