/*
 * Serves as the XML root for the list of store records kept on disk. A JAXB adapter wraps the list
 * in a NodeList so that each record is written as a cloudhybridstore element inside the list's own
 * element. The adapter hands the same List instance across in both directions without copying it.
 */
package com.ca.arcflash.rps.webservice.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "CloudHybridStoreList")
@XmlAccessorType(XmlAccessType.FIELD)
public class CloudHybridStoreList implements Serializable {
    private static final long serialVersionUID = 7374878739639848062L;

    public List<CloudHybridStore> getCloudhybridstores() {
        return cloudhybridstores;
    }

    public void setCloudhybridstores(List<CloudHybridStore> cloudhybridstores) {
        this.cloudhybridstores = cloudhybridstores;
    }

    /**
     * With field access the wrapper element takes the field name, cloudhybridstores, and the
     * records sit inside it.
     */
    @XmlJavaTypeAdapter(MapAdapter.class)
    private List<CloudHybridStore> cloudhybridstores = new ArrayList<>();

    @XmlAccessorType(XmlAccessType.FIELD)
    private static final class MapAdapter extends XmlAdapter<NodeList, List<CloudHybridStore>> {
        @Override
        public List<CloudHybridStore> unmarshal(NodeList v) throws Exception {
            return v.nodes;
        }

        @Override
        public NodeList marshal(List<CloudHybridStore> map) throws Exception {
            NodeList list = new NodeList();
            list.nodes = map;
            return list;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    private static final class NodeList {
        @XmlElement(name = "cloudhybridstore")
        private List<CloudHybridStore> nodes = new ArrayList<>();
    }
}
