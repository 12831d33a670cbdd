/*
 * Writes an error reply to a servlet response. With a non-empty message, it sets the status and
 * writes an XML body holding the message and, for each exception in the cause chain, the class of
 * its top stack frame and its message. Otherwise it calls sendError with the status alone.
 */
package com.dorvavia.cm.webservice;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class ResponseSendErrorHandlerImpl implements ResponseErrorHandler {

	@Override
	public void handleError(HttpServletResponse response, 
            final int statusCode, final String message,
            final Exception ex) throws IOException {
		
	    response.setContentType("text/plain;charset=UTF-8");
        // if a message is given, send it and the exception chain in the body
        if (message != null && message.length() > 0) {
        	response.setStatus(statusCode);
        	StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        	builder.append("<errors>");
        	builder.append("<message>");
        	builder.append("<![CDATA[");
        	builder.append(message);
        	builder.append("]]>");
        	builder.append("</message>");
        	unwrapExceptionMessagesXML(builder, ex);
        	builder.append("</errors>");
        	
	        PrintWriter out = response.getWriter();
	        out.println(builder.toString());	        
            out.flush();
	        // flushBuffer commits the response, so the status and body are sent at this point.
	        response.flushBuffer();

        } else {
            response.sendError(statusCode);
        }
	}

	/**
	 * Writes ex at depth 0, then follows getCause and writes one error element per level. For an
	 * exception with one cause, the body gets depth 0 and depth 1. A null ex adds nothing.
	 */
	private String unwrapExceptionMessagesXML(StringBuilder builder,
			Exception ex) {
		if (ex == null) return null;
		int depthCount = 0;
		builder.append("<error depth=\"")
			.append(depthCount)
			.append("\">");
		
		addStackTraceToBody(builder, ex);
		addMessageToBody(builder, ex);
		
		builder.append("</error>");
		
		Throwable t = ex.getCause();
		depthCount++;
		
		while (t != null) {
			builder.append("<error depth=\"")
				.append(depthCount)
				.append("\">");
			
			addStackTraceToBody(builder, t);
			addMessageToBody(builder, t);
			
			builder.append("</error>");
			t = t.getCause();
			depthCount++;
		}
		
		return builder.toString();
	}

	private void addMessageToBody(StringBuilder builder, Throwable t) {
		if (t != null) {
			builder.append("<message>");
			builder.append("<![CDATA[");
			// A null message is appended as the text null.
			builder.append(t.getMessage());
			builder.append("]]>");
			builder.append("</message>");
		}
	}

	private void addStackTraceToBody(StringBuilder builder, Throwable t) {
		if (t != null) {
			StackTraceElement[] stackTraces = t.getStackTrace();
			// Records the class of the top stack frame, where the throwable was created, not the
			// exception's own type. An empty trace leaves out the cause element.
			if (stackTraces != null && stackTraces.length > 0)
				builder.append("<cause>")
					.append(stackTraces[0].getClassName())
					.append("</cause>");
		}
	}

}
