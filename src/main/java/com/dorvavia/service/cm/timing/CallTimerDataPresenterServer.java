/*
 * Serves the presenter's HTML tables over a small HTTP server on its own daemon thread. start()
 * opens the ServerSocket if setup() was not called, run() accepts one connection at a time, and
 * handle() reads the request line. dispatch() maps the path to a page or to a reset, freeze,
 * unfreeze or quit action, and action paths redraw the last successful page through back(). Every
 * page carries navigation links and reloads itself every two seconds; an optional original
 * CallTimerData backs the source, compare and diff views.
 */
package com.dorvavia.service.cm.timing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;

/**
 ** Class which represents a CallTimerData via a presenter on a ServerSocket.
 */
public class CallTimerDataPresenterServer
    implements Runnable
{
    protected CallTimerData ctd;
    protected CallTimerDataPresenter presenterCtd;
    protected CallTimerDataPresenter presenterOriginal;
    protected int port;
    protected ServerSocket serverSocket;
    /**
     * volatile so the serving thread sees stop() clearing it.
     */
    protected volatile boolean goOn;
    protected Thread runner;
    protected CallTimerData original;
    /**
     * The last path that produced a 200 result; back() replays it after an action.
     */
    protected String lastGetPath;
    /**
     * Prefix put before every link and refresh URL; empty by default.
     */
    protected String servletPath;

    public CallTimerDataPresenterServer(CallTimerData ctd, int port)
    {
        this.ctd = ctd;
        this.presenterCtd = new CallTimerDataPresenter(ctd);
        this.port = port;
        servletPath = "";
    }

    /**
     * Also builds the presenter used for /timesoriginal; until this is called, that path gets the
     * not-found page.
     */
    public void setOriginal(CallTimerData original)
    {
        this.original = original;
        this.presenterOriginal = new CallTimerDataPresenter(original);
    }

    public CallTimerDataPresenter getPresenter()
    {
        return presenterCtd;
    }

    public CallTimerDataPresenter getOriginalPresenter()
    {
        return presenterOriginal;
    }

    public void setServletPath(String servletPath)
    {
        this.servletPath = servletPath;
    }

    public void setup()
        throws IOException
    {
        serverSocket = new ServerSocket(port);
    }

    /**
     * If opening the socket fails, serverSocket stays null and run() waits in one-second steps for
     * as long as goOn is true.
     */
    public void start()
    {
        goOn = true;

        runner = new Thread(this, "Dorvavia - CallTimerDataPresenterService");
        runner.setDaemon(true);
        if (serverSocket == null) {
            try {
                setup();
            } catch (IOException e) {
            }
        }
        runner.start();
    }

    /**
     * Acts only while running. Closing the socket makes a blocked accept() in run() throw, and
     * with goOn already false the loop then ends; the interrupt wakes the thread if it is sleeping
     * instead.
     */
    public void stop()
    {
        if (goOn) {
            goOn = false;
            ServerSocket theSocket = serverSocket;
            serverSocket = null;
            Thread theRunner = runner;
            runner = null;
            try {
                theSocket.close();
            } catch (IOException e) {
            }
            theRunner.interrupt();
        }
    }

    /**
     * Polls every 100 ms until stop() clears goOn.
     */
    public void waitForServer()
    {
        while (goOn) {
            try {
                Thread.currentThread().sleep(100);
            } catch (Exception e) {
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    // socket connection specific methods
    ///////////////////////////////////////////////////////////////////

    // override Runnable
    public void run()
    {
        // Requests are handled one after another on this thread, so a slow client holds up the
        // next one. Any exception is printed and the loop keeps accepting.
        while (goOn) {
            try {
                if (serverSocket != null) {
                    Socket s = serverSocket.accept();
                    handle(s);
                } else {
                    Thread.currentThread().sleep(1000); // some delay
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("Stopping thread");
    }

    /**
     * Reads header lines until the blank line that ends the request, or end of stream, keeping the
     * text after "GET " from the request line.
     */
    public void handle(Socket s)
        throws IOException
    {
        BufferedReader br =
            new BufferedReader(new InputStreamReader(s.getInputStream()));
        String line;
        String getPath = null;

        for (;;) {
            line = br.readLine();
            if (line == null || line.equals("")) {
                // Cuts the path at the first space, dropping the protocol: "GET /times HTTP/1.0"
                // leaves "/times".
                int firstIndex = getPath.indexOf(" ");
                int secondIndex = getPath.indexOf(" ");
                int savedIndex = firstIndex;
                if (secondIndex > 0 && secondIndex < firstIndex) {
                    firstIndex = secondIndex;
                }
                if (firstIndex > 0) {
                    getPath = getPath.substring(0, firstIndex);
                }
                PrintWriter pw = new PrintWriter(s.getOutputStream());
                int status = dispatch(pw, getPath);
                pw.close();
                // Only a 200 result is remembered, so back() never replays an action path such as
                // /reset, which would call back() again.
                if (status == HttpURLConnection.HTTP_OK) {
                    lastGetPath = getPath;
                }
                return;
            }
            if (line.startsWith("GET ")) {
                getPath = line.substring(4);
            }

        }
    }


    public int dispatch(PrintWriter pw, String getPath)
        throws IOException
    {
        // The returned status only decides what handle() remembers; action paths report 304 even
        // though back() writes a full page.
        int retVal = HttpURLConnection.HTTP_OK;

        if (getPath.equals("/times") || getPath.equals("/")) {
            handlePrintSingle(pw, presenterCtd, getPath);
        } else if (getPath.equals("/timesoriginal") && presenterOriginal != null) {
            handlePrintSingle(pw, presenterOriginal, getPath);
        } else if (getPath.equals("/compare")) {
            handlePrintCompare(pw, getPath);
        } else if (getPath.equals("/diff")) {
            handlePrintDiff(pw, getPath);
        } else if (getPath.equals("/reset")) {
            resetTiming();
            back(pw);
            retVal = HttpURLConnection.HTTP_NOT_MODIFIED;
        } else if (getPath.equals("/freeze")) {
            freezeTiming();
            back(pw);
            retVal = HttpURLConnection.HTTP_NOT_MODIFIED;
        } else if (getPath.equals("/unfreeze")) {
            unfreezeTiming();
            back(pw);
            retVal = HttpURLConnection.HTTP_NOT_MODIFIED;
        } else if (getPath.equals("/quit")) {
            // The page is written before stop() closes the listening socket.
            back(pw);
            stop();
            retVal = HttpURLConnection.HTTP_NOT_MODIFIED;
        } else {
            notFound(pw, getPath);
            retVal = HttpURLConnection.HTTP_NOT_FOUND;
        }
        return retVal;
    }

    /**
     * Redraws the last successful page, or the main page when none has been shown yet.
     */
    protected void back(PrintWriter pw)
        throws IOException
    {
        if (lastGetPath != null) {
            dispatch(pw, lastGetPath);
        } else {
            dispatch(pw, "/");
        }
    }

    /**
     * Reset both the CallTimerData and the original if they are CallTimers.
     */
    public void resetTiming()
        throws IOException
    {
        if (ctd instanceof CallTimer) {
            ((CallTimer)ctd).reset();
        }
        if (original != null && original instanceof CallTimer) {
            ((CallTimer)original).reset();
        }
    }

    /**
     * Freeze both the CallTimerData and the original if they are CallTimers.
     */
    public void freezeTiming()
        throws IOException
    {
        if (ctd instanceof CallTimer) {
            ((CallTimer)ctd).stop();
        }
        if (original != null && original instanceof CallTimer) {
            ((CallTimer)original).stop();
        }
    }

    /**
     * Unfreeze both the CallTimerData and the original if they are CallTimers.
     */
    public void unfreezeTiming()
        throws IOException
    {
        if (ctd instanceof CallTimer) {
            ((CallTimer)ctd).start();
        }
        if (original != null && original instanceof CallTimer) {
            ((CallTimer)original).start();
        }
    }

    ///////////////////////////////////////////////////////////////////
    // output methods
    ///////////////////////////////////////////////////////////////////

    protected void notFound(PrintWriter pw, String getPath)
        throws IOException
    {
        // Status and header lines are written only while a server socket is open; the blank line
        // always follows.
        if (serverSocket != null) {
            pw.println("HTTP/1.0 404 NOT FOUND");
            pw.println("Content-Type: text/html");
        }
        pw.println("");
        pw.println("No match for " + escapeHtml(getPath));
        pw.close();
    }

    // Escapes request data before it is echoed into an HTML page.
    protected static String escapeHtml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void printNav(PrintWriter pw)
    {
        pw.println("<a href=\"" + servletPath + "/times\">Show main</a> ");
        pw.println("<a href=\"" + servletPath + "/timesoriginal\">Show " +
                   "source</a> ");
        pw.println("<a href=\"" + servletPath + "/compare\">Compare</a> ");
        pw.println("<a href=\"" + servletPath + "/diff\">Diff</a> ");
        pw.println("<a href=\"" + servletPath + "/reset\">Reset timing</a> ");
        pw.println("<a href=\"" + servletPath + "/freeze\">Stop " +
                   "timing</a> ");
        pw.println("<a href=\"" + servletPath + "/unfreeze\">Start " +
                   "timing</a> ");
        pw.println("<a href=\"" + servletPath + "/quit\">Quit</a> ");
        pw.println("<p>");
    }

    public void printStyle(PrintWriter pw)
    {
        pw.println("<style><!--");
        pw.println("body,td,a,p,.h{font-family:arial,sans-serif;}");
        pw.println(".t{font-size: 10pt;}");
        pw.println(".a{font-size: 10pt;}");
        pw.println(".h{font-size: 10pt; font-weight: bold;}");
        pw.println("//-->");
        pw.println("</style>");
    }

    public void printStartResponse(PrintWriter pw)
    {
        // Without an open server socket, no status or header lines are written and output starts
        // with the document.
        if (serverSocket != null) {
            pw.println("HTTP/1.0 200 OK");
            pw.println("Content-Type: text/html");
            pw.println("");
        }
    }

    public void printHead(PrintWriter pw, String path)
    {
        pw.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 " +
                   "Transitional//EN\">");
        pw.println("<html><head><title></title>");
        // A refresh after 2 seconds reloads the same path, so the page keeps updating while it is
        // open.
        if (path != null) {
            pw.println("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"2;URL=" +
                       servletPath + path + "\">");
        }
        pw.println("</head>");
    }

    /**
     * Page layout shared by the single, compare and diff views: headers, a head with refresh,
     * styles, links, then the presenter's rows inside a table.
     */
    public void handlePrintSingle(PrintWriter pw, CallTimerDataPresenter
                                  presenter, String path)
        throws IOException
    {
        printStartResponse(pw);
        printHead(pw, path);
        printStyle(pw);
        pw.println("<body>");
        printNav(pw);
        pw.println("<TABLE border=1>");
        String html = presenter.toHtmlTable("h", "t");
        pw.print(html);
        pw.println("</TABLE");
        pw.println("</body></html>");
        pw.close();
    }

    public void handlePrintCompare(PrintWriter pw, String path)
        throws IOException
    {
        printStartResponse(pw);
        printHead(pw, path);
        printStyle(pw);
        pw.println("<body>");
        printNav(pw);
        // Without an original, a message replaces the table.
        if (original != null) {
            pw.println("<TABLE border=1>");
            String html = presenterCtd.cacheCompare(original, "h", "t");
            pw.print(html);
            pw.println("</TABLE");
        } else {
            pw.println("No ContentRepository to compare against.");
        }
        pw.println("</body></html>");
        pw.close();
    }

    public void handlePrintDiff(PrintWriter pw, String path)
        throws IOException
    {
        printStartResponse(pw);
        printHead(pw, path);
        printStyle(pw);
        pw.println("<body>");
        printNav(pw);
        pw.println("<TABLE border=1>");
        String html = presenterCtd.getTimeDiffHtmlTable("h", "t", original);
        pw.print(html);
        pw.println("</TABLE");
        pw.println("</body></html>");
        pw.close();
    }
}
