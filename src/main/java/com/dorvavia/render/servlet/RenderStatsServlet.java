/*
 * Serves a developer page of render statistics. With no op parameter it returns a static HTML
 * file. op=prospects lists every known prospect and tracked user, and op=trackuser shows one user
 * through a frameset. Any other op shows a single RenderStats object as HTML or JSON, or its extra
 * info. The request and response are wrapped in RenderRequestHttp and RenderResponseHttp, so
 * parameters and cookies are read through the render interfaces, while user, history and stats
 * data come from static lookups on AbstractRenderDispatcher. The static helpers at the end build
 * the HTML pages, tables and escaped strings that the branches print.
 */
package com.dorvavia.render.servlet;

import com.dorvavia.render.AbstractRenderDispatcher;
import com.dorvavia.render.RenderRequest;
import com.dorvavia.render.RenderResponse;
import com.dorvavia.render.RenderResponseData;
import com.dorvavia.render.RenderResponseOutImpl;
import com.dorvavia.render.RenderStats;
import com.dorvavia.render.UserHistory;
import com.dorvavia.render.UserProspect;
import com.dorvavia.render.UserRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet displaying render statistics, user prospects and tracked users.
 */
public class RenderStatsServlet extends ResourceFileServlet {
  /**
   * Adds nothing to the inherited initialization.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * The op parameter selects the page. dispatcherId, id and the servlet URL are computed before
   * the branch because later branches fall back to them.
   */
  @Override
    protected void doGetNormal(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {

        // No dispatcher is passed, so getDispatcher on this wrapper yields null; all lookups below
        // use static AbstractRenderDispatcher methods instead.
        RenderRequest rreq = new RenderRequestHttp(req, null);
        RenderResponse rresp = new RenderResponseHttp(resp);

        String op = getParameter(rreq, "op");
        // With no op at all the static display page is returned and no identifiers are read.
        if (op == null) {
            serveFile("html/RenderStatsDisplay.html", resp);
            return;
        }

        Object params = null;


          // Jump to dispatcher that processed request if given
          String dispatcherId = req.getParameter("com.dorvavia.render.RenderDispatcher.dispatchId");
          // A dispatch id parameter wins over the dispatcher cookie. The stats branch may still
          // replace it with the dispatcher id stored on the user's latest request.
          if (dispatcherId == null) {
              dispatcherId = rreq.getCookieValue(AbstractRenderDispatcher.COOKIE_RENDERDISPATCHER_ID);
          }

          AbstractRenderDispatcher.setRenderModeFromParameters(rreq);


          // id is the fallback stats id: the request attribute if set, otherwise the stats cookie.
          // It is used only when neither chid nor a user id is given.
          Object id = rreq.getAttribute("com.dorvavia.render.RenderDispatcher.dispatchId");
          if (id == null) {
              id = rreq.getCookieValue(AbstractRenderDispatcher.COOKIE_RENDERSTATS_ID);
          }

          // The request URI carries no query string, so query parameters are appended to it
          // directly to build links back to this servlet.
          String servletUrlClean = req.getRequestURI();

          String prospectsUrl = servletUrlClean + "?op=prospects";
          String baseDir = servletUrlClean;
          int lastSlash = baseDir.lastIndexOf("/");
          if (lastSlash > 0) {
              baseDir = baseDir.substring(0, lastSlash);
          }
          // Stylesheet and loader script for the prospects and status pages, resolved through the
          // inherited filePath.
          String headTags = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + filePath("css/developertable.css") + "\" media=\"all\"/>\n" +
                  "<script type=\"text/javascript\" src=\"" + filePath("js/trackuserloader.js") + "\"></script>";

        if (isParameter(rreq, "op", "prospects")) {
            long now = System.currentTimeMillis();
            PrintWriter pw = rresp.getWriter();

            printStdHeader(pw, "Prospects", servletUrlClean, headTags,
                    null,
                    null);
            pw.println("<a href=\"" + servletUrlClean + "\">Myself<a><p>");

            // Prospects and tracked users are merged into one set, so a user on both lists gets a
            // single row.
            String[] userIdList = AbstractRenderDispatcher.getProspects();
            String[] trackedUserIdList = AbstractRenderDispatcher.getTrackedUsers();

            // Create list of all users
            Set users = new HashSet();
            int i;
            for (i = 0; i < userIdList.length; i++) {
                users.add(userIdList[i]);
            }
            for (i = 0; i < trackedUserIdList.length; i++) {
                users.add(trackedUserIdList[i]);
            }

            // One row per user for the table
            int rowLen = 6;
            // Column layout: 0 escaped user id, 1 escaped request id, 2 seconds since last seen or
            // "never", 3 Yes when a history exists, 4 status, 5 escaped content type.
            String[][] allUserList = new String[users.size()][rowLen];
            i = 0;
            for (Iterator u = users.iterator(); u.hasNext(); i++) {

                String[] row = allUserList[i];

                String userId = (String) u.next();
                row[0] = encodeHtml(userId);
                row[1] = "";
                row[4] = "";
                row[5] = "";

                // Get info from dispatcher and render history for user, if available
                UserProspect up = AbstractRenderDispatcher.getUserProspect(userId);
                UserHistory uh = AbstractRenderDispatcher.getUserHistory(userId);
                if (uh != null) {
                    row[3] = "Yes";
                } else {
                    row[3] = "No";
                }

                // The request id and time come from the newest source available: first the latest
                // request's stats, then the history itself, then the user prospect.
                String requestId = null;
                long when = -1;
                if (uh != null) {
                    requestId = uh.getRequestId();
                    when = uh.getRequestTime();
                    UserRequest ur = uh.get(0);
                    if (ur != null) {
                        // If we have current stats, use id and timestamp from there
                        RenderStats stats = ur.getRenderStats();
                        requestId = stats.getId().toString();
                        when = ur.getRequestTime();

                        RenderResponseData rrd = ur.getData();
                        if (rrd != null) {
                            int status = rrd.getStatus();
                            // A negative status means none was recorded, and it is shown as 200.
                            if (status < 0) {
                                status = 200;
                            }
                            row[4] = String.valueOf(status);
                            if (rrd.getContentType() != null)
                                row[5] = encodeHtml(rrd.getContentType());
                        }
                    }
                }

                // If request id not available from user history, try the user prospect
                if (requestId == null && up != null) {
                    requestId = up.getRequestId();
                }
                if (requestId == null) {
                    requestId = "";
                }

                // Get time when last seen
                if (when < 0 && up != null) {
                    when = up.getRequestTime();
                }
                String timeStr = "";
                // For example, now minus when of 15500 ms gives "15"; a time of zero or below
                // shows "never".
                if (when > 0) {
                    long elapsed = (now - when);
                    timeStr = String.valueOf(elapsed / 1000);
                } else {
                    timeStr = "never";
                }

                row[1] = encodeHtml(requestId);
                row[2] = timeStr;
            }


            // Most recently seen users first
            Arrays.sort(allUserList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String[] aArr = (String[]) o1;
                    String[] bArr = (String[]) o2;
                    // A non-numeric cell such as "never" fails to parse and stays Long.MAX_VALUE,
                    // so users never seen sort last, and fewer elapsed seconds sort first.
                    long a = Long.MAX_VALUE;
                    long b = Long.MAX_VALUE;
                    try {
                        a = Long.parseLong(aArr[2]);
                    } catch (Exception ignore) {
                    }
                    try {
                        b = Long.parseLong(bArr[2]);
                    } catch (Exception ignore) {
                    }
                    return a < b ? -1 : (a > b ? 1 : 0);
                }
            });


            List disp = Arrays.asList(allUserList);
            // $0$ is replaced by the already escaped user id, both in the query value and in the
            // link text.
            String pattern = "<a href=\"" + servletUrlClean + "?op=trackuser&userId=$0$\">$0$</a>";
            // Only the User and Last seen columns use patterns; the other columns print the cell
            // as it is.
            printTable(pw,
                    new String[] {"User", "Request id", "Last seen", "Tracked", "Status", "Content"},
                    disp,
                    new String[] {pattern, null, "$2$ seconds ago", null, null, null});

            printStdFooter(pw);
        } else if (isParameter(rreq, "op", "trackuser")) {

            // A missing userId gives a 404 before any tracking is requested.
            String userId = getParameter(rreq, "userId");
            if (userId == null) {
                notFoundResponse(rresp, "User " + userId + " not found");
                return;
            }

            // Tracking is requested before the history check, so it happens even when the response
            // below reports no data.
            AbstractRenderDispatcher.trackUser(userId);

            UserHistory uh = AbstractRenderDispatcher.getUserHistory(userId);
            if (uh == null) {
                // No user history yet
                okResponse(rresp, "No data for user " + encodeHtml(userId));
                return;
            }

            // Get the most recent user request
            UserRequest ur = uh.get(0);

            String title = "Tracking user " + encodeHtml(userId);
            String subOp = getParameter(rreq, "subOp");
            // subOp page replays the user's most recent recorded response, and status shows the
            // header frame. Any other value returns the frameset that holds both of these plus the
            // stats page.
            if ("page".equals(subOp)) {
                // Show only user page
                if (ur == null) {
                    okResponse(rresp, "No data for user " + encodeHtml(userId));
                    return;
                }

                RenderResponseData rrd = ur.getData();

                // The Etag comes from the user history, not from the recorded response data.
                rresp.setHeader("Etag", uh.getEtag());

                // Copy the recorded response data to the actual response
                RenderResponseOutImpl.writeResponseHeaders(rresp, rrd);

                // Prevent browser caching of the user page
                rresp.setHeader("Cache-control", "no-cache");

                RenderResponseOutImpl.writeResponseText(rresp, rrd);
            } else if ("status".equals(subOp)) {

                // Show only status display
                PrintWriter pw = rresp.getWriter();
                // The head script defines userId, escaped for a JavaScript string, and url, which
                // points at this user's subOp=page view; the body tag calls updatePage on load.
                printStdHeader(pw, title, servletUrlClean, headTags,
                        "var userId='" + encodeJsString(userId) + "';\n" +
                                "var url=servletUrl + "
                                + "'?op=trackuser&subOp=page&userId='"
                                + " + userId;\n",
                        "onload=\"updatePage();\"");
                pw.println("<style type='text/css'>body { padding: 0px 10px; }</style>");
                pw.println("<h5>" + title + "</h5>");
                pw.println("<a href=\"" + servletUrlClean + "\" target=\"_top\">Myself<a><p>");
                pw.println("<div id=\"misc\"></div>");
                pw.println("<script type=\"text/javascript\">");

                pw.println("</script>");
                printStdFooter(pw);
            } else {
                // Show everything = the whole frameset
                PrintWriter pw = rresp.getWriter();
                pw.println("<html>");
                // The rows map in order to the frames below: status is 65 pixels high, stats takes
                // 65 percent, and the user page gets the rest.
                pw.println("<frameset rows=\"65px,65%,*\" title=\"" + title + "\"" + ">");
                pw.println("<frame id=\"status\" src=\"" + servletUrlClean + "?op=trackuser&userId=" + encodeHtml(userId) + "&subOp=status\" scrolling=\"auto\">");

                String statsSrc = servletUrlClean;

                // The stats frame calls this servlet with only userId, so it lands in the final
                // branch and shows that user's latest stats.
                pw.println("<frame id=\"stats\" src=\"" + statsSrc + "?userId=" + encodeHtml(userId) + "\" scrolling=\"auto\">");
                pw.println("<frame name=\"userPage\" id=\"userPage\" src=\"" + servletUrlClean + "?op=trackuser&userId=" + encodeHtml(userId) + "&subOp=page\" scrolling=\"auto\">");
                pw.println("</frameset>");
                pw.println("</html>");
            }
        } else {
            RenderStats stats = null;


            // Get potential user id
            String userId = getParameter(rreq, "userId");
            // ...if given, a user id in the referer header takes precedence
            if (userId != null && userId.length() > 0) {
                String referer = rreq.getHeader("referer");
                if (referer != null) {
                    // x > 0 skips a match at the very start, and 7 is the length of "userId=". For
                    // example, a referer ending in "?userId=bob&subOp=page" yields "bob".
                    int x = referer.indexOf("userId=");
                    if (x > 0) {
                        int b = referer.indexOf("&", x + 1);
                        if (b < 0)
                            b = referer.length();
                        userId = referer.substring(x + 7, b);
                    }
                }
            }


            // Now get the stats object either by user id or from render request id (= render stats id)
            UserRequest ur = null;
            // When a history exists, the user's latest request also supplies the dispatcher id,
            // replacing the one read from the parameter or cookie.
            if (userId != null && userId.length() > 0) {
                UserHistory uh = AbstractRenderDispatcher.getUserHistory(userId);
                if (uh != null) {
                    ur = uh.get(0);
                    if (ur != null) {
                        dispatcherId = ur.getDispatcherId();
                    }
                }
            } else {
                // An empty user id becomes null, so the fallback to id below treats it as absent.
                userId = null;
            }

            // If present, retrieve the RenderRequest id = RenderStats id
            String chId = getParameter(rreq, "chid");

            // Otherwise, we take the one we sent last
            if (chId == null) {
                chId = (String) rreq.getAttribute("com.dorvavia.render.RenderDispatcher.dispatchId");
                if (chId == null) {
                    // The stored id is used only when no user id was given; with a user id, the
                    // user's latest request supplies the stats instead.
                    if (id != null && userId == null) {
                        chId = id.toString();
                    }
                }
            }

            // An explicit or stored stats id takes precedence over the stats on the user's latest
            // request.
            if (chId != null) {
                // Get stats using id
                stats = AbstractRenderDispatcher.getRenderStats(dispatcherId, chId);
            }
            else if (ur != null) {
                stats = ur.getRenderStats();
            }
            if (stats == null) {
                // An empty lookup gives a 404 in both cases; the message tells whether the
                // dispatcher collects render stats at all.
                if (AbstractRenderDispatcher.isCollectingRenderStats(dispatcherId)) {
                    notFoundResponse(rresp, "No data found for id " + encodeHtml(chId));
                } else {
                    notFoundResponse(rresp, "Feature disabled.  To see render statistics, enable 'Track users' or 'Collect Render Metrics' in the fragment cache settings.");
                }

                return;
            }

            String extra;
            if (isParameter(rreq, "op", "extra")) {
                // op=extra returns the holder info. It is escaped unless a raw parameter is
                // present, whatever that parameter's value.
                extra = (String) stats.getInfo(RenderStats.INFO_HOLDER);
                if (getParameter(rreq, "raw") == null) {
                    extra = escapeHtml(extra);
                }
                okResponse(rresp, extra);
            } else {
                // Both formats return the stats id in a response header named by the stats cookie
                // constant; format=json picks JSON, and anything else gives HTML.
                if (isParameter(rreq, "format", "json")) {
                    rresp.setHeader(AbstractRenderDispatcher.COOKIE_RENDERSTATS_ID, stats.getId().toString());
                    okResponse(rresp, stats.toJSON());
                } else {
                    rresp.setHeader(AbstractRenderDispatcher.COOKIE_RENDERSTATS_ID, stats.getId().toString());
                    okResponse(rresp, stats.toHtml());
                }
            }
        }
  }


  /**
   * Marks the response no-cache so browsers fetch it again on each view; the text is written with
   * a trailing newline.
   */
  protected static void okResponse(RenderResponse rresp, String s) throws IOException {
      rresp.setStatus(HttpServletResponse.SC_OK);
      rresp.setHeader("Cache-Control", "no-cache");
      rresp.getWriter().println(s);
  }

  /**
   * Unlike okResponse, this sets no cache header.
   */
  protected static void notFoundResponse(RenderResponse rresp, String s) throws IOException {
      rresp.setStatus(HttpServletResponse.SC_NOT_FOUND);
      rresp.getWriter().println(s);
  }

  /**
   * Compares the first value of the parameter with val; when val is null, the result is true only
   * for an absent parameter. For example, with op=prospects, val "prospects" gives true and val
   * null gives false.
   */
  protected static boolean isParameter(RenderRequest rreq, String name, String val) {
      String v = getParameter(rreq, name);
      if (v == null && val == null) return true;
      if (val != null) return val.equals(v);
      return false;
  }

  /**
   * Follows the same rule as RenderRequestHttp.getParameter: the first value, or null when the
   * parameter is absent.
   */
  protected static String getParameter(RenderRequest rreq, String name) {
      String[] v = (String[]) rreq.getParameters().get(name);
      if (v == null) return null;
      return v[0];
  }

  /**
   * Rows may be String arrays, Lists of strings or any other object, which becomes a one-cell row.
   * The header count fixes the number of columns, so every row and the pattern array need at least
   * that many entries. A null pattern entry prints the cell unchanged.
   */
  protected static void printTable(PrintWriter pw, String[] headers, List rows, String[] pattern) {
      pw.println("<table class='table table-bordered table-hover'>");
      pw.print("<tr>");
      for (int i = 0; i < headers.length; i++) {
          pw.print("<th>");
          pw.print(headers[i]);
          pw.print("</th>");
      }
      pw.println("</tr>");
      for (int r = 0; r < rows.size(); r++) {
          pw.print("<tr>");
          Object raw =  rows.get(r);
          String[] row;
          if (raw instanceof String[]) {
              row = (String[]) raw;
          } else if (raw instanceof List) {
              row = (String[]) ((List) raw).toArray(new String[0]);
          } else {
              row = new String[] {raw.toString()};
          }
          for (int c = 0; c < headers.length; c++) {
              pw.print("<td>");
              if (pattern != null && pattern[c] != null) {
                  pw.print(replace(row, pattern[c]));
              } else {
                  pw.print(row[c]);
              }
              pw.print("</td>");
          }
          pw.println("</tr>");
      }
      pw.println("</table>");
  }

  /**
   * Replaces each $n$ in the pattern by row[n]; $$ gives a literal '$'.
   */
  protected static String replace(String[] row, String pattern) {
      // Mode 0 copies characters, and a '$' switches to mode 1, which gathers index characters
      // until the closing '$'. Text after a final unclosed '$' is dropped.
      int mode = 0;
      String index = null;
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < pattern.length(); i++) {
          char c = pattern.charAt(i);
          switch (mode) {
              case 0: {
                  if (c == '$') {
                      index = "";
                      mode = 1;
                  } else {
                      buf.append(c);
                  }
                  break;
              }
              case 1: {
                  if (c == '$') {
                      if (index.length() == 0) {
                          buf.append('$');
                      } else {
                          // An index that does not parse falls back to 0, and an index past the
                          // row end appends nothing. For example, "$2$ seconds ago" with row[2]
                          // equal to "15" gives "15 seconds ago".
                          int val = 0;
                          try {
                              val = Integer.parseInt(index);
                          } catch (Exception ignore) {}
                          if (val < row.length) {
                              buf.append(row[val]);
                          }
                      }

                      mode = 0;
                  } else {
                      index += c;
                  }
                  break;
              }
          }
      }

      return buf.toString();
  }

  /**
   * Shorter form with no extra head tags and no body attributes; js becomes the head script.
   */
  public static void printStdHeader(PrintWriter pw,
                                    String title, String servletUrl,
                                    String js) {
      printStdHeader(pw, title, servletUrl, null, js, null);
  }


  /**
   * servletUrl is emitted as the JavaScript variable servletUrl before headJs, so headJs can use
   * it. headTags follow the inline styles, and bodyTagJs is placed verbatim inside the body tag.
   */
  public static void printStdHeader(PrintWriter pw,
                                    String title, String servletUrl,
                                    String headTags, String headJs, String bodyTagJs) {

      pw.println("<!DOCTYPE HTML>");
      pw.println("<html>");
      pw.println("<head>");
      pw.println("<title>" + title + "</title>");

      /* jQuery and Twitter Bootstrap */
      pw.println("<script src='../polopolydevelopment-auth/frameworks/jquery/jquery.js'></script>");
      pw.println("<link rel='stylesheet' type='text/css' href='../polopolydevelopment-auth/frameworks/twitter_bootstrap/css/bootstrap.min.css' />");
      pw.println("<script src='../polopolydevelopment-auth/frameworks/twitter_bootstrap/js/bootstrap.min.js'></script>");

      pw.println("<script type=\"text/javascript\">");
      pw.println("var servletUrl='" + servletUrl + "';");

      if (headJs != null) pw.println(headJs);
      pw.println("</script>");

      pw.println("<style type='text/css'>");
      pw.println("body { padding: 20px; }");
      pw.println("table.table th { text-transform:capitalize; }");
      pw.println("table.table { margin-top: 20px; }");
      pw.println("</style>");

      if (headTags != null) {
          pw.println(headTags);
      }


      pw.println("</head>");
      if (bodyTagJs == null) {
          pw.println("<body>");
      } else {
          pw.println("<body " + bodyTagJs + ">");
      }

      pw.println("<p>");
      pw.println("<a class='btn btn-mini btn-inverse' href='../polopolydevelopment/'>Top</a>");
      pw.println("<a class='btn btn-mini btn-inverse' href='../polopolydevelopment-auth/logout'>Logout</a>");
      pw.println("</p>");
  }

  public static void printStdFooter(PrintWriter pw) {
      pw.println("</body>");
      pw.println("</html>");
  }

  /**
   * Escapes the five HTML-special characters, including both kinds of quote, so the output fits
   * both text and quoted attributes; null stays null.
   */
  private static String encodeHtml(String s) {
      if (s == null) {
          return null;
      }
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          switch (c) {
              case '<': buf.append("&lt;"); break;
              case '>': buf.append("&gt;"); break;
              case '&': buf.append("&amp;"); break;
              case '"': buf.append("&quot;"); break;
              case '\'': buf.append("&#39;"); break;
              default: buf.append(c);
          }
      }
      return buf.toString();
  }

  /**
   * Puts a backslash before quotes and backslashes. Control characters, angle brackets, ampersand
   * and the two Unicode line separators are written as a backslash, u and four hex digits, so '<'
   * becomes backslash u003c.
   */
  private static String encodeJsString(String s) {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c == '\\' || c == '\'' || c == '"') {
              buf.append('\\').append(c);
          } else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
              buf.append(String.format("\\u%04x", (int) c));
          } else {
              buf.append(c);
          }
      }
      return buf.toString();
  }

  /**
   * Escapes only angle brackets, leaving ampersands and quotes as they are; unlike encodeHtml, s
   * must not be null.
   */
  public static String escapeHtml(String s) {
      StringBuffer buf = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if (c == '<') {
              buf.append("&lt;");
          } else if (c == '>') {
              buf.append("&gt;");
          } else {
              buf.append(c);
          }
      }
      return buf.toString();
  }
  
}
