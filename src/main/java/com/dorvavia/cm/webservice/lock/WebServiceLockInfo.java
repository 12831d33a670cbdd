/*
 * Public-field bean serialized as one lock entry: the locked content id, its expiry time and a
 * readable locker name.
 */
package com.dorvavia.cm.webservice.lock;

import com.dorvavia.service.cm.api.ContentId;

public class WebServiceLockInfo {
    public String locker;
    public long expires;
    public ContentId contentId;

    public WebServiceLockInfo() {
    }

    public WebServiceLockInfo(ContentId locked, long lockTimeoutTime, String locker) {
        this.contentId = locked;
        this.expires = lockTimeoutTime;
        this.locker = locker;
    }
}
