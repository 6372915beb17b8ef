/*
 * Checks a bill's journal group against overdue archives and stops at the first journal whose
 * overdue figure goes past the archive quota. Each journal is matched to an archive by its
 * dimension value. The direction that counts depends on whether the current operation is a reverse
 * one, which is read from the thread-bound CreditContext. A failure fills the result with the
 * overdue figure, the quota and the excess, and builds a message that matches the quota type: days
 * get plain numbers, and amounts get the scheme currency's sign and precision.
 */
package kd.scmc.ccm.business.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.overdue.OverDueDayHelper;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * 逾期天数/逾期金额检查器：维度值的逾期天数（或逾期金额）超过档案额度（含临时额度）时不通过。
 * Only occupying journals are checked (a forward REDUCE, or a reversed INCREASE); a return never
 * fails on overdue. The archives come from OverdueArchiveLoader, which holds the overdue figure.
 */
public class OverdueCreditChecker implements CreditChecker {

    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
        CreditScheme scheme = journalGroup.getScheme();
        String quotaType = scheme.getQuotaType().getQuotaType();
        // The result starts as a success, so a group with no journals, or with every journal
        // skipped, passes.
        CheckResult result = new CheckResult(scheme, journalGroup.getMainEntityKey());
        result.setSuccess(true);
        result.setBillno(journalGroup.getBillNo());

        // Computed once per group, because the operation does not change between journals; this
        // needs a CreditContext bound to the current thread.
        boolean isReverse = isReverse(scheme);
        for (Journal journal : journalGroup.getJournals()) {
            CreditArchive archive = archives.get(journal.getDimensionValue());
            //未匹配到档案则不校验
            if (archive == null) {
                continue;
            }
            String direction = journal.getDirection();
            // Set before the direction filter, so a passing result carries the direction of the
            // last journal that had an archive.
            result.setDirection(direction);
            // Forward flow (isReverse false) skips every direction except REDUCE. Reverse flow
            // skips REDUCE and checks the rest. For example, on unaudit an INCREASE journal is
            // checked and a REDUCE one is not.
            if ("REDUCE".equals(direction) == isReverse) {
                continue;
            }
            // 逾期档案的余额为额度减逾期天数（或逾期金额）
            BigDecimal quota = archive.getQuota();
            // The archive balance holds quota minus overdue, so this recovers the overdue figure;
            // for example, quota 30 and balance -10 give overdue 40.
            BigDecimal overdue = quota.subtract(archive.getBalance());
            // Overdue equal to the quota still passes; only a strictly larger figure fails.
            if (overdue.compareTo(quota) <= 0) {
                continue;
            }
            BigDecimal exceed = overdue.subtract(quota);
            String schemeName = scheme.getRawScheme().getString("name");
            result.setSuccess(false);
            // Reported balance is the negative excess; in the example, 30 - 40 = -10 and the
            // excess is 10.
            result.setBalance(quota.subtract(overdue));
            result.setAmount(overdue);
            if ("days".equals(quotaType)) {
                // A missing earliest-overdue bill number is shown as an empty string in the
                // message.
                String billno = OverDueDayHelper.getOverdueDayDetailBillno(scheme, journal.getDimensionValue());
                String message = String.format(ResManager.loadKDString(
                        "单据在信控方案“%1$s”中对应的逾期天数超出额度，逾期天数为%2$s天（最早逾期单据%3$s），可逾期天数为%4$s天，超出%5$s天。",
                        "OverdueCreditChecker_0", "scmc-ccm-business", new Object[0]),
                        schemeName, overdue.stripTrailingZeros().toPlainString(), billno == null ? "" : billno,
                        quota.stripTrailingZeros().toPlainString(), exceed.stripTrailingZeros().toPlainString());
                result.setMessage(message);
            } else {
                long currencyId = scheme.getCurrency();
                // The currency supplies the amount precision used for HALF_UP rounding and the
                // sign printed before each amount.
                DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency",
                        "id,amtprecision,sign");
                int precision = currency.getInt("amtprecision");
                String sign = currency.getString("sign");
                String message = String.format(ResManager.loadKDString(
                        "单据在信控方案“%1$s”中对应的逾期金额超出额度，逾期金额为%2$s%3$s，可逾期金额为%4$s%5$s，超出%6$s%7$s。",
                        "OverdueCreditChecker_1", "scmc-ccm-business", new Object[0]),
                        schemeName, sign, overdue.setScale(precision, RoundingMode.HALF_UP), sign,
                        quota.setScale(precision, RoundingMode.HALF_UP), sign, exceed.setScale(precision, RoundingMode.HALF_UP));
                // Only the amount branch records a unit on the result; a days failure leaves it
                // unset.
                result.setUnit(currencyId);
                result.setMessage(message);
            }
            // The first failing journal ends the check, so later journals in the group are not
            // examined.
            return result;
        }
        return result;
    }

    /**
     * 当前操作属于单据策略的反向操作或为反向类操作时，视为反向流程
     */
    private boolean isReverse(CreditScheme scheme) {
        CreditContext context = CreditContext.get();
        String opKey = context.getOperateKey();
        List<String> reverseOps = scheme.getBillStrategy(context.getEntityKey()).getReverseOps();
        // An operation counts as reverse if the bill strategy lists it as a reverse op, or if it
        // is one of the four fixed undo operations, whatever the strategy says.
        return (reverseOps != null && reverseOps.contains(opKey)) || "unsubmit".equals(opKey)
                || "unaudit".equals(opKey) || "bizunclose".equals(opKey) || "bizuncancel".equals(opKey);
    }
}
