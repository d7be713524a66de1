/*
 * Rewrites an XML file that maps each RPS to its D2D nodes as an RPSD2DMap, which groups the nodes
 * under the local RPS by data store. main loads the native library and then runs two converters on
 * the configuration folder: one for RemoteRPSConfiguration.xml, and one with isVsb set for
 * RPSConverterConfiguration.xml. convert reads the file through getRPSMap and regroups it in
 * convert2RPSD2DMap using generateDataStore and add. updateData then writes the result back over
 * the same file. The constructor builds the local RPS record once, and that record is the only
 * outer key of the output.
 */
package com.ca.arcflash.rps.tools;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSD2DMap;
import com.ca.arcflash.rps.common.RPSD2DServerInfo;
import com.ca.arcflash.rps.common.RPSDataStoreInfo;
import com.ca.arcflash.rps.jni.RPSNativeFacadeImpl;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class NodeRegistrationConverter {

    private static final String DS_NAME = "ConversionDS Name";

    private static final String DS_UUID = "ConversionDS UUID";

    public static void main(String[] args) {
        try {
            initialize();

            // The two conversions are independent. A failure in the first only prints a message,
            // and the second still runs.
            NodeRegistrationConverter regularConverter = new NodeRegistrationConverter(RPSCommonUtil.getConfigurationFolder(), "RemoteRPSConfiguration.xml");
            NodeRegistrationConverter vsbConverter = new NodeRegistrationConverter(RPSCommonUtil.getConfigurationFolder(), "RPSConverterConfiguration.xml", true);

            if (regularConverter.convert())
                System.out.println("Node registration conversion for regular finished - success");
            else
                System.out.println("Node registration conversion for regular finished - fail");

            if (vsbConverter.convert())
                System.out.println("Node registration conversion for vsb finished - success");
            else 
                System.out.println("Node registration conversion for vsb finished - fail");
            
        }
        catch (Exception e) {
            // Exceptions raised outside convert end both conversions here, for example a missing
            // native library in initialize or a failure in a constructor.
            e.printStackTrace();
        }
    }   
    
    /**
     * Must run before any constructor, because the constructor calls the native encrypt through
     * RPSNativeFacadeImpl.
     */
    static void initialize() {
        System.loadLibrary("RPSNativeFacade");
    }

    private String configPath;
    private String fileName;
    /**
     * Record for this machine's RPS. It is the single outer key of every RPSD2DMap built, so all
     * nodes end up under it.
     */
    private RPSD2DServerInfo localRPS;
    /**
     * When true, every node is filed under one fixed data store, and its source server fields are
     * left unchanged.
     */
    private boolean isVsb = false;
    
    public NodeRegistrationConverter(String rootPath, String fileName) {
        // Adds a trailing backslash so that configPath + fileName forms a path; for example,
        // "conf" and "a.xml" give "conf\a.xml".
        if (!rootPath.endsWith("\\")) {
            rootPath = rootPath + "\\";
        }
        
        this.configPath = rootPath;
        this.fileName = fileName;
        localRPS = new RPSD2DServerInfo();
        localRPS.SetD2DName(getHostName());
        localRPS.setClientName(localRPS.GetD2DName());
        // The login UUID is stored encrypted by the native library, which initialize must already
        // have loaded.
        localRPS.SetLoginUUID(new RPSNativeFacadeImpl().encrypt(RPSConfiguration.getRPSLoginUUID()));
        localRPS.setClientUUID(RPSConfiguration.getRPSNodeID());
        localRPS.SetD2DUsername("");
        localRPS.SetD2DPassword("");
        localRPS.setD2dSID(RPSConfiguration.getRPSSid());
        // Port and protocol are read from the production server URL. They fall back to 8014 and
        // null when it cannot be read.
        localRPS.SetD2DPort(getServerPort());
        localRPS.SetD2DProtocol(getServerProtocol());        
    }
    
    public NodeRegistrationConverter(String rootPath, String fileName, boolean isVsb) {
        this(rootPath, fileName);
        
        // Set after the shared constructor runs; that constructor does not use isVsb.
        this.isVsb = isVsb;
    }
    
    /**
     * Returns false and leaves the file untouched in three cases: the file is missing or
     * unreadable, the conversion throws, or the conversion yields no entries (for example, a file
     * with no rpsInfo entries). Otherwise returns whether the write succeeded.
     */
    public boolean convert() {
        RPSMap rpsMap = getRPSMap();
        if (rpsMap == null) {
            System.out.println("Failed to get RPSMap.");
            return false;
        }
        
        RPSD2DMap rpsD2DMap = convert2RPSD2DMap(rpsMap);
        if (rpsD2DMap == null || rpsD2DMap.getRpsMap() == null || rpsD2DMap.getRpsMap().isEmpty()) {
            System.out.println("Failed to convert RPSMap to RPSD2DMap");
            return false;
        }
        
        return updateData(rpsD2DMap);  
    }
    
    private RPSD2DMap convert2RPSD2DMap(RPSMap rpsMap) {
        try {
            RPSD2DMap rpsD2DMap = new RPSD2DMap();
            for (Map.Entry<RPSD2DServerInfo, List<RPSD2DServerInfo>> entry : rpsMap.getRPSMap().entrySet()) {
                for (RPSD2DServerInfo d2dInfo : entry.getValue()) {
                    RPSDataStoreInfo dsInfo = generateDataStore(entry.getKey(), d2dInfo);
                    
                    // In a regular run, a node whose RPS UUID differs from the local one, compared
                    // ignoring case, records that RPS's name and UUID as its source server before
                    // it moves under the local RPS. Nodes already on the local RPS, and all nodes
                    // when isVsb is set, are left as they are.
                    if (!localRPS.getClientUUID().equalsIgnoreCase(entry.getKey().getClientUUID()) && !isVsb) {
                        d2dInfo.setSourceServerName(entry.getKey().getClientName());
                        d2dInfo.setSourceServerUUID(entry.getKey().getClientUUID());
                    }
                    
                    add(rpsD2DMap, entry.getKey(), dsInfo, d2dInfo);
                }
            }
    
            return rpsD2DMap;
        } catch (Exception e) {
            System.out.println("Failed to convert RPSMap to RPSD2DMap.");
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Chooses the data store a node is filed under. When isVsb is set, every node gets the same
     * fixed name and UUID pair. Otherwise the data store comes from the RPS policy whose UUID the
     * node carries: the settings' display name becomes the store name, and the settings' data
     * store name becomes its UUID. Returns null when the policy has no data store settings or the
     * lookup throws.
     */
    private RPSDataStoreInfo generateDataStore(RPSD2DServerInfo rpsInfo, RPSD2DServerInfo d2dInfo) {

        if (isVsb) {
            RPSDataStoreInfo dsInfo = new RPSDataStoreInfo();
            dsInfo.setDataStoreName(DS_NAME);
            dsInfo.setDataStoreUUID(DS_UUID);
            return dsInfo;
        }
        
        try {
            RPSPolicy policy = RPSPolicyManager.getInstance().getRPSPolicy(d2dInfo.GetPolicyUUID());
            
            if (policy.getRpsSettings() == null || policy.getRpsSettings().getRpsDataStoreSettings() == null)
                return null;
            
            RPSDataStoreInfo dsInfo = new RPSDataStoreInfo();
            dsInfo.setDataStoreName(policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreDisplayName());
            dsInfo.setDataStoreUUID(policy.getRpsSettings().getRpsDataStoreSettings().getDataStoreName());
            
            return dsInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } 
    }

    /**
     * Appends the node under localRPS and dsInfo, creating the inner map and list on first use.
     * Nodes are grouped by RPSDataStoreInfo equality, and a null dsInfo becomes a HashMap null key
     * like any other.
     */
    private void add(RPSD2DMap rpsD2DMap, RPSD2DServerInfo rpsInfo, RPSDataStoreInfo dsInfo,  RPSD2DServerInfo d2dInfo) {

        // First node for the local RPS: create its data store map holding a one-element list.
        if (rpsD2DMap.getRpsMap().get(localRPS) == null) {
            HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>> dsMap = new HashMap<RPSDataStoreInfo, List<RPSD2DServerInfo>>();
            List<RPSD2DServerInfo> d2dList = new CopyOnWriteArrayList<RPSD2DServerInfo>();
            d2dList.add(d2dInfo);
            
            dsMap.put(dsInfo, d2dList);
            rpsD2DMap.getRpsMap().put(localRPS, dsMap);
        }
        else if (rpsD2DMap.getRpsMap().get(localRPS).get(dsInfo) == null) {
            List<RPSD2DServerInfo> d2dList = new CopyOnWriteArrayList<RPSD2DServerInfo>();
            d2dList.add(d2dInfo);
            
            rpsD2DMap.getRpsMap().get(localRPS).put(dsInfo, d2dList);
        }
        else {
            rpsD2DMap.getRpsMap().get(localRPS).get(dsInfo).add(d2dInfo);
        }

    }

    private RPSMap getRPSMap() {

        try {
            File file = new File(configPath + fileName);
            // A missing file prints a notice and returns null, which makes convert report failure.
            if (!file.exists()) {
                System.out.println(fileName + " doesn't exist, no need to convert it.");
                return null;
            }
                
    
            JAXBContext context = JAXBContext.newInstance(RPSMap.class);
    
            Unmarshaller unmarshal = context.createUnmarshaller();

            // Parse without DTDs or external entities
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The stream is closed when this block exits, after unmarshalling has read the whole
            // document.
            try (FileInputStream in = new FileInputStream(file)) {
                XMLStreamReader reader = xif.createXMLStreamReader(in);
                return (RPSMap) unmarshal.unmarshal(reader);
            }
    
        } catch (Exception e) {
            System.out.println("Failed to get RPSMap from RemoteRPSConfiguration.xml");
            e.printStackTrace();
            return null;
        }   
    }
    
    private boolean updateData(RPSD2DMap rpsD2DMap) {
        // Serialize RPSD2DMap to the xml file.
        try {
            // Writes to the same path that getRPSMap read, replacing the RPSMap content with
            // RPSD2DMap XML.
            File file = new File(configPath + fileName);
    
            JAXBContext context = JAXBContext.newInstance(RPSD2DMap.class);
    
            Marshaller marshal = context.createMarshaller();
            marshal.marshal(rpsD2DMap, file);
            return true;
        } catch (Exception e) {
            System.out.println("Failed to serialize RPSD2DMap to disk.");
            e.printStackTrace();
            return false;
        }
    }
    
    private String getHostName() {
        try {
            // Returns "" when the local host cannot be resolved, which leaves the local RPS with
            // an empty name.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            System.out.println("Failed to get hostname");
            return "";
        }
    }
    
    private int getServerPort() {
        try {
            String url = CommonUtil.getProductionServerURL();
            // Falls back to the default below when the URL cannot be read or the port text is not
            // an integer.
            return Integer.parseInt(CommonUtil.getProductionServerPort(url));
        } catch (Exception e) {
            System.out.println("Failed to get server port");
        }
        
        return 8014;
    }
    
    private String getServerProtocol() {
        try {
            String url = CommonUtil.getProductionServerURL();
            return CommonUtil.getProductionServerProtocol(url);
        } catch (Exception e) {
            System.out.println("Failed to get server protocol");
            // A null protocol is stored in the local RPS record as is.
            return null;
        }
    }

}
