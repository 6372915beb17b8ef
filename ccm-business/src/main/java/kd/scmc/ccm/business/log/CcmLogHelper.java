/*
 * Static helpers that feed credit-control logging through CcmLogInfo. startCreditLogForService
 * builds a CcmLogInfo for the operated bills and stores it on the current CreditContext. The write
 * methods then add scheme, journal, archive, lock and failed-check entries. Per-scheme entries are
 * keyed as a CcmLogInfo constant plus "$$" plus the scheme number, or its id when the number is
 * null. writeCreditLog finishes by calling CcmLogInfo.writeCreditLog. The exception helpers pass
 * on stack traces or add a failed CheckResult that carries the bill numbers.
 */
package kd.scmc.ccm.business.log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.check.CheckResult;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.common.util.MetadataUtils;

public class CcmLogHelper {
	/**
	 * 写入基础日志
	 * @param sourceBills 操作的单据
	 * @param opKey 操作标识
	 * @param ccmSource 信控标识
	 */
	public static void startCreditLogForService(DynamicObject[] sourceBills, String opKey, String ccmSource){
		// With a null or empty array, no log info is created and the context is left unchanged.
		if(sourceBills==null||sourceBills.length<=0){
			return;
		}

		// The first bill's type and bill-number field are applied to every element, so all bills
		// must share that type.
		DynamicObjectType objType=sourceBills[0].getDynamicObjectType();
		String entityKey=objType.getName();
		String billNoKey=objType.getProperty("billno")!=null?"billno":"id";

		// Collecting into a set merges duplicate bill numbers.
		Set<String> billNos = Arrays.stream(sourceBills)
				.map(bill->bill.getString(billNoKey)).collect(Collectors.toSet());
		collectBizBillNo(sourceBills);
		CcmLogInfo info = CcmLogInfo.doCreate(entityKey,opKey, billNos, ccmSource);
		CreditContext.get().setLogInfo(info);

	}

	public static void writeCreateSchemeLog(List<CreditScheme> usefulSchemeList){
		// A null or empty list records a localized "no usable scheme" message instead.
		if(usefulSchemeList!=null&&usefulSchemeList.size()>0){
			CcmLogInfo.collectCcmLogInfo(CcmLogInfo.CREDITSCHEME,usefulSchemeList);
		}else{
			CcmLogInfo.collectCcmLogInfo(ResManager.loadKDString("不存在可用的信控方案","CcmLogHelper_0","scmc-ccm-business"));
		}
	}

	public static void writeCreateJournalLog(CreditScheme scheme, List<JournalGroup> journalGroupList){
		boolean success = false;
		// Success needs at least one group with journals; groups holding 0, 0 and 2 journals give
		// true.
		if(scheme!=null&&journalGroupList!=null&&journalGroupList.size()>0){
			for(JournalGroup jg:journalGroupList){
				List<Journal> jrns = jg.getJournals();
				if(jrns.size()>0){
					success = true;
					break;
				}
			}
		}
		// With a null scheme, the key ends in a bare "$$".
		String schemeinfo = "";
		if(scheme!=null){
			schemeinfo = scheme.getNumber()!=null?scheme.getNumber():String.valueOf(scheme.getId());
		}
		if(success){
			CcmLogInfo.collectCcmLogInfo(CcmLogInfo.CREDITJOURNAL.concat("$$").concat(schemeinfo),journalGroupList);
		}else{
			CcmLogInfo.collectCcmLogInfo(CcmLogInfo.CREDITJOURNAL.concat("$$").concat(schemeinfo),ResManager.loadKDString("单据策略取值过程未能匹配生成流水。","CcmLogHelper_1","scmc-ccm-business"));
		}
	}

	public static void writeArchiveBeforeLog(CreditScheme scheme, ArchiveCollection archives){
		// Nothing is logged for a null scheme or an empty archive collection.
		if(scheme!=null&&archives!=null&&archives.size()>0){
			String schemeinfo = scheme.getNumber()!=null?scheme.getNumber():String.valueOf(scheme.getId());
			CcmLogInfo.collectCcmLogInfo(CcmLogInfo.ARCHIVE_BEFORE.concat("$$").concat(schemeinfo),archives.toString());
		}
	}

	public static void writeArchiveAfterLog(CreditScheme scheme, ArchiveCollection archives){
		if(scheme!=null&&archives!=null&&archives.size()>0){
			String schemeinfo = scheme.getNumber()!=null?scheme.getNumber():String.valueOf(scheme.getId());
			CcmLogInfo.collectCcmLogInfo(CcmLogInfo.ARCHIVE_AFTER.concat("$$").concat(schemeinfo),archives.toString());
		}
	}

	public static void writeUnLockArchiveLog(List<CheckResult> unlockArchiveList){
		if(unlockArchiveList!=null&&unlockArchiveList.size()>0){
			CcmLogInfo.collectCcmLogInfo(CcmLogInfo.NOGETCREDITLOCK,unlockArchiveList);
		}
	}

	public static void writeCreditLog(List<CheckResult> resultList){
		// resultList must be non-null; only failed results are formatted, joined by "$$".
		if(resultList.size()>0){
			StringBuilder resultStr = new StringBuilder();
			for(int i=0;i<resultList.size();i++){
				CheckResult cr = resultList.get(i);
				boolean success = cr.isSuccess();
				if(!success){
					String formatMsg = String.format("success:%1$s,messagetype:%2$s,message:%3$s",success,cr.getMessageType(),cr.getMessage());
					if(resultStr.length()==0){
						resultStr.append(formatMsg);
					}else{
						resultStr.append("$$").append(formatMsg);
					}
				}
			}
			if(resultStr.length()>0){
				CcmLogInfo.collectCcmLogInfo(resultStr.toString());
			}
		}
		// This runs even when the list is empty or holds no failures.
		CcmLogInfo.writeCreditLog();
	}

	//获取单据编号字符串
	private static String collectBizBillNo(DynamicObject[] sourceBills){
		// "$$" is seeded into the set, so bills A1 and A2 give a string holding "$$", A1 and A2 in
		// HashSet order.
		String bizBillNo = "$$";
		Set<String> bizBillNoList = new HashSet<>(16);
		bizBillNoList.add(bizBillNo);
		if(sourceBills==null||sourceBills.length<=0){
			return bizBillNoList.toString();
		}

		String entityKey = sourceBills[0].getDataEntityType().getName();
		// The billno property is looked up once, from the first bill's entity.
		DynamicProperty billnoProperty = MetadataUtils.getProperty(entityKey,"billno");
		for(DynamicObject bill:sourceBills){
			if(bill==null){
				continue;
			}
			if(billnoProperty!=null){
				bizBillNo = bill.getString("billno");
			}else{
				bizBillNo = bill.getString("id");
			}
			bizBillNoList.add(bizBillNo);
		}
		return bizBillNoList.toString();
	}

	public static void collectExpLog(Exception exp){
		String mainExpMsg = exp.toString();
		// The first argument holds only the exception's toString; the second adds the formatted
		// stack frames after it.
		String expMsg = mainExpMsg.concat(Arrays.toString(exp.getStackTrace()));
		CcmLogInfo.writeExpCreditLog(mainExpMsg,expMsg);
	}

	public static void collectUpdateExpResult(DynamicObject[] sourceBills, String opKey, List<CheckResult> checkResultList, String mainExpMsg){
		String message = String.format(ResManager.loadKDString("操作：%1$s 在调用信控更新时存在异常：%2$s","CcmLogHelper_2","scmc-ccm-business"),opKey,mainExpMsg);
		CheckResult cr = new CheckResult(false, "error", message);
		// The bill-number string becomes the failed result's billno; checkResultList must be
		// non-null and mutable.
		String bnos = collectBizBillNo(sourceBills);
		cr.setBillno(bnos);
		checkResultList.add(cr);
	}

}
