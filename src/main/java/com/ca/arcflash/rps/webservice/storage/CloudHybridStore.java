/*
 * Holds one record that links a data store to the volume created for it, with its name, volume
 * GUID, drive letter and organization, bound to XML attributes by JAXB. Identity, ordering and
 * hashing all rest on organizationId and dataStoreId compared without case. Because of this, a
 * list of these records can find and remove an entry by those two keys alone.
 */
package com.ca.arcflash.rps.webservice.storage;

import java.io.Serializable;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CloudHybridStore")
@XmlAccessorType(XmlAccessType.FIELD)
public class CloudHybridStore implements Serializable, Comparable<CloudHybridStore> {
    private static final long serialVersionUID = 7878803226943928843L;
    @XmlAttribute(name = "datastore_name")
    public String dataStoreName;

    @XmlAttribute(name = "datastore_id")
    public String dataStoreId;

    @XmlAttribute(name = "volume_guid")
    public String volumeGuid;

    @XmlAttribute(name = "driver")
    public String driverLetter;

    @XmlAttribute(name = "organization_id")
    public String organizationId;

    public String getDataStoreName() {
        return dataStoreName;
    }

    public void setDataStoreName(String dataStoreName) {
        this.dataStoreName = dataStoreName;
    }

    public String getDataStoreId() {
        return dataStoreId;
    }

    public void setDataStoreId(String dataStoreId) {
        this.dataStoreId = dataStoreId;
    }

    public String getVolumeGuid() {
        return volumeGuid;
    }

    public void setVolumeGuid(String volumeGuid) {
        this.volumeGuid = volumeGuid;
    }

    public String getDriverLetter() {
        return driverLetter;
    }

    public void setDriverLetter(String driverLetter) {
        this.driverLetter = driverLetter;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Orders null before any string and compares the rest without case, so "abc" equals "ABC" and
     * null sorts below "a".
     */
    private static Comparator<String> comparator = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            if (o1 == null && o2 == null)
                return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;
            return o1.compareToIgnoreCase(o2);
        }
    };

    /**
     * Two stores are equal when organizationId and dataStoreId match ignoring case; name, volume
     * GUID and drive letter play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CloudHybridStore)
            return compareTo((CloudHybridStore) o) == 0;
        return false;
    }

    /**
     * Consistent with equals: built from organizationId and dataStoreId, ignoring case.
     */
    @Override
    public int hashCode() {
        return 31 * hashIgnoreCase(organizationId) + hashIgnoreCase(dataStoreId);
    }

    /**
     * Folds each code point through upper then lower case before mixing it in, so ids differing
     * only in case, such as "Ab" and "aB", hash alike; null hashes to 0.
     */
    private static int hashIgnoreCase(String s) {
        if (s == null)
            return 0;
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    /**
     * Orders by organizationId, then by dataStoreId, with null first in each; a null argument
     * sorts before this store.
     */
    @Override
    public int compareTo(CloudHybridStore o) {
        if (o == null)
            return 1;
        int oc = comparator.compare(organizationId, o.getOrganizationId());
        if (oc != 0)
            return oc;
        return comparator.compare(dataStoreId, o.getDataStoreId());
    }
}
