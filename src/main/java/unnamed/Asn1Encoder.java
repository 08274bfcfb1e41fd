package unnamed;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * DER encoding of Asn1Object trees. Values: BOOLEAN Boolean, INTEGER/ENUMERATED BigInteger or Number,
 * BIT STRING/OCTET STRING byte[], OBJECT IDENTIFIER "1.2.840.113549" (dots or spaces), strings and times String.
 * An object with a cached encoding (Asn1Object.cacheEncoding) is written as cached.
 */
public final class Asn1Encoder {
    private Asn1Encoder() {
    }

    public static byte[] encode(Asn1Object obj) throws Asn1Exception {
        if (obj == null) {
            throw new Asn1Exception("no object to encode");
        }
        if (obj.getContent() != null) {
            return obj.getContent().clone();
        }
        Asn1Tag tag = obj.getTag();
        if (tag == null) {
            throw new Asn1Exception("Object not initialised, does not have a type");
        }
        int n = tag.tagNumber;
        if (n == 48 || n == 49) {
            byte[][] parts = new byte[obj.getChildCount()][];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = encode(obj.getChild(i));
            }
            if (n == 49) {
                Arrays.sort(parts, Arrays::compareUnsigned); // DER orders SET members by encoding
            }
            return wrap(n, concat(parts));
        }
        if (n == 128) {
            byte[] inner;
            if (obj.getChildCount() > 0) {
                byte[][] parts = new byte[obj.getChildCount()][];
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = encode(obj.getChild(i));
                }
                inner = concat(parts);
            } else if (obj.getValue() instanceof Asn1Object) {
                inner = encode((Asn1Object) obj.getValue());
            } else {
                inner = new byte[0];
            }
            return wrap(0xA0, inner);
        }
        return wrap(n, primitiveContent(tag, obj.getValue()));
    }

    private static byte[] primitiveContent(Asn1Tag tag, Object v) throws Asn1Exception {
        int n = tag.tagNumber;
        if (n == 5) {
            return new byte[0];
        }
        if (v == null) {
            throw new Asn1Exception(tag + " : no value");
        }
        try {
            switch (n) {
            case 1:
                return new byte[] { (byte) (((Boolean) v).booleanValue() ? 0xFF : 0) };
            case 2:
            case 10:
                return (v instanceof BigInteger ? (BigInteger) v : BigInteger.valueOf(((Number) v).longValue())).toByteArray();
            case 3:
                return concat(new byte[][] { { 0 }, (byte[]) v });
            case 6:
                return oid((String) v);
            case 28:
                return text(v, Charset.forName("UTF-32BE"));
            case 30:
                return text(v, StandardCharsets.UTF_16BE);
            case 20:
                return text(v, StandardCharsets.ISO_8859_1);
            case 4:
                return (byte[]) v;
            case 19:
            case 22:
            case 23:
            case 24:
                return text(v, StandardCharsets.US_ASCII);
            default:
                throw new Asn1Exception(tag + " -- Unknown type");
            }
        } catch (ClassCastException e) {
            throw new Asn1Exception(tag + " : wrong value type " + v.getClass().getName());
        }
    }

    private static byte[] text(Object v, Charset cs) {
        return v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(cs);
    }

    private static byte[] oid(String id) throws Asn1Exception {
        StringTokenizer st = new StringTokenizer(id, ". ");
        if (st.countTokens() < 2) {
            throw new Asn1Exception("illegal object identifier " + id);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            long first = Long.parseLong(st.nextToken());
            base128(out, first * 40 + Long.parseLong(st.nextToken()));
            while (st.hasMoreTokens()) {
                base128(out, Long.parseLong(st.nextToken()));
            }
        } catch (NumberFormatException e) {
            throw new Asn1Exception("illegal object identifier " + id);
        }
        return out.toByteArray();
    }

    private static void base128(ByteArrayOutputStream out, long v) {
        for (int s = (63 - Long.numberOfLeadingZeros(v | 1)) / 7 * 7; s > 0; s -= 7) {
            out.write((int) ((v >>> s) & 0x7F) | 0x80);
        }
        out.write((int) (v & 0x7F));
    }

    private static byte[] wrap(int identifier, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
        out.write(identifier);
        int len = content.length;
        if (len < 128) {
            out.write(len);
        } else {
            int bytes = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.write(content, 0, len);
        return out.toByteArray();
    }

    private static byte[] concat(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
