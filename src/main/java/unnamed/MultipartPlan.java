package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parent item of a multipart upload. Its parts are MultiPartChildJob items in a group whose
 * representative is this plan; a checksum item (type 15) computes the part hashes.
 */
public class MultipartPlan extends TransferJob {
    public static final int CHUNK_SIZE = 1024 * 1024;

    public long fileLength = 0;
    public long partSize = 0;
    public long minPartSize = 0;
    public long totalLength = 0;
    /** 0 = not started, 1 = started, 3 = to be aborted. */
    public int state = 0;
    public String uploadId = null;
    public String checksum = null;
    /** Hex SHA-256 hashes of the 1 MiB chunks of each part, by part number. */
    final Map<Integer, List<String>> partHashes = new HashMap<Integer, List<String>>();

    public MultipartPlan() {
        type = EXTENSION_MULTI_UPLOAD_PARENT;
    }

    /**
     * Computes the SHA-256 hashes of the 1 MiB chunks of one part of the source (cached unless recompute).
     */
    public List<String> checksumPart(int part, long partSize, boolean recompute, TransferCallback callback)
            throws NoSuchAlgorithmException, IOException, RemoteException {
        synchronized (partHashes) {
            if (!recompute && partHashes.containsKey(part)) return partHashes.get(part);
        }
        if (source == null) throw new RemoteException("The multipart upload has no source file");
        long length = totalLength > 0 ? totalLength : fileLength;
        long start = part * partSize;
        long end = Math.min(start + partSize, length);
        List<String> hashes = new ArrayList<String>();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        ByteBuffer buffer = ByteBuffer.allocate(CHUNK_SIZE);
        FileChannel channel = source.openChannel("r");
        try {
            long pos = start;
            do {
                if (callback != null) callback.onFile(source);
                buffer.clear();
                buffer.limit((int) Math.min(CHUNK_SIZE, end - pos));
                while (buffer.hasRemaining()) {
                    if (channel.read(buffer, pos + buffer.position()) < 0) break;
                }
                buffer.flip();
                md.reset();
                md.update(buffer);
                hashes.add(toHex(md.digest()));
                pos += CHUNK_SIZE;
            } while (pos < end);
        } finally {
            channel.close();
        }
        synchronized (partHashes) {
            partHashes.put(part, hashes);
        }
        return hashes;
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Override
    protected void applyOptions(HashMap<?, ?> optionMap) {
        super.applyOptions(optionMap);
        partSize = ArgUtil.parseLong((String) optionMap.get(OPTION_MULTI_UPLOAD_PART_SIZE), 0L);
        fileLength = ArgUtil.parseLong((String) optionMap.get(OPTION_MULTI_UPLOAD_FILE_LENGTH), 0L);
        totalLength = fileLength;
        state = ArgUtil.parseInt((String) optionMap.get(OPTION_MULTI_UPLOAD_STEP), 0);
        uploadId = ArgUtil.toText((String) optionMap.get(OPTION_MULTI_UPLOAD_ID), null);
        checksum = ArgUtil.toText((String) optionMap.get(OPTION_MULTI_UPLOAD_CHECKSUM), null);
    }

    @Override
    public String getOptionsString() {
        String options = super.getOptionsString();
        options += (options.length() > 0 ? "," : "") + OPTION_MULTI_UPLOAD_PART_SIZE + "=" + partSize
                + "," + OPTION_MULTI_UPLOAD_FILE_LENGTH + "=" + fileLength + "," + OPTION_MULTI_UPLOAD_STEP + "=" + state;
        if (uploadId != null) options += "," + OPTION_MULTI_UPLOAD_ID + "=" + JobAttributes.quote(uploadId);
        if (checksum != null) options += "," + OPTION_MULTI_UPLOAD_CHECKSUM + "=" + JobAttributes.quote(checksum);
        return options;
    }
}
