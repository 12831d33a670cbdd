<%@ page contentType="text/html; charset=UTF-8" import="com.dorvavia.paywall.PaywallPolicy,com.dorvavia.paywall.PremiumArticlePolicy,javax.servlet.http.Cookie,javax.servlet.http.HttpServletResponseWrapper" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%--
 A premium article: open to a subscriber (online access cookie and its digest), else counted as a
 metered view while free views are left, else refused. The renderer is included, which drops added
 cookies: the metered cookie, alive for the rest of the paywall's metered period (meteredPeriod), goes out
 as a header under the servlet container's (Jetty's) prefix for the headers of an include. --%><c:set var="premiumArticle" value="${m.local.content._data}" scope="request"/><%
    PremiumArticlePolicy article = (PremiumArticlePolicy) request.getAttribute("premiumArticle");
    PaywallPolicy paywall = PaywallPolicy.getPaywallPolicy(article.getCMServer());
    String access = "open";
    if (article.isPremiumContent()) {
        if (paywall.hasOnlineAccess(request, article)) {
            access = "subscriber";
        } else if (paywall.isMetered() && paywall.hasMeteredAccess(request, article)) {
            paywall.updateMeteredWithViewedContent(request, new HttpServletResponseWrapper(response) {
                public void addCookie(Cookie cookie) {
                    addHeader("org.eclipse.jetty.server.include.Set-Cookie", cookie.getName() + "=" + cookie.getValue()
                        + "; Path=" + cookie.getPath() + (cookie.getMaxAge() < 0 ? "" : "; Max-Age=" + cookie.getMaxAge()));
                }
            }, article);
            access = "metered";
        } else {
            access = "refused";
        }
    }
    request.setAttribute("access", access);
%><div class="article premium ${access}">
<h2>${m.local.content.title.value}</h2>
<c:choose><c:when test="${access == 'refused'}"><p class="paywall">This article is for subscribers.</p></c:when>
<c:otherwise><p>${m.local.content.body.value}</p></c:otherwise></c:choose>
</div>
