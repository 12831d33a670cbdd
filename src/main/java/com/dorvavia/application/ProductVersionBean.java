/*
 * Management bean that reports the product version from the ProductVersion code-string constant.
 */
package com.dorvavia.application;

import com.dorvavia.common.ProductVersion;

public class ProductVersionBean implements ProductVersionMBean {
    @Override
    public String getProductVersion() {
        return ProductVersion.CODE_STRING;
    }
}
