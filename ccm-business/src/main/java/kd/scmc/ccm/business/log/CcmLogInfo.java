/*
 * Records one credit-control log row in T_CCM_LOG for each instance and fills it in as a credit
 * check runs. A constructor allocates the row id and inserts the row at once; the static helpers
 * then find the current instance through CreditContext. Those helpers either collect theme/value
 * pairs and a result into the instance, or schedule pool-thread updates that write details and the
 * result into the same row by FID. Every database step first checks the "iswritelog" system
 * parameter and does nothing when it is explicitly false. Each step runs in its own new
 * transaction on the "SCM" route.
 */
package kd.scmc.ccm.business.log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.common.helper.SysParamHelper;

/**
 * Credit control log row in T_CCM_LOG. One instance maps to one row by id: it is inserted on
 * creation, in a transaction of its own, and later updated with collected details and the
 * result. The updates run asynchronously on a thread pool.
 */
public class CcmLogInfo implements Serializable {
    private static final Log logger = LogFactory.getLog(CcmLogInfo.class);
    /**
     * Primary key FID, taken from DBServiceHelper.genLongIds before the insert so that later
     * updates can target the same row.
     */
    private Long id;
    private String source;
    /**
     * Set only inside the insert task, to the "loglevel" parameter or "INFO" when that is empty;
     * it stays null when logging is disabled.
     */
    private String level;
    private Date datetime;
    /**
     * The insert reads user, trace id and time straight from the request context, so these fields
     * are not what gets stored.
     */
    private Long user;
    private String traceid;
    private String detail;
    private String detail_tag;
    /**
     * Insertion-ordered theme-to-value map filled by collectCcmLogInfo; it is null on instances
     * from the no-argument constructor, so collecting on those does nothing.
     */
    private Map<String, Object> logCollection;
    private Long billid;
    private List<Long> billentryid;
    private List<Long> billseq;
    private String billtype;
    private String billnos;
    private String opkey;
    private String result;
    /**
     * Removes every log row for one bill id, whatever its FID.
     */
    private static final String DELETESQL = "DELETE FROM T_CCM_LOG WHERE  FBILLID=?";
    /**
     * Used by updateCcmLogInfo; overwrites both detail columns of one row.
     */
    private static final String UPDATESQL = "UPDATE T_CCM_LOG  SET FDETAIL=?, FDETAIL_TAG=?  WHERE  FID=?";
    private static final String INSERTSQL = "INSERT INTO T_CCM_LOG (FID,FLEVEL,FSOURCE,FBILLTYPE,FOPKEY,FTRACEID,FUSERID,FDATETIME,FDETAIL,FDETAIL_TAG,FBILLNOS_TAG,FBILLNOS,FCOSTTIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Used by writeCreditLogInfo; FDETAIL_TAG gets the collected map or an empty string, and
     * FRESULT gets the result.
     */
    private static final String WRITESQL = "UPDATE T_CCM_LOG SET FDETAIL_TAG=?,FRESULT=?  WHERE  FID=?";

    public static final String CREDITSCHEME = "creditscheme";   //信控方案
    public static final String CREDITJOURNAL = "creditjournal";  //信控台帐
    public static final String ARCHIVE_BEFORE = "archive_before";  //归档前
    public static final String ARCHIVE_AFTER = "archive_after";  //归档后
    public static final String NOGETCREDITLOCK = "nogetcreditlock";  //未获取到信控锁

    private CcmLogInfo(String billtype, String opkey, Set<String> billNoList, String source) {
        this.billtype = billtype;
        this.opkey = opkey;
        this.source = source;
        long[] pkId = DBServiceHelper.genLongIds("T_CCM_LOG", 1);
        this.id = pkId[0];
        // Only this constructor creates the collection map, so only logs started through doCreate
        // can gather themes.
        this.logCollection = new LinkedHashMap<>(16);

        //创建信控日志
        createCreditLogInfo(billtype, opkey, billNoList, source);
    }

    private CcmLogInfo() {
        // Used by writeExpCreditLog when the context holds no log, so that error details still get
        // a row of their own, with empty bill type, operation and source.
        long[] pkId = DBServiceHelper.genLongIds("T_CCM_LOG", 1);
        this.id = pkId[0];

        //创建信控日志
        createCreditLogInfo("", "", new HashSet<>(16), "");
    }

    /**
     * Factory for the log that a credit check keeps in CreditContext; the row is already inserted
     * when this returns.
     */
    public static CcmLogInfo doCreate(String creditbill, String creditop, Set<String> billNoList, String source) {
        return new CcmLogInfo(creditbill, creditop, billNoList, source);
    }

    /**
     * 保存信控日志
     */
    private void createCreditLogInfo(String billtype, String opkey, Set<String> billNoList, String source) {
        // Both detail columns start with the same localized placeholder until an update replaces
        // them.
        this.detail_tag = ResManager.loadKDString("**信用控制详情**", "CcmLogInfo_0", "scmc-ccm-business");
        this.detail = ResManager.loadKDString("**信用控制详情**", "CcmLogInfo_0", "scmc-ccm-business");
        // The insert runs at once in its own new transaction. A logging failure therefore never
        // rolls back the caller's business transaction, and the row exists before the updates,
        // which run on pool threads, look for it by FID.
        Runnable create = () -> {
            try (TXHandle txHandle = TX.requiresNew("ccmLogInfoList")) {
                // Only an explicit false disables logging; a null or true parameter lets the
                // insert go ahead.
                Boolean iswritelog = (Boolean) SysParamHelper.getCCMSysParam("iswritelog");
                if (Boolean.FALSE.equals(iswritelog)) {
                    return;
                }
                String loglevel = (String) SysParamHelper.getCCMSysParam("loglevel");
                this.level = StringUtils.isNotEmpty(loglevel) ? loglevel : "INFO";
                try {
                    Object[] obj = new Object[13];
                    obj[0] = id;
                    obj[1] = level;
                    obj[2] = source;
                    obj[3] = billtype;
                    obj[4] = opkey;
                    obj[5] = RequestContext.get().getTraceId();
                    obj[6] = UserServiceHelper.getCurrentUserId();
                    obj[7] = TimeServiceHelper.now();
                    obj[8] = this.detail;
                    obj[9] = this.detail_tag;
                    // A null or empty set stores an empty FBILLNOS_TAG and the localized "does not
                    // exist" text in FBILLNOS; otherwise the set goes in as JSON and FBILLNOS says
                    // "exists".
                    if (billNoList != null && billNoList.size() > 0) {
                        obj[10] = SerializationUtils.toJsonString(billNoList);
                        obj[11] = ResManager.loadKDString("存在", "CcmLogInfo_1", "scmc-ccm-business");
                    } else {
                        obj[10] = "";
                        obj[11] = ResManager.loadKDString("不存在", "CcmLogInfo_2", "scmc-ccm-business");
                    }
                    // FCOSTTIME is always inserted as 0; no shown statement updates it.
                    obj[12] = 0;
                    DB.execute(DBRoute.of("SCM"), INSERTSQL, obj);
                    logger.info("信控日志保存结束……");
                } catch (Exception ex) {
                    // Failures are logged with message and stack and are not rethrown, so a failed
                    // log insert does not reach the caller.
                    logger.error("信控日志保存异常：{}", String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                    txHandle.markRollback();
                } finally {
                    txHandle.commit();
                }
            }
        };
        create.run();
    }

    /**
     * 修改信控日志明细
     */
    public void updateCcmLogInfo(String detailparameter, String detail_tagparameter) {
        // The task captures this instance and its arguments, and it writes to the row with this.id
        // at the time it runs.
        ThreadPools.executeOnce("update ccmLogInfo", () -> {
            try (TXHandle txHandle = TX.requiresNew("ccmLogInfoList")) {
                try {
                    // The parameter is read on the pool thread, so its value when the task runs
                    // decides whether anything is written.
                    Boolean iswritelog = (Boolean) SysParamHelper.getCCMSysParam("iswritelog");
                    if (Boolean.FALSE.equals(iswritelog)) {
                        return;
                    }
                    Object[] obj = new Object[3];
                    obj[0] = detailparameter;
                    obj[1] = detail_tagparameter;
                    obj[2] = this.id;
                    DB.execute(DBRoute.of("SCM"), UPDATESQL, obj);
                    logger.info("信控日志保存结束……");
                } catch (Exception ex) {
                    logger.error("信控日志保存异常：{}", String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                    txHandle.markRollback();
                } finally {
                    txHandle.commit();
                }
            }
        });
    }

    /**
     * 保存信控日志
     */
    public static void writeCreditLog() {
        // Returns quietly when there is no credit context or no log in it, so callers need not
        // check first.
        CreditContext cxt = CreditContext.get();
        if (cxt == null) {
            return;
        }
        CcmLogInfo logInfo = cxt.getLogInfo();
        if (logInfo == null) {
            return;
        }
        logInfo.writeCreditLogInfo();
    }

    /**
     * 修改信控日志
     */
    public static void writeExpCreditLog(String detailparameter, String detail_tagparameter) {
        CreditContext context = CreditContext.get();
        if (context == null) {
            return;
        }
        CcmLogInfo logInfo = context.getLogInfo();
        // With no log yet, a new row is inserted synchronously here, and then the details are
        // written to that row by the asynchronous update.
        if (logInfo == null) {
            logInfo = new CcmLogInfo();
        } else {
            Map<String, Object> logCollection = logInfo.getLogCollection();
            if (logCollection != null) {
                // Emptying the shared map means a later writeCreditLogInfo on this instance no
                // longer copies collected entries into detail_tag.
                logCollection.clear();  //清除收集日志
                logCollection = null;
            }
        }
        logInfo.updateCcmLogInfo(detailparameter, detail_tagparameter);
    }

    /**
     * Stores one value under a theme key; a repeated theme replaces the earlier value but keeps
     * its first position in the map.
     */
    public static void collectCcmLogInfo(String theme, Object parameter) {
        CreditContext context = CreditContext.get();
        if (context == null) {
            return;
        }
        CcmLogInfo logInfo = context.getLogInfo();
        if (logInfo == null) {
            return;
        }
        if (logInfo.getLogCollection() != null) {
            logInfo.getLogCollection().put(theme, parameter);
        }
    }

    /**
     * Only sets the field; nothing is stored until writeCreditLogInfo runs and reads it.
     */
    public static void collectCcmLogInfo(String result) {
        CreditContext context = CreditContext.get();
        if (context == null) {
            return;
        }
        CcmLogInfo logInfo = context.getLogInfo();
        if (logInfo == null) {
            return;
        }
        logInfo.setResult(result);
    }

    /**
     * Writes the collected details and the result as they stand when the pool task runs, not when
     * it is scheduled.
     */
    public void writeCreditLogInfo() {
        ThreadPools.executeOnce("update ccmLogInfo", () -> {
            try (TXHandle txHandle = TX.requiresNew("ccmLogInfoList")) {
                Boolean iswritelog = (Boolean) SysParamHelper.getCCMSysParam("iswritelog");
                if (Boolean.FALSE.equals(iswritelog)) {
                    return;
                }
                String loglevel = (String) SysParamHelper.getCCMSysParam("loglevel");
                try {
                    // Example: collecting ("a", 1) and then ("b", 2) makes detail_tag "{a=1,
                    // b=2}"; an empty map leaves the earlier detail_tag as it was.
                    if (logCollection != null && logCollection.size() > 0) {
                        this.detail_tag = logCollection.toString();
                    }
                    Object[] obj = new Object[3];
                    // Collected details are kept only at DEBUG or ERROR; at "INFO", or with no
                    // parameter set, FDETAIL_TAG is overwritten with "" even when entries were
                    // collected.
                    if (!"DEBUG".equals(loglevel) && !"ERROR".equals(loglevel)) {
                        obj[0] = "";
                    } else {
                        obj[0] = this.detail_tag;
                    }
                    // A null or empty result is stored as the localized "execution completed"
                    // text.
                    if (this.result == null || "".equals(this.result)) {
                        obj[1] = ResManager.loadKDString("执行完成", "CcmLogInfo_3", "scmc-ccm-business");
                    } else {
                        obj[1] = this.result;
                    }
                    obj[2] = this.id;
                    DB.execute(DBRoute.of("SCM"), WRITESQL, obj);
                    logger.info("信控日志保存结束……");
                } catch (Exception ex) {
                    logger.error("信控日志保存异常：{}", String.valueOf(ex.getMessage()).concat(Arrays.toString(ex.getStackTrace())));
                    txHandle.markRollback();
                }
            } catch (Exception exp) {
                logger.error("信控日志保存异常：{}", String.valueOf(exp.getMessage()).concat(Arrays.toString(exp.getStackTrace())));
            }
        });
    }

    public Long getId() {
        return id;
    }

    public Date getDatetime() {
        return datetime;
    }

    public Long getUser() {
        return user;
    }

    public String getTraceid() {
        return traceid;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetail_tag() {
        return detail_tag;
    }

    public Long getBillid() {
        return billid;
    }

    public String getBilltype() {
        return billtype;
    }

    public String getBillnos() {
        return billnos;
    }

    public String getOpkey() {
        return opkey;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setUser(Long user) {
        this.user = user;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setDetail_tag(String detail_tag) {
        this.detail_tag = detail_tag;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public List<Long> getBillentryid() {
        return billentryid;
    }

    public void setBillentryid(List<Long> billentryid) {
        this.billentryid = billentryid;
    }

    public List<Long> getBillseq() {
        return billseq;
    }

    public void setBillseq(List<Long> billseq) {
        this.billseq = billseq;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public void setBillnos(String billnos) {
        this.billnos = billnos;
    }

    public void setOpkey(String opkey) {
        this.opkey = opkey;
    }

    /**
     * Returns the live map, which is the one collectCcmLogInfo writes into and writeExpCreditLog
     * clears.
     */
    public Map<String, Object> getLogCollection() {
        return logCollection;
    }

    /**
     * Replacing or nulling the map changes what later collect calls write into; null turns
     * collecting off.
     */
    public void setLogCollection(Map<String, Object> logCollection) {
        this.logCollection = logCollection;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "{" +
                "id=" + id +
                ", source=" + source +
                ", datetime=" + datetime +
                ", user=" + user +
                ", traceid='" + traceid + '\'' +
                ", logdetail='" + detail + '\'' +
                ", billid=" + billid +
                ", billentryid=" + billentryid +
                ", billseq=" + billseq +
                ", billtype='" + billtype + '\'' +
                ", billnos='" + billnos + '\'' +
                ", opkey='" + opkey + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
