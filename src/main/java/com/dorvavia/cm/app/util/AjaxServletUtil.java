/*
 * Resolves the servlet path of the JSON-RPC endpoint and writes short localized JSON-RPC error
 * replies to an AJAX client whose session timed out, who is not a CM user or who is no longer
 * logged in. The three respond methods differ only in the bundle key they pass to
 * respondWithMessage, which builds, writes and closes the body.
 */
package com.dorvavia.cm.app.util;

import com.metaparadigm.jsonrpc.JSONRPCResult;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class AjaxServletUtil {
    /**
     * Falls back to /JSON-RPC whenever StringUtil.isEmpty rejects the ajaxPath init parameter, so
     * an empty setting behaves like no setting.
     */
    public static String getAjaxPath(ServletContext context) {
        String ajaxPath = context.getInitParameter("ajaxPath");

        if (StringUtil.isEmpty(ajaxPath)) {
            // We use the default version if the user hasn't provided it.
            ajaxPath = "/JSON-RPC";
        }
        
        return ajaxPath;
    }

    public static void respondWithNoActiveSession(
            HttpServletResponse response, ResourceBundle bundle) throws 
            IOException, UnsupportedEncodingException {
        respondWithMessage(bundle, response, "orchid.SessionTimedOut");
    }
    
    public static void respondWithNotCmUser(
            HttpServletResponse response, ResourceBundle bundle) throws 
            IOException, UnsupportedEncodingException {
        respondWithMessage(bundle, response, "orchid.NotCmUSer");
    }

    public static void respondWithNoLongerLoggedIn(HttpServletResponse response,
                ResourceBundle bundle) throws IOException, UnsupportedEncodingException {
        respondWithMessage(bundle, response, "orchid.NotLongerLoggedIn"); 
    }


    /**
     * Uses getOutputStream, so it cannot run on a response whose writer was already obtained.
     * Closing the stream ends the body, so nothing can be written after this reply.
     */
    private static void respondWithMessage(ResourceBundle bundle, HttpServletResponse response,
            String messageKey) throws IOException {
        OutputStream out = response.getOutputStream();
        
        String message = LocaleUtil.format(messageKey, bundle);
        
        byte[] bout = new JSONRPCResult(-1, null, message).toString().getBytes("UTF-8");
        
        out.write(bout);
        out.flush();
        out.close();            
    }
}
