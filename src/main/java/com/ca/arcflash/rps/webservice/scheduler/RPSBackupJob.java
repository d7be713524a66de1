/*
 * Represents one backup job for a node (keyed by d2duuid) and data store. The job is built either
 * from a job argument or empty and filled later by decrypting and unmarshalling a stored argument.
 * launchJob adds policy settings to the argument, passes tryRWLockBetweenDNJobAndOtherJobs and
 * then a per-node backup lock, and hands the argument to RPSJobService4D2D. When queued, a new
 * backup for a node that already has a waiting backup is folded into that waiting job, which keeps
 * the larger period retention and, on a tie, the preferred job method. After completion,
 * canStartMergeAfterDone decides from the dependent services and the job's dependency list whether
 * a merge may follow.
 */
package com.ca.arcflash.rps.webservice.scheduler;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSContext;
import com.ca.arcflash.rps.webservice.data.policy.RPSPolicy;
import com.ca.arcflash.rps.webservice.job.RPSJobDependencySource;
import com.ca.arcflash.rps.webservice.job.RPSSimpleJobLock;
import com.ca.arcflash.rps.webservice.policy.RPSPolicyManager;
import com.ca.arcflash.rps.webservice.service.RPSArService;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.rps.webservice.service.RPSConversionService;
import com.ca.arcflash.rps.webservice.service.RPSFileCopyService;
import com.ca.arcflash.rps.webservice.service.RPSFsCatalogService;
import com.ca.arcflash.rps.webservice.service.RPSJobService4D2D;
import com.ca.arcflash.rps.webservice.service.RPSReplicationService;
import com.ca.arcflash.rps.webservice.service.RPSVirtualStandbyService;
import com.ca.arcflash.service.exception.ServiceException;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.job.rps.BackupJobArg;
import com.ca.arcflash.webservice.data.job.rps.BaseJobArg;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;

import java.util.Observer;
import java.util.concurrent.BlockingQueue;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class RPSBackupJob extends RPSBaseClientJob
{

    private static final Logger logger = Logger.getLogger(RPSBackupJob.class);

    private BackupJobArg backupArg = null;
    
    /**
     * The six service singletons returned by getObservers; the array is static, so every backup
     * job shares the same instances.
     */
    private static Observer[] observers = new Observer[] { RPSFsCatalogService.getInstance(),
            RPSReplicationService.getInstance(), RPSConversionService.getInstance(), RPSArService.getInstance(),
            RPSFileCopyService.getInstance(), RPSVirtualStandbyService.getInstance()};

    /**
     * Services that canStartMergeAfterDone asks whether they still need to run; unlike observers,
     * this array leaves out the file copy service.
     */
    private static IJobDependency[] jobDependencies = new IJobDependency[] {
            RPSReplicationService.getInstance(), RPSConversionService.getInstance(), RPSArService.getInstance(),
            RPSFsCatalogService.getInstance(), RPSVirtualStandbyService.getInstance()};
    
    public RPSBackupJob(BaseJobArg arg)
    {
        super(arg);
        

        // A plain BaseJobArg is wrapped in a new BackupJobArg so that backupArg always has the
        // backup-specific type; the job method is then cached from it.
        if (arg instanceof BackupJobArg) {
            backupArg = (BackupJobArg)arg;
        }
        else {
            backupArg = new BackupJobArg(arg);
        }
        jobMethod = backupArg.getJobMethod();
        
    }
    
    public RPSBackupJob()
    {
        // -1 marks the method as unknown until backupArg exists, for example after
        // deserializeJobArgByContext; getJobMethod resolves it lazily.
        jobMethod = -1;
    }

    @Override
    public BackupJobArg getJobArg()
    {
        return backupArg;
    }

    @Override
    public long launchJob()
    {
        BackupJobArg arg = getJobArg();
        RPSPolicy policy = null;

        // A failed policy lookup is only logged; the backup still launches, just without the
        // policy's file copy configuration.
        try {
            policy = RPSPolicyManager.getInstance().getRPSPolicy(policyID);
            if (policy != null && policy.getFileCopyConfiguration() != null)
            {
                arg.setArchiveConfig(policy.getFileCopyConfiguration());
            }
        }
        catch (ServiceException e) {
            logger.error("Get policy error for backup");
        }

        // If this lock is refused, the backup service is still called with the argument carrying
        // the error code, and the same code is returned instead of a launch result.
        if (!tryRWLockBetweenDNJobAndOtherJobs())
        {

            if (arg != null)
            {
                arg.setErrorCode(ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS);
            }
            RPSJobService4D2D.getInstance().launchBackup(getJobArg());
            return ERROR_RWLOCK_BETWEEN_DNJOBS_AND_OTHERJOBS;
        }
        
        // Checked only after the read/write lock succeeds; a refusal returns -1 with nothing
        // launched and the node not added to the backup list.
        if (!getJobLock())
        {
            logger.warn("There is another backup job running, this job will not run");
            return -1;
        }
        RPSCommonService.getInstance().addBackupD2DToList(rpsuuid, dataStoreID, d2duuid);

        if (arg != null)
        {
            // The catalog setting is recomputed on every launch from the period retention flag and
            // the policy, overwriting what the argument held.
            arg.setEnableCatalog(RPSFsCatalogService.isEnableCatalog(arg.getPeriodRetentionFlag(), policyID));
        }

        return RPSJobService4D2D.getInstance().launchBackup(getJobArg());
    }


    @Override
    protected boolean getJobLock()
    {
        // The lock is keyed by node, data store and job UUID; releaseJobLock must pass the same
        // three values to free it.
        logger.info("Request job lock: " + d2dServerName);
        return RPSSimpleJobLock.requestRPSBackupJobLock(d2duuid, dataStoreID, jobUUID);
    }

    @Override
    protected void releaseJobLock()
    {
        RPSSimpleJobLock.releaseRPSBackupJobLock(d2duuid, dataStoreID, jobUUID);
        logger.info("Release job lock: " + d2dServerName);
    }


    @Override
    protected void afterComplete(FlashJobMonitor monitor)
    {
    }


    @Override
    protected Observer[] getObservers()
    {
        return observers;
    }
    
    @Override
    public boolean canStartMergeAfterDone()
    {
        // Any dependent service that still needs to run after this backup blocks the merge,
        // whatever the job status.
        RPSJobDependencySource source = new RPSJobDependencySource(jobArg.getD2dServerUUID(), jobArg.getJobType(), jobStatus, this);
        source.setPlanGlobalGuid(backupArg.getJobDetailGroup());
        for (IJobDependency jobDep : jobDependencies)
        {
            if (jobDep.needRun(source))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("There is " + jobDep + " will run, merge job cannot run.");
                }
                return false;
            }
        }
        
        // Only status 10 goes on to the dependency check; any other status allows the merge once
        // no service needs to run.
        if (this.jobStatus != 10L)
        {
            return true;
        }
        
        
        
        //backup successfully, so check dependencies
        //check if there is any running or waiting job which need this backup job
        
        String[] dependencies = backupArg.getJobDependencies();
        // Explicit dependencies in the argument take precedence; otherwise the defaults for the
        // job type are used, which are null for types without a catalog job name.
        if (dependencies != null)
        {
            return this.canRunMerge4D2D(dependencies, source);
        }
        else
        {
            return this.canRunMerge4D2D(getDefaultClientDependency(), source);
        }
        
        
    }
    
    private String[] getDefaultClientDependency()
    {
        // Maps job types 0, 3 and 91 to one catalog job name each; 90, 95 and every other type
        // yield null.
        if (jobType == 0L)
        {
            return new String[] { "CatalogJob" };
        }
        else if (jobType == 3L)
        {
            return new String[] { "VSphereCatalogJob" };
        }
        else if (jobType == 91L)
        {
            return new String[] { "CIFSCatalogJob" };
        }
        else if (jobType == 90L)
        {
            return null;
        }
        else if (jobType == 95L)
        {
            return null;
        }
        
        
        return null;
    }
    
    @Override
    protected int addToWaitingQueue()
    {
        // Without a queue for this data store and job type, the base class handles queuing
        // unchanged.
        BlockingQueue<Runnable> queue = RPSJobQueue.getWaitingJobQueue(getDataStoreUUID(), getJobType());
        if (queue == null)
        {
            return super.addToWaitingQueue();
        }
            
        for (Runnable job : queue)
        {
            // Every queued entry is cast to RPSJobQueueTask; any other Runnable in the queue would
            // raise ClassCastException here.
            RPSJobQueueTask taskWrap = (RPSJobQueueTask) job;
            AbstractRPSJob rpsJob = taskWrap.getJob();
            if (rpsJob instanceof RPSBackupJob)
            {
                RPSBackupJob backupJob = (RPSBackupJob) rpsJob;
                
                // Only a waiting backup of the same node is merged with; jobs of other nodes are
                // passed over.
                if (getD2duuid().equals(backupJob.getD2duuid()))
                {
                    
                    // A manual backup on a data store set to let manual backups ignore the queue
                    // stops the search and is queued by the base class on its own, beside the
                    // waiting job.
                    if (isManual()
                            && RPSJobQueue.isManuallyBackupIgnoreQueue(backupJob.getDataStoreUUID()))
                    {
                        break;
                    }
                    // keep the waiting job of this node and give it the higher-priority settings of the two
                    replaceWithHighPriorityJob(backupJob, this);
                    // Returning 0 without calling the base class means this job itself is never
                    // queued; its settings survive only if they were copied into the waiting job.
                    return 0;
                }
            }
        }
        
        return super.addToWaitingQueue();
    }
    
    private boolean pickUpHighPriorityJob(RPSBackupJob oldJob, RPSBackupJob newJob)
    {
        boolean ret = false;
        int oldPeriodFlag = oldJob.getJobArg().getPeriodRetentionFlag();
        int newPeriodFlag = newJob.getJobArg().getPeriodRetentionFlag();
        
        int oldMethod = oldJob.getJobArg().getJobMethod();
        int newMethod = newJob.getJobArg().getJobMethod();
        
        
        int result = comparePeriodRetention(oldPeriodFlag, newPeriodFlag);
        switch (result)
        {
            case 0:
                if (isNewMethodWithLowerPriority(oldMethod, newMethod))
                {
                    updateNewJob(oldJob, newJob);
                    ret = true;
                }
                break;
            case -1:
                updateNewJob(oldJob, newJob);
                ret = true;
                break;
            case 1:
            default:
                break;

        }
        
        return ret;
    }
    
    private void replaceWithHighPriorityJob(RPSBackupJob oldJob, RPSBackupJob newJob){
        int oldPeriodFlag = oldJob.getJobArg().getPeriodRetentionFlag();
        int newPeriodFlag = newJob.getJobArg().getPeriodRetentionFlag();
        
        int oldMethod = oldJob.getJobArg().getJobMethod();
        int newMethod = newJob.getJobArg().getJobMethod();
        
        
        // 0 means equal retention, 1 means the new job's retention wins, -1 the old one's; on -1
        // the waiting job stays as it was.
        int result = comparePeriodRetention(oldPeriodFlag, newPeriodFlag);
        
        if (result == 0) {
            // Equal retention falls back to the job method: old method 2 with new 0 replaces, old
            // 2 with new 1 does not.
            if (isNewMethodWithHigherPriority(oldMethod, newMethod)) {
                replaceOldJob(oldJob, newJob);
            }
        }
        else if (result == 1) {
            replaceOldJob(oldJob, newJob);
        }
    }
    
    private void replaceOldJob(RPSBackupJob oldJob, RPSBackupJob newJob)
    {
        // Both the cached field and the argument get the method, because getJobMethod returns the
        // field once it is non-negative; the updated job is then handed to
        // RPSJobQueue.saveJobToWaitingQueue.
        oldJob.setJobMethod(newJob.getJobMethod());
        // getJobArg returns backupArg, so this line and the next update the same argument object.
        oldJob.getJobArg().setPeriodRetentionFlag(newJob.getJobArg().getPeriodRetentionFlag());
        oldJob.backupArg.setJobMethod(newJob.getJobMethod());
        RPSJobQueue.saveJobToWaitingQueue(oldJob);
    }

    private void updateNewJob(RPSBackupJob oldJob, RPSBackupJob newJob)
    {
        newJob.setJobMethod(oldJob.getJobMethod());
        newJob.getJobArg().setPeriodRetentionFlag(oldJob.getJobArg().getPeriodRetentionFlag());
        newJob.getJobArg().setJobMethod(oldJob.getJobMethod());
    }
    
    /**
     * Bits 4, 2 and 1 of the old flag are tested in that order, so the highest of these set in the
     * old flag decides. Traces: old 2, new 4 gives 1; old 2, new 1 gives -1; old 1, new 2 gives 1;
     * old 1, new 0 gives -1; old 6, new 4 gives -1; old 8, new 1 gives 1, since none of the tested
     * bits is set.
     */
    private int comparePeriodRetention(int oldPeriodFlag, int newPeriodFlag)
    {
        if (oldPeriodFlag == newPeriodFlag)
        {
            return 0; //same with each other, can update each other's retention
        }
        else
        {
            if (oldPeriodFlag == 0 && newPeriodFlag != 0)
            {
                return 1; //new job has bigger retention
            }
            else
            {
                if ((oldPeriodFlag & 4) != 0)
                {
                    return -1; //old job has bigger retention
                }
                else if ((oldPeriodFlag & 2) != 0)
                {
                    if ((newPeriodFlag & 4) != 0) 
                    {
                        return 1;//new job has bigger retention
                    }
                    else 
                    {
                        return -1; //old job has bigger retention
                    }
                }
                else if ((oldPeriodFlag & 1) != 0)
                {
                    if (newPeriodFlag == 0) 
                    {
                        return -1; //old flag has bigger retention
                    }
                    else 
                    {
                        return 1; //new job has bigger retention
                    }
                }
                else 
                {
                    return 1; //old job has no retention
                }
 
            }
        }
    }
    
    private boolean isNewMethodWithHigherPriority(int oldMethod, int newMethod)
    {
        // True whenever the old method is 1, whatever the new one; otherwise only old 2 with new 0
        // counts as higher priority.
        if ((oldMethod == 2 && newMethod == 0)
            || oldMethod == 1)
        {
            return true;
        }
        return false;
    }
    
    private boolean isNewMethodWithLowerPriority(int oldMethod, int newMethod)
    {
        if ((oldMethod == 2 && newMethod == 1)
            || oldMethod == 0)
        {
            return true;
        }
        return false;
    }

    
    
    
    @Override
    protected BaseJobArg deserializeJobArgByContext(RPSJobContext context)
    {
        
        try
        {
            // The stored argument is decrypted before JAXB unmarshals it into a BackupJobArg that
            // replaces backupArg; the login UUID comes from the context's job source rather than
            // the stored text.
            RPSContext jcontext = RPSContext.newInstance(BackupJobArg.class);
            
            String clientJobArg = RPSCommonUtil.decryptStr(context.getClientJobArg());
            
            Object obj = jcontext.deserializeFromString(clientJobArg);
            // If unmarshalling yields null or throws JAXBException, the previous backupArg is
            // returned unchanged, which is null for a job built with the no-arg constructor.
            if (obj != null)
            {
                this.backupArg = (BackupJobArg) obj;
                backupArg.setD2dLoginUUID(context.getJobSource().getD2dLoginUUID());
            }
        }
        catch (JAXBException e)
        {
            logger.error("Failed to serialize job argument", e);
        }
        
        return backupArg;
    }

    @Override
    protected String serializedJobArg()
    {
        try
        {
            // Marshals backupArg to XML with JAXB; a JAXBException is logged and the method
            // returns null.
            RPSContext context = RPSContext.newInstance(BackupJobArg.class);
            
            return context.serialize2String(backupArg);
        }
        catch (JAXBException e)
        {
            logger.error("Failed to serialize job argument", e);
            return null;
        }
    }


    @Override
    public int getJobMethod()
    {
        // A negative value means unset, as the no-arg constructor leaves it; the first call after
        // backupArg exists caches the argument's method.
        if (jobMethod < 0)
        {
            jobMethod = backupArg.getJobMethod();
        }
        return jobMethod;
    }
}
