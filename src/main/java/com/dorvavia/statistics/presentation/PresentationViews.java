package com.dorvavia.statistics.presentation;

import java.rmi.RemoteException;

/**
 * Central class for getting information about presentable report types etc.
 */
public interface PresentationViews {
    /**
     * Every method declares RemoteException, so callers must handle remote failures.
     */
    String[] getPresenterCategories() throws RemoteException;

    String[] getReportTypes(String category) throws RemoteException;

    String getReportId(String presenterName, String type)
            throws RemoteException;
}
