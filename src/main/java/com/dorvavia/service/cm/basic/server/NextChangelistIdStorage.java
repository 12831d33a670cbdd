/*
 * Keeps the next changelist id in memory and mirrors it to a file named nextchangelistid under the
 * cache root. The file holds one long at offset 0 and is empty when no id is stored. Without a
 * cache root the id lives only in memory.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.common.io.FileUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.standard.event.StdEventId;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

class NextChangelistIdStorage {
    private static final Logger LOG = LogUtil.getLog();

    private final RandomAccessFile _idFile;
    private volatile EventId _id;

    public NextChangelistIdStorage(File cacheRootDir) throws IOException {
        if (cacheRootDir != null) {
            File file = new File(cacheRootDir, "nextchangelistid");
            // In rwd mode content writes go synchronously to the device. A non-empty file is read
            // back as the stored id.
            _idFile = new RandomAccessFile(FileUtil.ensureExists(file), "rwd");
            if (_idFile.length() != 0) {
                _id = new StdEventId(_idFile.readLong());
            }
        } else {
            _idFile = null;
        }
    }

    public EventId getId() {
        return _id;
    }

    /**
     * Memory is updated first, so getId returns the new id even if the write fails, and that
     * failure is only logged. A null id truncates the file to zero length, which the constructor
     * reads as no id.
     */
    public void setId(EventId id) {
        _id = id;
        if (_idFile != null) {
            try {

                _idFile.seek(0);
                if (id != null) {
                    _idFile.writeLong(id.getId());
                } else {
                    _idFile.setLength(0);
                }
                // Forces the data to the device before returning.
                _idFile.getFD().sync();
            } catch (IOException ioe) {
                LOG.log(Level.WARNING, "Unable to write next changelist id to disk", ioe);
            }
        }
    }

    public void close() {
        if (_idFile != null) {
            FileUtil.close(_idFile);
        }
    }

}
