/*
 * Checks PaddedBufferedCipher around a toy 8-byte cipher, HashDigest against known SHA-1 digests
 * and the JDK, and SeededRandom against a SHA-1 chain rebuilt by hand. The cipher tests compare
 * output with an independent in-place encryption, so padding, buffering and offsets are checked
 * without trusting the class under test. The error tests expect TextItem for a bad pad and
 * MessageError for an output array too short.
 */
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class CryptoTest
{
    /** 8-byte block cipher: XOR with the key, then add the position. */
    static class Toy implements Cipher
    {
        byte[] key;
        boolean enc;
        /**
         * Only a ByteData source works here, since the key is taken by casting.
         */
        public void configure(boolean e, ByteSource s) { enc = e; key = ((ByteData)s).getData(); }
        public String getName() { return "toy"; }
        public int getSize() { return 8; }
        public void reset() { }
        public int transform(byte[] in, int inOff, byte[] out, int outOff)
        {
            // Decryption undoes the two steps in reverse order: with key byte 1 at i = 1, 0x10
            // encrypts to (0x10 ^ 1) + 1 = 0x12 and decrypts to (0x12 - 1) ^ 1 = 0x10.
            for(int i = 0; i < 8; i++)
                out[outOff + i] = enc ? (byte)((in[inOff + i] ^ key[i]) + i) : (byte)((in[inOff + i] - i) ^ key[i]);
            return 8;
        }
    }

    static final ByteData KEY = new ByteData(new byte[] {3, 1, 4, 1, 5, 9, 2, 6});

    static PaddedBufferedCipher pbc(boolean enc)
    {
        PaddedBufferedCipher c = new PaddedBufferedCipher(new Toy());
        c.init(enc, KEY);
        return c;
    }

    /**
     * Encrypts in place, block by block, to build the expected ciphertext without
     * PaddedBufferedCipher; len must be a multiple of 8.
     */
    static byte[] toy(byte[] b, int off, int len)
    {
        Toy t = new Toy();
        t.configure(true, KEY);
        for(int i = off; i < off + len; i += 8)
            t.transform(b, i, b, i);
        return b;
    }

    /**
     * Each piece's output goes right after the previous one, at the offset that the returned
     * counts add up to; the total includes doFinal's bytes.
     */
    static int run(PaddedBufferedCipher c, byte[] in, int off, int len, int chunk, byte[] out, int outOff) throws TextItem
    {
        int n = 0;
        for(int p = 0; p < len; p += chunk)
            n += c.processBytes(in, off + p, Math.min(chunk, len - p), out, outOff + n);
        return n + c.doFinal(out, outOff + n);
    }

    @Test
    public void roundTripAtOffsets() throws Exception
    {
        int[] lens = {0, 5, 8, 16, 23, 40, 61}, chunks = {100, 3, 8, 13};
        for(int li = 0; li < lens.length; li++)
            for(int ci = 0; ci < chunks.length; ci++)
            {
                // The next multiple of 8 above len, so a whole pad block is added when len is
                // already a multiple: 0 gives 8, 5 gives 8, 16 gives 24.
                int len = lens[li], padded = (len / 8 + 1) * 8;
                byte[] plain = new byte[3 + len], want = new byte[5 + padded];
                new Random(len).nextBytes(plain);
                System.arraycopy(plain, 3, want, 5, len);
                // Each pad byte holds the pad count: len 5 gets three bytes of 3.
                Arrays.fill(want, 5 + len, 5 + padded, (byte)(padded - len));
                PaddedBufferedCipher enc = pbc(true);
                assertEquals(padded, enc.getOutputSize(len));
                byte[] ct = new byte[5 + padded], back = new byte[2 + padded];
                assertEquals(padded, run(enc, plain, 3, len, chunks[ci], ct, 5));
                assertArrayEquals(toy(want, 5, padded), ct);
                assertEquals(len, run(pbc(false), ct, 5, padded, chunks[ci], back, 2));
                // Nothing may be written in front of the output offset.
                assertArrayEquals(new byte[2], Arrays.copyOf(back, 2));
                assertArrayEquals(Arrays.copyOfRange(plain, 3, 3 + len), Arrays.copyOfRange(back, 2, 2 + len));
            }
    }

    @Test
    public void corruptPadRejected() throws Exception
    {
        // The first block ends in 4 but its last four bytes are 5, 3, 4, 4; the second claims 9,
        // more than a block.
        byte[][] bad = {{1, 2, 3, 4, 5, 3, 4, 4}, {9, 9, 9, 9, 9, 9, 9, 9}};
        for(int i = 0; i < bad.length; i++)
        {
            PaddedBufferedCipher dec = pbc(false);
            dec.processBytes(toy(bad[i], 0, 8), 0, 8, new byte[8], 0);
            try { dec.doFinal(new byte[8], 0); fail(); } catch(TextItem e) { }
        }
    }

    @Test
    public void shortOutputRejected() throws Exception
    {
        // 15 bytes cannot hold the whole blocks that 24 input bytes make.
        try { pbc(true).processBytes(new byte[24], 0, 24, new byte[15], 0); fail(); } catch(MessageError e) { }
        PaddedBufferedCipher c = pbc(true);
        // An empty output is accepted here, so the full block stays buffered; doFinal then needs
        // 16 bytes, that block plus a pad block.
        c.processBytes(new byte[8], 0, 8, new byte[0], 0);
        try { c.doFinal(new byte[15], 0); fail(); } catch(MessageError e) { }
    }

    static String sha1(String m)
    {
        HashDigest d = new HashDigest();
        // The character count equals the byte count only because the test messages are ASCII.
        d.update(m.getBytes(), 0, m.length());
        byte[] out = new byte[20];
        assertEquals(20, d.doFinal(out, 0));
        // The width of 40 keeps leading zero digits that BigInteger drops.
        return String.format("%040x", new BigInteger(1, out));
    }

    @Test
    public void hashDigestIsSha1() throws Exception
    {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1(""));
        // 56 bytes fill 14 words; the 0x80 byte opens word 14, so wOff reaches 15 and the length
        // needs a second block.
        assertEquals("a49b2446a02c645bf419f995b67091253a04a259", sha1("abcdefghbcdefghicdefghijdefghijkefghijklfghijklm"
                + "ghijklmnhijklmnoijklmnopjklmnopqklmnopqrlmnopqrsmnopqrstnopqrstu"));
        // Lengths 0..200 in 7-byte pieces from offset 3, one digest reused, against the JDK.
        HashDigest d = new HashDigest();
        byte[] data = new byte[203], out = new byte[20];
        new Random(1).nextBytes(data);
        // Reusing d after each doFinal also checks that its reset leaves no state behind.
        for(int len = 0; len <= 200; len++)
        {
            for(int p = 0; p < len; p += 7)
                d.update(data, 3 + p, Math.min(7, len - p));
            d.doFinal(out, 0);
            assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, 3, 3 + len)), out);
        }
    }

    /** SHA-1 of n as 8 little-endian bytes, then rest. */
    static ByteBuffer sha(long n, byte[] rest) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for(int i = 0; i < 8; i++)
            md.update((byte)(n >>> 8 * i));
        return ByteBuffer.wrap(md.digest(rest));
    }

    @Test
    public void seededRandomFollowsSha1Chain() throws Exception
    {
        // The clock seed is read between t0 and t1, so only that window is searched.
        long t0 = System.currentTimeMillis();
        SeededRandom r = new SeededRandom();
        long t1 = System.currentTimeMillis();
        r.setSeed(42L);
        int first = r.nextInt(), second = r.nextInt(), third = r.next(12);
        // Seeds: the clock, then 42. Each later step hashes the counter (1, 2, ...) and the last output.
        ByteBuffer out = null;
        byte[] s42 = {42, 0, 0, 0, 0, 0, 0, 0};
        for(long t = t0; t <= t1 && out == null; t++)
            if(sha(t, s42).getInt() == first)
                out = sha(t, s42);
        assertNotNull(out);
        out = sha(1, out.array());
        assertEquals(out.getInt(0), second);
        // next(12) is checked against the low 12 bits of the first two digest bytes.
        assertEquals(sha(2, out.array()).getShort() & 0xfff, third);
        // Random.nextLong asks for 32 bits twice.
        out = sha(3, sha(2, out.array()).array());
        // The low half is added as a signed int, so a negative low word borrows from the high one.
        assertEquals(((long)out.getInt(0) << 32) + sha(4, out.array()).getInt(0), r.nextLong());
    }
}
