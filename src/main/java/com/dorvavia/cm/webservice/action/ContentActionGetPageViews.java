/*
 * Serves page-view statistics for one content item as CSV. perform first honours If-Modified-Since
 * within a five-minute window, answering 304 with no body when the client's copy is recent.
 * Otherwise it asks ArticleStatisticsFactory for statistics ending now, using the configured
 * resolution and default interval. It then writes them through ArticleStatisticsCsvWriter with a
 * date format taken from the request. All clock reads go through currentTimeProvider, a
 * package-visible, non-final field.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ContentAction;
import com.dorvavia.common.lang.CurrentTimeProvider;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.statistics.csv.ArticleStatistic;
import com.dorvavia.statistics.csv.ArticleStatisticsCsvWriter;
import com.dorvavia.statistics.csv.ArticleStatisticsFactory;
import com.dorvavia.statistics.time.TimeResolution;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Performs statistics lookups for a particular article of the current site.
 *
 */
public class ContentActionGetPageViews implements ContentAction {

	/** 5 minutes. */
	private static final long FIVE_MINS = 5 * 60 * 1000;
	private final ArticleStatisticsFactory articleStatisticsFactory;
	private final TimeResolution timeResolution;
	private final int defaultInterval;
	CurrentTimeProvider currentTimeProvider = new CurrentTimeProvider();

	public ContentActionGetPageViews(ArticleStatisticsFactory articleStatisticsFactory, TimeResolution timeResolution, int defaultInterval) {
		this.articleStatisticsFactory = articleStatisticsFactory;
		this.timeResolution = timeResolution;
		this.defaultInterval = defaultInterval;
	}

	@Override
	public void perform(ContentId contentId, Content content, String path, String queryParameters, HttpServletRequest request, HttpServletResponse response, ActionContext actionContext) throws Exception {
		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		// getDateHeader returns -1 when the header is absent, which always leads to fresh
		// statistics. Example: a header time of 12:00:00 and a clock of 12:04:59 gives 12:05:00 >=
		// 12:04:59, so 304 is sent; at 12:05:01 the statistics are rebuilt.
		if ((ifModifiedSince != -1) && (ifModifiedSince + FIVE_MINS >= currentTimeProvider.getTime())) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		} else {
			List<ArticleStatistic> contentStatistics = getContentStatistics(contentId);
			writeStatisticsToResponse(contentStatistics, request, response);
		}
	}


	private void writeStatisticsToResponse(List<ArticleStatistic> contentStatistics, HttpServletRequest request, HttpServletResponse response) throws IOException {
		ThreadLocalDateFormat dateFormat = getDateFormatStringFromRequest(request);
		// The column headings are fixed; only the date pattern varies with the request.
		ArticleStatisticsCsvWriter articleStatisticsCsvWriter = new ArticleStatisticsCsvWriter("Date", "Page Views/h", dateFormat);
			response.setContentType("text/csv");
			// Headers are set before the body is written. The Last-Modified value is what a later
			// If-Modified-Since carries back into the five-minute check.
			response.setDateHeader("Last-Modified", currentTimeProvider.getTime());
			articleStatisticsCsvWriter.write(contentStatistics, response.getWriter());
	}

	private List<ArticleStatistic> getContentStatistics(ContentId contentId) {
		String contentIdString = contentId.getContentIdString();
		long currentTime = currentTimeProvider.getTime();
		// The window ends at the current time, and its length comes from defaultInterval combined
		// with timeResolution, both fixed at construction.
		List<ArticleStatistic> contentStatistics = articleStatisticsFactory.createStatistics(contentIdString, currentTime, timeResolution, defaultInterval);
		return contentStatistics;
	}

	ThreadLocalDateFormat getDateFormatStringFromRequest(HttpServletRequest request) {
		String dateFormat = request.getParameter("dateFormat");
		// A supplied dateFormat pattern is used as given, with no checking here; otherwise the
		// minute-resolution pattern yyyyMMdd'T'HHmm applies.
		return dateFormat != null ? TimeUtil.getPlatformDefaultDateFormat(dateFormat) : TimeUtil.getPlatformDefaultDateFormat("yyyyMMdd'T'HHmm");
	}
}
