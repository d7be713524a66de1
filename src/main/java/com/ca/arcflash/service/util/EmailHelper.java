/*
 * Sends one alert mail and passes it on to the management console. sendEmail takes a mail from the
 * generator, maps the alert settings onto JavaMail session properties, then builds and sends a
 * MIME message. The built mail stays in the instance, so a later promoteAlertMessageToEdgeServer
 * call can forward its subject and content. The static part holds a shared FreeMarker
 * configuration, set by initializeTemplateConfiguration, plus helpers that turn job status and log
 * type codes into priority flags and localized labels.
 */
package com.ca.arcflash.service.util;

import com.ca.arcflash.service.edge.EdgeServiceProxyImpl;
import com.ca.arcflash.service.mail.Email;
import com.ca.arcflash.service.mail.EmailGenerator;
import com.ca.arcflash.webservice.data.backup.EmailAlertBaseSettings;
import com.ca.arcflash.webservice.edge.data.notify.NotifyMessage;

import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends the alert mails a generator builds, through the SMTP server of the alert settings, and
 * holds the FreeMarker configuration of the mail templates.
 */
public class EmailHelper {
	private static final Logger logger = Logger.getLogger(EmailHelper.class);
	/**
	 * Shared by all instances and null until initializeTemplateConfiguration runs; both accessors
	 * synchronize on the class, so readers see the finished object.
	 */
	private static Configuration templateConfiguration;

	/**
	 * Job status codes as compared in the helpers below; any other code, for example 5 or 6, falls
	 * to "Unknown" in jobStatus2String.
	 */
	public static final long JOB_STATUS_ACTIVE = 0;
	public static final long JOB_STATUS_FINISHED = 1;
	public static final long JOB_STATUS_CANCELED = 2;
	public static final long JOB_STATUS_FAILED = 3;
	public static final long JOB_STATUS_INCOMPLETE = 4;
	public static final long JOB_STATUS_CRASHED = 7;
	public static final long JOB_STATUS_MISSED = 10000;

	private final EmailAlertBaseSettings settings;
	private final EmailGenerator generator;
	/**
	 * The mail from the last sendEmail call, or null before any call or when the generator gave
	 * none.
	 */
	private Email email;

	public EmailHelper(EmailAlertBaseSettings settings, EmailGenerator generator) {
		this.settings = settings;
		this.generator = generator;
	}

	/**
	 * The configuration is stored even when the folder cannot be set, so later template loads fail
	 * instead of this call; calling again replaces the configuration.
	 */
	public static synchronized void initializeTemplateConfiguration(String templatePath) {
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_23);
		cfg.setDefaultEncoding("UTF-8");
		try {
			cfg.setDirectoryForTemplateLoading(new File(templatePath));
		} catch (IOException e) {
			logger.error("Mail template folder " + templatePath + " cannot be read", e);
		}
		templateConfiguration = cfg;
	}

	public static synchronized Configuration getTemplateConfiguration() {
		return templateConfiguration;
	}

	public void sendEmail() throws MessagingException {
		// The field is set before the null check, so a failed build also clears the mail that
		// promoteAlertMessageToEdgeServer would forward.
		email = generator.generateEmail();
		if (email == null)
			throw new MessagingException("The mail could not be built");
		Properties props = new Properties();
		// With SSL the whole session uses the smtps protocol, so every per-protocol key below
		// shares that prefix, for example mail.smtps.host.
		String protocol = settings.isEnableSsl() ? "smtps" : "smtp";
		props.put("mail.transport.protocol", protocol);
		props.put("mail." + protocol + ".host", settings.getSmtp());
		// A port of zero or less leaves the JavaMail default port for the protocol.
		if (settings.getSmtpPort() > 0)
			props.put("mail." + protocol + ".port", String.valueOf(settings.getSmtpPort()));
		props.put("mail." + protocol + ".auth", String.valueOf(settings.isMailAuth()));
		// STARTTLS is keyed on the smtp prefix only, whichever protocol was chosen above.
		if (settings.isEnableTls())
			props.put("mail.smtp.starttls.enable", "true");
		if (settings.isEnableProxy()) {
			props.put("mail." + protocol + ".proxy.host", settings.getProxyAddress());
			props.put("mail." + protocol + ".proxy.port", String.valueOf(settings.getProxyPort()));
			if (settings.isProxyAuth()) {
				props.put("mail." + protocol + ".proxy.user", settings.getProxyUsername());
				props.put("mail." + protocol + ".proxy.password", settings.getProxyPassword());
			}
		}
		Authenticator auth = null;
		// The credentials are captured in final locals for the anonymous Authenticator; without
		// mail authentication the session has no Authenticator.
		if (settings.isMailAuth()) {
			final String user = settings.getMailUser();
			final String password = settings.getMailPassword();
			auth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			};
		}
		Session session = Session.getInstance(props, auth);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(email.getFrom()));
		String[] recipients = email.getRecipients();
		if (recipients == null || recipients.length == 0)
			throw new MessagingException("No recipient");
		// InternetAddress.parse splits a comma-separated list, so one entry may hold several
		// addresses. Blank and null entries are skipped, so an array holding only blanks adds no
		// recipient.
		for (String r : recipients)
			if (r != null && !r.trim().isEmpty())
				msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(r.trim()));
		msg.setSubject(email.getSubject(), "UTF-8");
		// A mail without a date is stamped with the time of sending.
		msg.setSentDate(email.getSentDate() == null ? new Date() : email.getSentDate());
		if (email.isHighPriority()) {
			msg.setHeader("X-Priority", "1");
			msg.setHeader("Importance", "High");
		}
		// HTML bodies go out as text/html and all others as plain text, both in UTF-8.
		if (email.isHtmlEnabled())
			msg.setContent(email.getContent(), "text/html; charset=UTF-8");
		else
			msg.setText(email.getContent(), "UTF-8");
		Transport.send(msg);
		logger.info("Alert mail \"" + email.getSubject() + "\" sent to " + settings.getRecipients());
	}

	/**
	 * Tells the console about the alert just mailed, as an "alertMessage" notice.
	 */
	public void promoteAlertMessageToEdgeServer(long jobStatus, long productType, long jobType,
			String protectedNode) {
		// Every exception is caught and logged as a warning, so a console failure never reaches
		// the caller.
		try {
			NotifyMessage message = new NotifyMessage();
			message.setType("alertMessage");
			message.addParameter("productType", String.valueOf(productType));
			message.addParameter("jobStatus", String.valueOf(jobStatus));
			message.addParameter("jobType", String.valueOf(jobType));
			message.addParameter("protectedNode", protectedNode);
			// Without a prior successful sendEmail, only the job fields are sent.
			if (email != null) {
				message.addParameter("subject", email.getSubject());
				message.addParameter("content", email.getContent());
				message.addParameter("html", String.valueOf(email.isHtmlEnabled()));
			}
			EdgeServiceProxyImpl.getInstance().getCPMServiceClient().notify(message);
		} catch (Exception e) {
			logger.warn("The alert was not passed to the console: " + e.getMessage());
		}
	}

	public static String date2String(Date date) {
		// Uses a short date and a medium time in the default locale and time zone.
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
	}

	/**
	 * True for failed, incomplete, crashed and missed jobs; finished and canceled jobs go out at
	 * normal priority.
	 */
	public static boolean isHighPriority(long jobStatus) {
		return jobStatus == JOB_STATUS_FAILED || jobStatus == JOB_STATUS_CRASHED
				|| jobStatus == JOB_STATUS_MISSED || jobStatus == JOB_STATUS_INCOMPLETE;
	}

	/** Every end but success carries the job's activity log. */
	public static boolean needActivityLog(long jobStatus) {
		// False for finished and missed jobs, and true for every other code, including active,
		// canceled and unknown codes.
		return jobStatus != JOB_STATUS_FINISHED && jobStatus != JOB_STATUS_MISSED;
	}

	public static String jobStatus2String(long jobStatus) {
		String key;
		if (jobStatus == JOB_STATUS_ACTIVE)
			key = "Active";
		else if (jobStatus == JOB_STATUS_FINISHED)
			key = "Finished";
		else if (jobStatus == JOB_STATUS_CANCELED)
			key = "Canceled";
		else if (jobStatus == JOB_STATUS_FAILED)
			key = "Failed";
		else if (jobStatus == JOB_STATUS_INCOMPLETE)
			key = "Incomplete";
		else if (jobStatus == JOB_STATUS_CRASHED)
			key = "Crashed";
		else if (jobStatus == JOB_STATUS_MISSED)
			key = "Missed";
		else
			key = "Unknown";
		// For example, status 3 looks up JobStatus_Failed and falls back to "Failed" when no text
		// is defined.
		return text("JobStatus_" + key, key);
	}

	public static String logType2String(int type) {
		// 0, 1 and 2 map to information, warning and error; any other value maps to Unknown.
		String key = type == 0 ? "Information" : type == 1 ? "Warning" : type == 2 ? "Error" : "Unknown";
		return text("LogType_" + key, key);
	}

	private static String text(String key, String dflt) {
		String t = WebServiceMessages.getResource(key);
		// WebServiceMessages.getResource answers with the key itself when no text exists, so a
		// result equal to the key means there is no translation and the plain English default is
		// used.
		return key.equals(t) ? dflt : t;
	}
}
