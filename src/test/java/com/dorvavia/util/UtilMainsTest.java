package com.dorvavia.util;

import com.dorvavia.test.common.JavaMain;
import com.dorvavia.test.common.TestBase;
import com.dorvavia.util.impl.CalendarQueue;
import com.dorvavia.util.impl.LinkedListQueue;
import com.dorvavia.util.impl.RepeatingTimerEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Each utility main() runs in a JVM of its own on small arguments or a file made here and
 * prints its result. The demo mains that loop for ever are stopped once they printed their first result.
 */
public class UtilMainsTest extends TestBase
{
    public void testMainsThatReturn() throws Exception
    {
        File jpeg = new File(getTempDir(), "image.jpg");
        ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        assertEquals("width=5, height=4", run(ImageSizeReader.class, jpeg.getPath()).trim());

        assertEquals("10 11 12 20 21 22 30 31 32", run(IteratorMerge.class).replaceAll("\\s+", " ").trim());
        assertEquals("1 2 2 3 3 ---------------- 1 2 3",
                run(IteratorSort.class).replaceAll("\\s+", " ").trim());

        String matches = run(PatternMatcher.class, "a%b_c", "axxbyc", "abc");
        assertTrue(matches, matches.contains("1 Wildcard: %") && matches.contains("3 Wildcard: _"));
        assertTrue(matches, matches.contains("match('axxbyc') -> true") && matches.contains("match('abc') -> false"));

        String scrambled = run(Scrambler.class, "hello", "key");
        assertTrue(scrambled, scrambled.contains("Clear =hello") && !scrambled.contains("Cipher=hello"));

        assertTrue(run(StringPacker.class, "foo", "a b").contains("unpacked strings: 'foo' 'a b'"));
        assertTrue(run(TimeStringParser.class, "1h 30s").contains("1h 30s=3630000"));
        assertEquals("1 2 3", run(LinkedListQueue.class, "3", "1", "2").trim());

        String calendar = run(CalendarQueue.class, "0", "256", "0.75");
        assertTrue(calendar, calendar.startsWith("1    1 0 ") && calendar.contains("\n256    "));
    }

    public void testDemoMainsPrintTheirFirstResults() throws Exception
    {
        assertTrue(runUntil("sleeping", TimeoutCache.class).startsWith("test1()\n1=1\n2=2\n3=3\n"));

        String lru = runUntil("% hits", LruTimeoutCache.class);
        assertTrue(lru, lru.startsWith("test2(sleep)\n") && !lru.contains("###"));

        assertTrue(runUntil("Preloading\\.", TimeoutCacheSizeLimiter.class).startsWith("Preloading."));

        String timer = runUntil("s\n\\d+\n", RepeatingTimerEvent.class);
        assertTrue(timer, timer.matches("\\d+ interval = 2 s\n\\d+\n"));
    }

    /** An access timeout softens the least recently used entries, not only those after the newest. */
    public void testLruTimeoutCacheSoftensItsIdleEntry() throws Exception
    {
        LruTimeoutCache cache = new LruTimeoutCache();
        cache.setSoftAccessTimeout(200);
        cache.put("idle", "a");
        Thread.sleep(400);
        cache.put("fresh", "b");
        cache.checkTimeouts();
        assertEquals(1, cache.softSize());
    }

    /** The name lookup passes over the private statics of the class it reads. */
    public void testStaticValuePrinterPassesOverPrivateStatics() throws Exception
    {
        assertEquals("ONE", new StaticValuePrinter(Constants.class).getName(1));
    }

    /** Constants whose first static is private. */
    public static class Constants
    {
        private static final Object LOCK = new Object();
        public static final int ONE = 1;
    }

    private String run(Class<?> main, String... args) throws Exception
    {
        return new JavaMain(getTempDir(), main.getName(), new String[0], args).run("");
    }

    /** Output of main up to where it matches regex; then its JVM is ended. */
    private String runUntil(String regex, Class<?> main, String... args) throws Exception
    {
        Process process = new JavaMain(getTempDir(), main.getName(), new String[0], args).start().getProcess();
        StringBuilder out = new StringBuilder();
        try {
            InputStream in = process.getInputStream();
            for (int b; !Pattern.compile(regex).matcher(out).find() && (b = in.read()) != -1;) {
                out.append((char) b);
            }
        } finally {
            process.destroy();
        }
        return out.toString();
    }
}
