/*
 * Builds an alert email for a recovery point server job from the job, its monitor and the alert
 * settings. The constructor stores these inputs. For a missed job it also overwrites the monitor's
 * status, and that status then sets the priority, the subject text and whether the activity log is
 * included. generateEmail renders the body first through a FreeMarker template that
 * getEmailContent fills with the job table, an optional activity log table and a footer. Only
 * after that does it set the sender, recipients and subject. The same HTML flag picks the template
 * and is set on the email.
 */
package com.ca.arcflash.rps.common;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.rps.webservice.scheduler.AbstractRPSJob;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.BaseService;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.jni.model.JActivityLog;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.mail.Email;
import com.ca.arcflash.service.mail.EmailGenerator;
import com.ca.arcflash.service.mail.html.TD;
import com.ca.arcflash.service.mail.html.TR;
import com.ca.arcflash.service.mail.html.Table;
import com.ca.arcflash.service.util.ActivityLogConverter;
import com.ca.arcflash.service.util.EmailHelper;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;
import com.ca.arcflash.webservice.data.backup.EmailAlertBaseSettings;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class RPSJobEmailGenerator implements EmailGenerator {
	private static final Logger logger=Logger.getLogger(RPSJobEmailGenerator.class);
	private AbstractRPSJob job;
	/**
	 * The monitor is held by reference, so the status change made in the constructor is also
	 * visible to any other code holding this object.
	 */
	private FlashJobMonitor jobMonitor;
	private EmailAlertBaseSettings emailSetting;
	public RPSJobEmailGenerator(AbstractRPSJob job,
			FlashJobMonitor jobMonitor, EmailAlertBaseSettings emailSetting, boolean isJobMissed){
		this.job=job;
		this.jobMonitor=jobMonitor;
		// The missed-job code replaces the monitor's prior status before any text, priority or log
		// decision reads it.
		if(isJobMissed){
			// status code used for a missed job
			jobMonitor.setJobStatus(10000L);
		}
		this.emailSetting=emailSetting;
	}

	@Override
	public Email generateEmail() {
		Email email = new Email();
		try {
			// Content is built first, so a template load or render failure returns null before any
			// other field is filled; callers receive null rather than a partial email.
			email.setContent(getEmailContent());
		} catch (IOException | TemplateException e) {
			logger.error("Failed to get email content due to: ", e);
			return null;
		}
		email.setFrom(emailSetting.getFromAddress());
		email.setRecipients(emailSetting.getRecipientsAsArray());
		email.setSubject(getEmailSubject());
		email.setSentDate(new Date());
		// Priority is computed from the same status that picks the subject text and the activity
		// log section, including the missed-job code set in the constructor.
		email.setHighPriority(EmailHelper.isHighPriority(jobMonitor.getJobStatus()));
		email.setHtmlEnabled(emailSetting.isEnableHTMLFormat());
		return email;
	}

	private String getEmailContent() throws IOException, TemplateException {
		StringWriter sw = new StringWriter();
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("emailAlertLabel", WebServiceMessages.getResource("AlertEmailTitle", WebServiceMessages.getResource("ProductNameServer")));
		map.put("jobTable", getJobTable());
		// The flag is stored as false first so the template always finds it defined; the log label
		// and table are added only when the status calls for them.
		map.put("needActivityLog", false);
		if(EmailHelper.needActivityLog(jobMonitor.getJobStatus())){
			map.put("needActivityLog", true);
			map.put("activityLogLabel", WebServiceMessages.getResource("ActivityLog"));
			map.put("activityLogTable", getActivityLogTable());
		}
		map.put("foot", getFoot());
		Template template = null;
		// The HTML flag chosen here matches the one set on the email, so the body markup and the
		// declared format agree.
		if (emailSetting.isEnableHTMLFormat()) {
			template = EmailHelper.getTemplateConfiguration()
					.getTemplate("RPS-Job-EmailAlert-html.template");
		}
		else {
			template = EmailHelper.getTemplateConfiguration()
					.getTemplate("RPS-Job-EmailAlert-plain.template");
		}
		template.process(map, sw);
		return sw.toString();
	}
	
	private Table getJobTable() {
		Table jobTable = new Table();

		TR serverName = new TR();
		serverName
				.addElement(new TD(WebServiceMessages.getResource("ProductNameServer")).addAttribute("class", "table_head"))
				.addElement(new TD(ServiceContext.getInstance().getLocalMachineName()));

		TR clientName = new TR();
		clientName
				.addElement(new TD(getClientNameLabel()).addAttribute("class", "table_head"))
				.addElement(new TD(job.getD2dServerName()));
		
		TR jobStatus = new TR();
		jobStatus
				.addElement(new TD(WebServiceMessages.getResource("EmailJobStatus")).addAttribute("class", "table_head"))
				.addElement(new TD(EmailHelper.jobStatus2String(jobMonitor.getJobStatus())));

		TR jobType = new TR();
		jobType
				.addElement(new TD(WebServiceMessages.getResource("EmailJobType")).addAttribute("class", "table_head"))
				.addElement(new TD(RPSCommonUtil.jobType2String(job.getJobType())));

		TR executionTime = new TR();
		executionTime
				.addElement(new TD(WebServiceMessages.getResource("EmailExecutionTime")).addAttribute("class", "table_head"))
				.addElement(new TD(jobMonitor.getStartTime() == 0 ? "" : EmailHelper.date2String(new Date(jobMonitor.getStartTime()))));
		jobTable.addElement(serverName)
				.addElement(clientName)
				.addElement(jobStatus)
				.addElement(jobType)
				.addElement(executionTime);
		
		// The destination row is added only for the five job type codes listed in
		// needAppendDestination; other job types get the five base rows.
		if(needAppendDestination(job.getJobType())){
			TR destination = new TR();
			destination
					.addElement(new TD(WebServiceMessages.getResource("EmailDestination")).addAttribute("class", "table_head"))
					.addElement(new TD(job.getDataStoreName()));
			jobTable.addElement(destination);
		}
		return jobTable;
	}

	private boolean needAppendDestination(long jobType){
		return jobType == 11L ||
                jobType == 16L ||
                jobType == 15L ||
                jobType == 20L ||
                jobType == 13L;
	}
	
	private Table getActivityLogTable(){
		if (EmailHelper.needActivityLog(jobMonitor.getJobStatus())) {
			// Requests up to 500 entries starting at offset 0 for this job ID; the loop below
			// still keeps only entries whose job ID equals the job's own.
			JActivityLogResult jActivityLogResult = BaseService.getNativeFacade()
					.getRPSJobActivityLogs(job.getJobID(), "",
							0,
							500);
			ActivityLogConverter activityLogConverter = new ActivityLogConverter();
			ActivityLog[] logs = activityLogConverter.convert(jActivityLogResult.getLogs().toArray(new JActivityLog[0]));
			Table logTable = new Table();
			TR header = new TR();
			header
					.addElement(new TD(WebServiceMessages.getResource("Header_Type")))
					.addElement(new TD(WebServiceMessages.getResource("Header_JobID")))
					.addElement(new TD(WebServiceMessages.getResource("Header_Time")))
					.addElement(new TD(WebServiceMessages.getResource("Header_Message")))
					.addAttribute("class", "table_head");
			logTable.addElement(header);
			for (int i = 0; i < logs.length; i++) {
				ActivityLog log = logs[i];
				if(log.getJobID()==job.getJobID()){
					TR record = new TR();
					record.addElement(new TD(EmailHelper.logType2String(log.getType())))
							.addElement(new TD(job.getJobID()> 0? String.valueOf(job.getJobID()):""))
							.addElement(new TD(log.getTime().toString()))
							.addElement(new TD(log.getMessage()));
					// Parity follows the position in the whole fetched array, not among kept rows,
					// so when entries are skipped, two adjacent rows in the table can get the same
					// shading.
					if (i % 2 == 1) {
						record.addAttribute("class", "row_alternate");
					}
					// Level 1 gives the warning class and level 2 the error class; any other level
					// returns an empty string, so no level class is added.
					if (!StringUtil.isEmptyOrNull(getActivityLogLevelBgColor(log.getType()))) {
						record.addAttribute("class", getActivityLogLevelBgColor(log.getType()));
					}
					logTable.addElement(record);
				}
			}
			return logTable;
		}
		// Null is returned when the status does not call for a log; getEmailContent only calls
		// this after the same check passes.
		return null;
	}
	
	private String getActivityLogLevelBgColor(int level)
	{
		if(level ==1)
		{
			return "log_level_warning";
		}else if(level ==2)
		{
			return "log_level_error";
		}
		return "";
	}
	
	private String getFoot(){
		String url = RPSRegistration.getInstance().getRPSRegInfo().getConsoleUrl();
		// With no console URL registered, the footer is an empty string and the template gets no
		// link text.
		if(!StringUtil.isEmptyOrNull(url)){
			return com.ca.arcflash.service.util.WebServiceMessages
					.getResource("clickhere_text_rps", new String[] { url });
		}
		return "";
	}
	private String getEmailSubject(){
		StringBuilder strBuilder = new StringBuilder();
		// For example, subject "Alert", a job type string "Backup", status label "Status:", status
		// "Failed" and machine "RPS1" give "Alert-Backup Status:Failed(RPS1)"; no space is
		// inserted between the label and the status.
		strBuilder
				.append(emailSetting.getSubject())
				.append("-")
				.append(RPSCommonUtil.jobType2String(job.getJobType()))
				.append(" ")
				.append(WebServiceMessages.getResource("EmailJobStatus"))
				.append(EmailHelper.jobStatus2String(jobMonitor
						.getJobStatus()))
				.append("(")
				.append(ServiceContext.getInstance().getLocalMachineName())
				.append(")");
		return strBuilder.toString();
	}
	
	private String getClientNameLabel(){
		// Protect types 3 through 6 label the client row with the node-name resource; every other
		// protect type uses the product-name label.
		if (job.getProtectType() == 3
				|| job.getProtectType() == 4
				|| job.getProtectType() == 5
				|| job.getProtectType() == 6) {
			return WebServiceMessages.getResource("EmailNodeName");
		}
		return WebServiceMessages.getResource("ProductNameD2D");
	}
}
