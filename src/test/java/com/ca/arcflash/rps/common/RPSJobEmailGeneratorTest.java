package com.ca.arcflash.rps.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.arcflash.common.MessageIDEnum;
import com.ca.arcflash.rps.StandIns;
import com.ca.arcflash.rps.webservice.scheduler.RPSMergeJob;
import com.ca.arcflash.rps.webservice.util.RPSActivityLogUtil;
import com.ca.arcflash.service.util.EmailHelper;
import com.ca.arcflash.webservice.data.FlashJobMonitor;
import com.ca.arcflash.rps.webservice.data.policy.RpsEmailAlertSettings;
import com.icegreen.greenmail.util.GreenMailUtil;

import stubs.servers.StandInServers;

public class RPSJobEmailGeneratorTest {
	@BeforeClass
	public static void init() throws Exception {
		StandIns.register();
		EmailHelper.initializeTemplateConfiguration("src/main/install/Configuration/EmailTemplates");
	}

	/** A failed job's alert mail reaches each recipient, high priority, with the job's own activity log. */
	@Test
	public void failedJobMailCarriesItsActivityLog() throws Exception {
		// Taking nanoTime modulo one billion gives an id below 10^9 that differs between runs; for
		// example 1234567890123 becomes 567890123.
		final long id = System.nanoTime() % 1000000000L;
		String mine = "merge failed " + UUID.randomUUID(), other = "other job " + UUID.randomUUID();
		RPSActivityLogUtil.writeErrALog(id, MessageIDEnum.MsgID_datastorestartbegin, mine);
		// An entry under the next id must stay out of this job's mail.
		RPSActivityLogUtil.writeErrALog(id + 1, MessageIDEnum.MsgID_datastorestartbegin, other);
		RPSMergeJob job = new RPSMergeJob() {
			{
				jobID = id;
				d2dServerName = "agent-" + id;
			}
		};
		FlashJobMonitor monitor = new FlashJobMonitor();
		monitor.setJobId(id);
		monitor.setJobStatus(EmailHelper.JOB_STATUS_FAILED);
		monitor.setStartTime(System.currentTimeMillis());
		String to = id + "@example.com";
		RpsEmailAlertSettings mail = new RpsEmailAlertSettings();
		mail.setSmtp("localhost");
		mail.setSmtpPort(StandIns.SMTP_PORT);
		mail.setFromAddress("rps@example.com");
		// Both addresses, split on the semicolon, end with to, so the loop below counts exactly
		// these two mails.
		mail.setRecipients(to + ";" + "copy-" + to);
		mail.setSubject("Alert");
		mail.setEnableHTMLFormat(true);

		new EmailHelper(mail, new RPSJobEmailGenerator(job, monitor, mail, false)).sendEmail();

		int seen = 0;
		for (MimeMessage m : StandInServers.mail.getReceivedMessages()) {
			if (!m.getAllRecipients()[0].toString().endsWith(to))
				continue;
			seen++;
			String body = GreenMailUtil.getBody(m);
			assertTrue(m.getSubject(), m.getSubject().startsWith("Alert-"));
			// X-Priority 1 is the high-priority value.
			assertEquals("1", m.getHeader("X-Priority")[0]);
			assertTrue(body.contains("agent-" + id));
			assertTrue(body.contains(mine));
			assertTrue(!body.contains(other));
		}
		assertEquals(2, seen);
	}
}
