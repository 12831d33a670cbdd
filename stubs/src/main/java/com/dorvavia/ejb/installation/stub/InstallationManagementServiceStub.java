// Stand-in for the product's EJB installation back end (the InstallationManagementService bean, not in this
// project), written from its callers (cli/command Install, Upgrade and Version, CmClientImplBase): the data
// version of the hub's storage kept in a file there, install and upgrade running the steps the program hands in.
package com.dorvavia.ejb.installation.stub;

import com.dorvavia.common.ProductVersion;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.installation.InstallationManagementService;
import com.dorvavia.ejb.installation.ProductVersionMissmatchException;
import com.dorvavia.ejb.installation.TooOldForUpgradeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;

/**
 * The data version is what install or upgrade last wrote (null: nothing installed); the code version is
 * ProductVersion.CODE of the hub.
 */
public class InstallationManagementServiceStub
    implements InstallationManagementService
{
    private static final Logger LOG = LogUtil.getLog();

    public static final String DATA_VERSION_FILE = "productDataVersion.txt";

    private static final int STATEMENTS = 2;

    /**
     * The work of an install or upgrade on the hub's storage, given by the program.
     */
    public interface InstallSteps
    {
        /** Empties the content storage (install with clearDb). */
        void clearData() throws Exception;

        /** Creates what an empty storage needs (install unless skipDbInit). */
        void initData() throws Exception;

        /** Imports the system content (install and upgrade unless skipContentImport). */
        void importContent() throws Exception;
    }

    private final File _storageDir;
    private final InstallSteps _steps;

    public InstallationManagementServiceStub(File storageDir, InstallSteps steps)
    {
        _storageDir = storageDir;
        _steps = steps;
    }

    public synchronized void install(boolean emptyUser, boolean loadData, boolean force)
        throws IllegalStateException, RemoteException
    {
        // the callers pass clearDb, skipDbInit and skipContentImport
        boolean clearDb = emptyUser;
        ProductVersion code = getProductCodeVersion();
        if (!code.isRealVersion()) {
            throw new IllegalStateException("The hub's code version is unknown (META-INF/productVersion.txt)");
        }
        ProductVersion data = getProductDataVersion();
        if (data != null && !clearDb) {
            throw new IllegalStateException(data + " is already installed in " + _storageDir);
        }
        try {
            if (clearDb) {
                LOG.info("Clearing the installation in " + _storageDir);
                _steps.clearData();
                new File(_storageDir, DATA_VERSION_FILE).delete();
            }
            if (!loadData) {
                _steps.initData();
            }
            if (!force) {
                _steps.importContent();
            }
        } catch (Exception e) {
            throw new RemoteException("Install of " + code + " in " + _storageDir + " failed: " + e, e);
        }
        writeDataVersion(code);
        LOG.info("Installed " + code + " in " + _storageDir);
    }

    public synchronized void upgrade(boolean force) throws TooOldForUpgradeException, RemoteException
    {
        // the callers pass skipContentImport
        ProductVersion code = getProductCodeVersion();
        ProductVersion data = getProductDataVersion();
        if (data == null || data.isPreInstallationInfo()) {
            throw new TooOldForUpgradeException("The installation in " + _storageDir + " (" + data
                + ") cannot be upgraded to " + code + ", install it instead");
        }
        if (compare(data, code) > 0) {
            throw new RemoteException("The installed data " + data + " is newer than the code " + code);
        }
        if (compare(data, code) == 0) {
            LOG.info("The installation in " + _storageDir + " is at " + code + " already");
            return;
        }
        try {
            if (!force) {
                _steps.importContent();
            }
        } catch (Exception e) {
            throw new RemoteException("Upgrade from " + data + " to " + code + " failed: " + e, e);
        }
        writeDataVersion(code);
        LOG.info("Upgraded " + _storageDir + " from " + data + " to " + code);
    }

    public ProductVersion getServerVersion(boolean cached) throws ProductVersionMissmatchException
    {
        ProductVersion code = getProductCodeVersion();
        ProductVersion data = getProductDataVersion();
        if (data != null && !data.equals(code)) {
            throw new ProductVersionMissmatchException("The installed data " + data + " does not match the hub's code "
                + code + ", upgrade the installation");
        }
        return code;
    }

    public ProductVersion getProductCodeVersion()
    {
        return ProductVersion.CODE != null ? ProductVersion.CODE : ProductVersion.UNKNOWN;
    }

    // not synchronized: an install's content import checks the version through the hub while install holds the lock
    public ProductVersion getProductDataVersion()
    {
        File file = new File(_storageDir, DATA_VERSION_FILE);
        if (!file.exists()) {
            return null;
        }
        try {
            String[] nums = new String(read(file), "UTF-8").trim().split("\\.");
            return new ProductVersion(Integer.parseInt(nums[0]), Integer.parseInt(nums[1]),
                Integer.parseInt(nums[2]));
        } catch (Exception e) {
            LOG.warning("Unreadable data version in " + file + ": " + e);
            return ProductVersion.UNKNOWN;
        }
    }

    public Map getDbDataStats(int contentDataServerSession)
    {
        // statement 0: versions, statement 1: size of the storage
        Map<String, String> stats = new HashMap<String, String>();
        if (contentDataServerSession == 0) {
            stats.put("codeVersion", String.valueOf(getProductCodeVersion()));
            stats.put("dataVersion", String.valueOf(getProductDataVersion()));
        } else if (contentDataServerSession == 1) {
            long[] sizes = new long[2];
            count(_storageDir, sizes);
            stats.put("storageFiles", String.valueOf(sizes[0]));
            stats.put("storageBytes", String.valueOf(sizes[1]));
        } else {
            return null;
        }
        return stats;
    }

    public int resolveNextDbDataStatStatement(int contentDataServerSession)
    {
        return contentDataServerSession + 1 < STATEMENTS ? contentDataServerSession + 1 : -1;
    }

    public EJBHome getEJBHome()
    {
        // Each call builds a new home around this service, whereas a container's EJBObject returns
        // its bean's own home.
        return new InstallationManagementServiceHomeStub(this);
    }

    public Object getPrimaryKey() throws RemoteException
    {
        throw new RemoteException("The installation management service is a session object and has no primary key");
    }

    public void remove() throws RemoveException
    {
        // A container lets a client remove a session object; this stub always refuses with
        // RemoveException.
        throw new RemoveException("The installation management service is stateless and cannot be removed");
    }

    public Handle getHandle() throws RemoteException
    {
        // A container returns a Handle from which this object can be got back later; this stub
        // throws instead.
        throw new RemoteException("The in-memory installation management service has no handle");
    }

    public boolean isIdentical(EJBObject ejbo)
    {
        return ejbo == this;
    }

    private static int compare(ProductVersion a, ProductVersion b)
    {
        if (a.getGeneration() != b.getGeneration()) {
            return a.getGeneration() < b.getGeneration() ? -1 : 1;
        }
        if (a.getMajor() != b.getMajor()) {
            return a.getMajor() < b.getMajor() ? -1 : 1;
        }
        return a.getMinor() < b.getMinor() ? -1 : a.getMinor() == b.getMinor() ? 0 : 1;
    }

    private void writeDataVersion(ProductVersion version) throws RemoteException
    {
        try {
            _storageDir.mkdirs();
            OutputStream out = new FileOutputStream(new File(_storageDir, DATA_VERSION_FILE));
            try {
                out.write(version.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RemoteException("Could not write the data version to " + _storageDir, e);
        }
    }

    private static byte[] read(File file) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try {
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) != -1) {
                off += n;
            }
            return bytes;
        } finally {
            in.close();
        }
    }

    private static void count(File file, long[] sizes)
    {
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            sizes[0]++;
            sizes[1] += file.length();
            return;
        }
        for (File child : children) {
            count(child, sizes);
        }
    }
}
