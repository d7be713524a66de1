/*
 * Reads one job's monitor log from the Logs folder under the installation path and turns each
 * non-blank line into a JobMonitorLog entry. It is a stateless singleton, so every call lists the
 * folder afresh.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.rps.webservice.data.JobMonitorLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ConfigRPSInD2DSideService{
	private static final ConfigRPSInD2DSideService instance = new ConfigRPSInD2DSideService();

	private ConfigRPSInD2DSideService() {
	}

	public static ConfigRPSInD2DSideService getInstance() {
		return instance;
	}

	public JobMonitorLog[] getJobMonitorLog(final Long id, Long type) {
		String homeFolder = RPSConfiguration.getRPSInstallPath();
		// The path is built with backslashes, and a trailing one is added only when missing, so
		// install paths with or without it both give "...\Logs\".
		if(!homeFolder.endsWith("\\"))
			homeFolder+="\\";
		String filePath = homeFolder+"Logs\\";
		File logDir = new File(filePath);
		// The whole name: "RPSLOG.<id>" with or without an extension, so id 5 does not take "RPSLOG.52.log".
		File[] logFiles = logDir.listFiles(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name){
				if(name.matches("RPSLOG\\." + id + "(\\.\\w+)?")){
					return true;
				}else
					return false;
			}
		});
		// A null listing (no folder) and zero or several matching files all return null, the same
		// result as a read failure.
		if(logFiles!=null && logFiles.length==1){
			File logFile = logFiles[0];
			ArrayList<JobMonitorLog> logs = new ArrayList<JobMonitorLog>();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(
						new FileInputStream(logFile), "utf-16"));
				String tempString = null;
				// Ids count only the kept lines. For lines "A", "", "B" the entries get ids 1 and
				// 2, and each carries the given id and type unchanged.
				Long line = 1L;
				while ((tempString = reader.readLine()) != null) {
					if(tempString.equals(""))
						continue;
					JobMonitorLog log = new JobMonitorLog();
					log.setId(line++);
					log.setJobId(id);
					log.setType(type);
					log.setMessage(tempString);
					logs.add(log);
				}
				reader.close();
				return logs.toArray(new JobMonitorLog[0]);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e1) {
					}
				}
			}
		}else{
			return null;
		}
	}
}
