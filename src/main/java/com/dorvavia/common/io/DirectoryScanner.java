/*
 * Walks a directory tree lazily, yielding the files the filter accepts. Each directory is listed
 * once up front, and one result is looked ahead into _nextFile after every step. Subdirectories
 * are handled by a nested scanner that is drained before the next entry of this listing.
 */
package com.dorvavia.common.io;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates files in a directory using a file filter
 *
 */
public class DirectoryScanner
    implements Iterator<File> {
        private final FileFilter _filter;
        private final boolean _scanAllDirs;
        private volatile File _nextFile;
        private volatile File _currentFile;
        private volatile File[] _files;
        private volatile int _filesIndex;
        /**
         * Scanner for the subdirectory currently being drained; null when there is none.
         */
        private volatile Iterator<File> _currentDir; //DirectoryScanner

        public DirectoryScanner(File dir,
                                FileFilter filter,
                                boolean scanAllDirs) {
            _filter = filter != null ? filter : FileUtil.ACCEPTALL_FILTER;
            // Directories are listed even when the filter rejects them, so they can still be
            // descended into; dir must be listable, since loadNext reads _files.length.
            _files = dir.listFiles(new FileUtil.OrFilter(FileUtil.DIRECTORY_FILTER, _filter));
            _scanAllDirs = scanAllDirs;
            _nextFile = loadNext();
        }

        /*
         * @see java.util.Iterator#hasNext()
         */
        @Override
        public boolean hasNext() {
            return _nextFile != null;
        }

        /*
         * @see java.util.Iterator#next()
         */
        @Override
        public File next() {
            if(_nextFile == null) {
                throw new NoSuchElementException("No more elements");
            }
            _currentFile = _nextFile;
            _nextFile = loadNext();
            return _currentFile;
        }

        /*
         * @see java.util.Iterator#remove()
         */
        @Override
        public void remove() {
            if(_currentFile == null) {
                throw new IllegalStateException(
                     "No current file object present."+
                     "Maybe the next method has not yet been called, "+
                     "or the remove method has already been called after "+
                     "the last call to the next method.");
            }
            //remove last returned file from the disk
            _currentFile.delete();
            // Clearing it makes a second remove without a new next throw IllegalStateException.
            _currentFile = null;
        }

        /**
         * reads next item in directory using build in filter
         * @return next file
         */
        private File loadNext() {
            if(_currentDir != null) {
                if(_currentDir.hasNext()) {
                    return _currentDir.next();
                } else {
                    _currentDir = null;
                }
            }
            if(_filesIndex < _files.length) {
                File f = _files[_filesIndex++];
                boolean fileMatch = _filter.accept(f);
                if(f.isDirectory()) {
                    // Descends into every directory when _scanAllDirs is set, and otherwise only
                    // into ones the filter rejects. Without it, an accepted directory is returned
                    // but its contents are not; a descended accepted directory comes before its
                    // contents.
                    if(_scanAllDirs || !fileMatch) {
                        _currentDir = new DirectoryScanner(f, _filter, _scanAllDirs);
                    }
                }
                // A rejected entry recurses. For example, with a filter for .txt files, a rejected
                // sub/ holding a.txt installs a nested scanner, and the recursive call returns
                // a.txt from it.
                return fileMatch ? f : loadNext();
            } else {
                return null;
            }
        }
    }
