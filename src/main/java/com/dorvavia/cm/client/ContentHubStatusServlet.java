/*
 * Exposes content hub status through ServiceServletBase: getService finds the application bound to
 * this servlet's context and wraps its "cm_client" component in a new ContentHubStatus on each
 * call.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.service.cm.remote.http.ServiceServletBase;

import javax.servlet.ServletContext;

public class ContentHubStatusServlet extends ServiceServletBase {

	@Override
	protected Object getService()
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		ServletContext servletContext = getServletConfig().getServletContext();
		Application application = ApplicationServletUtil
				.getApplication(servletContext);

		// The cast throws ClassCastException if the component registered under this name is not a
		// CmClient.
		CmClient ejbCmClient = (CmClient) application
				.getApplicationComponent("cm_client");

		return new ContentHubStatus(ejbCmClient);
	}

}
