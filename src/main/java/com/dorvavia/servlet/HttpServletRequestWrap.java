package com.dorvavia.servlet;

import com.dorvavia.model.LazyEvalBeanModelWrapper;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelTypeMap;
import com.dorvavia.render.HttpRenderRequest;
import com.dorvavia.render.RenderDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * This class wraps a HttpServletRequest as a HttpRenderRequest, exposing
 * headers, parameters, cookies and attributes as models.
 */
public class HttpServletRequestWrap
    implements HttpRenderRequest
{
    protected HttpServletRequest _request = null;
    /**
     * Header, parameter and cookie models are built on first use and then reused, so later changes
     * to the wrapped request do not show up in them.
     */
    protected ModelBase _headerMap;
    protected ModelBase _parameterMap;
    protected ModelBase _cookieMap;
    protected ModelBase _attributeMap;
    protected ModelDomain _domain;
    protected RenderDispatcher _dispatcher;

    /**
     * Creates a proxy object for the request that can be viewed as a model.
     * @param request  the request to wrap
     * @param domain   the model domain to retrieve model types from (for maps).
     * @param dispatcher the dispatcher that manages the request.
     */
    public HttpServletRequestWrap(HttpServletRequest request, ModelDomain domain,
            RenderDispatcher dispatcher)
    {
        this._request = request;
        this._domain = domain;
        this._dispatcher = dispatcher;
    }

    public HttpServletRequest getRequest()
    {
        return _request;
    }

    /**
     * Returns the auth type, example BASIC-AUTH.
     */
    public String getAuthType()
    {
        return _request.getAuthType() ;
    }

    /**
     * Returns the context path of the current web application.
     */
    public String getContextPath()
    {
        return _request.getContextPath();
    }

    /**
     * Returns cookies.
     */
	public Map getCookies()
    {
        if(_cookieMap == null)
        {
            Map map = new HashMap();
            // The Map model type is looked up only when a domain was given; otherwise the model
            // gets a null type.
            _cookieMap = new ModelBase(null, (_domain != null) ? _domain.getModelType(Map.class.getName()) : null, new ModelStoreInMap(map));
            Cookie[] arr = _request.getCookies();
            // getCookies() returns null when the request carries no cookies; the null check then
            // leaves the map empty.
            for(int i=0; arr != null && i<arr.length; i++)
            {
				// wrap the cookie in a bean model
				_cookieMap.setAttribute(arr[i].getName(), new LazyEvalBeanModelWrapper(_domain, arr[i]));
            }
        }
        return _cookieMap;
	}
    /**
     * Returns an array of cookie names.
     * @return  the cookie names.
     */
    public String[] getCookieNames()
    {
        Map cookieMap = this.getCookies();
        return (String[])(cookieMap.keySet().toArray(new String[] {}));
    }

    /**
     * Returns the cookie value given a name.
     * @param name  the cookie name.
     * @return  the cookie value given a name.
     */
    public String getCookieValue(String name)
    {
        Cookie c = null;
        Cookie[] arr = _request.getCookies();
        for(int i=0; arr != null && i<arr.length; i++)
        {
            if(arr[i].getName().equals(name))
                c = arr[i];
        }
        if(c == null)
            return null;
        return c.getValue();
    }

    /**
     * Returns a specific header.
     */
	public String getHeader(String name)
    {
        // Header keys are stored lower-cased, so the exact name is tried first and then its
        // lower-case form, e.g. "Content-Type" misses and "content-type" hits.
        String result = (String)this.getHeaders().get(name);
        if(result == null)
            result = (String)this.getHeaders().get(name.toLowerCase());
		return result;
	}

    /**
     * Returns the headers.
     */
    public Map getHeaders()
    {
        if(_headerMap == null)
        {
            Map map = new HashMap();
            _headerMap = new ModelBase(null, (_domain != null) ? _domain.getModelType(Map.class.getName()) : null, new ModelStoreInMap(map));
            Enumeration e = _request.getHeaderNames();
            while(e.hasMoreElements())
            {
                String name = (String)e.nextElement();
                // getHeader() gives only the first value of a repeated header, and names differing
                // only in case end up under one lower-case key.
                _headerMap.setAttribute(name.toLowerCase(), _request.getHeader(name));
            }
        }
        return _headerMap;
    }

    /**
     * Returns the method associated with the request.
     */
    public String getMethod()
    {
        return _request.getMethod();
    }

    /**
     * Returns the path information.
     */
    public String getPathInfo()
    {
        return _request.getPathInfo();
    }

    /**
     * Returns the translated path.
     */
    public String getPathTranslated()
    {
        return _request.getPathTranslated();
    }

    /**
     * Returns the query string.
     */
    public String getQueryString()
    {
        return _request.getQueryString();
    }

    /**
     * Returns the remote user.
     */
    public String getRemoteUser()
    {
    	return _request.getRemoteUser();
    }

    /**
     * Returns the session id.
     */
    public String getRequestedSessionId()
    {
    	return _request.getRequestedSessionId();
    }
    
    /**
     * Returns the request uri.
     */
    public String getRequestURI()
    {
    	return _request.getRequestURI();
    }
    
    public String getRequestURIOriginal() {
        // On a forward the container stores the URI of the original request in this attribute;
        // with no forward the current URI is returned.
        String uri = (String)_request.getAttribute("javax.servlet.forward.request_uri");
        if (null != uri) {
            return uri;
        } else {
            return getRequestURI();
        }
    }
    
    public StringBuffer getRequestURL() {
        return _request.getRequestURL();
    }

    public String getServletPath()
    {
    	return _request.getServletPath();
    }
    

    /**
     * Returns true if a session exists for this request.
     */
	public boolean isSession()
    {
        // getSession(false) never creates a session, so this check leaves the request without one
        // if none existed.
        return (_request.getSession(false)!= null);
    }
    
    /**
     * Returns the user principal.
     */
    public Principal getUserPrincipal()
    {
        return _request.getUserPrincipal();
    }
    
    /**
     * Returns true if the requested session id
     * came from a cookie.
     */
    public boolean isRequestedSessionIdFromCookie()
    {
        return _request.isRequestedSessionIdFromCookie() ;
    }
    
    /**
     * Returns true if the requested sessionid
     * came from the url.
     */
    public boolean isRequestedSessionIdFromURL()
    {
        return _request.isRequestedSessionIdFromURL();
    }
    
    /**
     * Tests for validity of a sessionid.
     */
    public boolean isRequestedSessionIdValid()
    {
        return _request.isRequestedSessionIdValid();
    }

    /**
     * Returns an attribute defined for this request.
     */
	public Object getAttribute(String name)
    {
        return _request.getAttribute(name);
	}

    /**
     * Returns the request's attribute names.
     */
	public Enumeration getAttributeNames()
    {
		return _request.getAttributeNames();
	}

    /**
     * Returns the character encoding.
     */
	public String getCharacterEncoding()
    {
		return _request.getCharacterEncoding();
	}

    /**
     * Returns the content length.
     */
	public int getContentLength()
    {
		return _request.getContentLength();
	}

    /**
     * Returns the content type.
     */
	public String getContentType()
    {
		return _request.getContentType();
	}

	/**
	 * Returns the locale
	 */
	public Locale getLocale()
    {
		return _request.getLocale();
	}

	/**
	 * Returns a specific request parameter.
	 */
	public String getParameter(String name)
    {
        String[] val = (String[])(this.getParameters().get(name));
        if(val == null)
            return null;
		// Each stored array holds exactly one element, so this is the parameter's first value.
		return val[0];
	}

	/**
	 * Returns the request parameters.
	 */
    public Map getParameters()
    {
        if(_parameterMap == null)
        {
            Map map = new HashMap();
            _parameterMap = new ModelBase(null, (_domain != null) ? _domain.getModelType(Map.class.getName()) : null, new ModelStoreInMap(map));
            Enumeration e = _request.getParameterNames();

            while(e.hasMoreElements())
            {
                String name = (String)e.nextElement();
                // getParameter() yields only the first value, so further values of a multi-valued
                // parameter are dropped here.
                _parameterMap.put(name, new String[] { _request.getParameter(name) });
            }
        }
        return _parameterMap;
    }

    /**
     * Returns the request protocol.
     */
    public String getProtocol()
    {
        return _request.getProtocol();
    }

    /**
     * Returns the remote address.
     */
    public String getRemoteAddr()
    {
        return _request.getRemoteAddr();
    }

    /**
     * Returns the remote host.
     */
    public String getRemoteHost()
    {
        return _request.getRemoteHost();
    }

    /**
     * Returns the scheme (e.g. http, https)
     */
    public String getScheme()
    {
        return _request.getScheme();
    }

    /**
     * Returns the server name.
     */
    public String getServerName()
    {
        return _request.getServerName();
    }

    /**
     * Returns the server port.
     */
    public int getServerPort()
    {
        return _request.getServerPort();
    }

    /**
     * Returns true if the request is a secure request.
     */
    public boolean isSecure()
    {
        return _request.isSecure();
    }


    /**
     * Returns true if the user is in the specified
     * role.
     */
    public boolean isUserInRole(String role)
    {
        return _request.isUserInRole(role);
    }

	public long getDateHeader(String headerName) {
		return _request.getDateHeader(headerName);
	}

	public InputStream getInputStream() throws IOException {
		return _request.getInputStream();
	}

	/** 
	 * Returns the dispatcher that manages the request. 
	 */
	public RenderDispatcher getDispatcher()
	{
		return _dispatcher;
	}

	/**
	 * Sets a value to an attribute.
	 */
	public void setAttribute(String name, Object value)
	{
		_request.setAttribute(name, value);
	}
	
    /**
     * Returns a model of the attributes. Allows modification of attributes.
     * @return attributes interface.
     */
    public Map getAttributes()
    {
        // Rebuilt on every call and backed by the live request attributes, so reads and writes
        // always go straight to the request.
        _attributeMap = new ModelBase(null, new ModelTypeMap(_domain, "AttributeMap", false, true), new ModelStoreInRequestAttributes(_request));
        return _attributeMap;
    }
}
