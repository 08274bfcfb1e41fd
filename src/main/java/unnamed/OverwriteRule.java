package unnamed;

/**
 * The default permission a site gives to files it creates ("Default Permission" of the
 * site's permission inheritance). It is a FileAttributes; the site settings copy it as one.
 */
public class OverwriteRule extends FileAttributes {

    public OverwriteRule(int mode) {
        super(mode);
    }
}
