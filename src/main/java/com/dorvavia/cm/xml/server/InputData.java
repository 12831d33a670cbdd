package com.dorvavia.cm.xml.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * A packet of input data, held either as a reader or as a string.
 */
@PublicApi
public class InputData {
    /**
     * Exactly one of reader and string is non-null at any time; each setter clears the other
     * field.
     */
    private Reader reader;
    private String string;
    private Exception exception;


    /**
     * Creates the data object where the data is a stream
     */
    public InputData(Reader reader) {
        setReader(reader);
        exception = null;
    }

    /**
     * Creates the data object where the data is a string
     */
    public InputData(String string) {
        setString(string);
        exception = null;
    }

    /**
     * If there is an exception for this inputdata set it here.
     * This way we can delay the moment of discovery that the read from the InputSource failed.
     */
    public void setException(Exception exception) {
        // Only the first exception is kept and later calls are ignored, so both getters rethrow
        // the original cause.
        if (this.exception == null) {
            this.exception = exception;
        }
    }

    /**
     * Call this method if you have used up the data to release any resource the InputSource may have wanted to use.
     */
    public void releaseInput(boolean errorOccurred, String errorText) {
    }

    /**
     * Sets the reader, clears the string
     *
     * @param reader reader, not null
     */
    private void setReader(Reader reader) {
        if (reader == null) {
            throw new NullPointerException("The reader should not be null");
        }
        this.reader = reader;
        string = null;
    }

    /**
     * Sets the string, clears the reader
     *
     * @param string not null
     */
    public void setString(String string) {
        if (string == null)
            throw new NullPointerException("The string should not be null");

        this.reader = null;
        this.string = string;
    }

    /**
     * Gets the reader.
     * <p/>
     * If the string was used we return a StringReader on that string.
     */
    public Reader getReader() throws Exception {
        if (exception != null) {
            throw exception;
        }

        Reader retVal;

        if (reader != null) {
            retVal = reader;
        } else {
            // A new StringReader is made on each call, so the string can be read again; a stored
            // reader is returned as the same object.
            retVal = new StringReader(string);
        }

        return retVal;
    }

    /**
     * Gets the string
     * <p/>
     * If the reader was set, we read it into a string and return that string
     */
    public String getString() throws Exception {
        if (exception != null) {
            throw exception;
        }
        String retVal;

        if (string != null) {
            retVal = string;
        } else {
            // Drains the reader in 4096-char chunks until read returns -1, then closes it. The
            // result is stored in string, so later calls return the stored text.
            StringWriter tmp = new StringWriter();
            char[] cbuf = new char[4096];
            int len = reader.read(cbuf);

            while (len != -1) {
                tmp.write(cbuf, 0, len);
                len = reader.read(cbuf);
            }

            retVal = tmp.toString();
            reader.close();
            setString(retVal);
        }

        return retVal;
    }

}
