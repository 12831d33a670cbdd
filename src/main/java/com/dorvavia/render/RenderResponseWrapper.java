/*
 * A RenderResponse that also exposes the response it wraps.
 */
package com.dorvavia.render;

public interface RenderResponseWrapper extends RenderResponse
{
    public RenderResponse getWrappedRenderResponse ();
}
