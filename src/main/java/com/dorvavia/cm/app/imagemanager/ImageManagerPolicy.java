/*
 * Manages a set of uploaded images stored as files under the content's namespace directory, with
 * one image-set child policy per image file. Single uploads, zip bundles and files found already
 * in that directory all go through importImage, which names the file, creates or reuses the child,
 * imports the data and records the selection and an isProcessed marker. Before commit, unprocessed
 * files are imported and each child generates its derivatives. The applet-state checksum is also
 * stored then, so the next initialisation can tell whether that parameter changed. When a remote
 * upload policy name is set, image lookup, import and deletion are forwarded to that sibling
 * manager, while the selection is still recorded here.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.app.util.SuffixFileNameFilter;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.common.io.FileUtil;
import com.dorvavia.common.io.ZipFileFilter;
import com.dorvavia.common.io.ZipUtil;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The top-level policy for the ImageManager.
 */
@PublicApi
public class ImageManagerPolicy extends PolicyImplBase implements ImageProvider, CachingImageGenerator
{
    /**
     * Lower-case suffixes without the dot. The zip filter compares them with lower-cased entry
     * names, so upper-case extensions still match. Zip and jar entries are opened as nested
     * bundles instead of being imported as images.
     */
    private final static String[] ACCEPTED_EXTENSIONS = new String[] { "jpg", "jpeg", "png", "gif", "zip", "jar" };

    private static String CLASS = ImageManagerPolicy.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    public static final String IMAGESETPOLICY_IT_ID = "p.ImageSet";

    public static final String PARAM_MODE = "mode";
    public static final String PARAM_SCRAMBLE_FILENAMES = "scrambleFilenames";
    public static final String PARAM_STATIC_FILENAME = "staticFilename";
    public static final String PARAM_ALLOW_EDIT = "allowEdit";
    public static final String PARAM_APPLET_STATE = "appletState";
    public static final String PARAM_REMOTEUPLOADPOLICYNAME = "remoteUploadPolicyName";
    public static final String PARAM_OPEN_EDITOR_ON_UPLOAD = "openEditorOnUpload";
    public static final String PARAM_OPEN_EDITOR_ON_SELECT = "openEditorOnSelect";
    public static final String PARAM_MAX_NOF_PIXELS = "maxNofPixels";
    public static final String PARAM_ABORT_NOF_PIXELS = "abortNofPixels";
    public static final String PARAM_AUTO_ZOOM = "autoZoom";
    public static final String PARAM_EXTRACT_EXIF = "extractExif";
    public static final String PARAM_EXTRACT_IPTC = "extractIptc";
    public static final String PARAM_VALID_EXTRACT_SUFFIXES = "validExtractSuffixes";

    public static final String MODE_MULTIPLEUPLOADSINGLESELECT = "multipleUploadSingleSelect";
    public static final String MODE_MULTIPLEUPLOADNOSELECT = "multipleUploadNoSelect";
    public static final String MODE_SINGLEUPLOADSINGLESELECT = "singleUploadSingleSelect";
    public static final String MODE_NOUPLOADSINGLESELECT = "noUploadSingleSelect";

    /**
     * Holds the full child policy name of the selected image, namespace plus slash plus file name,
     * in this policy's namespace component group.
     */
    protected final static String COMPONENT_SELECTED = "selected";
    /**
     * Written at commit with the CRC32 of the applet state parameter, and read back in initSelf to
     * set _appletStateChanged.
     */
    protected final static String TEMPLATE_APPLET_STATE_CHECKSUM_COMPONENT = "templateAppletStateChecksum";

    /**
     * Sibling manager looked up under the root policy in initSelf. When set, getImage, getImages,
     * importImage and deleteImage forward to it.
     */
    protected ImageManagerPolicy _remoteManagerPolicy;

    protected String _mode;
    protected boolean _scrambleFilenames;
    protected String _staticFilename;
    protected boolean _openEditorOnUpload;
    protected boolean _openEditorOnSelect;
    protected boolean _allowEdit;
    protected boolean _autoZoom;
    protected String _appletState;

    /**
     * CRC32 of the UTF-8 bytes of _appletState, computed in initSelf. A null state is checksummed
     * as zero bytes.
     */
    protected long _appletStateChecksum;

    /**
     * True when the stored checksum is missing, unparseable or different from
     * _appletStateChecksum. It is handed to every child created by createNewChildPolicy.
     */
    protected boolean _appletStateChanged;

    /**
     * Copied into each new child by createNewChildPolicy. The default is 8000000, set in initSelf.
     */
    protected int _maxNofPixels;

    /**
     * Also copied into each new child. The default is 12000000, set in initSelf.
     */
    protected int _abortNofPixels;

    /**
     * Only read from parameters in single upload single select mode. In every other mode both stay
     * false.
     */
    boolean _extractExifMetadata = false;
    boolean _extractIptcMetadata = false;

    /**
     * Cached value of the enableFrontGeneration checkbox, valid only once
     * _readFrontGenerationConfig is false.
     */
    private boolean _frontGenerationEnabled;

    /**
     * Stays true until the first call to isFrontGenerationEnabled loads the configuration.
     */
    private boolean _readFrontGenerationConfig = true;

    /**
     * Image-set children in registration order. It is kept in step with childPolicyNames and
     * childPolicies by initChildPolicies, addChildPolicyIfMissing and deleteImage.
     */
    private List images = new ArrayList();


    @Override
    public void preCommitSelf() throws CMException
    {
        // Imports stray files and generates derivatives before the checksum is stored. An
        // IOException from generation is wrapped as CMException, so the checksum is not written
        // when generation fails.
        try {
            generateImagesIfNeeded();
        }
        catch (IOException e) {
            throw new CMException("Exception", e);
        }
        // Storing the current checksum means the next initSelf reports no change unless the
        // appletState parameter differs by then.
        setNameSpacedComponent(TEMPLATE_APPLET_STATE_CHECKSUM_COMPONENT,
                String.valueOf(_appletStateChecksum));
    }

    @Override
    public void postCreateSelf() throws CMException
    {
        setNamespaceMappingComponent();
    }

    @Override
    public void postCreateNewVersionSelf() throws CMException
    {
        setNamespaceMappingComponent();
    }

    private void setNamespaceMappingComponent() throws CMException
    {
        // Records, under the group p.ImageManager/namespaces, which policy name owns this
        // namespace. It is rewritten on creation and on every new version.
        getContentUnwrapped().setComponent("p.ImageManager/namespaces",
                getNameSpace(), getPolicyName());
    }

    protected String getNameSpace() {
        // Defaults to the policy name. The value serves both as the component group for this
        // policy's settings and as the directory holding its image files.
        return PolicyUtil.getParameter("namespace", getPolicyName(), this);
    }

    private String getNameSpacedComponent(String name)
        throws CMException
    {
        return getContent().getComponent(getNameSpace(), name);
    }

    private void setNameSpacedComponent(String name, String value)
        throws CMException
    {
        getContent().setComponent(getNameSpace(), name, value);
    }

    public void generateImagesIfNeeded()
        throws CMException, IOException
    {
        // check if top-level dir exists
        if (!directoryExists(getNameSpace())) {
            return; // no derivates, no need to generate
        }
        ContentFileInfo[] files;
        files = getContent().listFiles(getNameSpace(), false);
        for (int i = 0; i < files.length; i++) {
            // A file counts as directly added when it is a plain file, has no isProcessed
            // component (importImage always sets one) and has no sibling directory named after its
            // path plus _gen.
            if (!files[i].isDirectory() &&
                getContent().getComponent(files[i].getPath(), "isProcessed")
                == null &&
                !directoryExists(files[i].getPath() + "_gen")) {

                // import and generate derivatives for directly added images
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The whole file is buffered in memory and re-imported through importImage, so the
                // naming rules of getNameForFile apply. When the returned name differs from the
                // file's path, the original file is deleted; for example, with scrambling on,
                // img/photo.jpg ends up as img/ followed by the decimal checksum and .jpg.
                getContent().exportFile(files[i].getPath(), os);
                InputStream is = new ByteArrayInputStream(os.toByteArray());
                try {
                    String newName = importImage(files[i].getName(), is);
                    if (!newName.equals(files[i].getPath())) {
                        getContent().deleteFile(files[i].getPath());
                    }
                }
                catch (ImageFormatException e) {
                    // Format and size failures are rethrown as CMException naming the content, and
                    // they propagate out of preCommitSelf.
                    throw new CMException("Unreadable or unknown image format in content '"
                            + getContent().getName() + "'", e);
                }
                catch (ImageTooBigException e) {
                    throw new CMException("Image was too big in content '"
                            + getContent().getName() + "'", e);
                }
            }
        }

        // Read once before the loop. Every image-set child then generates with the same dynamic
        // flag.
        boolean dynamicDerivatives = isFrontGenerationEnabled();

        // while still checked out, generate all derivative formats
        Iterator iter = childPolicyNames.iterator();
        while (iter.hasNext()) {
            Policy childPolicy = getChildPolicy((String) iter.next());
            if (childPolicy instanceof ImageSetPolicy) {
                ImageSetPolicy imageSetPolicy = (ImageSetPolicy) childPolicy;
                imageSetPolicy.generateImagesIfNeeded(dynamicDerivatives);
            }
        }
    }

    public String getAppletWidth()
        throws CMException
    {
        // Defaults are returned as unparsed strings: 550 wide and 500 high.
        return PolicyUtil.getParameter("appletWidth", "550", this);
    }

    public String getAppletHeight()
        throws CMException
    {
        return PolicyUtil.getParameter("appletHeight", "500", this);
    }

    public String getAdditionalAchiveUrls()
        throws CMException
    {
        return PolicyUtil.getParameter("additionalArchiveUrls", "", this);
    }

    public boolean getAutoZoom()
        throws CMException
    {
        return _autoZoom;
    }

    public String getMode()
    {
        return _mode;
    }

    public boolean scrambleFilenames()
    {
        return _scrambleFilenames;
    }

    public boolean allowEdit()
    {
        return _allowEdit;
    }

    public boolean openEditorOnUpload()
    {
        return _openEditorOnUpload;
    }

    public boolean openEditorOnSelect()
    {
        return _openEditorOnSelect;
    }

    @Override
    protected void initSelf()
    {
        // The mode is read first because the metadata flags and the no-upload check below depend
        // on it.
        _mode = PolicyUtil.getParameter(PARAM_MODE, MODE_SINGLEUPLOADSINGLESELECT, this);
        _scrambleFilenames = PolicyUtil.getParameterAsBoolean(
                        PARAM_SCRAMBLE_FILENAMES, true, this);
        _staticFilename = PolicyUtil.getParameter(PARAM_STATIC_FILENAME, null, this);
        _allowEdit = PolicyUtil.getParameterAsBoolean(PARAM_ALLOW_EDIT, false, this);
        _openEditorOnUpload = PolicyUtil.getParameterAsBoolean(
                        PARAM_OPEN_EDITOR_ON_UPLOAD, false, this);
        _openEditorOnSelect = PolicyUtil.getParameterAsBoolean(PARAM_OPEN_EDITOR_ON_SELECT, false, this);
        _maxNofPixels = PolicyUtil.getParameterAsInt(PARAM_MAX_NOF_PIXELS, 8000000, this);
        _abortNofPixels = PolicyUtil.getParameterAsInt(PARAM_ABORT_NOF_PIXELS, 12000000, this);

        _autoZoom = PolicyUtil.getParameterAsBoolean(PARAM_AUTO_ZOOM, true, this);
        _appletState = PolicyUtil.getParameter(PARAM_APPLET_STATE, null, this);
        // Metadata extraction is configurable only in single upload single select mode.
        if (MODE_SINGLEUPLOADSINGLESELECT.equals(_mode)) {
            _extractExifMetadata = PolicyUtil.getParameterAsBoolean(PARAM_EXTRACT_EXIF, false, this);
            _extractIptcMetadata = PolicyUtil.getParameterAsBoolean(PARAM_EXTRACT_IPTC, false, this);
        }

        String oldAppletStateChecksumString;

        try {
            // An encoding failure while computing the checksum aborts initialisation with
            // IllegalArgumentException.
            _appletStateChecksum = checksum(_appletState);
            oldAppletStateChecksumString = null;
        }
        catch (UnsupportedEncodingException e) {
            logger.log(Level.WARNING, "Exception", e);
            throw new IllegalArgumentException("Exception");
        }

        try {
            // A failure to read the stored checksum also aborts initialisation.
            oldAppletStateChecksumString = getNameSpacedComponent(TEMPLATE_APPLET_STATE_CHECKSUM_COMPONENT);
        } catch (CMException e) {
            logger.log(Level.WARNING, "Error getting component.", e);
            throw new IllegalArgumentException("Error getting component");
        }

        // A missing stored checksum becomes an empty string, which Long.parseLong rejects. A first
        // initialisation therefore always marks the applet state as changed.
        if (oldAppletStateChecksumString == null) {
            oldAppletStateChecksumString = "";
        }

        try {
            long oldAppletStateChecksum =
                    Long.parseLong(oldAppletStateChecksumString);
            _appletStateChanged = _appletStateChecksum != oldAppletStateChecksum;
        }
        catch (NumberFormatException e) {
            _appletStateChanged = true;
        }

        // Editing needs an applet state. Without one, edit is switched off and a warning is logged
        // instead of failing.
        if (_appletState == null && _allowEdit) {
            logger.warning("appletState may not be null. disabling edit.");
            _allowEdit = false;
        }

        String remoteManagerPolicyName = PolicyUtil.getParameter(
                PARAM_REMOTEUPLOADPOLICYNAME, null, this);

        // In no-upload mode a remote manager name is required; otherwise initialisation fails with
        // IllegalArgumentException.
        if (_mode.equals(MODE_NOUPLOADSINGLESELECT) && remoteManagerPolicyName == null) {
            throw new IllegalArgumentException("Parameter remoteUploadPolicyName may not be null when in mode " +
                    MODE_NOUPLOADSINGLESELECT);
        }

        // Climbs from the parent towards the root. Each ancestor except the root itself is
        // checked, so a duplicator anywhere between this policy and the root requires the remote
        // name.
        Policy topPolicy = null;
        try {
            topPolicy = getParentPolicy();
            while (topPolicy.getParentPolicy() != null) {
                if (topPolicy instanceof DuplicatorPolicy && remoteManagerPolicyName ==  null) {
                    throw new IllegalArgumentException("Parameter remoteUploadPolicyName may not be null when field is used inside duplicator");
                }
                topPolicy = topPolicy.getParentPolicy();
            }
        } catch (CMException e) {
            logger.log(Level.WARNING, "Error getting parent policy.", e);
            throw new IllegalArgumentException("Error getting parent policy");
        }

        if (remoteManagerPolicyName != null) {

            try {
                // The remote manager is looked up by name among the root policy's children, so it
                // must be a direct child of the root. A null lookup result is turned into
                // IllegalArgumentException.
                _remoteManagerPolicy = (ImageManagerPolicy)
                        topPolicy.getChildPolicy(remoteManagerPolicyName);

                if(_remoteManagerPolicy == null) {
                    throw new IllegalArgumentException("Error getting remote policy with name " +
                        remoteManagerPolicyName);
                }
            } catch (CMException e) {
                logger.log(Level.WARNING, "Error getting remote policy with name " +
                        remoteManagerPolicyName, e);
                throw new IllegalArgumentException("Error getting remote policy with name " +
                        remoteManagerPolicyName);
            }
        }

        try {
            // Failures while building children are only logged, so initialisation still completes.
            initChildPolicies();
        } catch (CMException e) {
            logger.log(Level.WARNING, "Error initializing children.", e);
        }
    }

    /**
     * Null-tolerant equality: two nulls are equal, while a null and a non-null are not.
     */
    protected boolean safeEquals(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        } else {
            return s1.equals(s2);
        }
    }

    @Override
    protected void initChildPolicies(List names, Map children)
        throws CMException
    {
        // The superclass fills names first. Each plain file in the namespace is then inserted at
        // the front in listing order, so for files a and b the names become ns/a, ns/b, followed
        // by the earlier entries.
        super.initChildPolicies(names, children);

        // check if top-level dir exists
        if (!directoryExists(getNameSpace())) {
            return; // no directories, no children
        }
        ContentFileInfo[] files;

        int childPolicyIndex = 0;
        try {
            files = getContent().listFiles(getNameSpace(), false);
            for (int i = 0; i < files.length; i++) {
                // Directories in the listing, such as the _gen derivative folders, are skipped.
                if (!files[i].isDirectory()) {
                    String childPolicyName = getNameSpace() + "/" + files[i].getName();

                    DerivedImageGenerator childPolicy =
                            createNewChildPolicy(childPolicyName);
                    names.add(childPolicyIndex, childPolicyName);
                    children.put(childPolicyName, childPolicy);

                    // Recording the child in images as well lets getImages return images loaded
                    // from stored files.
                    images.add(childPolicy);

                    childPolicyIndex++;
                }
            }
        }
        catch (IOException e) {
            // An IOException while listing is logged, and children registered before it remain.
            logger.log(Level.WARNING, "Error initializing children.", e);
        }
    }

    public FileFilter getSuffixFileNameFilter() {
        List acceptedSuffixes = getAcceptedSuffixes();
        // A subclass whose getAcceptedSuffixes returns null gets no filter at all.
        if (acceptedSuffixes == null)
            return null;

        return new SuffixFileNameFilter(acceptedSuffixes, true);
    }

    /**
     * Returns a list of file name extensions that will be accepted for upload and drag and dropping.
     * This is a list of strings in lower case, without the '.' before the extension.
     *
     * @return the accepted file name extensions
     */
    public List<String> getAcceptedSuffixes() {
        // Returns a fresh mutable copy on each call, so callers can change it without touching
        // ACCEPTED_EXTENSIONS.
        return new ArrayList<String>(Arrays.asList(ACCEPTED_EXTENSIONS));
    }

    public void setSelectedImage(String name)
        throws CMException
    {
        // Stores the name exactly as given. importImage passes the full namespaced child name.
        setNameSpacedComponent(COMPONENT_SELECTED, name);
    }

    @Override
    public ImageSetPolicy getSelectedImage()
        throws CMException
    {
        // A missing component means nothing is selected. Otherwise the name is resolved through
        // getImage, so a remote manager answers the lookup.
        if(getNameSpacedComponent(COMPONENT_SELECTED) == null)
            return null;

        return getImage(getNameSpacedComponent(COMPONENT_SELECTED));
    }

    public ImageSetPolicy getImage(String name)
        throws CMException
    {
        // Lookups go to the remote manager when one is configured, and this policy's own children
        // are then ignored.
        if (_remoteManagerPolicy != null) {
            return _remoteManagerPolicy.getImage(name);
        }
        else {
            return (ImageSetPolicy) getChildPolicy(name);
        }
    }

/* the actual number of images is subset of the number of child policies (i.e. directories) */
    public ImageSetPolicy[] getImages()
    {
        if (_remoteManagerPolicy != null) {
            return _remoteManagerPolicy.getImages();
        }
        else {
            if (images == null) {
                return new ImageSetPolicy[0];
            }
            // Returns a new array, so callers cannot alter the internal list through it.
            return (ImageSetPolicy[]) images.toArray(new ImageSetPolicy[0]);
        }
    }

    /**
     * Import a Zip-compressed stream into the current ImageManager.
     * The file given should be a Zip archive containing files with an
     * extension in {@link #ACCEPTED_EXTENSIONS}.
     *
     * @param fileData a stream containing the data in Zip format
     *
     * @throws IOException if it is not possible to read all data from fileData
     * @throws CMException in case of CM system problems
     * @throws ImageFormatException if some entry in the zip can not be read
     * as an image
     * @throws ImageTooBigException if some entry in the zip is too big
     */
    public void importZipBundle(InputStream fileData)
            throws IOException, CMException, ImageFormatException,
            ImageTooBigException
    {
        // Starts with an empty set of seen names, which is shared by all nested archives.
        importZipBundle(fileData, new HashSet<String>());
    }

    /**
     * Imports a zip bundle and keeps track of which filenames have already
     * been imported. This allows the detection of duplicate filenames inside
     * zip-in-zip files.
     */
    private void importZipBundle(InputStream fileData,
            HashSet<String> importedFilenames) throws IOException, CMException,
            ImageFormatException, ImageTooBigException
    {
        // Duplicates do not stop the import. They are only flagged, and the exception is thrown
        // after every other entry is imported and the temporary directory is removed.
        boolean dupeFound = false;
        ZipInputStream zis = new ZipInputStream(fileData);
        File targetDir = FileUtil.createTempDir("extract", null);
        // Only entries whose lower-cased name ends in a dot plus an accepted extension are
        // extracted. For example, PHOTO.JPG is kept and readme.txt is dropped.
        ZipUtil.extract(zis, targetDir, new ZipFileFilter() {
            @Override
            public boolean accept(ZipEntry entry)
            {
                String lowerCaseName = entry.getName().toLowerCase();
                for (String s : ACCEPTED_EXTENSIONS) {
                    if (lowerCaseName.endsWith('.' + s)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Lists the extracted tree recursively; directories in it are skipped below.
        Iterator<File> files = FileUtil.findFiles(targetDir, null, true);
        try {
            while (files.hasNext()) {
                File f = files.next();
                if (!f.isFile())
                    continue;

                // Duplicates are detected by bare file name across all folders and nested
                // archives. So a/x.jpg and b/x.jpg collide, and the second one found is skipped.
                // Repeated archive names are still opened.
                if (importedFilenames.contains(f.getName())
                        && !f.getName().toLowerCase().endsWith("zip")
                        && !f.getName().toLowerCase().endsWith("jar")) {
                        // only repeated image file names count as duplicates
                    dupeFound = true;
                    continue;
                }
                importedFilenames.add(f.getName());

                InputStream inputStream =
                    new BufferedInputStream(new FileInputStream(f));

                try {
                    String lowerCaseName = f.getName().toLowerCase();
                    if (lowerCaseName.endsWith(".zip") ||
                            lowerCaseName.endsWith(".jar")) {
                        try {
                            // The nested archive shares the seen-name set. Its duplicate exception
                            // is absorbed here and raised once by this level after the loop.
                            importZipBundle(inputStream, importedFilenames);
                        } catch (DuplicateFilenamesInBundleException e) {
                            dupeFound = true;
                        }
                    }
                    else {
                        // Any other failure, such as ImageFormatException, ends the loop at once.
                        // Images imported earlier remain, and the finally blocks still close the
                        // stream and delete the temporary directory.
                        this.importImage(f.getName(), inputStream);
                    }
                } finally {
                    inputStream.close();
                }
            }
        } finally {
            FileUtil.removeDirectoryRecursively(targetDir);
        }

        if (dupeFound) {
            throw new DuplicateFilenamesInBundleException();
        }
    }

    public String importImage(String origFilename, InputStream data)
        throws CMException, IOException, ImageFormatException,
            ImageTooBigException
    {
        // With a remote manager, the image is stored there. In single select mode, though, the
        // returned name is recorded as this policy's selection.
        if (_remoteManagerPolicy != null) {
            String name = _remoteManagerPolicy.importImage(origFilename, data);
            if (_mode.equals(MODE_SINGLEUPLOADSINGLESELECT)) {
                setSelectedImage(name);
            }
            return name;
        }
        else {
            // The stored file name may differ from the uploaded one, depending on the static-name
            // and scrambling settings.
            String filename = getNameForFile(origFilename);

            String childPolicyName = getNameForImageSetPolicy(filename);

            ImageSetPolicy childPolicy = getImage(childPolicyName);
            // An upload that maps to an existing name reuses that child. Only a child created here
            // is discarded when the import fails.
            boolean createdChild = childPolicy == null;

            if (childPolicy == null) {
                childPolicy = createNewChildPolicy(childPolicyName);
            }

            // if directory for derivatives does not exist, create it
            if (!directoryExists(getNameSpace())) {
                getContent().createDirectory(getNameSpace(), true);
            }

            try {
                // Passes the metadata extraction flags from initSelf. The last argument is true
                // only when front generation is disabled.
                childPolicy.importImage(data, _extractExifMetadata,
                        _extractIptcMetadata, null, !isFrontGenerationEnabled());
            } catch (ImageFormatException e) {
                // A freshly created child is cleaned up before rethrowing. Errors from removing
                // its data are ignored so the original exception is the one reported.
                if (createdChild) {
                    try {
                        childPolicy.removePolicyData();
                    } catch (Exception e1) {
                        // ignore cleanup exception
                    }
                    removeChildPolicy(childPolicyName);
                }
                throw e;
            } catch (ImageTooBigException e) {
                if (createdChild) {
                    try {
                        childPolicy.removePolicyData();
                    } catch (Exception e1) {
                        // ignore cleanup exception
                    }
                    removeChildPolicy(childPolicyName);
                }
                throw e;
            }

            // Registering only after a successful import keeps failed uploads out of
            // childPolicyNames, childPolicies and images.
            addChildPolicyIfMissing(childPolicyName, childPolicy);

            if (_mode.equals(MODE_SINGLEUPLOADSINGLESELECT)) {
                setSelectedImage(childPolicyName);
            }

            // This marker makes generateImagesIfNeeded skip the file on later commits.
            getContent().setComponent(childPolicyName,
                    "isProcessed", "true");

            return childPolicyName;
        }
    }

    protected String getNameForImageSetPolicy(String filename) {
        // For example, namespace img and file a.png give img/a.png.
        String childPolicyName = getNameSpace() + "/" + filename;
        return childPolicyName;
    }

    protected String getNameForFile(String originalFilename) {

        String filename = originalFilename;
        // A static filename is used only in single upload single select mode and only when
        // non-empty. Static name logo with upload a.png gives logo.png, so repeated uploads reuse
        // one child name. Otherwise scrambling, on by default, applies; with both off the original
        // name is kept.
        if (_mode.equals(MODE_SINGLEUPLOADSINGLESELECT) &&
                _staticFilename != null && _staticFilename.length() > 0) {
            filename = _staticFilename + "." + getSuffix(originalFilename);
        }
        else if (_scrambleFilenames) {
            filename = createScrambledFilename(originalFilename);
        }
        return filename;
    }

    protected ImageSetPolicy
        createNewChildPolicy(String childPolicyName)
        throws CMException
    {
        // The child is built from the p.ImageSet input template. It receives this policy's edit,
        // pixel and applet-state settings before init, which gets its name and this policy.
        InputTemplate it = getImageSetPolicyInputTemplate();
        ImageSetPolicy childPolicy =
            (ImageSetPolicy) getCMServer().getPolicyFor(getContent(), it.getContentId());
        childPolicy.setAllowEdit(allowEdit());
        childPolicy.setMaxNofPixels(_maxNofPixels);
        childPolicy.setAbortNofPixels(_abortNofPixels);
        childPolicy.setTemplateAppletStateXml(_appletState, _appletStateChanged);
        childPolicy.init(childPolicyName, getContents(), it, this, getCMServer());
        return childPolicy;
    }

    protected void addChildPolicyIfMissing(String childPolicyName, ImageSetPolicy childPolicy)
            throws CMException {
        // Linear scan, so a name already present is not appended a second time.
        boolean found = false;

        // The name is added only once, while the map entry and the entry in images are replaced.
        Iterator iter = childPolicyNames.iterator();
        while (iter.hasNext() && !found) {
            if(childPolicyName.equals(iter.next()))
                found = true;
        }
        if(!found)
            childPolicyNames.add(childPolicyName);

        // put returns the child previously mapped to the name, or null. That old instance is taken
        // out of images, so a re-import leaves one entry for the name.
        Object previous = childPolicies.put(childPolicyName, childPolicy);

        images.remove(previous);
        images.add(childPolicy);
    }

    /**
     * Delete the ImageSetPolicy with the given policy name.
     *
     * @param name the name of the ImageSetPolicy to delete
     * @throws IOException if it is not possible to remove the image data
     * @throws CMException in case of CM system problems
     */
    public void deleteImage(String name)
        throws CMException, IOException
    {
        if (_remoteManagerPolicy != null) {
            _remoteManagerPolicy.deleteImage(name);
        }
        else {
            // The selection is cleared first, so COMPONENT_SELECTED never keeps naming the image
            // being deleted.
            if (getSelectedImage() != null
                    && getSelectedImage().getPolicyName().equals(name)) {
                setSelectedImage(null);
            }
            ImageSetPolicy image = getImage(name);
            // The child leaves images, then its stored data is removed, then its name and map
            // entry are dropped.
            images.remove(image);
            image.removePolicyData();

            removeChildPolicy(image.getPolicyName());
        }
    }

    /**
     * Takes the text after the last dot: photo.JPG gives JPG, a.tar.gz gives gz, and noext gives
     * an empty string.
     */
    protected String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }

        if (fileName.lastIndexOf(".") == -1) {
            return "";
        }

        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    /**
     * For example, holiday.JPG becomes the decimal CRC32 of that name plus .JPG. Equal original
     * names always give equal results, so re-uploading the same name reuses its child.
     */
    protected String createScrambledFilename(String origFileName) {
        try {
            return String.valueOf(checksum(origFileName)) +
                   "." + getSuffix(origFileName);
        }
        catch (UnsupportedEncodingException e) {
            return origFileName;
        }
    }

    /**
     * Any exception from reading the file info is taken to mean the path does not exist.
     */
    protected boolean directoryExists(String path) {

        try {
            getContent().getFileInfo(path);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    protected InputTemplate getImageSetPolicyInputTemplate()
        throws CMException
    {
        ExternalContentId itId =
            new ExternalContentId(IMAGESETPOLICY_IT_ID);
        // The template is resolved by its external id p.ImageSet on every call.
        return (InputTemplate) getCMServer().getPolicy(itId);
    }

    protected long checksum(String text)
        throws UnsupportedEncodingException
    {
        // The result is the unsigned 32-bit CRC held in a long, ranging from 0 to 4294967295.
        CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(makeByteArray(text));
        return crc32.getValue();
    }

    protected byte[] makeByteArray(String text)
        throws UnsupportedEncodingException
    {
        // Null text becomes an empty array, so checksum accepts a null appletState.
        if (text == null) {
            return new byte[0];
        }
        else {
            try {
                // the JVM is guaranteed to support UTF-8
                return text.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Java VM doesn't support UTF-8");
            }
        }
    }

    @Override
    public GeneratedImage getCachedGeneratedImage(String path, long modifiedSince)
        throws FileNotFoundException
    {
        // getImageByPath throws FileNotFoundException when the path names no known image.
        ImageSetPolicy image = getImageByPath(path);
        return image.getCachedGeneratedImage(path, modifiedSince);
    }

    @Override
    public GeneratedImage generateImage(String path, long modifiedSince)
        throws IOException, ImageGenerationFailedException
    {
        ImageSetPolicy image = getImageByPath(path);
        return image.generateImage(path, modifiedSince);
    }

    private ImageSetPolicy getImageByPath(String path)
        throws FileNotFoundException
    {
        String namespace = getNameSpace();
        // The extra one covers the slash after the namespace. With namespace img the prefix length
        // is 4.
        int namespaceLength = namespace.length() + 1;

        // check length to avoid exceptions (below)
        if (path.length() <= namespaceLength) {
            throw createFileNotFoundException(path);
        }

        String imageName = getImageNameFromPath(path, namespaceLength);

        if (imageName == null) {
            throw createFileNotFoundException(path);
        }

        ImageSetPolicy image;
        try {
            image = getImage(imageName);
        } catch (CMException e) {
            // A content-system failure during lookup is reported as FileNotFoundException, with
            // the CMException kept as its cause.
            FileNotFoundException ioe = createFileNotFoundException(path);
            ioe.initCause(e);
            throw ioe;
        }

        if (image == null) {
            throw createFileNotFoundException(path);
        }

        return image;
    }

    private String getImageNameFromPath(String path, int namespaceLength)
    {
        // The search starts after the namespace prefix, so img/a.jpg_gen/small yields the image
        // name img/a.jpg. A path containing httpImage but no _gen/ is used whole, and any other
        // path yields null.
        int endOfImagePathIndex = path.indexOf("_gen/", namespaceLength);
        boolean isGenerated = endOfImagePathIndex != -1;

        boolean isHttpImage = path.indexOf("httpImage") != -1;

        String imageName = null;

        if (isGenerated) {
            imageName = path.substring(0, endOfImagePathIndex);
        }
        else if (isHttpImage) {
            imageName = path;
        }
        return imageName;
    }

    public ContentFileInfo getGeneratedContentFileInfo(String path)
        throws IOException
    {
        return null;
    }

    private FileNotFoundException createFileNotFoundException(String path)
    {
        // The message includes both the requested path and this content's id string.
        return new FileNotFoundException("No such file: "
                + path + " in: " + getContentId().getContentIdString());
    }

    synchronized boolean isFrontGenerationEnabled()
        throws CMException
    {
        // The configuration is read once per policy instance and then cached. The method is
        // synchronized so concurrent first calls share one read.
        if (_readFrontGenerationConfig) {
            ContentId configId = new ExternalContentId("p.config.ImageGenerationConfiguration");
            ContentPolicy configPolicy = (ContentPolicy) getCMServer().getPolicy(configId);
            _frontGenerationEnabled =
                ((CheckboxPolicy) configPolicy.getChildPolicy("enableFrontGeneration"))
                    .getChecked();
            _readFrontGenerationConfig = false;
        }

        return _frontGenerationEnabled;
    }

    @Override
    public PrepareResult prepareSelf()
        throws CMException
    {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));

        // A required field with no images fails preparation with the cm.policy.ValueRequired
        // message. When a remote manager is set, its images are the ones counted.
        if (PolicyUtil.isRequired(this)) {
            if (this.getImages() == null || this.getImages().length == 0) {
                prepareResult.setError(true);
                prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
            }
        }

        return prepareResult;
    }
}
