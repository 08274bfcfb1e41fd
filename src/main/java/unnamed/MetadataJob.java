package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Changes the metadata (and custom headers) of the source objects. */
public class MetadataJob extends TransferJob {
    public Map<String, String> metadata = new LinkedHashMap<String, String>();
    public Map<String, String> customHeaders = new LinkedHashMap<String, String>();
    public boolean recursive = false;

    public MetadataJob() {
        type = EXTENSION_METADATA;
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        readMap(metadata, (String) optionMap.get(OPTION_METADATA_KEY), (String) optionMap.get(OPTION_METADATA_VALUE));
        readMap(customHeaders, (String) optionMap.get(OPTION_METADATA_REMOVE_KEY), (String) optionMap.get(OPTION_METADATA_REMOVE_VALUE));
        recursive = ArgUtil.parseBoolean((String) optionMap.get(OPTION_RECURSIVE), false);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        options += writeMap(metadata, OPTION_METADATA_KEY, OPTION_METADATA_VALUE);
        options += writeMap(customHeaders, OPTION_METADATA_REMOVE_KEY, OPTION_METADATA_REMOVE_VALUE);
        if (recursive) options += "," + OPTION_RECURSIVE + "=T";
        return options.startsWith(",") ? options.substring(1) : options;
    }

    /** Keys and values are each joined with ";", a ";" inside is written as "\;" and a "\" as "\\". */
    private static String writeMap(Map<String, String> map, String keyOption, String valueOption) {
        if (map.isEmpty()) return "";
        StringBuilder keys = new StringBuilder(), values = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (keys.length() > 0) { keys.append(INNER_DELIM); values.append(INNER_DELIM); }
            keys.append(escape(e.getKey()));
            values.append(escape(e.getValue()));
        }
        return "," + keyOption + "=" + JobAttributes.quote(keys.toString()) + "," + valueOption + "=" + JobAttributes.quote(values.toString());
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace(INNER_DELIM, "\\" + INNER_DELIM);
    }

    private static List<String> split(String s) {
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) sb.append(s.charAt(++i));
            else if (c == ';') { list.add(sb.toString()); sb.setLength(0); }
            else sb.append(c);
        }
        list.add(sb.toString());
        return list;
    }

    private static void readMap(Map<String, String> map, String keys, String values) {
        if (keys == null || keys.length() == 0) return;
        List<String> k = split(keys), v = split(values == null ? "" : values);
        for (int i = 0; i < k.size(); i++) map.put(k.get(i), i < v.size() ? v.get(i) : "");
    }
}
