/*
 * Tests TadStore's lazy texture cache: get answers at once, with null on a miss while the decode
 * is queued, so the tests poll through await or sleep before reading. Each test gets a fresh
 * store, which is closed afterwards.
 */
package com.brirozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TadStoreTest {
    private static final String PACK = "data/sprites.tad";
    private final TadStore store = new TadStore(RuntimeEnvironment.getApplication().getAssets());

    @After
    public void close() {
        store.close();
    }

    /** Asks as a frame would, until the texture comes or three seconds pass. */
    private TadStore.Texture await(String pack, int index) throws InterruptedException {
        // 60 polls 50 ms apart make the three seconds.
        for (int i = 0; i < 60; i++) {
            TadStore.Texture texture = store.get(pack, index);
            if (texture != null)
                return texture;
            Thread.sleep(50);
        }
        return null;
    }

    private static void assertTexture(TadStore.Texture texture, int width, int height, int color) {
        assertNotNull(texture);
        assertEquals(width, texture.bitmap.getWidth());
        assertEquals(height, texture.bitmap.getHeight());
        assertEquals(color, texture.bitmap.getPixel(width / 2, height / 2));
    }

    @Test
    public void firstGetMissesAndQueuesTheDecode() throws InterruptedException {
        // Nothing is cached yet, so the first get must miss.
        assertNull(store.get(PACK, 1));
        assertTexture(await(PACK, 1), 32, 32, 0xFFFFD040);
        assertTexture(await(PACK, 0), 64, 36, 0xFF1E3A5F);
    }

    @Test
    public void recycledTextureIsDecodedAgain() throws InterruptedException {
        // A recycled bitmap counts as missing, so the next gets decode it anew.
        await(PACK, 1).bitmap.recycle();
        assertTexture(await(PACK, 1), 32, 32, 0xFFFFD040);
    }

    @Test
    public void prefetchDecodesTheWholePack() throws InterruptedException {
        store.prefetch(PACK);
        // get is called only once after the sleep, so prefetch must have decoded both textures
        // within 1.5 s.
        Thread.sleep(1500);
        assertTexture(store.get(PACK, 0), 64, 36, 0xFF1E3A5F);
        assertTexture(store.get(PACK, 1), 32, 32, 0xFFFFD040);
    }

    @Test
    public void badIndexOrPackYieldsNothingAndBreaksNoLaterGet() throws InterruptedException {
        store.prefetch("data/missing.tad");
        // Index 2 is past this pack's two textures, and the missing pack has none; both stay null
        // for the full three seconds.
        assertNull(await(PACK, 2));
        assertNull(await("data/missing.tad", 0));
        // A failed decode must not stop later requests.
        assertTexture(await(PACK, 1), 32, 32, 0xFFFFD040);
    }
}
