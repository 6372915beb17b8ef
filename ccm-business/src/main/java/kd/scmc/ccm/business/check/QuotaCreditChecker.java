/*
 * Checks a group of credit journals against their credit archives for one credit scheme and
 * returns a CheckResult that stays successful unless a journal would go past the available
 * balance. The check walks the journals in order and looks up each journal's archive by dimension
 * value. Each passing journal moves that archive's balance in place, so later journals on the same
 * archive see the earlier ones' effect. Quantity and privilege-amount schemes compare the signed
 * journal amount with the balance. Amount schemes first add per-bill privilege amounts, read from
 * stored journals, to the balance, and swap the balance direction on reverse operations. The first
 * failure stops the loop and fills the message, balance, amount and unit.
 */
package kd.scmc.ccm.business.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.archives.CreditArchive;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.journal.Journal;
import kd.scmc.ccm.business.journal.JournalGroup;
import kd.scmc.ccm.business.scheme.BillStrategy;
import kd.scmc.ccm.business.scheme.CreditScheme;

/**
 * Description: 数量/金额的检查器类
 *
 */
public class QuotaCreditChecker implements CreditChecker {
    
    private static final Log logger = LogFactory.getLog(QuotaCreditChecker.class);

    /**
     * Built once from the platform's date-time format string and used only to stamp the check time
     * in the amount-type log line.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(TimeServiceHelper.getDateTimeFormatString());

    /**
     * The result starts as a success and is set to failure only by the first journal that breaks
     * its limit; journals with no matching archive are skipped and never fail.
     */
    @Override
    public CheckResult check(JournalGroup journalGroup, ArchiveCollection archives) {
        CreditScheme scheme = journalGroup.getScheme();
        // 信控检查类型
        String quotaType = scheme.getQuotaType().getQuotaType();
        String entityKey = journalGroup.getMainEntityKey();
        CheckResult result = new CheckResult(scheme, entityKey);
        result.setSuccess(true);
        result.setBillno(journalGroup.getBillNo());
        // Stays empty for qty and privilegeamt schemes, so the privilege addition in the loop
        // applies only to amount schemes.
        Map<Long, BigDecimal> privilegeAmtMap = new HashMap<>();
        if ("amount".equals(quotaType)) {
            privilegeAmtMap = calPrivilegeAmt(journalGroup);
        }
        CreditContext creditContext = CreditContext.get();
        Object opKey = creditContext.getOperateKey();
        // The strategy is looked up by the context's entity key; its reverse operation list may be
        // null, which the condition below guards against.
        BillStrategy billStrategy = scheme.getBillStrategy(creditContext.getEntityKey());
        List<String> reverseOps = billStrategy.getReverseOps();
        boolean isReverse = false;
        //当前操作属于单据策略的反向操作或为反向类操作时，视为反向流程
        if (((reverseOps != null) && reverseOps.contains(opKey))
            || "unsubmit".equals(opKey) || "unaudit".equals(opKey)
            || "bizunclose".equals(opKey) || "bizuncancel".equals(opKey)){
            isReverse = true;
        }

        for (Journal journal : journalGroup.getJournals()) {
            CreditArchive archive = archives.get(journal.getDimensionValue());
            //如果未匹配到档案则不校验
            if (archive == null) {
                continue;
            }
            String direction = journal.getDirection();
            // Overwritten on every journal, so a successful result carries the direction of the
            // last journal that had an archive.
            result.setDirection(direction);
            // Read fresh from the archive each time, so it already reflects the balance changes
            // made by earlier journals in this loop.
            BigDecimal balance = archive.getBalance();
            if (!privilegeAmtMap.isEmpty()) {
                // Example: an archive balance of 100 and privilege journals totalling 20 for this
                // bill give a checking balance of 120; bills without privilege rows use the
                // archive balance unchanged.
                BigDecimal privilegeAmt = privilegeAmtMap.get(journal.getBillId());
                if (privilegeAmt != null) {
                    // The sum is rounded half up to the archive currency precision.
                    balance = balance.add(privilegeAmt).setScale(archive.getCurrencyPrecision(), RoundingMode.HALF_UP);
                }
            }
            //占用为正，返还为负
            BigDecimal amount = "REDUCE".equals(direction) ? journal.getAmount() : journal.getAmount().negate();
            String directionMessage = getDirectionStr(direction);
            if ("privilegeamt".equals(quotaType) || "qty".equals(quotaType)) {
                // For example, a balance of 80 against a REDUCE of 100 fails, and the
                // privilege-amount message reports 20 as the amount still to be collected.
                if (amount.compareTo(balance) > 0) {
                    result.setSuccess(false);
                    String schemeName = scheme.getRawScheme().getString("name");
                    if ("privilegeamt".equals(quotaType)) {
                        long currencyId = scheme.getCurrency();
                        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency",
                                "id,amtprecision,sign");
                        // Display precision and sign come from the scheme's currency, not the
                        // archive's, so the message may round differently from the balance itself.
                        int precision = currency.getInt("amtprecision");
                        String sign = currency.getString("sign");
                        BigDecimal displayQuota = balance.setScale(precision, RoundingMode.HALF_UP);
                        BigDecimal displayAmount = journal.getAmount().setScale(precision, RoundingMode.HALF_UP);
                        BigDecimal receivableAmt = amount.subtract(balance).setScale(precision, RoundingMode.HALF_UP);
                        String message = String.format(
                                ResManager.loadKDString("单据在信控方案“%1$s”中对应的信用额度不足，可用额度为%2$s%3$s，本次%4$s额度为%5$s%6$s，需回款额度为%7$s%8$s。",
                                        "QuotaCreditChecker_0", "scmc-ccm-business", new Object[0]),
                                schemeName, sign, displayQuota, directionMessage, sign, displayAmount, sign, receivableAmt);
                        result.setBalance(balance);
                        result.setAmount(journal.getAmount());
                        result.setUnit(currencyId);
                        result.setMessage(message);
                    }
                    if ("qty".equals(quotaType)) {
                        long unit = archive.getUnit();
                        DynamicObject measureUnit = BusinessDataServiceHelper.loadSingleFromCache(unit, "bd_measureunits");
                        // Falls back to ten decimal places when the archive's unit cannot be
                        // loaded.
                        int precision = 10;
                        if (null != measureUnit) {
                            precision = measureUnit.getInt("precision");
                        }
                        // The raw archive balance equals the checking balance here, since quantity
                        // schemes never receive privilege amounts.
                        BigDecimal displayQuota = archive.getBalance().setScale(precision, RoundingMode.HALF_UP);
                        BigDecimal displayAmount = journal.getAmount().setScale(precision, RoundingMode.HALF_UP);
                        String message = String.format(
                                ResManager.loadKDString("单据在信控方案“%1$s”中对应的信用数量不足，可用数量为%2$s，本次%3$s数量为%4$s。",
                                        "QuotaCreditChecker_1", "scmc-ccm-business", new Object[0]),
                                schemeName, displayQuota, directionMessage, displayAmount);
                        result.setBalance(archive.getBalance());
                        result.setAmount(journal.getAmount());
                        result.setUnit(unit);
                        result.setMessage(message);
                    }
                    return result;
                } else {
                    // Only a passing journal changes the archive; a direction other than REDUCE or
                    // INCREASE leaves the balance as it was.
                    if ("REDUCE".equals(direction))
                        archive.reduceBalance(journal.getAmount());
                    if ("INCREASE".equals(direction))
                        archive.increaseBalance(journal.getAmount());
                }
            }
            //信控类型为额度
            if ("amount".equals(quotaType)) {
                BigDecimal journalAmount = journal.getAmount();
                logger.info("信控类型为额度，检查时间：{},信控单据编号：{}，信控分录ID：{}，信控方向：{}，是否反向：{}，流水金额：{}",
                        formatter.format(LocalDateTime.now()),journal.getBillNo(),journal.getEntryId(),direction,isReverse,journalAmount);
                // Journals whose direction matches neither branch below leave the archive
                // untouched and cannot fail.
                BigDecimal newBalance = BigDecimal.ZERO;
                //正向占用或反向返还：扣减额度
                if ((!isReverse && "REDUCE".equals(direction))
                        || (isReverse && "INCREASE".equals(direction))) {
                    // The new balance is rounded half up to the archive currency precision.
                    newBalance = balance.subtract(journalAmount).setScale(archive.getCurrencyPrecision(), RoundingMode.HALF_UP);
                    // 新余额小于0且小于可用余额时校验不通过
                    if (newBalance.compareTo(BigDecimal.ZERO) < 0 && newBalance.compareTo(balance) < 0) {
                        // Fails only when subtracting pushes the new balance below zero and below
                        // the checking balance. Example: balance 120 and amount 150 give -30,
                        // which fails and reports 30 to collect; balance -10 and amount -5 give
                        // -5, which passes.
                        setCheckResult(result, scheme, "REDUCE", balance, journalAmount, newBalance);
                        return result;
                    } else {
                        archive.reduceBalance(journalAmount);
                        // Skipping the next branch keeps a reverse INCREASE from also being added
                        // back to the archive.
                        continue;
                    }
                }
                //反向占用或返还：增加额度
                if (("REDUCE".equals(direction) && isReverse)
                        || ("INCREASE".equals(direction))) {
                    // Reached for reverse REDUCE and forward INCREASE; adding can only fail when
                    // the journal amount is negative and the sum ends below zero.
                    newBalance = balance.add(journalAmount).setScale(archive.getCurrencyPrecision(), RoundingMode.HALF_UP);

                    if (newBalance.compareTo(BigDecimal.ZERO) < 0 && newBalance.compareTo(balance) < 0) {
                        setCheckResult(result, scheme, "INCREASE", balance, journalAmount, newBalance);
                        return result;
                    } else {
                        archive.increaseBalance(journalAmount);
                    }
                }

            }

        }
        // Still a success when no journal failed, including when no journal matched an archive.
        return result;
    }

    /**
     * 设置检测结果
     * @param msgDirection 提示信息方向
     * @param balance 可用余额
     * @param journalAmount 本次流水金额
     * @param newBalance 新的余额
     */
    private void setCheckResult(CheckResult result, CreditScheme scheme, String msgDirection,
                                BigDecimal balance, BigDecimal journalAmount, BigDecimal newBalance) {
        // The direction argument only picks the occupy or return wording. The amount to collect is
        // the size of the negative new balance, so -30 is reported as 30. The stored balance
        // includes any privilege amount.
        result.setSuccess(false);
        String schemeName = scheme.getRawScheme().getString("name");
        long currencyId = scheme.getCurrency();
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency",
                "id,amtprecision,sign");
        int precision = currency.getInt("amtprecision");
        String sign = currency.getString("sign");
        BigDecimal displayQuota = balance.setScale(precision, RoundingMode.HALF_UP);
        BigDecimal displayAmount = journalAmount.setScale(precision, RoundingMode.HALF_UP);
        BigDecimal receivableAmt = newBalance.abs().setScale(precision, RoundingMode.HALF_UP);
        String message = String.format(
                ResManager.loadKDString("单据在信控方案“%1$s”中对应的信用额度不足，可用额度为%2$s%3$s，本次%4$s额度为%5$s%6$s，需回款额度为%7$s%8$s。",
                        "QuotaCreditChecker_0", "scmc-ccm-business", new Object[0]),
                schemeName, sign, displayQuota, getDirectionStr(msgDirection), sign, displayAmount,
                sign, receivableAmt);
        result.setBalance(balance);
        result.setAmount(journalAmount);
        result.setUnit(currencyId);
        result.setMessage(message);
    }

    /**
     * Any direction other than REDUCE, including null, gets the return wording.
     */
    private String getDirectionStr(String direction) {
        return "REDUCE".equals(direction)
                ? ResManager.loadKDString("占用", "QuotaCreditChecker_2", "scmc-ccm-business", new Object[0])
                : ResManager.loadKDString("返还", "QuotaCreditChecker_3", "scmc-ccm-business", new Object[0]);
    }
    
    
    /**
     * <p>按单据计算特权额度金额</p>
     * 1：收集信控流水单据内码
     * 2：按单据汇总特权额度类型信控流水的金额
     * @param journalGroup 信控流水
     * @return 单据/金额
     */
    private Map<Long, BigDecimal> calPrivilegeAmt(final JournalGroup journalGroup) {
        // Queries stored ccm_journal rows of privilegeamt type for the bill ids and entity keys
        // found in this group and totals their amounts per bill.
        Map<Long, BigDecimal> privilegeAmtMap = new HashMap<>();
        // Bill ids and entity keys are filtered as separate sets, so a row matches when its bill
        // id and its entity key each appear somewhere in the group, not necessarily on the same
        // journal.
        Set<Long> billIdSet = journalGroup.getJournals().stream().map(Journal::getBillId).collect(Collectors.toSet());
        Set<String> entityKeySet = journalGroup.getJournals().stream().map(Journal::getEntityKey).collect(Collectors.toSet());
        QFilter billIdFilter = new QFilter("billid", "in", billIdSet);
        QFilter entityKeyFilter = new QFilter("entitykey", "in", entityKeySet);
        QFilter quotaTypeFilter = new QFilter("quotatype", "=", "privilegeamt");
        DynamicObjectCollection privilegeJournalInfo = QueryServiceHelper.query("ccm_journal", "billid,amount",
                new QFilter[] { billIdFilter, entityKeyFilter, quotaTypeFilter });

        for (DynamicObject privilegeJournal : privilegeJournalInfo) {
            long billId = privilegeJournal.getLong("billid");
            BigDecimal amount = privilegeJournal.getBigDecimal("amount");
            BigDecimal amountSum = privilegeAmtMap.get(billId);
            if (amountSum != null) {
                amount = amountSum.add(amount);
            }
            // Rows for the same bill are summed; for example, rows of 10 and 5 for one bill store
            // 15 under that bill id.
            privilegeAmtMap.put(billId, amount);
        }
        return privilegeAmtMap;
    }
    
}
