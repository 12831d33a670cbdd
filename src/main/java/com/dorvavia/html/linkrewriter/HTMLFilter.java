package com.dorvavia.html.linkrewriter;

import com.dorvavia.html.Dechunker;
import com.dorvavia.html.linkrewriter.impl.CookieUtil;
import com.dorvavia.html.simpleparser.Parser;
import com.dorvavia.html.simpleparser.Part;
import com.dorvavia.html.simpleparser.TagPart;
import com.dorvavia.html.simpleparser.TextPart;
import com.dorvavia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * This class accesses one HTML page and prints it on the given print writer.
 * Just before printing it will change the page according to the rewriters 
 * added by <code>add(String, String, String, Rewriter)</code>.
 * <p>
 * Example usage:<br>
 * <code>
 *   URL sourceUrl = new URL("http://www.site.example/");<br>
 *   HTMLFilter filter = new HTMLFilter(sourceUrl, true, true);<br>
 *   filter.add("img", "src", null, new AbsoluteRewriter());<br>
 *   filter.parse(request, response);<br>
 *   filter.printPage(writer); // Print the page!<br>
 * </code>
 */
@SuppressWarnings("unchecked")
public class HTMLFilter 
{
    protected static final String CLASS = HTMLFilter.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Shared by all instances and compared case-sensitively against names already normalized by
     * prepareRequest. "TE" normalizes to "Te", so that entry is the one that matches forwarded
     * requests.
     */
    public static HashSet hopByHopHeaders = new HashSet();

    private static int HEADER_READ_BUFFER_SIZE = 1024;

    static {
        hopByHopHeaders.add("Connection");
        hopByHopHeaders.add("Keep-Alive");
        hopByHopHeaders.add("Proxy-Authenticate");
        hopByHopHeaders.add("Proxy-Authorization");
        hopByHopHeaders.add("TE");
        hopByHopHeaders.add("Te");
        hopByHopHeaders.add("Trailers");
        hopByHopHeaders.add("Trailers-Encoding");
        hopByHopHeaders.add("Upgrade");
    }

    /**
     * Created lazily and filled from the client's Connection header. Nothing in this class clears
     * it, so names collected during one parse call stay excluded on later calls on the same
     * instance.
     */
    HashSet hopByHopHeadersFromConnectionHeader;

    // The parser used to parse the http response
    Parser parser;

    // The url to re-write
    URL sourceUrl;

    /**
     * True makes parse() use the raw socket path; false uses java.net.URLConnection.
     */
    boolean useInternalUrlConnection;

    // Whether to really parse
    boolean parseData;

    // The base to use when making links absolute
    String absoluteBase;

    // Do not rewrite urls with a protocol (<protocol>:// in the beginning of
    // the url)
    boolean skipLinksWithProtocol;

    // Do not rewrite absolute urls (start with a /)
    boolean skipAbsoluteLinks;

    // This matcher is used in the printPage phase
    LinkMatcher linkMatcher;

    // This <code>Rewriter</code> is used on all text parts of the HTML.
    Rewriter textRewriter;

    // When the page has been printed, it should not be printed again
    boolean rewritten = false;

    // If rewriting binary content, not html.
    byte[] binaryContent = null;

    // If requested not to parse the text, then it will be saved here
    String unparsedText = null;

    public HTMLFilter(URL sourceUrl, boolean skipLinksWithProtocol,
            boolean skipAbsoluteLinks) 
    {
        // Uses the source URL as the base for absolutizing, the default parser and the
        // URLConnection path.
        this(sourceUrl, skipLinksWithProtocol, skipAbsoluteLinks,
                sourceUrl.toString(), null, false);
    }
        
    /**
     * @param sourceUrl The url to read from in the parse phase
     * @param skipAbsoluteLinks True if absolute links should not be changed.
     * @param absoluteBase The base to use when turning relative urls into
     * absolute urls in the absolutize phase.
     * @param parseTags Tags handed to the parser, or null for the default
     * parser.
     */
    public HTMLFilter(URL sourceUrl, boolean skipLinksWithProtocol,
            boolean skipAbsoluteLinks, String absoluteBase,
            String[] parseTags, boolean useInternalUrlConnection) 
    {
        this.sourceUrl = sourceUrl;
        this.skipLinksWithProtocol = skipLinksWithProtocol;
        this.skipAbsoluteLinks = skipAbsoluteLinks;
        this.useInternalUrlConnection = useInternalUrlConnection;

        setAbsoluteBase(absoluteBase);

        if (parseTags != null) {
            parser = new Parser(parseTags);
        } else {
            parser = new Parser();
        }

        // The matcher is used during the print phase
        linkMatcher = new LinkMatcher();

        binaryContent = null;
        parseData = true;

        unparsedText = null;
    }

    /**
     * The set is created on first use, so it stays null when no Connection header was seen.
     */
    protected void addHopByHopHeadersFromConnectionHeader(String name)
    {
        if (hopByHopHeadersFromConnectionHeader == null) {
            hopByHopHeadersFromConnectionHeader = new HashSet();
        }

        hopByHopHeadersFromConnectionHeader.add(name);
    }

    /**
     * Figure out which headers to exclude because they are present in the 
     * connection header.
     */
    protected void collectHopByHopHeadersFromConnectionHeader(HttpServletRequest request) {
        String value = request.getHeader("Connection");
        if (value != null) {
            // Tokens are split on whitespace only; for example "Keep-Alive Foo" yields two names.
            StringTokenizer st = new StringTokenizer(value);
            while (st.hasMoreTokens()) {
                String headerName = st.nextToken();
                addHopByHopHeadersFromConnectionHeader(headerName);
            }
        }
    }

    /**
     * Sets the <code>LinkMatcher</code> to use by this <code>HTMLFilter</code>.
     * This overrides (possibly) any previous linkMatcher so all entries must 
     * be added prior to calling <code>setLinkMatcher</code>.
     */
    public void setLinkMatcher(LinkMatcher linkMatcher) {
        // The previous matcher and all its entries are discarded, not merged.
        this.linkMatcher = linkMatcher;
    }

    /**
     * Set a link rewriter.
     * @param tag The tag in which this url is contained.
     * @param param The param of the tag in which this url is contained.
     * @param suffix The suffix of the link in which this url is contained.
     * If not null, then only urls with this suffix will match this tag. 
     * Uses the text after the last dot in the URL.
     * @param rewriter The <code>Rewriter</code> used for this link.
     * Following calls with the same parameters will overwrite this.
     */
    public void add(
        String tag, String param, String suffix, Rewriter rewriter) 
    {
        // Recreated here in case setLinkMatcher(null) was called earlier.
        if (linkMatcher == null) {
            linkMatcher = new LinkMatcher();
        }

        linkMatcher.add(tag, param, suffix, rewriter);
    }

    /**
     * Sets the <code>Rewriter</code> for all text parts.
     */
    public void setTextRewriter(Rewriter textRewriter) {
        this.textRewriter = textRewriter;
    }

    /**
     * Used to indicate that the parsing and the rewriting of the text data 
     * should be switched off. This is useful if saving large download files
     * or similar.
     * If you use this method, then the method containsUnparsedText() will
     * return true once parsing is done, and the unparsed text can be fetched
     * with the method getUnparsedText().
     */
    public void doNotParseTextData() {
        this.parseData = false;
    }

    public boolean containsUnparsedText() {
        return this.unparsedText != null;
    }

    public String getUnparsedText() {
        return this.unparsedText;
    }

    public boolean containsBinaryContent() {
        return binaryContent != null;
    }

    /**
     * Returns the parser used. This can be used to retrieve a knowledge of 
     * tags and parameters that have been found in the html.
     */
    public Parser getParser() {
        return parser;
    }

    /**
     * Determines whether a request header should be re-sent to the content
     * server from the proxy. 
     */
    protected boolean shouldIncludeRequestHeader(String name)
    {
        if ( hopByHopHeaders.contains(name) ) {
            return false;
        }
        if ( hopByHopHeadersFromConnectionHeader != null && 
                hopByHopHeadersFromConnectionHeader.contains(name) ) {
            return false;
        }
        // The outgoing connection sets its own Host for sourceUrl, so the client's Host must not
        // be forwarded.
        if ( name.equals("Host") ) {
            return false;
        }
        // Body headers are dropped because the outgoing request is a GET without a body.
        if ( name.startsWith("Content-") || name.equals("Transfer-Encoding") ) {
            return false;
        }
        // Accept-Encoding is set by the filter itself
        if ( name.equals("Accept-Encoding")  ) {
            return false;
        }
        // Conditional headers are dropped so the server sends a full body; the filter needs that
        // body to parse and print.
        if ( name.startsWith("If-") ) {
            return false;
        }
        return true;
    }

    /**
     * Determines whether a response header should be re-sent to the browser
     * from the proxy. 
     */
    protected boolean shouldIncludeResponseHeader(String name)
    {
        String lowName = name.toLowerCase();

        // Only Set-Cookie headers (case-insensitive prefix) are forwarded. Content-Type is applied
        // separately in handleHeader.
        if ( lowName.startsWith("set-cookie") ) {
            return true;
        }
        return false;
    }

    /** 
     * Calls Parser.parse() on the url with name sourceUrl.
     */
    public int parse(HttpServletRequest request, HttpServletResponse response) {
        if ( useInternalUrlConnection ) {
            return parseUsingOwnConnection(request, response);
        } else {
            return parseUsingUrlConnection(request, response);
        }
    }

    /**
     * Uses a plain socket connection to re-write the page.  
     * @return The response code returned by the HTTP server
     */
    public int parseUsingOwnConnection(HttpServletRequest request,
            HttpServletResponse response)
    {
        HttpConnectionUtil util = 
            new HttpConnectionUtil(request, response, "Socket") {

            PrintWriter pw = null;
            Socket socket = null;

            protected int run() {
                try {
                    return super.run();
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {}
                    }
                }
            }

            protected void connectAndParse() throws IOException {
                // getPort() is -1 when the URL has no explicit port. This path speaks plain HTTP
                // only, with no TLS.
                int port = sourceUrl.getPort();
                if (port == -1) {
                    port = 80;
                }
                socket = new Socket(sourceUrl.getHost(), port);
                InputStream is = 
                    new BufferedInputStream(socket.getInputStream());
                pw = new PrintWriter(socket.getOutputStream());

                String file = sourceUrl.getFile();
                if (file == null || file.length() == 0) {
                    file = "/";
                }
                println(pw, "GET " + file + " HTTP/1.1");
                // The default port is left out of Host, e.g. "Host: h" rather than "Host: h:80".
                if ( port == 80 ) {
                    println(pw, "Host: " + sourceUrl.getHost());
                } else {
                    println(pw, "Host: " + sourceUrl.getHost() + ":" + port);
                }
                // Asking the server to close lets parseOrSave read the body until end of stream.
                println(pw, "Connection: close");
                // don't support gzip (requires decompression of body, which
                // we don't support)
                println(pw, "Accept-Encoding: ");
                pw.flush();

                // Forwarded headers are written by setRequestProperty through pw, so this must run
                // after pw exists and before the blank line below.
                prepareRequest();

                // The empty line ends the request header block; nothing may be written after it.
                println(pw, "");
                pw.flush();

                while (true) {
                    // readLine returns "" at end of stream, so a connection closed during the
                    // headers ends the loop like a blank line and hands an empty body to
                    // parseOrSave.
                    String line = readLine(is);
                    if ( finestIsLoggable ) {
                        logger.logp(Level.FINEST, CLASS, 
                                "parseUsingOwnConnection", "### " + line); 
                    }
                    // The first blank line separates headers from body; the body is read from the
                    // same buffered stream.
                    if ( line.trim().length() == 0 ) {
                        if ( chunkedTransferEncoding ) {
                            // remove the chunk framing from the body
                            is = new Dechunker(is);
                        }
                        parseOrSave(is);
                        return;
                    } else if ( line.startsWith("HTTP") ) {
                        // "HTTP/1.1 404 Not Found" yields "404". A line with no space, or a code
                        // that does not parse, falls back to 200.
                        int spaceIndex = line.indexOf(" ");
                        String ret = "200";
                        if ( spaceIndex > 0 ) {
                            ret = line.substring(spaceIndex + 1);
                            spaceIndex = ret.indexOf(" ");
                            if ( spaceIndex > 0 ) {
                                ret = ret.substring(0, spaceIndex);
                            }
                        }
                        try {
                            responseCode = Integer.parseInt(ret.trim());
                            if (fineIsLoggable) {
                                logger.logp(Level.FINE, CLASS, 
                                    "parseUsingOwnConnection", 
                                    "Repsonse code: " + responseCode);
                            }
                        } catch (Exception e) {
                            responseCode = 200;
                        }
                        setStatus();
                    } else {
                        // Header lines are split only at ": " (colon plus space); lines in the
                        // form "Name:value" are ignored.
                        int colonIndex = line.indexOf(": ");
                        if ( colonIndex > 0 ) {
                            String name = 
                                line.substring(0, colonIndex).trim();
                            String value = line.substring(colonIndex + 2)
                                    .trim();
                            handleHeader(name, value);
                        }
                    }
                }
            }

            protected void setRequestProperty(String name, String value) {
                println(pw, name + ": " + value);
            }

            // Each byte becomes one char, so header bytes are read as ISO-8859-1. CR is dropped
            // and LF or end of stream ends the line.
            protected String readLine(InputStream in) throws IOException {
                StringBuffer sb = new StringBuffer();
                while (true) {
                    int c = in.read();
                    if ( c < 0 || c == '\n' ) {
                        break;
                    }
                    if ( c == '\r' ) {
                        continue;
                    }
                    sb.append((char)c);
                }
                return sb.toString();
            }
        };

        return util.run();
    }

    /**
     * Uses the java.net.URLConnection to re-write the page.  
     * @return The response code returned by the HTTP server
     */
    public int parseUsingUrlConnection(HttpServletRequest request,
            HttpServletResponse response)
    {
        HttpConnectionUtil util = 
            new HttpConnectionUtil(request, response, "URLConnection") {

            URLConnection conn = null;

            protected void connectAndParse() throws IOException {
                // Request properties must be set before connect(), which is why prepareRequest
                // runs before the connect call below.
                conn = sourceUrl.openConnection();
                conn.setUseCaches(false);
                // don't support gzip (requires decompression of body, which
                // we don't support)
                conn.setRequestProperty("Accept-Encoding", "");

                prepareRequest();

                conn.connect();

                // Non-HTTP URLs such as file: have no status, so 200 is assumed.
                if (conn instanceof HttpURLConnection) {
                    HttpURLConnection httpConn = (HttpURLConnection)conn;
                    responseCode = httpConn.getResponseCode();
                    if ( fineIsLoggable ) {
                        logger.logp(Level.FINE, CLASS, 
                            "parseUsingUrlConnection", 
                            "Repsonse code: " + responseCode);
                    }
                } else {
                    responseCode = 200;
                }
                
                setStatus();

                // For HttpURLConnection, index 0 is the status line with a null key; handleHeader
                // ignores null names. The loop ends when both key and value are null.
                for (int i=0; true; i++) {
                    String key = conn.getHeaderFieldKey(i);
                    String value = conn.getHeaderField(i);
                    if ( key == null && value == null ) {
                        break;
                    }
                    handleHeader(key, value);
                }
                parseOrSave(conn.getInputStream());
            }

            protected void setRequestProperty(String name, String value) {
                conn.setRequestProperty(name, value);
            }
        };
        
        return util.run();
    }

    /**
     * Saves the rest of the input in memory.
     * @param reader The input reader
     * @return The unparsed string.
     */
    protected String saveUnparsedText(Reader reader) throws IOException {
        // readLine strips line terminators and lines are rejoined with "\n", so CRLF becomes LF
        // and a final newline is lost: "a\r\nb\n" becomes "a\nb". The reader, and with it the
        // stream, is closed.
        boolean finestIsLoggable = logger.isLoggable(Level.FINEST);
        BufferedReader bufread = new BufferedReader(reader);

        StringBuffer buf = new StringBuffer(1024);

        boolean firstTime = true;
        String s;
        while ((s = bufread.readLine()) != null) {
            if ( finestIsLoggable ) {
                logger.logp(Level.FINEST, CLASS, "saveUnparsedText", s);
            }
            if ( firstTime ) {
                firstTime = false;
            } else {
                buf.append('\n');
            }
            buf.append(s);
        }

        bufread.close();

        return buf.toString();
    }

    /**
     * This method is used to get the binary content of a saved file. This
     * should only be used if the content-type was not text, otherwise the
     * text will not be saved.
     */
    public byte[] getBinaryContent() {
        return binaryContent;
    }

    /**
     * Saves the stream to memory.
     */
    protected void saveBinary(InputStream is) {
        // Reads until end of stream. A read exception ends the loop quietly and keeps the bytes
        // read so far; a read of 0 just tries again.
        int bufSize = 32768;
        byte[] buf = new byte[bufSize];

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        int n = 0;
        while ( n >= 0 ) {
            try {
                n = is.read(buf);
            } catch (Exception e) {
                // Something went wrong
                n = -1;
            }
            if ( n > 0 ) {
                bos.write(buf, 0, n);
            }
        }
        binaryContent = bos.toByteArray();
    }
    

    /**
     * This method returns the whole page by printing it to
     * the specified print writer. During this process it might make some 
     *   changes and insertions. This is handled by the assigned handlers.
     * @param pw The print writer to print to.
     */
    public void printPage(PrintWriter pw) {
        // Order of precedence: saved text, then saved bytes, then the parsed document.
        if ( unparsedText != null ) {
            pw.print(unparsedText);
            pw.flush();
            return;
        }
        if ( binaryContent != null ) {
            for (int i = 0; i < binaryContent.length; i++) {
                // Each byte is printed as one char.
                pw.print((char) (binaryContent[i] & 0xFF));
            }
            pw.flush();
            return;
        }

        // This stack contains the previously pushed bases, excluding the 
        // current one.
        Stack bases = new Stack();
        // The dorvavia base tags push and pop bases. For example, starting from base A, push B,
        // push C, then pop leaves currentBase as B. A pop on an empty stack leaves the base
        // unchanged.
        String currentBase = absoluteBase;

        long before = System.currentTimeMillis();

        Iterator iterator = parser.getDocumentIterator();
        while (!rewritten && iterator.hasNext()) {
            if (!rewritten) {
                Part p = (Part) iterator.next();

                if (p instanceof TagPart) {
                    TagPart tp = (TagPart) p;
                    String tagName = tp.getTagName();
                    // The comparison is case-sensitive. Every tag named "dorvavia" is dropped from
                    // the output, even one without a linkrewriterbase param.
                    if ( tagName.equals("dorvavia")) {
                        logger.logp(Level.FINEST, CLASS, "printPage", 
                            "'" + tp.getHTML() + "' ");

                        String newBase = tp.getParam("linkrewriterbase");
                        if ( newBase != null ) {
                            // An empty linkrewriterbase value means pop; any other value means
                            // push.
                            if (newBase.length() == 0) {
                                // a pop
                                if (!bases.empty()) {
                                    currentBase = (String) bases.pop();
                                    logger.logp(Level.FINEST, CLASS, 
                                        "printPage", "pop stack=" +
                                        currentBase);
                                } else {
                                    logger.logp(Level.FINEST, CLASS, 
                                        "printPage", 
                                        "pop from empty stack!!!");
                                }
                            } else {
                                // a push
                                logger.logp(Level.FINEST, CLASS, "printPage", 
                                    "push " + currentBase + 
                                    ", new='" + newBase + "'");
                                bases.push(currentBase);
                                currentBase = newBase;
                            }
                        }
                        // the dorvavia tag itself is not printed
                        continue;
                    } else if ( linkMatcher != null && 
                            linkMatcher.hasAnyMatch(tagName)) {
                        // Every param of a matching tag is treated as a link, and a rewriter is
                        // looked up per param name.
                        Enumeration e = tp.getParamNames();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            String link = tp.getParam(key);
                            if ( !shouldSkipRewrite(link) ) {
                                String suffix = null;
                                // The suffix is the text after the last dot: "pic.gif" gives
                                // "gif", "a.jpg?x=1" gives "jpg?x=1", and "page" gives null.
                                int dotIndex = link.lastIndexOf(".");
                                if ( dotIndex >= 0 ) {
                                    suffix = link.substring(dotIndex + 1);
                                }
                                Rewriter rw = linkMatcher.get(tagName, key,
                                        suffix); 
                                if ( rw != null ) {
                                    // The part is changed in place, so the document held by the
                                    // parser keeps the rewritten value.
                                    tp.setParam(key, 
                                        rw.rewrite(link, currentBase));
                                }
                            }
                        }
                    }
                } else if (p instanceof TextPart ) {
                    TextPart tp = (TextPart)p;
                    String text = tp.getHTML();
                    if ( textRewriter != null ) {
                        // Text parts use absoluteBase, not currentBase, so dorvavia base tags do
                        // not affect text rewriting.
                        text = textRewriter.rewrite(text, absoluteBase);
                        tp.setText(text);
                    }
                }

                pw.print(p);
            }
        }
        pw.flush();
        // Set only after the whole document has been printed.
        rewritten = true;
        long after = System.currentTimeMillis();
        logger.logp(Level.FINER, CLASS, "printPage", 
                "Print time: " + (after - before));
    }

    public boolean shouldSkipRewrite(String link) {
        if ( skipLinksWithProtocol && link.indexOf("://") > 0 ) {
            return true;
        } else if ( skipAbsoluteLinks && link.startsWith("/") ) {
            return true;
        }
        return false;
    }

    public void setAbsoluteBase(String absoluteBase) {
        this.absoluteBase = absoluteBase;
    }
    
    /**
     * HTTP request lines end with CRLF regardless of the platform line separator.
     */
    private static void println(PrintWriter pw, String s) {
        pw.print(s);
        pw.print("\r\n");
    }

    /**
     * Holds the state of one fetch. Subclasses supply the transport through connectAndParse and
     * setRequestProperty; results are written into the outer filter's parser, unparsedText and
     * binaryContent.
     */
    protected abstract class HttpConnectionUtil {

        /**
         * Log levels are sampled once per fetch, at construction.
         */
        boolean fineIsLoggable = logger.isLoggable(Level.FINE);
        boolean finerIsLoggable = logger.isLoggable(Level.FINER);
        boolean finestIsLoggable = logger.isLoggable(Level.FINEST);

        String characterSet = null;
        boolean chunkedTransferEncoding = false;
        /**
         * Stays -1 when the header is missing or does not parse; only an explicit 0 skips reading
         * the body.
         */
        int contentLength = -1;
        /**
         * Defaults to true, so a response without a Content-Type is treated as text.
         */
        boolean isTextHtml = true;

        /**
         * Still 0 when connectAndParse fails before a status line is read; run() returns it as is.
         */
        int responseCode = 0;

        HttpServletRequest request;
        HttpServletResponse response;

        protected HttpConnectionUtil( HttpServletRequest request, 
                HttpServletResponse response, String connection )
        {
            this.request = request;
            this.response = response;
            // we are going to write a new response into this
            // object, reset all previous data
            binaryContent = null;

            if ( finerIsLoggable ) {
                logger.logp(Level.FINER, CLASS + "$HttpConnectionUtil", 
                        "HttpConnectionUtil", 
                        "Reading parse repsonse using " + connection); 
            }
        }

        protected int run()
        {
            // Exceptions are logged and swallowed. Status, headers and content already applied
            // stay in place, and the caller only sees the returned code.
            try {
                long before = System.currentTimeMillis();
                if ( finestIsLoggable ) {
                    logger.logp(Level.FINEST, CLASS + "$HttpConnectionUtil", 
                            "connectAndParse", "OPEN " + sourceUrl.toString()); 
                }
                connectAndParse();
                long after = System.currentTimeMillis();
                if ( finerIsLoggable ) {
                    logger.logp( Level.FINER, CLASS + "$HttpConnectionUtil", 
                            "connectAndParse", "Parse time: " + (after-before)); 
                }
            } catch ( Exception e ) {
                logger.logp(Level.WARNING, CLASS + "$HttpConnectionUtil", 
                        "connectAndParse", 
                        "Exception during connection reading or parsing.", e);
            }
            return responseCode;
        }

        /**
         * Sends request to the content server, receives 
         * headers, and if appropriate, the document, and passes that to the
         * parser/rewriter.
         */ 
        abstract protected void connectAndParse() throws IOException;

        /**
         * Add all relevant headers from <code>request</code> to the outgoing
         * request.
         */
        protected void prepareRequest()
        {
            // A null request, as in main, forwards no client headers.
            if ( request == null ) {
                if ( fineIsLoggable ) {
                    logger.logp(Level.FINE, CLASS + "$HttpConnectionUtil", 
                            "prepareRequest", "Request object was null!"); 
                }
                return;
            }

            // Must run before the loop so that names listed in Connection are known when headers
            // are filtered.
            collectHopByHopHeadersFromConnectionHeader(request);
            Enumeration e = request.getHeaderNames();
            while ( e.hasMoreElements() ) {
                String name = (String) e.nextElement();
                // getHeader returns only the first value of a repeated header.
                String value = request.getHeader(name);
                if ( value != null ) {

                    // normalize the header name, e.g. "content_type" -> "Content-Type"
                    StringBuffer buf = new StringBuffer(name.length());
                    // shouldIncludeRequestHeader compares names exactly, so names are normalized
                    // first: "USER-AGENT" gives "User-Agent" and "x_forwarded_for" gives
                    // "X-Forwarded-For".
                    name = name.toLowerCase();
                    boolean toUpper = true;
                    for (int i=0; i < name.length(); i++) {
                        char c = name.charAt(i);
                        if ( c == '-' ) {
                            toUpper = true;
                        } else if ( c == '_' ) {
                            c = '-';
                            toUpper = true;
                        } else if ( toUpper ) {
                            c = Character.toUpperCase(c);
                            toUpper = false;
                        }
                        buf.append(c);
                    }
                    name = buf.toString();

                    if ( shouldIncludeRequestHeader(name) ) {
                        if ( finestIsLoggable ) {
                            logger.logp(Level.FINEST, CLASS + "$HttpConnectionUtil", 
                                        "prepareRequest", "+ " + name + ": " + value);
                        }
                        setRequestProperty(name, value);
                    } else {
                        if ( finestIsLoggable ) {
                            logger.logp(Level.FINEST, CLASS + "$HttpConnectionUtil", 
                                        "prepareRequest", "- " + name + ": " + value);
                        }
                    }
                } else {
                    if ( fineIsLoggable ) {
                        logger.logp(Level.FINE, CLASS + "$HttpConnectionUtil", 
                                    "prepareRequest", "Header " + name + " had null value");
                    }
                }
            }
        }

        abstract protected void setRequestProperty(String name, String value);

        /**
         * Set the response status.
         */
        protected void setStatus() 
        {
            if ( response == null ) {
                if ( fineIsLoggable ) {
                    logger.logp(Level.FINE, CLASS + "$HttpConnectionUtil", "setStatus", 
                                "Response object was null!"); 
                }
                return;
            }
            // The response may already be committed.
            if ( !response.isCommitted() ) {
                response.setStatus(responseCode);
            } else {
                if ( fineIsLoggable ) {
                    logger.logp(Level.FINE, CLASS, "parseUsingUrlConnection",
                        "Skipped setting status = " + 
                        responseCode + 
                        " since response was committed");
                }
            }
        }

        /**
         * Handle response headers; set the relevant setting in
         * the response object.
         */
        protected void handleHeader(String name, String value) {
            if ( response == null || name == null || value == null ) {
                return;
            }

            // Any "text/" type, including text/plain or text/css, is read as text and parsed. Only
            // non-text types set the response content type here. The charset is taken from the
            // value in both cases.
            if ( name.equalsIgnoreCase("Content-Type") ) {
                if ( StringUtil.caseInsensitiveIndexOf(
                            value, "text/", 0) == 0 )
                {
                    isTextHtml = true;
                } else {
                    isTextHtml = false;
                    if ( !response.isCommitted() ) {
                        response.setContentType(value);
                    } else {
                        if ( fineIsLoggable ) {
                            logger.logp(Level.FINE, CLASS + "$HttpConnectionUtil", "handleHeader",
                                "Skipped setting content type = '" + 
                                value + "' since response was committed");
                        }
                    }
                }
                characterSet = getCharset(value);
            } else if ( name.equalsIgnoreCase( "Transfer-Encoding" )&&
                    StringUtil.caseInsensitiveIndexOf( value, "chunked", 0 )
                    >= 0 )
            {
                chunkedTransferEncoding = true;
            } else if ( name.equalsIgnoreCase("Content-Length") ) {
                try {
                    contentLength = Integer.parseInt(value);
                } catch ( Exception ignored ) {}
            }

            // Runs for every header, including the three inspected above;
            // shouldIncludeResponseHeader passes only Set-Cookie.
            if ( shouldIncludeResponseHeader(name) ) {
                // only send headers if the response is not yet committed
                if ( !response.isCommitted() ) {
                    // Set-Cookie headers are added as cookies
                    if ( !name.toLowerCase().startsWith("set-cookie") ) {
                        response.setHeader(name, value);
                    } else {
                        Cookie cookie = CookieUtil.getCookieFromHeaderValue(value);
                        if (cookie != null) {
                            response.addCookie(cookie);
                        }
                    }
                } else {
                    if ( fineIsLoggable ) {
                        logger.logp(Level.FINE, CLASS + "$HttpConnectionUtil", "handleHeader",
                            "Skipped header setting '" + 
                            name + "=" + value + "' since response was committed");
                    }
                }
            }
        }

        /**
         * Look for a Content-Type: ...; charset=encodingname section
         * in the given string. If there is one, extract the encoding to return
         * it, otherwise, return null.
         */
        protected String getCharset(String contentType)
        {
            // Example: "text/html; charset = UTF-8 ;x" gives "UTF-8". "charset=" followed by
            // nothing, or a value with no "=" after "charset", gives null.
            if ( contentType == null ) {
                return null;
            }
            int charsetIndex = 
                StringUtil.caseInsensitiveIndexOf( contentType, "charset", 0 );
            if ( charsetIndex >= 0 ) {
                charsetIndex = contentType.indexOf( '=', charsetIndex );
                if ( charsetIndex >= 0 ) {
                    charsetIndex++;
                    while ( charsetIndex < contentType.length() &&
                            Character.isWhitespace(
                                contentType.charAt(charsetIndex) )) 
                    {
                        charsetIndex++;
                    }
                    StringBuffer buf = new StringBuffer();
                    while ( charsetIndex < contentType.length() ) {
                        char c = contentType.charAt(charsetIndex);
                        if ( Character.isWhitespace(c) || (c == ';') ) {
                            break;
                        }
                        buf.append(c);
                        charsetIndex++;
                    }
                    if (buf.length() > 0) {
                        String charset = buf.toString();
                        logger.logp(Level.FINE, CLASS + "$HttpConnectionUtil",
                            "getCharset", "charset = " + charset);
                        return charset;
                    } else {
                        return null;
                    }
                }
            } 
            return null;
        }

        protected void parseOrSave(InputStream in) throws IOException {
            // An explicit zero length means no body is read: printPage then prints "" and ignores
            // the parser.
            if ( contentLength == 0 ) {
                // we can skip reading, the document is always empty
                unparsedText = "";
            } else if ( isTextHtml ) {
                InputStreamReader reader = null;
                // An unknown charset name falls back to the platform default charset, the same as
                // when no charset is given.
                if ( characterSet != null ) {
                    try {
                        reader = new InputStreamReader(in, characterSet);
                    } catch ( UnsupportedEncodingException ignore ) {
                        if ( fineIsLoggable ) {
                            logger.logp(Level.FINE, CLASS + "$HttpConnectionUtil",
                                "parseOrSave", "Unsupported charset: " + characterSet);
                        }
                    }
                }
                if ( reader == null ) {
                    reader = new InputStreamReader(in);
                }
                // When parsing is switched off, text is kept as a string and printPage prints it
                // unchanged.
                if ( parseData ) {
                    parser.parse(reader);
                } else {
                    unparsedText = saveUnparsedText(reader);
                }
            } else {
                saveBinary(in);
            }
        }
    }

    /**
     * Demo run on the socket path with null request and response, so no headers are forwarded and
     * no status is set.
     */
    public static void main(String[] argv) {
        try {
            URL sourceUrl =
                new URL("http://devhost.example/users/jdoe/tmp/ex.html");
            HTMLFilter filter = new HTMLFilter(sourceUrl, true, true, 
                    "http://www.base.example/", null, true);
            filter.add("img", "src", null, new AbsoluteRewriter());
            filter.parse(null, null);
            filter.printPage(new PrintWriter(System.out));
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
