/*
 * Produces report names for a ReportContext; because it extends Serializable, implementations are
 * serializable, which is why they declare serialVersionUID.
 */
package com.dorvavia.statistics.presentation.servlet;

import java.io.Serializable;

public interface ReportLister 
    extends Serializable
{
	public String[] getReports(ReportContext ctx);
}
