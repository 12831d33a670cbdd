/*
 * Serves an image set whose original image is fetched over HTTP from a URL instead of being stored
 * as a file. The original image's path is the policy's own name. Requests for that path are
 * handled here, and other paths go to the base class. generateImage performs the GET; file info
 * for the original falls back to a synthesized record whose size comes from a stored "size"
 * component or, failing that, from generating the image through the derived image cache.
 * importImage sets the URL and builds the metadata. A single HttpClient is shared by all instances
 * and created on first use.
 */
package com.dorvavia.cm.app.imagemanager.impl;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.app.imagemanager.DerivedImageData;
import com.dorvavia.cm.app.imagemanager.GeneratedImage;
import com.dorvavia.cm.app.imagemanager.ImageFormatException;
import com.dorvavia.cm.app.imagemanager.ImageGenerationFailedException;
import com.dorvavia.cm.app.imagemanager.ImageSetPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.net.HttpClientFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Level;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;

public class HttpImageSetPolicy extends ImageSetPolicy {

    /**
     * Address of the original image; null until setUrl or importImage runs, read by generateImage
     * and in log messages.
     */
    private URL url;

    /**
     * Static, so all instances share one client; created lazily in the synchronized getHttpClient.
     */
    static private HttpClient httpClient = null;

    static synchronized HttpClient getHttpClient() {
        if(httpClient == null) {
            // The check and the creation run under the class lock, so concurrent first callers get
            // the same client.
            httpClient = HttpClientFactory.getInstance().createHttpClientForSingleHost(20);
        }

        return httpClient;
    }

    public HttpImageSetPolicy(CmClient cmClient) {
        super(cmClient);
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    @Override
    public ContentFileInfo getFileInfo(String path)
            throws CMException, IOException {
        // Only the original image path gets special handling. For it, the base lookup is tried
        // first, and only a FileNotFoundException leads to synthesized info with a null mime type,
        // the committed time as last modified, and the size from getHttpImageSize.
        if(!getOriginalImagePath().equals(path)) {
            return super.getFileInfo(path);
        }
        else {
            try {
                return super.getFileInfo(path);
            }
            catch(FileNotFoundException e) {
                String[] pathAndFileName = getPathAndFileName(path);
                return new ContentFileInfo(
                        pathAndFileName[0],
                        pathAndFileName[1],
                        null,
                        false,
                        getVersionInfo().getCommitted(),
                        getHttpImageSize(path));
            }
        }
    }

    private long getHttpImageSize(String imagePath) throws CMException, IOException {
        // -1 marks a missing "size" component; in that case calculateSize computes the size, which
        // can mean fetching the image.
        long httpImageSize = getComponentAsLong(imagePath, "size", -1);

        if (componentNotSet(httpImageSize)) {
            return calculateSize(imagePath);
        } else {
            return httpImageSize;
        }
    }

    private boolean componentNotSet(long httpImageSize) {
        return httpImageSize == -1;
    }

    private long calculateSize(String imagePath) throws FileNotFoundException {
        long startTime = System.currentTimeMillis();

        try {
            String[] pathAndFileName = getPathAndFileName(imagePath);

            // Placeholder info with -1 for time and size, since the real values are known only
            // once the image has been generated.
            ContentFileInfo fakeFileInfo = new ContentFileInfo(
                    pathAndFileName[0],
                    pathAndFileName[1],
                    null,
                    false,
                    -1,
                    -1);

            GeneratedImage generatedImage = getDerivedImageCache().getOrGenerateImage(
                    this,
                    imagePath,
                    startTime,
                    getVersionInfo().getCommitted(),
                    fakeFileInfo,
                    getCacheKeyForPath(imagePath));

            // Only the size is wanted, so the image stream is closed at once and the size is read
            // from the generated image's info.
            StreamUtil.close(generatedImage.getInputStream());
            return generatedImage.getContentFileInfo().getSize();
        }
        catch (ImageGenerationFailedException e) {
            // A generation failure is logged and then reported as FileNotFoundException, the same
            // as a missing file; a FileNotFoundException from the cache call passes through
            // unchanged.
            logger.log(Level.WARNING, "Failed to generate FileInfo for HTTP image " + url + " in " +
                        getContentIdString(), e);
        }

        throw createFileNotFoundException(imagePath);
    }

    private String getOriginalImagePath() {
        return getPolicyName();
    }

    /**
     * For example, "images/x.jpg" gives ["images", "x.jpg"]; a path with no slash gives ["",
     * path].
     */
    private String[] getPathAndFileName(String filePath) {
        String fileName;
        String directory;

        int fileNameDelimiterIndex = filePath.lastIndexOf("/");

        if (fileNameDelimiterIndex >= 0)
        {
            directory = filePath.substring(0, fileNameDelimiterIndex);
            fileName = filePath.substring(fileNameDelimiterIndex + 1);
        }
        else
        {
            directory = "";
            fileName = filePath;
        }

        String[] result = { directory, fileName };
        return result;
    }

    @Override
    public void exportFile(String path, OutputStream data)
            throws CMException, IOException {
        if(getOriginalImagePath().equals(path)) {
            GeneratedImage generatedImage;

            try {
                // If generation fails, the failure is logged and the caller sees
                // FileNotFoundException rather than the generation error.
                generatedImage = generateImage(path, -1L);
            }
            catch (ImageGenerationFailedException e) {
                logger.log(Level.WARNING, "Failed to generate image data for HTTP image " + url + " in " +
                                getContentIdString(), e);
                throw createFileNotFoundException(path);
            }

            InputStream inputStream = generatedImage.getInputStream();
            // Copies the whole generated image into the caller's stream, then closes the input.
            StreamUtil.connect(inputStream, data);
            StreamUtil.close(inputStream);
        }
        else {
            super.exportFile(path, data);
        }
    }

    @Override
    public DerivedImageData generateImage(String path, ContentFileInfo originalImage) throws FileNotFoundException, ImageGenerationFailedException {
        if(getOriginalImagePath().equals(path)) {
            // Any status other than 200 is an error: 404 becomes FileNotFoundException, and other
            // codes become ImageGenerationFailedException with the code in the message. The whole
            // response body is read into memory.
            GetMethod getMethod = new GetMethod();

            try {
                getMethod.setURI(new URI(url.toString(), false));

                int responseCode = getHttpClient().executeMethod(getMethod);

                if(responseCode != 200) {
                    if (responseCode == 404) {
                        throw new FileNotFoundException("Unable to retrieve from URL " + url + " in " + getContentIdString());
                    }
                    else {
                        throw new ImageGenerationFailedException("Unable to retrieve from URL " + url + " in " +
                                getContentIdString() + " (response code: " + responseCode + ")");
                    }
                }

                byte[] image = getMethod.getResponseBody();

                return new DerivedImageData(image, true);
            }
            catch(FileNotFoundException e) {
                throw e;
            }
            catch(ImageGenerationFailedException e) {
                throw e;
            }
            catch (Exception e) {
                throw new ImageGenerationFailedException("Unable to retrieve from URL " + url + " in " +
                        getContentIdString(), e);
            }
            finally {
                // Runs on every path, success or failure, so the shared client's connection is
                // always returned.
                getMethod.releaseConnection();
            }
        }
        else {
            return super.generateImage(path, originalImage);
        }
    }

    public void importImage(URL url) throws CMException, IOException, ImageFormatException {
        // The URL is set first because generateImage and the getFileInfo fallback read the field.
        setUrl(url);

        ContentFileInfo fileInfo = getOriginalImageFileInfo();

        createMetadata(fileInfo, true, true, null);
    }

    @Override
    public GeneratedImage getCachedGeneratedImage(String path,
                                                  long modifiedSince)
            throws FileNotFoundException {
        // For the original image, the lookup uses path, committed version and cache key;
        // modifiedSince is not used on this branch.
        if (getOriginalImagePath().equals(path)) {
            return getDerivedImageCache().getGeneratedImageFromCache(path,
                                                                     getVersionInfo().getCommitted(),
                                                                     getCacheKeyForPath(path));
        } else {
            return super.getCachedGeneratedImage(path, modifiedSince);
        }
    }

    @Override
    protected void removeData() throws CMException {
        // Generated derivatives go first. The cached original's components are then cleared and
        // its file deleted, using the path from the cached info.
        removeGeneratedData();

        try {
            GeneratedImage cachedGeneratedImage = getCachedGeneratedImage(getOriginalImagePath(), -1);

            if (cachedGeneratedImage != null) {
                ContentFileInfo fileInfo = cachedGeneratedImage.getContentFileInfo();

                clearComponents(fileInfo);

                deleteFile(fileInfo.getPath());
            }
        }
        catch (FileNotFoundException e) {
            /* There's nothing to delete. */
        }
        catch (IOException e) {
            logger.log(Level.WARNING, "Error removing components/files", e);
        }
    }

    private FileNotFoundException createFileNotFoundException(String imagePath) {
        return new FileNotFoundException("No such file: " + imagePath + " in " + getContentIdString());
    }

    private String getContentIdString() {
        return getContentId().getContentIdString();
    }
}
