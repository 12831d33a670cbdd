package com.dorvavia.siteengine.dispatcher.mode;

import javax.servlet.http.HttpServletRequest;

/**
 * Default implementation for retrieving a mode filter 
 * (URI rewriter and detector for modes) on basis of the current 
 * HTTP request.
 * 
 * The decision is taken following this logic:<br>
 * <ul>
 * <li>if mode can be detected in the request the mode filter that performed the task is returned</li>
 * <li>if mode cannot be detected in the request the default mode filter is returned. 
 *     Default mode filter is provided by {@link ModeFilterProvider} in the constructor</li>  
 * </ul>
 * 
 */
public class ModeFilterFromRequestImpl implements ModeUrlRewriterFromRequest
{
    /**
     * Default mode filter.
     */
    private final ModeFilterProvider defaultModeUrlTranslator;

    /**
     * Access to the mode stored in the request.
     */
    ModeInRequest modeInRequest = new ModeInRequestImpl();

    /**
     * Simplest constructor. The default {@link ModeFilter} is queried
     * in each call.
     * 
     * @param defautlModeUrlTranslator ModeFilterProvider that provides a default {@link ModeFilter}
     */
    public ModeFilterFromRequestImpl(ModeFilterProvider defautlModeUrlTranslator)
    {
        this.defaultModeUrlTranslator = defautlModeUrlTranslator;
    }

    /**
     * {@inheritDoc}
     */
    public ModeUrlRewriter getModeFilter(HttpServletRequest request)
    {
        // The null check below covers ModeInRequest implementations that can return null;
        // ModeInRequestImpl never does.
        RequestMode modeDetectionResult = modeInRequest.getRequestMode(request);

        final ModeUrlRewriter modeUrlTranslator;

        // A rewriter stored with the detected mode wins, because that filter found the mode in
        // this URL; otherwise the default filter is used.
        if (modeDetectionResult != null && modeDetectionResult.getModeUrlRewriter() != null)
            modeUrlTranslator = modeDetectionResult.getModeUrlRewriter();
        else {
            // Queried on each call and not stored, so a changed default filter is seen on the next
            // call.
            modeUrlTranslator = defaultModeUrlTranslator.getModeFilter();
        }
        return modeUrlTranslator;
    }

}
