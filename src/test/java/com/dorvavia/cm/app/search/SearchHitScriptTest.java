package com.dorvavia.cm.app.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.orchid.event.impl.EventDataCodec;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * One click on a search hit's title runs its view event twice, the container's onClick and the
 * link's href (OSearchThumbBase); the pages' script (dorvavia-core.js, in node with a window of a form alone) posts
 * the work frame's form once, and again once the post has had its seconds.
 */
public class SearchHitScriptTest extends TestBase
{
    private static final String WINDOW = "var posts = [], form = { elements: {}, submit: function() { posts.push("
        + "this.elements.$contentId.value); }, appendChild: function(input) { this.elements[input.name] = input; } };\n"
        + "var win = { posts: posts, frames: {}, document: { mainform: form, write: function() {},\n"
        + "    createElement: function() { return {}; } } };\n"
        + "win.window = win.top = win; form.ownerDocument = win.document;\n"
        + "require('vm').runInNewContext(require('fs').readFileSync(0, 'utf8'), win);\n"
        + "console.log(posts.join(' '));";

    public void testAClickOnAHitPostsTheWorkFrameOnce() throws Exception
    {
        EventDataCodec.EncodeResult view = EventDataCodec.encodeJS(Actions.getViewEventData(new ContentId(1, 13)));
        String page = readFully(new FileInputStream(new File(System.getProperty("basedir", "."),
            "src/main/webapp/dorvavia/cm/script/dorvavia-core.js"))) + "\n" + view.getJSS()
            + view.getJSC() + ";\n" + view.getJSC() + ";\nposts.push('/');\ndocument.mainform.postedAt -= 3001;\n" + view.getJSC();
        Process node = new ProcessBuilder("node", "-e", WINDOW).redirectErrorStream(true).start();
        OutputStream in = node.getOutputStream();
        in.write(page.getBytes("UTF-8"));
        in.close();
        assertEquals("1.13 / 1.13", readFully(node.getInputStream()).trim());
    }
}
