/*
 * Maps the web service job history filter to the native filter collection, and the native query
 * result back to the web service form, field by field.
 */
package com.ca.arcflash.service.util;

import com.ca.arcflash.jni.common.JJobHistoryFilterCol;
import com.ca.arcflash.jni.common.JJobHistoryResult;
import com.ca.arcflash.webservice.data.job.history.FlashJobHistoryFilter;
import com.ca.arcflash.webservice.data.job.history.FlashJobHistoryResult;

/**
 * Job history query filter and result between the web service and native forms.
 */
public class JobHistoryConverter {

	/** A null filter takes all rows. */
	public static JJobHistoryFilterCol converFlashFilterToJFilterCol(FlashJobHistoryFilter filter) {
		JJobHistoryFilterCol col = new JJobHistoryFilterCol();
		if (filter != null) {
			// Only agent, plan, data store, job type and job status are carried over to the native
			// filter.
			col.setAgentId(filter.getAgentId());
			col.setPlanUUID(filter.getPlanUUID());
			col.setDataStoreUUID(filter.getDataStoreUUID());
			col.setJobType(filter.getJobType());
			col.setJobStatus(filter.getJobStatus());
		}
		return col;
	}

	/**
	 * A null result, or a null history list, gives an empty result. Otherwise the entries are
	 * added to the result's own list instead of replacing that list.
	 */
	public static FlashJobHistoryResult convertJResultToFlashResult(JJobHistoryResult result) {
		FlashJobHistoryResult r = new FlashJobHistoryResult();
		if (result != null) {
			if (result.getJobHistories() != null)
				r.getJobHistories().addAll(result.getJobHistories());
			// The total count is taken as the native side reports it, not counted from the entries
			// added above.
			r.setTotalCount(result.getTotalCount());
		}
		return r;
	}
}
