package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

/**
 * A mail address, optionally with a parameter selecting its content, and the reason if delivery failed.
 */
@PublicApi
public class Recipient implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * toString joins the fields with tabs; the parameter is marked 'p' and the reason 'r'.
     */
    private static final char SEPARATOR = '\t';

    private String address;
    private String parameter;
    private String failureReason;

    /**
     * Parses what toString produces; a plain address line gives a recipient without parameter.
     */
    public Recipient(String stringRep)
    {
        String[] parts = stringRep.split(String.valueOf(SEPARATOR));
        address = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("p")) {
                parameter = parts[i].substring(1);
            } else if (parts[i].startsWith("r")) {
                failureReason = parts[i].substring(1);
            }
        }
    }

    public Recipient(String address, String parameter)
    {
        this.address = address;
        this.parameter = parameter;
    }

    public String getAddress()
    {
        return address;
    }

    public String getParameter()
    {
        return parameter;
    }

    /**
     * Records why delivery to this recipient failed. Line breaks and tabs become spaces.
     */
    public void failed(String reason)
    {
        failureReason = reason == null ? null : reason.replace('\r', ' ').replace('\n', ' ').replace(SEPARATOR, ' ').trim();
    }

    public String getFailureReason()
    {
        return failureReason;
    }

    /**
     * Equal address and parameter make equal recipients; the failure reason is not compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Recipient)) {
            return false;
        }
        Recipient other = (Recipient) o;
        return address.equals(other.address)
            && (parameter == null ? other.parameter == null : parameter.equals(other.parameter));
    }

    @Override
    public int hashCode()
    {
        return address.hashCode() * 31 + (parameter == null ? 0 : parameter.hashCode());
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(address);
        if (parameter != null) {
            sb.append(SEPARATOR).append('p').append(parameter);
        }
        if (failureReason != null) {
            sb.append(SEPARATOR).append('r').append(failureReason);
        }
        return sb.toString();
    }
}
