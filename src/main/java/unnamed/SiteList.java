package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The sites of the Site Manager: a tree of folders and sites kept in sites.xml in the
 * configuration folder, read on first use. findSite answers from it.
 */
public final class SiteList {

    private static final Log log = LogFactory.getLog(SiteList.class);

    public static final String FILE_NAME = "sites.xml";

    /** Every site by name (the first of equal names). */
    static final Map<String, SiteInfo> sites = new LinkedHashMap<String, SiteInfo>();

    private static final CollatedNodeComparator order = new CollatedNodeComparator();

    private static DefaultTreeModel model;

    private SiteList() {
    }

    public static File file() {
        return new File(AppPaths.getConfigDir(), FILE_NAME);
    }

    /** The tree of the Site Manager; its root is the top folder. */
    public static synchronized DefaultTreeModel getModel() {
        if (model == null) {
            load();
        }
        return model;
    }

    public static DefaultMutableTreeNode getRoot() {
        return (DefaultMutableTreeNode) getModel().getRoot();
    }

    /** The site of that name; a placeholder named "-1" when there is none (the queue marks such jobs). */
    static synchronized SiteInfo findSite(String name) {
        getModel();
        SiteInfo site = sites.get(name);
        if (site == null) {
            site = SiteInfo.createDefault();
            site.setName("-1");
        }
        return site;
    }

    static DefaultMutableTreeNode newNode(BookmarkNode item) {
        return new DefaultMutableTreeNode(item, item.isFolder());
    }

    /**
     * (Re)reads the list from the configuration folder; a missing file gives an empty list, an unreadable one the
     * sites read before the fault, and a copy of it (sites.xml.bad) that the next save does not overwrite.
     */
    public static synchronized void load() {
        final DefaultMutableTreeNode root = newNode(new SortableBookmarkNode(Messages.get("Sites")));
        File file = file();
        if (file.isFile()) {
            try {
                XMLReader reader = AppContext.xmlReader;
                if (reader == null) {
                    reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                }
                reader.setContentHandler(new DefaultHandler() {
                    private DefaultMutableTreeNode folder = root;
                    private SiteInfo site;

                    public void startElement(String uri, String local, String qName, Attributes atts) {
                        if (qName.equals("folder")) {
                            DefaultMutableTreeNode node = newNode(new SortableBookmarkNode(atts.getValue("name")));
                            folder.add(node);
                            folder = node;
                        } else if (qName.equals("site")) {
                            site = readSite(atts);
                            folder.add(newNode(new SortableBookmarkNode(site)));
                        } else if (qName.equals("metadata") && site != null) {
                            site.metadata.put(atts.getValue("name"), atts.getValue("value"));
                        }
                    }

                    public void endElement(String uri, String local, String qName) {
                        if (qName.equals("folder")) {
                            folder = (DefaultMutableTreeNode) folder.getParent();
                        } else if (qName.equals("site")) {
                            site = null;
                        }
                    }
                });
                reader.parse(new InputSource(file.toURI().toString()));
            } catch (Exception e) {
                log.error("Cannot read " + file, e);
                try {
                    Files.copy(file.toPath(), new File(file.getPath() + ".bad").toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException copyError) {
                    log.error("Cannot copy " + file, copyError);
                }
            }
        }
        if (model == null) {
            model = new DefaultTreeModel(root, true) {
                /** A folder renamed in the tree. */
                public void valueForPathChanged(TreePath path, Object newValue) {
                    String name = newValue == null ? "" : newValue.toString().trim();
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                    if (!name.isEmpty()) {
                        ((BookmarkNode) node.getUserObject()).setName(name);
                        changed(node);
                        save();
                    }
                }
            };
        } else {
            model.setRoot(root);
        }
        reindex();
    }

    /** Writes the list to the configuration folder. */
    public static synchronized void save() {
        File file = file();
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sites>\n");
                writeChildren(out, getRoot(), "  ");
                out.write("</sites>\n");
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Cannot write " + file, e);
        }
    }

    /**
     * Adds a folder or site to a folder at its place in the order; a site whose name is taken
     * gets a number added. A site given as the folder means the site's folder, null the top folder.
     */
    static synchronized DefaultMutableTreeNode add(BookmarkNode folder, BookmarkNode item) {
        DefaultMutableTreeNode parent = folderNode(find(folder));
        if (!item.isFolder()) {
            String name = item.toString() == null ? "" : item.toString();
            String unique = name;
            for (int i = 2; sites.containsKey(unique); i++) {
                unique = name + " (" + i + ")";
            }
            item.setName(unique);
        }
        DefaultMutableTreeNode node = newNode(item);
        getModel().insertNodeInto(node, parent, indexFor(parent, item));
        reindex();
        return node;
    }

    static synchronized void remove(DefaultMutableTreeNode node) {
        if (node.getParent() != null) {
            getModel().removeNodeFromParent(node);
            reindex();
        }
    }

    /**
     * Moves a node into the folder of the target (the target itself, or a site's folder).
     * @return false when nothing moved: the target is the node, inside it, or already its folder
     */
    static synchronized boolean move(DefaultMutableTreeNode node, DefaultMutableTreeNode target) {
        DefaultMutableTreeNode parent = folderNode(target);
        if (node.getParent() == null || node == parent || node.isNodeDescendant(parent)
                || node.getParent() == parent) {
            return false;
        }
        getModel().removeNodeFromParent(node);
        getModel().insertNodeInto(node, parent, indexFor(parent, (BookmarkNode) node.getUserObject()));
        reindex();
        return true;
    }

    /** After a rename: moves the node to its place in the order and repaints it. */
    static synchronized void changed(DefaultMutableTreeNode node) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        if (parent != null) {
            int index = parent.getIndex(node);
            parent.remove(index);
            int place = indexFor(parent, (BookmarkNode) node.getUserObject());
            parent.insert(node, index);
            if (place != index) {
                getModel().removeNodeFromParent(node);
                getModel().insertNodeInto(node, parent, place);
            }
        }
        getModel().nodeChanged(node);
        reindex();
    }

    /** The tree node holding the entry, or null. */
    static DefaultMutableTreeNode find(BookmarkNode item) {
        if (item == null) {
            return null;
        }
        for (Enumeration<?> e = getRoot().depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            if (node.getUserObject() == item) {
                return node;
            }
        }
        return null;
    }

    private static DefaultMutableTreeNode folderNode(DefaultMutableTreeNode node) {
        if (node == null) {
            return getRoot();
        }
        return ((BookmarkNode) node.getUserObject()).isFolder() ? node : (DefaultMutableTreeNode) node.getParent();
    }

    private static int indexFor(DefaultMutableTreeNode parent, BookmarkNode item) {
        int i = 0;
        while (i < parent.getChildCount()
                && order.compare(((DefaultMutableTreeNode) parent.getChildAt(i)).getUserObject(), item) <= 0) {
            i++;
        }
        return i;
    }

    private static void reindex() {
        sites.clear();
        for (Enumeration<?> e = getRoot().preorderEnumeration(); e.hasMoreElements();) {
            BookmarkNode item = (BookmarkNode) ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (!item.isFolder() && !sites.containsKey(item.getName())) {
                sites.put(item.getName(), item.getSite());
            }
        }
    }

    // ---- the file: <folder name="..."> and <site attribute="value" ...><metadata name value/></site>

    /** The SiteInfo fields written as attributes, besides name, user, port and the two passphrases. */
    private static List<Field> siteFields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : SiteInfo.class.getFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && !Modifier.isTransient(m) && !Modifier.isVolatile(m)
                    && !Map.class.isAssignableFrom(f.getType())) {
                fields.add(f);
            }
        }
        return fields;
    }

    private static void writeChildren(Writer out, DefaultMutableTreeNode folder, String indent) throws IOException {
        for (int i = 0; i < folder.getChildCount(); i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) folder.getChildAt(i);
            BookmarkNode item = (BookmarkNode) node.getUserObject();
            if (item.isFolder()) {
                out.write(indent + "<folder name=\"" + escape(item.getName()) + "\">\n");
                writeChildren(out, node, indent + "  ");
                out.write(indent + "</folder>\n");
                continue;
            }
            SiteInfo site = item.getSite();
            StringBuilder b = new StringBuilder(indent).append("<site");
            attribute(b, "name", site.getName());
            attribute(b, "user", site.getUser());
            attribute(b, "port", String.valueOf(site.getPort()));
            attribute(b, "keyPassphrase", site.getKeyPassphrase());
            attribute(b, "encryptionPassword", site.getEncryptionPassword());
            for (Field f : siteFields()) {
                try {
                    attribute(b, f.getName(), AppSettings.toText(f.get(site)));
                } catch (IllegalAccessException e) {
                    log.error(e);
                }
            }
            out.write(b.append(">\n").toString());
            for (Map.Entry<String, String> e : site.metadata.entrySet()) {
                out.write(indent + "  <metadata name=\"" + escape(e.getKey()) + "\" value=\""
                        + escape(e.getValue()) + "\"/>\n");
            }
            out.write(indent + "</site>\n");
        }
    }

    private static void attribute(StringBuilder b, String name, String value) {
        if (value != null) {
            b.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\n': b.append("&#10;"); break;
                case '\r': b.append("&#13;"); break;
                case '\t': b.append("&#9;"); break;
                default:
                    if (c >= 0x20) {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }

    private static String text(Attributes atts, String name) {
        String value = atts.getValue(name);
        return value == null ? "" : value;
    }

    private static SiteInfo readSite(Attributes atts) {
        SiteInfo site = SiteInfo.createDefault();
        site.setName(text(atts, "name"));
        site.setUser(text(atts, "user"));
        site.setPort(ArgUtil.parseInt(atts.getValue("port"), 21));
        site.setKeyPassphrase(text(atts, "keyPassphrase"));
        site.setEncryptionPassword(text(atts, "encryptionPassword"));
        for (Field f : siteFields()) {
            String text = atts.getValue(f.getName());
            if (text == null) {
                continue;
            }
            try {
                Object value = AppSettings.fromText(f.getType(), text);
                if (value != null) {
                    f.set(site, value);
                }
            } catch (RuntimeException | IllegalAccessException e) {
                log.warn("Bad site value " + f.getName() + "=" + text);
            }
        }
        return site;
    }
}
