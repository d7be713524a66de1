/*
 * Picks a job type's retry policy by reading the policy file on every call. It falls back to
 * built-in defaults when the file can't be read, has no entry for the job type, or has an entry
 * that fails validation. Validation checks only enabled policies.
 */
package com.ca.arcflash.rps.webservice.util;

import com.ca.arcflash.service.internal.RetryPolicyXMLDAO;
import com.ca.arcflash.webservice.data.backup.RetryPolicy;

import java.util.Map;

import org.apache.log4j.Logger;

public class RetryPolicyParser {
    private static final Logger logger=Logger.getLogger(RetryPolicyParser.class);
    
    private static final RetryPolicyXMLDAO retryPolicyXMLDAO = new RetryPolicyXMLDAO();
    
    //retry policies keys
    public static final String RETRY_BACKUP = "Backup";
    /**
     * These names serve both as keys in the parsed file map and as switch labels for the defaults.
     */
    public static final String RETRY_CATALOG = "Catalog";
    public static final String RETRY_FILECOPY = "FileCopy";
    public static final String RETRY_FILEARCHIVE = "FileArchive";
    public static final String RETRY_FILECOPYPURGE = "FileCopyPurge";

    
    public static RetryPolicy getRetryPolicy(String jobTypeName, String retryPolicyFile){
        
        RetryPolicy retryPolicy;
        Map<String, RetryPolicy> retryPolicies;
        // Any exception while loading or looking up, including a NullPointerException when the DAO
        // returns null, yields the default.
        try{
            retryPolicies = retryPolicyXMLDAO.get(retryPolicyFile);
            if (retryPolicies.containsKey(jobTypeName)){
                retryPolicy = retryPolicies.get(jobTypeName);
            }else{
                return getDefaultRetryPolicy(jobTypeName);
            }
        }catch(Exception e){
            logger.error("Get retry policy error, return the default policy: " + e);
            return getDefaultRetryPolicy(jobTypeName);
        }    
        
        if (validateRetryPolicy(retryPolicy)){
            return retryPolicy;
        }else{
            return getDefaultRetryPolicy(jobTypeName);
        }
    }

    public static RetryPolicy getDefaultRetryPolicy(String jobTypeName){
        logger.debug("get default retry policy for "+jobTypeName);
        RetryPolicy retryPolicy = new RetryPolicy();
        retryPolicy.setEnabled(true);
        retryPolicy.setJobType(jobTypeName);
        // A null jobTypeName makes this String switch throw NullPointerException. For example,
        // "FileArchive" gets a wait of 30 with missed runs disabled, while "Catalog", "Backup" or
        // an unknown name gets 15.
        switch(jobTypeName) {
        case RETRY_CATALOG:
            retryPolicy.setTimeToWait(15);
            break;
        case RETRY_FILECOPY:
        case RETRY_FILEARCHIVE:
        case RETRY_FILECOPYPURGE:
            retryPolicy.setTimeToWait(30);
            retryPolicy.setMissedEnabled(false);
            break;
        case RETRY_BACKUP:
        default:
            retryPolicy.setTimeToWait(15);
            break;
        }
        return retryPolicy;
    }
    
    public static boolean validateRetryPolicy(RetryPolicy retryPolicy){
        if(retryPolicy == null){
            return false;
        }
        
        // A disabled policy passes without checks. For an enabled one, a wait of 10 or a max count
        // of 0 fails, while a wait of 15 with a max count of 1 passes.
        if (retryPolicy.isEnabled()){
            if(retryPolicy.getTimeToWait()<15){
                logger.warn( "invalid param - TimeToWait should not be less than 15");
                return false;
            }    
            
            if(retryPolicy.getMaxTimes() < 1){
                logger.warn( "invalid param - MaxTimes should not be less than 1");
                return false;
            }
        }
        
        return true;
    }
}
