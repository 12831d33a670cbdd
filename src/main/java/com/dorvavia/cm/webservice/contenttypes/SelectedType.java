/*
 * Immutable pair holding the Accept header range that won selection and the concrete available
 * type it matched. ContentTypeSelector returns it, and writers read the chosen charset from it.
 * Equality and hashing use both parts, and the range part compares by its trimmed header text.
 */
package com.dorvavia.cm.webservice.contenttypes;

public final class SelectedType
{
    /**
     * Despite its name this holds the parsed AcceptedType; with no Accept header it was built from
     * the selected type string itself, so its charset can come only from that string.
     */
    private AcceptedType acceptHeader;

    private String selectedType;
    
    public SelectedType(AcceptedType acceptHeader, String type)
    {
        this.acceptHeader = acceptHeader;
        selectedType = type;
    }

    public AcceptedType getAcceptHeader()
    {
        return acceptHeader;
    }

    public String getSelectedType()
    {
        return selectedType;
    }

    public String toString()
    {
        return "[SelectedType acceptHeader=" + acceptHeader +
            ", selectedType=" + selectedType + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((acceptHeader == null) ? 0 : acceptHeader.hashCode());
        result = prime * result
                + ((selectedType == null) ? 0 : selectedType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SelectedType other = (SelectedType) obj;
        if (acceptHeader == null) {
            if (other.acceptHeader != null) {
                return false;
            }
        }
        else if (!acceptHeader.equals(other.acceptHeader)) {
            return false;
        }
        if (selectedType == null) {
            if (other.selectedType != null) {
                return false;
            }
        }
        else if (!selectedType.equals(other.selectedType)) {
            return false;
        }
        return true;
    }   
}
