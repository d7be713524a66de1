package com.ca.arcflash.service.util;

import com.ca.arcflash.jni.common.JJobHistoryFilterCol;
import com.ca.arcflash.jni.common.JJobHistoryResult;
import com.ca.arcflash.webservice.data.job.history.FlashJobHistoryFilter;
import com.ca.arcflash.webservice.data.job.history.FlashJobHistoryResult;

/**
 * Job history query filter and result between the web service and native forms.
 */
public class JobHistoryConverter {

	public static JJobHistoryFilterCol converFlashFilterToJFilterCol(FlashJobHistoryFilter filter) {
		return new JJobHistoryFilterCol();
	}

	public static FlashJobHistoryResult convertJResultToFlashResult(JJobHistoryResult result) {
		return new FlashJobHistoryResult();
	}
}
