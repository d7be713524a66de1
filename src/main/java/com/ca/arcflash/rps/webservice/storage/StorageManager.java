/*
 * Creates and deletes Windows volumes for data stores through native calls, but only when
 * RPSCommonUtil.isManageBySpog reports true; otherwise each public method answers with error code
 * -1. Creation picks or takes a drive letter and parses the native XML reply into JVolume.
 * createVolumeAndDataStore then records the store in cloudHybridList.xml under the configuration
 * path before adding the data store, and deletes the volume again if that step raises a SOAP
 * fault. Deletion runs in reverse: stop the data store, remove it with its data, then removeVolume
 * clears its folder, the native volume and the record. removeVolume finds a volume GUID only
 * through that record file, so a store missing from it keeps its volume.
 */
package com.ca.arcflash.rps.webservice.storage;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.jni.RPSWSJNI;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreOperationElement;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.datastore.DataStoreOperation;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreManager;
import com.ca.arcflash.rps.webservice.datastore.RPSDataStoreOperationImpl;
import com.ca.arcflash.service.common.io.ConcurrentFile;
import com.ca.arcflash.service.common.io.ConcurrentFileManager;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.cloudconsole.data.request.VolumeCreationRequest;
import com.ca.arcflash.webservice.cloudconsole.data.request.VolumeDeletionRequest;
import com.ca.arcflash.webservice.cloudconsole.data.response.VolumeCreationResponse;
import com.ca.arcflash.webservice.cloudconsole.data.response.VolumeDeletionResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;

@SuppressWarnings({"PMD.GodClass", "PMD.AvoidUsingHardCodedIP", "PMD.AvoidCatchingThrowable"})
public class StorageManager {
    private static final Logger logger = Logger.getLogger(StorageManager.class);
    private static final StorageManager instance = new StorageManager();
    // Candidate drive letters in order of preference; the first one that is not already a root on
    // this machine is used.
    private static final List<Character> driverLetterPool = Arrays
            .asList('F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y',
                    'Z');
    // Both JAXB handles stay null if their constructor step fails; windowsCreateVolume then falls
    // back to scanning the raw reply, and updateFile does nothing.
    private Unmarshaller jniRetUnmarshaller;
    private JAXBContext configFileContext;
    // Operation codes passed to updateFile.
    private static final int OP_ADD = 0;
    private static final int OP_DEL = 1;
    private ConcurrentFileManager fileManager = ConcurrentFileManager.getInstance();
    private static final String recordName = "cloudHybridList.xml";
    // Placeholder in data store paths that createVolumeAndDataStore replaces with the chosen drive
    // letter.
    private static final String HOLDER = "{$driverLetter$}";

    private StorageManager() {
        try {
            jniRetUnmarshaller = JAXBContext.newInstance(JVolume.class).createUnmarshaller();
        } catch (JAXBException e) {
            logger.error("Failed to create unmarshaller \r\n" + e.getMessage(), e);
        }
        try {
            configFileContext = JAXBContext.newInstance(CloudHybridStoreList.class);
        } catch (JAXBException e) {
            logger.error("Failed to create unmarshaller \r\n" + e.getMessage(), e);
        }
    }

    // Binds the native createVolume reply: a Volume element whose ErrorCode, GUID and DriverLetter
    // children fill ret, guid and driverletter.
    @XmlRootElement(name = "Volume")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class JVolume implements Serializable {
        private static final long serialVersionUID = -2042913845486713398L;
        @XmlElement(name = "ErrorCode")
        int ret;
        @XmlElement(name = "GUID")
        String guid;
        @XmlElement(name = "DriverLetter")
        String driverletter;

        public int getRet() {
            return ret;
        }

        public void setRet(int ret) {
            this.ret = ret;
        }

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public String getDriverletter() {
            return driverletter;
        }

        public void setDriverletter(String driverletter) {
            this.driverletter = driverletter;
        }
    }

    public static StorageManager getInstance() {
        return instance;
    }

    private boolean isManageBySpog() {
        return RPSCommonUtil.isManageBySpog();
    }

    public VolumeCreationResponse createVolume(VolumeCreationRequest request) {
        if (isManageBySpog()) {
            return windowsCreateVolume(request);
        }
        return VolumeCreationResponse.getResponseWithErrorCode(-1);
    }

    public VolumeDeletionResponse deleteVolume(VolumeDeletionRequest request) {
        if (isManageBySpog()) {
            int code = removeVolume(request.getDataStoreId());
            return VolumeDeletionResponse.getResponseWithErrorCode(code);
        }
        return VolumeDeletionResponse.getResponseWithErrorCode(-1);
    }

    private Path getConfigFile() {
        return Paths.get(RPSConfiguration.getConfigurationPath(), recordName);
    }

    // Reads the record file on every call; any read or parse error is logged and yields an empty
    // list, as does a missing list object.
    private List<CloudHybridStore> getDataStoreList() {
        CloudHybridStoreList list = null;
        try {
            RPSContext context = RPSContext.newInstance(CloudHybridStoreList.class);
            list = (CloudHybridStoreList) context.deserializedFromDisk(getConfigFile().toString());
        } catch (Exception e) {
            logger.error("failed get from file ", e);
        }
        return Optional.ofNullable(list)
                .map(l -> l.getCloudhybridstores())
                .orElse(Collections.emptyList());
    }

    // Matches on the data store id ignoring case and returns the first hit; datastoreId itself
    // must not be null because equalsIgnoreCase is called on it.
    private Optional<CloudHybridStore> getDataStore(String datastoreId) {
        return getDataStoreList().stream()
                .filter(store -> datastoreId.equalsIgnoreCase(store.getDataStoreId()))
                .findFirst();
    }

    // Returns -1 only when a recorded volume was found and the native delete returned nonzero;
    // otherwise 0. Folder removal failures are only logged and do not change the result.
    private int removeVolume(String uuid) {
        if (StringUtil.isUUID(uuid)) {
            Path hashFolder = Paths.get("E:\\", uuid);
            // remove the folder
            if (Files.exists(hashFolder)) {
                try {
                    // Depth-first walk: files are deleted as they are visited and each directory
                    // only after its contents, in postVisitDirectory, since Files.delete fails on
                    // a non-empty directory.
                    Files.walkFileTree(hashFolder, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            Files.delete(file);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            Files.delete(dir);
                            return FileVisitResult.CONTINUE;
                        }
                    });
                    logger.info("successful remove HashFolder " + hashFolder);
                } catch (IOException e) {
                    logger.error("Fail to removed Hash folder " + hashFolder + " " + e.getMessage(), e);
                }
            }

        }

        Optional<CloudHybridStore> chStore = getDataStore(uuid);
        if (chStore.isPresent()) {
            String guid = chStore
                    .map(store -> store.getVolumeGuid())
                    .orElse(null);
            if (guid != null) {
                long ret = RPSWSJNI.deleteVolume(guid);
                logger.info("remove volume return is " + ret);
                // The record is removed before the native result is checked, so it goes even when
                // ret is nonzero and -1 is returned.
                removeFromFile(chStore.get());
                if (ret != 0)
                    return -1;
            }
        }

        return 0;
    }

    // Collects the first letter of each local root, skipping UNC roots that begin with two
    // backslashes, then returns the first pool letter not among them. For example, roots C:\, D:\
    // and F:\ give G; null means F to Z are all taken.
    private String getFreeDriverLetter() {
        List<Character> list = new ArrayList<>();
        List<Character> freeList = new ArrayList<>();
        for (File root : File.listRoots()) {
            String name = root.getAbsolutePath();
            if (!name.startsWith("\\\\"))
                list.add(name.toUpperCase().charAt(0));
        }
        for (Character c : driverLetterPool) {
            if (!list.contains(c))
                freeList.add(c);
        }
        logger.debug(freeList);

        return freeList.size() == 0 ? null : freeList.get(0).toString();
    }

    /*
     * if DataStoreId is present in reqest create the volume using the specific
     * uuid else generate one. if volume label present use it else get free
     * letter from system.
     */
    private synchronized VolumeCreationResponse windowsCreateVolume(VolumeCreationRequest request) {
        // The method is synchronized, so two callers cannot pick the same free letter between the
        // lookup and the native create. It writes the chosen id and letter back into the request,
        // which createVolumeAndDataStore later reads.
        String uuid = request.getDataStoreId();
        if (StringUtil.isEmptyOrNull(uuid)) {
            uuid = UUID.randomUUID().toString();
            logger.info("no datastoreId in request,will using " + uuid + " as volume identity");
            request.setDataStoreId(uuid);
        }
        if (StringUtil.isEmptyOrNull(request.getVolumeLabel())) {
            String letter = getFreeDriverLetter();
            // -2 signals that no drive letter was free.
            if (letter == null)
                return VolumeCreationResponse.getResponseWithErrorCode(-2);

            request.setVolumeLabel(letter);
        }
        logger.info("Using " + request.getVolumeLabel());
        // The volume label is the first ten characters of the id with dashes removed, and the
        // mount point is the letter plus ":\". So id 123e4567-e89b-... on letter G gives label
        // 123e4567e8 at G:\.
        String xmlOfReturnVolume = RPSWSJNI.createVolume(getVolumeLabel(uuid),
                request.getVolumeLabel() + ":\\",
                request.getVolumeSizeInMB(), "NTFS");

        logger.debug(xmlOfReturnVolume);

        // A null or empty reply, a missing unmarshaller or a parse error all leave the Optional
        // empty and fall through to orElseGet.
        return Optional.ofNullable(xmlOfReturnVolume)
                .filter(xml -> !xml.isEmpty())
                .map(xml -> {
                    JVolume x = null;
                    if (jniRetUnmarshaller != null) {
                        try {
                            x = (JVolume) jniRetUnmarshaller
                                    .unmarshal(new StringReader(xmlOfReturnVolume));
                        } catch (JAXBException e) {
                            logger.error("Failed to Unmarshaller\r\n" + xmlOfReturnVolume, e);
                        }
                    }
                    return x;
                })
                .map(volume -> {
                    int code = volume.getRet();
                    if (code == 0) {
                        // A success code without a drive letter is treated as failure: the new
                        // volume is deleted by GUID and -1 is returned.
                        if (volume.getDriverletter() == null || volume.getDriverletter().length() == 0) {
                            RPSWSJNI.deleteVolume(volume.getGuid());
                            return VolumeCreationResponse.getResponseWithErrorCode(-1);
                        } else {
                            VolumeCreationResponse resp = new VolumeCreationResponse();
                            resp.setRetValue(0);
                            resp.setVolumeGuid(volume.getGuid());
                            // Only the letter is kept, so G:\ becomes G.
                            resp.setVolumeLabel(volume.getDriverletter().substring(0, 1));
                            resp.setVolumeSizeInMB(request.getVolumeSizeInMB());
                            return resp;
                        }
                    }
                    return VolumeCreationResponse.getResponseWithErrorCode(code);
                })
                .orElseGet(() -> {
                    // Without a parsed object, the raw XML is searched for an ErrorCode ending in
                    // 0; a match yields a response built only from code 0, and anything else gives
                    // -1.
                    int code = -1;
                    if (xmlOfReturnVolume != null && !xmlOfReturnVolume.isEmpty())
                        if (xmlOfReturnVolume.indexOf("0</ErrorCode>") != -1)
                            code = 0;
                    return VolumeCreationResponse.getResponseWithErrorCode(code);
                });
    }

    // Needs at least ten characters after dashes are removed, or substring throws; a UUID has 32.
    private String getVolumeLabel(String uuid) {
        return uuid.replaceAll("-", "").substring(0, 10);
    }

    // Empty when the manager returns no status for the id; otherwise true only if the first
    // entry's overall status equals STOPPED.
    private Optional<Boolean> isDataStoreStopped(String datastoreId) {
        Boolean stopped = null;
        DataStoreStatusListElem[] datastores = RPSDataStoreManager.getInstance().getDataStoreStatus(datastoreId);
        if (datastores != null && datastores.length != 0) {
            stopped = datastores[0].getDataStoreStatus().getOverallStatus() == DataStoreRunningState.STOPPED.getValue();
        }
        return Optional.ofNullable(stopped);
    }

    // Asks for a forced stop that keeps data, then polls every 10 seconds for at most 50 checks,
    // about 500 seconds. A vanished status counts as stopped, and an interrupted sleep is logged
    // while polling goes on.
    private boolean stopDataStore(String dataStoreId) {
        boolean stopped = false;
        DataStoreOperationElement stopOption = new DataStoreOperationElement();
        stopOption.setDataStoreUUID(dataStoreId);
        stopOption.setDeleteDSWithData(false);
        stopOption.setbForce(true);
        RPSDataStoreManager.getInstance().stopDataStore(stopOption);
        int count = 50;
        // need to wait datastore stop and then remove the volume
        do {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                logger.error("Sleep broken", e);
            }
            stopped = isDataStoreStopped(dataStoreId).orElse(Boolean.TRUE);
        } while (--count > 0 && stopped == false);
        return stopped;
    }

    // Forced removal that also deletes the store's data, run as a DELETE operation.
    private void deleteDataStore(String dataStoreId) {
        DataStoreOperationElement stopOption = new DataStoreOperationElement();
        stopOption.setDataStoreUUID(dataStoreId);
        stopOption.setDeleteDSWithData(true);
        stopOption.setbForce(true);
        RPSDataStoreManager.getInstance().removeDataStoreInstance(stopOption,
                new RPSDataStoreOperationImpl(DataStoreOperation.DELETE));
    }

    // A store with no status is taken as already gone and reports 0 without touching its volume.
    // Otherwise the store must be stopped before it is deleted, and only then is the volume
    // removed. A store that will not stop raises ServiceException and nothing is deleted.
    public VolumeDeletionResponse deleteDataStoreAndVolume(VolumeDeletionRequest request) throws ServiceException {
        int code = -1;
        if (isManageBySpog()) {
            String dataStoreId = request.getDataStoreId();
            Optional<Boolean> opt = isDataStoreStopped(dataStoreId);
            if (opt.isPresent()) {
                boolean stopped = opt.get();
                if (stopped == false) {
                    stopped = stopDataStore(dataStoreId);
                }
                if (stopped == false) {
                    throw new ServiceException("Inner Exception to stop datastore",
                            FlashServiceErrorCode.Common_General_Message);
                }

                deleteDataStore(dataStoreId);
                code = removeVolume(dataStoreId);
            } else {
                code = 0;
            }
        }

        return VolumeDeletionResponse.getResponseWithErrorCode(code);
    }

    private void addToFile(CloudHybridStore store) {
        updateFile(store, OP_ADD);
    }

    private void removeFromFile(CloudHybridStore store) {
        updateFile(store, OP_DEL);
    }

    // Rereads the whole record file, applies one add or remove, and writes the list back through
    // the same ConcurrentFile; any failure to parse starts a fresh list. Removal uses
    // CloudHybridStore.equals, so it drops the entry with the same organization and data store id
    // ignoring case. Adding does not check for an existing equal entry.
    private void updateFile(CloudHybridStore store, int option) {
        ConcurrentFile configFile = fileManager.getFile(getConfigFile());
        if (configFileContext != null) {
            try (OutputStream os = configFile.getOutputStream();) {
                try (InputStream is = configFile.getInputStream();) {
                    CloudHybridStoreList list = null;
                    try {
                        list = CloudHybridStoreList.class
                                .cast(configFileContext.createUnmarshaller().unmarshal(is));
                    } catch (Exception ex) {
                        list = new CloudHybridStoreList();
                    }
                    if (option == OP_ADD) {
                        list.getCloudhybridstores().add(store);
                    } else if (option == OP_DEL) {
                        list.getCloudhybridstores().remove(store);
                    }
                    configFileContext.createMarshaller().marshal(list, os);
                    logger.debug("updated");
                }

            } catch (IOException | JAXBException e) {
                logger.error("Failed to update the file", e);
            }
        }
    }

    public VolumeCreationResponse createVolumeAndDataStore(VolumeCreationRequest request,
            DataStoreSettingInfo storeSettings) throws ServiceException {
        if (isManageBySpog()) {
            // Checked before windowsCreateVolume, which fills in a missing label, so it records
            // whether the letter was chosen here and the path placeholders must be filled.
            boolean needReplace = StringUtil.isEmptyOrNull(request.getVolumeLabel());
            VolumeCreationResponse response = windowsCreateVolume(request);
            if (response.getRetValue() == 0) {
                CloudHybridStore c = new CloudHybridStore();
                c.setDataStoreId(request.getDataStoreId());
                c.setOrganizationId(request.getOrganizationId());
                c.setDataStoreName(storeSettings.getDisplayName());
                c.setDriverLetter(response.getVolumeLabel());
                c.setVolumeGuid(response.getVolumeGuid());
                // Writing the record first is what lets the rollback below find the volume GUID,
                // since removeVolume looks it up in this file.
                addToFile(c);

                try {
                    if (needReplace) {
                        storeSettings.getDSCommSetting()
                                .setStorePath(storeSettings.getDSCommSetting().getStorePath().replace(HOLDER,
                                        request.getVolumeLabel()));
                        // The GDD data and index paths are rewritten only when GDD is enabled,
                        // flagged by the value 1.
                        if (storeSettings.getEnableGDD() == 1) {
                            storeSettings.getGDDSetting()
                                    .setDataStorePath(storeSettings.getGDDSetting().getDataStorePath().replace(HOLDER,
                                            request.getVolumeLabel()));
                            storeSettings.getGDDSetting()
                                    .setIndexStorePath(storeSettings.getGDDSetting().getIndexStorePath().replace(HOLDER,
                                            request.getVolumeLabel()));
                        }
                    }
                    // Only SOAPFaultException triggers the rollback: the volume is deleted through
                    // deleteVolume by data store id, which also drops the record, and the fault is
                    // rethrown.
                    RPSDataStoreManager.getInstance().addDataStoreInstance(storeSettings);
                } catch (SOAPFaultException ex) {
                    // creating the data store failed after the volume was created,
                    // delete the volume
                    VolumeDeletionRequest req = new VolumeDeletionRequest();
                    req.setDataStoreId(request.getDataStoreId());
                    req.setVolumeLabel(request.getVolumeLabel());
                    deleteVolume(req);
                    throw ex;
                }

            }
            return response;
        }
        return VolumeCreationResponse.getResponseWithErrorCode(-1);
    }
}
