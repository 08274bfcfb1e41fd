package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class Asn1ObjectTest {
    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    static Asn1Object sequence() throws Asn1Exception {
        Asn1Object seq = Asn1Object.createInstance(Asn1Tag.SEQUENCE);
        seq.addChild(Asn1Object.createWithValue(Asn1Tag.INTEGER, BigInteger.valueOf(5)));
        seq.addChild(Asn1Object.createWithValue(Asn1Tag.BOOLEAN, Boolean.TRUE));
        seq.addChild(Asn1Object.createInstance(Asn1Tag.NULL));
        seq.addChild(Asn1Object.createWithValue(Asn1Tag.OBJECT_ID, "1.2.840.113549"));
        seq.addChild(Asn1Object.createWithValue(Asn1Tag.OCTET_STRING, bytes(1, 2)));
        seq.addChild(Asn1Object.createWithValue(Asn1Tag.PrintableString, "Hi"));
        Asn1Object ctx = Asn1Object.createInstance(Asn1Tag.ContextSpecific);
        ctx.addChild(Asn1Object.createWithValue(Asn1Tag.INTEGER, 128));
        seq.addChild(ctx);
        return seq;
    }

    @Test
    void sequenceIsDerEncodedToKnownBytes() throws Exception {
        Asn1Object seq = sequence();
        assertTrue(seq instanceof Composite && seq.hasTag(Asn1Tag.SEQUENCE));
        assertEquals(7, seq.getChildCount());
        assertTrue(seq.getChild(1) instanceof Asn1Boolean && !(seq.getChild(0) instanceof Asn1Boolean));
        assertArrayEquals(bytes(0x30, 0x1E, 0x02, 0x01, 0x05, 0x01, 0x01, 0xFF, 0x05, 0x00,
                0x06, 0x06, 0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x04, 0x02, 0x01, 0x02, 0x13, 0x02, 0x48, 0x69,
                0xA0, 0x04, 0x02, 0x02, 0x00, 0x80), Asn1Encoder.encode(seq));
        assertEquals(sequence(), seq);
        Asn1Object other = sequence();
        other.getChild(0).setValue(BigInteger.valueOf(6));
        assertNotEquals(other, seq);
    }

    @Test
    void longLengthsAndSetOrder() throws Exception {
        byte[] encoded = Asn1Encoder.encode(Asn1Object.createWithValue(Asn1Tag.OCTET_STRING, new byte[200]));
        assertArrayEquals(bytes(0x04, 0x81, 0xC8), java.util.Arrays.copyOf(encoded, 3));
        assertEquals(203, encoded.length);
        Asn1Object set = Asn1Object.createInstance(Asn1Tag.SET);
        set.addChild(Asn1Object.createWithValue(Asn1Tag.INTEGER, 2));
        set.addChild(Asn1Object.createWithValue(Asn1Tag.BOOLEAN, false));
        assertArrayEquals(bytes(0x31, 0x06, 0x01, 0x01, 0x00, 0x02, 0x01, 0x02), Asn1Encoder.encode(set));
    }

    @Test
    void cachedEncodingAndErrors() throws Exception {
        Asn1Object seq = sequence();
        seq.cacheEncoding();
        assertArrayEquals(Asn1Encoder.encode(sequence()), seq.getContent());
        assertThrows(IllegalArgumentException.class, () -> seq.getChild(7));
        assertThrows(Asn1Exception.class, () -> Asn1Encoder.encode(Asn1Object.createWithValue(Asn1Tag.INTEGER, "five")));
        assertThrows(Asn1Exception.class, () -> Asn1Encoder.encode(Asn1Object.createWithValue(Asn1Tag.OBJECT_ID, "1")));
        assertEquals("ASN.1 type SEQUENCE [48]", Asn1Object.createInstance(Asn1Tag.SEQUENCE).toString());
    }
}
