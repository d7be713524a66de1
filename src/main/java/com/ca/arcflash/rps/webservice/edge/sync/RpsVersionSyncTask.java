/*
 * Sends this node's product name, node id, version numbers, reboot flag, IP address and host name
 * to the managing console as a "d2dVersion" notification. Nothing is sent when the node is managed
 * by SPOG. Failures while collecting the reboot flag, IP or host name are only logged, and the
 * message is sent with whatever was gathered. Sending is retried every minute until it succeeds or
 * the waiting thread is interrupted.
 */
package com.ca.arcflash.rps.webservice.edge.sync;

import com.ca.arcflash.rps.common.RPSCommonUtil;
import com.ca.arcflash.rps.common.RPSConfiguration;
import com.ca.arcflash.rps.webservice.service.RPSCommonService;
import com.ca.arcflash.service.common.CommonService;
import com.ca.arcflash.service.data.VersionInfo;
import com.ca.arcflash.webservice.edge.data.notify.NotifyMessage;
import com.ca.arcflash.webservice.toedge.IEdgeCM4D2D;

import java.io.File;
import java.net.InetAddress;

import org.apache.log4j.Logger;

public class RpsVersionSyncTask implements IRpsSyncTask
{
    private static Logger logger = Logger.getLogger(RpsVersionSyncTask.class);
    private static final String SETUP_REBOOT_FLAG_FILE = "as_reboot_d2d.ini";
    /**
     * The 60000 ms equals one minute between notification retries.
     */
    private static long SLEEP_INTERVAL = 60000;

    @Override
    public void doSync(IEdgeCM4D2D service)
    {
        // A SPOG-managed node skips the notification entirely.
        if (RPSCommonUtil.isManageBySpog() == true)
        {
            return;
        }
        NotifyMessage message = new NotifyMessage();
        message.setType("d2dVersion");
        message.addParameter("productName", "rps");
        message.addParameter("uuid", RPSConfiguration.getRPSNodeID());
        // The version fields are filled before the try block, so they are present even if later
        // steps fail.
        VersionInfo versionInfo = CommonService.getInstance().getVersionInfo();
        message.addParameter("majorVersion", versionInfo.getMajorVersion());
        message.addParameter("minorVersion", versionInfo.getMinorVersion());
        message.addParameter("buildNumber", versionInfo.getBuildNumber());
        message.addParameter("updateVersionNumber", versionInfo.getUpdateNumber());

        try
        {
            message.addParameter("uuid", RPSConfiguration.getRPSNodeID());
            
            String tempPath = RPSCommonService.getInstance().getRPSNativeFacade().getWindowsTempDir();
            // The temp directory is made to end with a backslash before the flag file name is
            // appended, e.g. "C:\Temp" becomes "C:\Temp\as_reboot_d2d.ini".
            if(tempPath.endsWith("\\")==false)tempPath = tempPath + "\\";
            File flag = new File(tempPath + SETUP_REBOOT_FLAG_FILE);

            if (flag.exists())
            {
                logger.info("[SETUP]" + SETUP_REBOOT_FLAG_FILE + ": " + flag.getAbsolutePath());
            }

            // The value is inverted: "false" when the setup flag file exists, and "true" when it
            // does not.
            message.addParameter("reboot", flag.exists() ? "false" : "true");

            try
            {
                // IP and host name each use a separate getLocalHost lookup; if either fails, the
                // rest of the message is still sent.
                message.addParameter("ip", InetAddress.getLocalHost().getHostAddress());
                message.addParameter("hostname", InetAddress.getLocalHost().getHostName());
            }
            catch (Exception se)
            {
                logger.error(se);
            }
            logger.info("NotifyMessage: " + message.getParameter("uuid") + " " + message.getParameter("hostname") + " " + message.getParameter("ip") + " " + message.getParameter("reboot"));
        }
        catch (Exception ex)
        {
            logger.error(ex);
            logger.debug(ex.getMessage(), ex);
        }

        boolean isFinished = false;

        // Retries until notify returns without throwing; a failure waits SLEEP_INTERVAL before the
        // next try.
        while (isFinished == false)
        {
            logger.info("Start to notify RPS version...");
            try
            {
                service.notify(message);
                isFinished = true;
                logger.info("notify RPS version to CPM successfully.");
            }
            catch (Exception e)
            {
                logger.error("notify RPS version to CPM failed. will retry notification later.", e);
                isFinished = false;
                try
                {
                    Thread.sleep(SLEEP_INTERVAL);
                }
                catch (InterruptedException e1)
                {
                    // An interrupt during the wait stops retrying, and the version stays
                    // unreported.
                    break;
                }
            }
        }
    }

}
