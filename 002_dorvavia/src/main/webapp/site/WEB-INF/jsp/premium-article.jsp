<%@ page contentType="text/html; charset=UTF-8" import="com.dorvavia.paywall.PaywallPolicy,com.dorvavia.paywall.PremiumArticlePolicy,com.dorvavia.render.RenderResponse,javax.servlet.http.Cookie,javax.servlet.http.HttpServletResponseWrapper" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%--
 A premium article: open to a subscriber (online access cookie and its digest), else counted as a
 metered view while free views are left, else refused. The renderer is included, so the metered
 cookie goes out through the render response, as the render dispatcher's own cookies do. --%><c:set var="premiumArticle" value="${m.local.content._data}" scope="request"/><%
    PremiumArticlePolicy article = (PremiumArticlePolicy) request.getAttribute("premiumArticle");
    PaywallPolicy paywall = PaywallPolicy.getPaywallPolicy(article.getCMServer());
    String access = "open";
    if (article.isPremiumContent()) {
        if (paywall.hasOnlineAccess(request, article)) {
            access = "subscriber";
        } else if (paywall.isMetered() && paywall.hasMeteredAccess(request, article)) {
            final RenderResponse renderResponse = (RenderResponse) response;
            paywall.updateMeteredWithViewedContent(request, new HttpServletResponseWrapper(response) {
                public void addCookie(Cookie cookie) {
                    renderResponse.setCookie(cookie.getName(), cookie.getValue(), true);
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
