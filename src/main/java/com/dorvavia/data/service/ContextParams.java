/*
 * Per-request context for the data API: it holds the JAX-RS request objects and derives from them
 * the response media type, the JSON serialization context, the CM client and the configured
 * controller mappings. responseType() negotiates once from the format query parameter, the Accept
 * header and the Content-Type and caches the result; getModelJSONContext reads that cached field's
 * parameters, so responseType() must run before it. Shared objects come from the servlet context,
 * either as attributes under the keys below or through the application's cm_client component.
 */
package com.dorvavia.data.service;

import com.dorvavia.application.servlet.ApplicationServletUtil;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.data.CustomModelContext;
import com.dorvavia.data.CustomModelControllerMappingPolicy;
import com.dorvavia.model.json.ModelJSONContext;
import com.dorvavia.model.json.ModelJSONTypeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

public class ContextParams {
	/**
	 * Servlet-context attribute keys, each the DataApiUtilContextListener class name plus a
	 * suffix; the model domain and JSON prototype are read from these keys.
	 */
	final static public String MODEL_DOMAIN_ATTRIBUTE_NAME = DataApiUtilContextListener.class.getName() + ".modelDomain";
	final static public String MODEL_JSON_CONTEXT_ATTRIBUTE_NAME = DataApiUtilContextListener.class.getName() + ".jsonContext";
	final static public String ANONYMOUS_READ_ACCESS_ATTRIBUTE_NAME = DataApiUtilContextListener.class.getName() + ".anonymousReadAccess";

    public final ServletContext servletContext;
	private ServletConfig servletConfig;
	public final HttpHeaders httpHeaders;
	public final UriInfo uriInfo;
	/**
	 * Cached by responseType() and read directly by getModelJSONContext; null until negotiated.
	 */
	private MediaType responseType;
	private ModelJSONContext jsonContext;
    
	
	public ContextParams(ServletContext servletContext, ServletConfig servletConfig, HttpHeaders httpHeaders, UriInfo uriInfo) {
		this.servletContext = servletContext;
		this.servletConfig = servletConfig;
		this.httpHeaders = httpHeaders;
		this.uriInfo = uriInfo;
	}

	/**
	 * Loads the mapping policy named by the dataApiMapping init parameter and seeds the new
	 * context's params with every query parameter; a missing init parameter fails with 500 before
	 * any policy lookup.
	 */
	public CustomModelContext getCustomContext() throws CMException, ErrorResponseException {
		CustomModelControllerMappingPolicy mappings = (CustomModelControllerMappingPolicy) getPolicyCMServer().getPolicy(getDataApiConfigContentId());
		CustomModelContext customModelContext = new CustomModelContext(getCmClient(), mappings);
		customModelContext.getParams().putAll(uriInfo.getQueryParameters());
		
		return customModelContext;
	}
	
	/**
	 * Returns null when no model domain attribute has been stored in the servlet context.
	 */
	public PolicyCMServerModelDomain getModelDomain() {
		PolicyCMServerModelDomain modelDomain = (PolicyCMServerModelDomain) servletContext.getAttribute(MODEL_DOMAIN_ATTRIBUTE_NAME);
		
		return modelDomain;
	}

	public CmClient getCmClient() {
		return (CmClient) ApplicationServletUtil.getApplication(servletContext).getApplicationComponent("cm_client");
	}

	public PolicyCMServer getPolicyCMServer() {
		return getCmClient().getPolicyCMServer();
	}
	
	public ExternalContentId getDataApiConfigContentId() throws ErrorResponseException {
		// The init parameter is the only source; its absence is treated as server configuration
		// and answered with 500 in the negotiated type.
		String mapping = servletConfig.getInitParameter("dataApiMapping");
		if (mapping == null) {
			throw new ErrorResponseException(responseType(), "No dataApiMapping configured for this service",
					50000, 500);
		} else {
			return new ExternalContentId(mapping);
		}
	}

	/**
	 * Appends content/ to the base URI path, e.g. base path /api/ gives /api/content/.
	 */
	public String getContentPath() {
		return uriInfo.getBaseUri().getPath() + "content/";
	}

	/**
	 * Only the exact lower-case first value true enables it; True, 1 or an absent parameter give
	 * false.
	 */
	public boolean useUnsafeUpdate() {
		return "true".equals(uriInfo.getQueryParameters().getFirst("unsafeUpdate"));
	}

    /**
     * Built once per instance: copies pretty and debug only when true, and type with any value,
     * from the response type's parameters into the prototype's settings, e.g.
     * application/json;pretty=true;type=NONE gives {pretty=true, type=NONE}.
     */
    public ModelJSONContext getModelJSONContext() {
        if (jsonContext == null) {
            ModelJSONContext prototype = (ModelJSONContext) servletContext.getAttribute(MODEL_JSON_CONTEXT_ATTRIBUTE_NAME);
            Map<String,String> settings = new HashMap<String, String>();
            if ("true".equals(responseType.getParameters().get("pretty"))) {
                settings.put("pretty","true");
            }

            if ("true".equals(responseType.getParameters().get("debug"))) {
                settings.put("debug","true");
            }
            if (responseType.getParameters().containsKey("type")) {
                settings.put("type",responseType.getParameters().get("type"));
            }
            jsonContext = prototype.create(settings);
        }
        return jsonContext;
    }

    /**
     * Negotiated on first call and cached, so later calls neither re-read headers nor throw after
     * a success.
     */
    public MediaType responseType() throws ErrorResponseException {
        if (responseType == null) {
            responseType = getResponseType(httpHeaders.getAcceptableMediaTypes(), httpHeaders.getMediaType(), uriInfo.getQueryParameters().getFirst("format"));
        }
        return responseType;
    }

	/**
	 * An explicit format parameter wins and must then be acceptable to the client; otherwise the
	 * first Accept entry that can be served as XML or JSON decides. Errors carry a null media type
	 * because no response type exists yet.
	 */
	private static MediaType getResponseType(List<MediaType> acceptableMediaTypes,MediaType contentType,
                                             String format) throws ErrorResponseException {
		if (format != null) {
			MediaType preferer = null;

			if ("xml".equals(format)) {
				preferer = MediaTypes.XML;
			} else if ("json".equals(format)) {
			    preferer = MediaTypes.JSON;
			} else if (!format.startsWith("json")) {
				String msg = "Unsupported format '" + format + "' only 'json' and 'xml' supported";				
				throw new ErrorResponseException(null, msg,
						40000, 400);
            } else {
                Map<String,String> props = new HashMap<String, String>();
                if (format.contains("pretty")) {
                    props.put("pretty","true");
                }
                if (format.contains("debug")) {
                    props.put("debug","true");
                }
                if (format.contains("allTypes")) {
                    props.put("type", ModelJSONTypeInfo.ALL.name());
                } else if (format.contains("noTypes")) {
                    props.put("type", ModelJSONTypeInfo.NONE.name());
                }

                preferer = new MediaType(MediaTypes.JSON.getType(),MediaTypes.JSON.getSubtype(),props);
            }

			// With no Accept entries a present request Content-Type must be compatible with the
			// chosen type, e.g. format=json with an XML body is a 400.
			if (acceptableMediaTypes.isEmpty()) {
				if (contentType == null || contentType.isCompatible(preferer)) {
					return preferer;
				} else {
					String msg = "Unacceptable format '" + preferer +
					"' is not compatible with (" + contentType + ")";
					throw new ErrorResponseException(null, msg,
							40000, 400);
				}
			} else {
				// Returns the preferred type itself, not the matching Accept entry, so parameters
				// built from format are kept.
				for (MediaType mediaType : acceptableMediaTypes) {
					if (mediaType.isCompatible(preferer)) {
						return preferer;
					}
				}

				String msg = "Unacceptable format '" + preferer +
				"' is not accepted by client (" + acceptableMediaTypes + ")";
				throw new ErrorResponseException(null, msg,
						40000, 400);
			}

		} else {
			// No format and no Accept entries defaults to XML.
			if (acceptableMediaTypes.isEmpty()) {
				return MediaTypes.XML;
			} else {
				for (MediaType mediaType : acceptableMediaTypes) {
                    if (mediaType.isWildcardType()) {
                        if (contentType != null && contentType.isCompatible(mediaType)) {
                            if (contentType.isCompatible(MediaTypes.JSON)) {
                                return MediaTypes.JSON;
                            }
                            if (contentType.isCompatible(MediaTypes.XML)) {
                                return MediaTypes.XML;
                            }
                        }
                    }

                    if (mediaType.isCompatible(MediaTypes.XML)) {
                        if (mediaType.isWildcardType() || mediaType.isWildcardSubtype()) {
                            return MediaTypes.XML;
                        } else {
                            return mediaType;
                        }
                    }

                    // Reached only for entries not compatible with XML, e.g.
                    // application/json;pretty=true, which is returned unchanged.
                    if (mediaType.isCompatible(MediaTypes.JSON)) {
                        if (mediaType.isWildcardType() || mediaType.isWildcardSubtype()) {
                            return MediaTypes.JSON;
                        } else {
                            return mediaType;
                        }
                    }
				}
				// Reached when every Accept entry fits neither type, e.g. only text/html.
				String msg = String.format("None of '%s' and '%s' is acceptable according to '%s' (Accept Header)",
						MediaTypes.XML, MediaTypes.JSON,acceptableMediaTypes);
				throw new ErrorResponseException(null, msg,
						40000, 400);
			}
		}
	}
}
