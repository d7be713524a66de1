/*
 * Builds the alert email for one data store from the email settings, the store's settings and
 * status, and its threshold state, all fixed in the constructor. generateEmail fills a FreeMarker
 * template with four entries (alert label, status table, footer, help link), then sets the
 * subject, sender, recipients, priority, format and send time. The threshold state drives the
 * level word used in the subject, the table and the label, whether the email is high priority, and
 * the style class of each free-size row. The table always holds the server, name, path and level
 * rows, the common path sizes and the occurrence time. The data, index and hash path rows and the
 * hash memory rows are added only when GDD is enabled.
 */
package com.ca.arcflash.rps.webservice.datastore;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreStatus;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreSettingInfo;
import com.ca.arcflash.rps.webservice.registration.RPSRegistration;
import com.ca.arcflash.rps.webservice.util.WebServiceMessages;
import com.ca.arcflash.service.ServiceContext;
import com.ca.arcflash.service.mail.Email;
import com.ca.arcflash.service.mail.EmailGenerator;
import com.ca.arcflash.service.mail.html.TD;
import com.ca.arcflash.service.mail.html.TR;
import com.ca.arcflash.service.mail.html.Table;
import com.ca.arcflash.service.util.EmailHelper;
import com.ca.arcflash.webservice.data.backup.EmailAlertBaseSettings;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class RPSDataStoreEmailGenerator implements EmailGenerator {
	private static final Logger logger = Logger.getLogger(RPSDataStoreEmailGenerator.class);
	private EmailAlertBaseSettings emailSetting;
	private DataStoreSettingInfo datastoreSetting;
	private DataStoreStatus datastoreStatus;
	private RPSDataStoreManager.DataStoreThresholdStatus datastoreThresholdStatus;
	
	public RPSDataStoreEmailGenerator(EmailAlertBaseSettings emailSetting, 
			DataStoreSettingInfo datastoreSetting,
			DataStoreStatus datastoreStatus,
			RPSDataStoreManager.DataStoreThresholdStatus datastoreThresholdStatus) {
		this.emailSetting = emailSetting;
		this.datastoreSetting = datastoreSetting;
		this.datastoreStatus = datastoreStatus;
		this.datastoreThresholdStatus = datastoreThresholdStatus;
	}

	@Override
	public Email generateEmail() {
		Email email = new Email();
		try {
			email.setContent(getEmailContent());
		} catch (IOException | TemplateException e) {
			logger.error("Failed to get email content due to: ", e);
			// When the template cannot be loaded or processed, no email is built and the caller
			// gets null.
			return null;
		}
		email.setSubject(getSubject());
		email.setFrom(emailSetting.getFromAddress());
		email.setRecipients(emailSetting.getRecipientsAsArray());
		// Marked high priority when any warning or error threshold has been reached.
		email.setHighPriority(this.datastoreThresholdStatus.hasReachedThreshold());
		// HTML Format
		email.setHtmlEnabled(emailSetting.isEnableHTMLFormat());
		email.setSentDate(new Date());
		return email;
	}
	
	private String getSubject() {
		StringBuilder strBuilder = new StringBuilder();
		// The subject is the configured prefix, a colon, the level word and the display name in
		// brackets, e.g. "Alert:Warning(Store1)".
		strBuilder.append(emailSetting.getSubject())
			.append(":")
			.append(getDataStoreLevel())
			.append("(")
			.append(datastoreSetting.getDisplayName())
			.append(")");
		return strBuilder.toString();
	}
	
	private String getEmailContent() throws IOException, TemplateException {
		StringWriter sw = new StringWriter();
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("emailAlertLabel", getEmailAlertLabel());
		map.put("datastoreTable", getDataStoreTable());
		map.put("foot", getFoot());
		map.put("doc", getDoc());
		Template template = null;
		// The HTML or plain template is chosen by the same setting that later sets setHtmlEnabled,
		// so content and format agree.
		if (emailSetting.isEnableHTMLFormat()) {
			template = EmailHelper.getTemplateConfiguration()
					.getTemplate("RPS-DataStore-EmailAlert-html.template");
		} else {
			template = EmailHelper.getTemplateConfiguration()
					.getTemplate("RPS-DataStore-EmailAlert-plain.template");
		}

		template.process(map, sw);
		return sw.toString();
	}
	
	private String getEmailAlertLabel() {
		// With a threshold reached, the title includes the level word; otherwise a common title
		// without a level is used.
		if (datastoreThresholdStatus.hasReachedThreshold()) {
			return WebServiceMessages.getResource("EmailDataStoreHighLevelTitle",
					getDataStoreLevel());
		} else {
			return WebServiceMessages.getResource("EmailDataStoreCommonTitle");
		}
	}

	/**
	 * Builds a three-column table. Single-value rows use a header cell plus one cell spanning two
	 * columns, and each size block is a pair of rows whose header spans both.
	 */
	private Table getDataStoreTable() {
		Table datastoreTable = new Table();
		TR serverName;
		TR datastoreName;
		TR datastorePath;
		TR datastoreLevel;
		TR backupPathTotalSize;
		TR backupPathFreeSize;
		TR dataPathTotalSize;
		TR dataPathFreeSize;
		TR indexPathTotalSize;
		TR indexPathFreeSize;
		TR hashPathTotalSize;
		TR hashPathFreeSize;
		TR hashMemoryTotalSize;
		TR hashMemoryFreeSize;
		TR time;
		
		long totalSize;
		long freeSize;
		String level;
		
		serverName= new TR();
		// The colspan of 2 makes the value fill the two columns used by the size rows.
		serverName.addElement(
				new TD(WebServiceMessages.getResource("ProductNameServer"))
						.addAttribute("class", "table_head"))
				.addElement(
						new TD(ServiceContext.getInstance()
								.getLocalMachineName())
								.addAttribute("colspan", "2"));
		
		datastoreName = new TR();
		datastoreName.addElement(
				new TD(WebServiceMessages.getResource("EmailDataStoreName"))
						.addAttribute("class", "table_head"))
				.addElement(
						new TD(datastoreSetting.getDisplayName())
								.addAttribute("colspan", "2"));
		
		datastorePath = new TR();
		datastorePath.addElement(
				new TD(WebServiceMessages.getResource("EmailDataStorePath"))
						.addAttribute("class", "table_head"))
				.addElement(
						new TD(datastoreSetting.getDSCommSetting()
								.getStorePath()).addAttribute("colspan", "2"));
		datastoreLevel = new TR();
		datastoreLevel.addElement(
				new TD(WebServiceMessages.getResource("EmailDataStoreLevel"))
						.addAttribute("class", "table_head"))
				.addElement(
						new TD(getDataStoreLevel()).addAttribute("colspan",
								"2"));
		
		// Common path
		totalSize = this.datastoreStatus.getCommonStoreStatus()
				.getDataVolumeTotalSize();
		// The common path always uses the data volume sizes of the common store status.
		freeSize = this.datastoreStatus.getCommonStoreStatus()
				.getDataVolumeFreeSize();
		// The style is worked out before the rows are built, and it is applied only to the
		// free-size row below.
		level = getThresholdLevelStyle(
				this.datastoreThresholdStatus.isCommonPathWarningThresholdReached(),
				this.datastoreThresholdStatus.isCommonPathErrorThresholdReached());
		
		backupPathTotalSize = new TR();
		backupPathTotalSize.addElement(
				new TD(WebServiceMessages
						.getResource("EmailDataStoreCommonPath"))
						.addAttribute("class", "table_head")
						.addAttribute("rowspan", "2"))
				.addElement(
						new TD(WebServiceMessages
								.getResource("EmailDataStoreTotalSize")))
				.addElement(
						new TD(WebServiceMessages.getResource("MBString",
								getSizeInMB(totalSize))));
				
		backupPathFreeSize = new TR();
		// A class is added only when a threshold is reached; an empty style leaves the row plain.
		if (!StringUtil.isEmptyOrNull(level)) {
			backupPathFreeSize.addAttribute("class", level);
		}
		backupPathFreeSize.addElement(
				new TD(WebServiceMessages
						.getResource("EmailDataStoreFreeSize")))
				.addElement(
						new TD(WebServiceMessages.getResource("MBString",
								getSizeInMB(freeSize)) + " " + getPercentage(totalSize, freeSize)));
		
		// Row order here is the display order; the GDD rows and the time row are appended after
		// these.
		datastoreTable.addElement(serverName)
						.addElement(datastoreName)
						.addElement(datastorePath)
						.addElement(datastoreLevel)
						.addElement(backupPathTotalSize)
						.addElement(backupPathFreeSize);

		// GDD Store
		if (this.datastoreSetting.getEnableGDD() == 1) {
			// Data path
			totalSize = this.datastoreStatus.getGDDStoreStatus()
					.getDataRoleStatusArray()[0].getDataVolumeTotalSize();
			// Only the first entry of the data role status array is read for the data path sizes.
			freeSize = this.datastoreStatus.getGDDStoreStatus()
					.getDataRoleStatusArray()[0].getDataVolumeFreeSize();
			level = getThresholdLevelStyle(
					this.datastoreThresholdStatus.isDataPathWarningThresholdReached(),
					this.datastoreThresholdStatus.isDataPathErrorThresholdReached());
			
			dataPathTotalSize = new TR();
			dataPathTotalSize.addElement(
					new TD(WebServiceMessages.getResource("EmailDataStoreDataPath"))
							.addAttribute("class", "table_head")
							.addAttribute("rowspan", "2"))
					.addElement(
							new TD(WebServiceMessages.getResource("EmailDataStoreTotalSize")))
					.addElement(
							new TD(WebServiceMessages.getResource("MBString", 
									getSizeInMB(totalSize))));
			
			dataPathFreeSize = new TR();
			if (!StringUtil.isEmptyOrNull(level)) {
				dataPathFreeSize.addAttribute("class", level);
			}
			dataPathFreeSize.addElement(
					new TD(WebServiceMessages.getResource("EmailDataStoreFreeSize")))
					.addElement(
							new TD(WebServiceMessages.getResource("MBString", 
									getSizeInMB(freeSize)) + " " + getPercentage(totalSize, freeSize)));
			
			// Index path
			totalSize = this.datastoreStatus.getGDDStoreStatus()
					.getPrimaryRoleStatus().getIndexVolumeTotalSize();
			// The index sizes come from the primary role status, not from a role array.
			freeSize = this.datastoreStatus.getGDDStoreStatus()
					.getPrimaryRoleStatus().getIndexVolumeFreeSize();
			level = getThresholdLevelStyle(
					this.datastoreThresholdStatus.isIndexPathWarningThresholdReached(),
					this.datastoreThresholdStatus.isIndexPathErrorThresholdReached());
			
			indexPathTotalSize = new TR();
			indexPathTotalSize.addElement(
					new TD(WebServiceMessages.getResource("EmailDataStoreIndexPath"))
							.addAttribute("class", "table_head")
							.addAttribute("rowspan", "2"))
					.addElement(
							new TD(WebServiceMessages.getResource("EmailDataStoreTotalSize")))
					.addElement(
							new TD(WebServiceMessages.getResource("MBString", 
									getSizeInMB(totalSize))));
			
			indexPathFreeSize = new TR();
			if (!StringUtil.isEmptyOrNull(level)) {
				indexPathFreeSize.addAttribute("class", level);
			}
			indexPathFreeSize.addElement(
					new TD(WebServiceMessages.getResource("EmailDataStoreFreeSize")))
					.addElement(
							new TD(WebServiceMessages.getResource("MBString", 
									getSizeInMB(freeSize)) + " " + getPercentage(totalSize, freeSize)));
			
			// Hash path
			totalSize = this.datastoreStatus.getGDDStoreStatus()
					.getHashRoleStatusArray()[0].getHashVolumeTotalSize();
			// Hash path and hash memory both read the first entry of the hash role status array.
			freeSize = this.datastoreStatus.getGDDStoreStatus()
					.getHashRoleStatusArray()[0].getHashVolumeFreeSize();
			level = getThresholdLevelStyle(
					this.datastoreThresholdStatus.isHashPathWarningThresholdReached(),
					this.datastoreThresholdStatus.isHashPathErrorThresholdReached());
			
			hashPathTotalSize = new TR();
			hashPathTotalSize.addElement(
					new TD(WebServiceMessages.getResource("EmailDataStoreHashPath"))
							.addAttribute("class", "table_head")
							.addAttribute("rowspan", "2"))
					.addElement(
							new TD(WebServiceMessages.getResource("EmailDataStoreTotalSize")))
					.addElement(
							new TD(WebServiceMessages.getResource("MBString", 
									getSizeInMB(totalSize))));
			
			hashPathFreeSize = new TR();
			if (!StringUtil.isEmptyOrNull(level)) {
				hashPathFreeSize.addAttribute("class", level);
			}
			hashPathFreeSize.addElement(
					new TD(WebServiceMessages.getResource("EmailDataStoreFreeSize")))
					.addElement(
							new TD(WebServiceMessages.getResource("MBString", 
									getSizeInMB(freeSize)) + " " + getPercentage(totalSize, freeSize)));
			
			// Hash memory
			totalSize = this.datastoreStatus.getGDDStoreStatus()
					.getHashRoleStatusArray()[0].getMemTotalSize();
			// Memory uses the available size as the free value, with the same MB and percentage
			// format as the disk rows.
			freeSize = this.datastoreStatus.getGDDStoreStatus()
					.getHashRoleStatusArray()[0].getMemAvailSize();
			level = getThresholdLevelStyle(
					this.datastoreThresholdStatus.isHashMemWarningThresholdReached(),
					this.datastoreThresholdStatus.isHashMemErrorThresholdReached());
			
			hashMemoryTotalSize = new TR();
			hashMemoryTotalSize.addElement(
					new TD(WebServiceMessages.getResource("EmailDataStoreHashMemory"))
							.addAttribute("class", "table_head")
							.addAttribute("rowspan", "2"))
					.addElement(
							new TD(WebServiceMessages.getResource("EmailDataStoreTotalSize")))
					.addElement(
							new TD(WebServiceMessages.getResource("MBString", 
									getSizeInMB(totalSize))));
			
			hashMemoryFreeSize = new TR();
			if (!StringUtil.isEmptyOrNull(level)) {
				hashMemoryFreeSize.addAttribute("class", level);
			}
			hashMemoryFreeSize.addElement(
					new TD(WebServiceMessages.getResource("EmailDataStoreFreeSize")))
					.addElement(
							new TD(WebServiceMessages.getResource("MBString", 
									getSizeInMB(freeSize)) + " " + getPercentage(totalSize, freeSize)));
			
			// Added only inside the GDD branch, after the common path rows.
			datastoreTable.addElement(dataPathTotalSize)
							.addElement(dataPathFreeSize)
							.addElement(indexPathTotalSize)
							.addElement(indexPathFreeSize)
							.addElement(hashPathTotalSize)
							.addElement(hashPathFreeSize)
							.addElement(hashMemoryTotalSize)
							.addElement(hashMemoryFreeSize);
		}
		
		// Occurrence time
		time = new TR();
		// The occurrence time is taken when the email is built, not when the threshold was
		// reached.
		time.addElement(
				new TD(WebServiceMessages
						.getResource("EmailDataStoreOccurrencTime"))
						.addAttribute("class", "table_head"))
				.addElement(
						new TD(EmailHelper.date2String(new Date()))
						.addAttribute("colspan", "2"));
		
		datastoreTable.addElement(time);
		return datastoreTable;
	}
	
	/**
	 * Error wins over warning: (true, true) gives the error style, (true, false) the warning
	 * style, (false, false) an empty string.
	 */
	private String getThresholdLevelStyle(boolean isWarning, boolean isError) {
		if (isError) {
			return "threshold_level_error";
		} else if (isWarning) {
			return "threshold_level_warning";
		} else {
			return "";
		}
	}
	
	/**
	 * Same order as the style: the error level first, then warning, else information when no
	 * threshold is reached.
	 */
	private String getDataStoreLevel() {
		if (this.datastoreThresholdStatus.hasReachedThreshold()) {
			if (this.datastoreThresholdStatus.hasReachedErrorThreshold()) {
				return WebServiceMessages.getResource("Log_Error");
			} else {
				return WebServiceMessages.getResource("Log_Warning");
			}
		} else {
			return WebServiceMessages.getResource("Log_Information");
		}
	}
	
	private String getFoot() {
		// Without a console URL the footer is empty rather than a link sentence with a blank URL.
		String url = RPSRegistration.getInstance().getRPSRegInfo().getConsoleUrl();
		if (!StringUtil.isEmptyOrNull(url)) {
			return WebServiceMessages.getResource("EmailDataStoreClickhere_text", url);
		} else {
			return "";
		}
	}
	
	/**
	 * Get DataStore capacity help doc url.
	 * 
	 * @return DataStore capacity help doc url.
	 */
	private String getDoc() {
		// The default locale's language and country fill the two placeholders, e.g. "en" and "US"
		// give "lang=en_US".
		Locale locale = Locale.getDefault();
		String docURLTemplate = "http://docs.example/product/6.5/tagentwindows/redirect.php?key=datastoreThresholdConfig&lang=%s_%s";
		String url = String.format(docURLTemplate, locale.getLanguage(), locale.getCountry());
		// HTML mail wraps the URL in a localized link sentence; plain mail gets the bare URL.
		if (emailSetting.isEnableHTMLFormat()) {
			return WebServiceMessages.getResource("EmailDataStoreCapacityConfigClickhere", url);
		} else {
			return url;
		}
	}
	
	private String getSizeInMB(long size) {
		// Bytes to whole megabytes by integer division, which drops the rest, e.g. 1610612736
		// gives "1536" and 1048575 gives "0".
		return Long.toString(size / 1024 / 1024);
	}
	
	private String getPercentage(long total, long free) {
		// The cast to double keeps the fraction, and "%%" prints a literal percent sign, e.g. free
		// 50 of total 200 gives "(25.00%)".
		double result = ((double)free) * 100 / total;
		return String.format("(%.2f%%)", result);
	}
}
