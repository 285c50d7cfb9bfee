/*
 * Decodes single textures out of packed asset files in the background and keeps them in a
 * size-bounded cache. get returns a cached Texture or queues a decode on a two-thread pool and
 * returns null, so callers must ask again later; prefetch queues every texture of a pack in one
 * task. A pack's header is parsed into lengths and offsets and shared through packs, and each
 * decode reopens the asset and skips to its texture's offset. close stops the pool and empties the
 * cache.
 */
package com.brirozo.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Reads TAD texture packs from the assets and decodes the requested textures on background threads.
 */
final class TadStore {
    private final AssetManager assets;
    private final ConcurrentHashMap<String, Pack> packs = new ConcurrentHashMap<>();
    /**
     * Keys of textures whose decode task is queued or running, so repeated get calls for one
     * missing texture queue only one task; the task removes its key in finally, so a failed decode
     * is tried again on the next get.
     */
    private final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final ExecutorService decoder = Executors.newFixedThreadPool(2, new ThreadFactory() {
        private int nextId;

        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                task.run();
            }, "SODOM-R texture " + nextId++);
            thread.setDaemon(true);
            return thread;
        }
    });
    private final LruCache<String, Texture> textures = new LruCache<String, Texture>(160 * 1024) {
        @Override
        protected int sizeOf(String key, Texture texture) {
            return texture.sizeKiB;
        }
    };

    TadStore(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Never blocks: a miss or a recycled bitmap queues a decode and returns null, and the result
     * shows up on a later call, for example get("walls.tad", 3) looks up "walls.tad#3".
     */
    Texture get(String packName, int textureIndex) {
        String key = key(packName, textureIndex);
        Texture texture = textures.get(key);
        if (texture != null && !texture.bitmap.isRecycled()) {
            return texture;
        }
        enqueue(packName, textureIndex);
        return null;
    }

    /**
     * Decodes the pack's textures in order within one task and skips pending, relying on decode's
     * cache check to pass over ones already cached; the interrupt check lets shutdownNow stop it
     * between textures, and the first IOException ends the whole loop.
     */
    void prefetch(String packName) {
        decoder.execute(() -> {
            try {
                Pack pack = pack(packName);
                for (int index = 0; index < pack.lengths.length; index++) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    decode(packName, index);
                }
            } catch (IOException ignored) {
            }
        });
    }

    void close() {
        // Interrupts running tasks and drops queued ones; cached bitmaps are not recycled here,
        // only removed from the cache.
        decoder.shutdownNow();
        textures.evictAll();
    }

    private void enqueue(String packName, int textureIndex) {
        String key = key(packName, textureIndex);
        if (!pending.add(key)) {
            return;
        }
        decoder.execute(() -> {
            try {
                decode(packName, textureIndex);
            } catch (IOException ignored) {
            } finally {
                pending.remove(key);
            }
        });
    }

    private void decode(String packName, int textureIndex) throws IOException {
        String key = key(packName, textureIndex);
        // The texture may already be cached by prefetch or an earlier task, so the file is not
        // read twice. A recycled one is read again.
        Texture cached = textures.get(key);
        if (cached != null && !cached.bitmap.isRecycled()) {
            return;
        }
        Pack pack = pack(packName);
        // An index outside the pack caches nothing, so get for it returns null on every call.
        if (textureIndex < 0 || textureIndex >= pack.lengths.length) {
            return;
        }
        // Each decode opens its own stream from the start of the asset, so tasks share no stream
        // position.
        try (InputStream input = new BufferedInputStream(assets.open(packName), 64 * 1024)) {
            skipFully(input, pack.offsets[textureIndex]);
            byte[] data = readExactly(input, pack.lengths[textureIndex]);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // decodeByteArray gives null for bytes it cannot decode; nothing is cached then and a
            // later get queues the decode again.
            if (bitmap != null) {
                textures.put(key, new Texture(bitmap));
            }
        }
    }

    private Pack pack(String packName) throws IOException {
        Pack existing = packs.get(packName);
        if (existing != null) {
            return existing;
        }
        Pack parsed = readHeader(packName);
        // Two threads may both parse a header; putIfAbsent keeps the first Pack and every caller
        // returns that one.
        Pack racedValue = packs.putIfAbsent(packName, parsed);
        return racedValue != null ? racedValue : parsed;
    }

    /**
     * The header is ASCII numbers each ended by 'q': the texture count, then one length per
     * texture, then the texture bytes back to back. For "2q10q20q" the header takes 2+3+3 = 8
     * bytes, so the offsets are 8 and 18.
     */
    private Pack readHeader(String packName) throws IOException {
        try (InputStream input = new BufferedInputStream(assets.open(packName), 16 * 1024)) {
            Token countToken = readToken(input);
            int count = Integer.parseInt(countToken.value.trim());
            int[] lengths = new int[count];
            long position = countToken.bytes;
            for (int index = 0; index < count; index++) {
                Token lengthToken = readToken(input);
                lengths[index] = Integer.parseInt(lengthToken.value.trim());
                position += lengthToken.bytes;
            }
            long[] offsets = new long[count];
            for (int index = 0; index < count; index++) {
                offsets[index] = position;
                position += lengths[index];
            }
            return new Pack(lengths, offsets);
        }
    }

    /**
     * Reads up to and including the 'q', and the byte count includes it, so summed token sizes
     * match the header's length in the file; end of stream before a 'q' throws.
     */
    private static Token readToken(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesRead = 0;
        int value;
        while ((value = input.read()) >= 0) {
            bytesRead++;
            if (value == 'q') {
                return new Token(out.toString("US-ASCII"), bytesRead);
            }
            out.write(value);
        }
        throw new IOException("Truncated TAD header");
    }

    private static String key(String packName, int textureIndex) {
        return packName + '#' + textureIndex;
    }

    /**
     * skip may return 0 before the end of the stream, so one byte is read to tell a real end of
     * stream from a stall and still make progress.
     */
    private static void skipFully(InputStream input, long bytes) throws IOException {
        long remaining = bytes;
        while (remaining > 0L) {
            long skipped = input.skip(remaining);
            if (skipped <= 0L) {
                if (input.read() < 0) {
                    throw new IOException("EOF");
                }
                skipped = 1L;
            }
            remaining -= skipped;
        }
    }

    /**
     * A single read may fill only part of the array, so it loops until the requested length is in
     * or the stream ends.
     */
    private static byte[] readExactly(InputStream input, int bytes) throws IOException {
        byte[] data = new byte[bytes];
        int total = 0;
        while (total < bytes) {
            int read = input.read(data, total, bytes - total);
            if (read < 0) {
                throw new IOException("EOF");
            }
            total += read;
        }
        return data;
    }

    private static final class Pack {
        final int[] lengths;
        final long[] offsets;

        Pack(int[] lengths, long[] offsets) {
            this.lengths = lengths;
            this.offsets = offsets;
        }
    }

    private static final class Token {
        final String value;
        final int bytes;

        Token(String value, int bytes) {
            this.value = value;
            this.bytes = bytes;
        }
    }

    /**
     * Pairs the decoded bitmap with a shader built once with MIRROR tiling on both axes, so
     * callers can draw it without making their own.
     */
    static final class Texture {
        final Bitmap bitmap;
        final BitmapShader shader;
        final int sizeKiB;

        Texture(Bitmap bitmap) {
            this.bitmap = bitmap;
            // Sizes are in KiB, so the cache holds about 160 MiB. The floor of 1 keeps tiny
            // bitmaps from counting as free. The size is taken here because a recycled bitmap
            // reports 0 bytes, and the cache needs the same size when it removes the entry.
            this.sizeKiB = Math.max(1, bitmap.getByteCount() / 1024);
            this.shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        }
    }
}
