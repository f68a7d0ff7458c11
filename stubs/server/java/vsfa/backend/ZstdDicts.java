package vsfa.backend;

import com.github.luben.zstd.Zstd;
import com.github.luben.zstd.ZstdDecompressCtx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in backend: the zstd side of the app's traffic. The dictionaries are the app's own raw files
 * (res/raw/_1x1 for login, res/raw/u1x1 for sync uploads), unpacked the way the app unpacks them:
 * byte 14 is the header length, the fourth byte from the end fixes where the zstd frame starts.
 */
final class ZstdDicts {
    private static final byte[] MAGIC = {(byte) 0x28, (byte) 0xB5, (byte) 0x2F, (byte) 0xFD};

    final byte[] login;
    final byte[] upload;

    ZstdDicts(Path rawDir) throws IOException {
        login = unpack(Files.readAllBytes(rawDir.resolve("_1x1")), 6166);
        upload = unpack(Files.readAllBytes(rawDir.resolve("u1x1")), 20 * 5632);
    }

    private static byte[] unpack(byte[] src, int size) throws IOException {
        int headerLength = src[14];
        int startPos = headerLength - (src[src.length - 4] - headerLength + 162);
        byte[] dict = new byte[size];
        try (ZstdDecompressCtx ctx = new ZstdDecompressCtx()) {
            int n = ctx.decompressByteArray(dict, 0, size, src, startPos, src.length - headerLength);
            if (n != size) throw new IOException("dictionary size " + n + " != " + size);
        }
        return dict;
    }

    static boolean isZstd(byte[] data) {
        if (data.length < 4) return false;
        for (int i = 0; i < 4; i++) if (data[i] != MAGIC[i]) return false;
        return true;
    }

    static byte[] decompress(byte[] src, byte[] dict) throws IOException {
        long size = Zstd.decompressedSize(src);
        if (size <= 0) throw new IOException("zstd frame without content size");
        byte[] dst = new byte[(int) size];
        long n = dict == null ? Zstd.decompress(dst, src) : Zstd.decompressUsingDict(dst, 0, src, 0, src.length, dict);
        if (Zstd.isError(n)) throw new IOException(Zstd.getErrorName(n));
        return dst;
    }

    static byte[] compress(byte[] src, byte[] dict) {
        return dict == null ? Zstd.compress(src, 3) : Zstd.compressUsingDict(src, dict, 3);
    }
}
