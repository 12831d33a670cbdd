/*
 * Redeclares the content type and character encoding accessors of RenderResponseData for HTTP
 * responses, adding no members.
 */
package com.dorvavia.render.servlet;

import com.dorvavia.render.RenderResponseData;

public interface RenderResponseDataHttp extends RenderResponseData {
    @Override
    public String getContentType();

    @Override
    public void setContentType(String contentType);

    @Override
    public String getCharacterEncoding();

    @Override
    public void setCharacterEncoding(String characterEncoding);
}
