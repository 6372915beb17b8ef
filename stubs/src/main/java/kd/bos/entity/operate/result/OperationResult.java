// Stand-in for the host platform, written from the callers.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Outcome of OperationServiceHelper.executeOperate. */
public class OperationResult {

	private int billCount;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<String> allErrorInfo = new ArrayList<>();
	private Date finishedTime;

	/** True when no bill failed. */
	public boolean isSuccess() {
		return allErrorInfo.isEmpty();
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	/** The validators' messages. */
	public List<String> getAllErrorInfo() {
		return allErrorInfo;
	}

	public Date getFinishedTime() {
		return finishedTime;
	}

	public void setFinishedTime(Date finishedTime) {
		this.finishedTime = finishedTime;
	}

	@Override
	public String toString() {
		return "success=" + isSuccess() + ", billCount=" + billCount + ", successPkIds=" + successPkIds
				+ (allErrorInfo.isEmpty() ? "" : ", errors=" + allErrorInfo);
	}
}
